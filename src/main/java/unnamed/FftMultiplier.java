/*
 * Multiplies and squares large BigIntegers by cutting their magnitudes into signed chunks,
 * transforming them with a floating-point FFT, multiplying pointwise, transforming back, and
 * rounding the values into bytes with carries. multiply picks the chunk width from the operand
 * size. It then uses a power-of-two length, or three quarters of it when the chunks plus a carry
 * slot fit. Power-of-two passes use radix-4 steps with at most one radix-2 step, and the shorter
 * length adds a radix-3 step across three thirds. Root tables live in two static caches that are
 * filled lazily per size, and small operands go to BigInteger.multiply.
 */
package unnamed;

import java.math.BigInteger;

/**
 * FftMultiplier - big-integer multiplication using a floating-point FFT.
 *
 * This implements:
 *  - Radix-4 transforms, with one radix-2 step for odd power-of-two sizes.
 *  - A radix-3 split for sizes of three times a power of two, when it fits.
 *  - Precomputed roots of unity with a cache.
 *
 * Drop-in usage:
 *   BigInteger result = FftMultiplier.multiply(a, b);
 *
 */
public abstract class FftMultiplier {

    /**
     * Used by computeRoots for the middle entry of each table, whose angle is exactly pi/4.
     */
    public static final double COS_PI_4 = Math.cos(Math.PI / 4);
    public static final double SIN_PI_4 = Math.sin(Math.PI / 4);
    /**
     * Indexed by log2 of the table size; slots 0 to 19 are filled on first use, and larger tables
     * are never stored. The volatile applies to the array reference, not to its slots.
     */
    public static volatile ComplexArray[] rootCache = new ComplexArray[20];
    /**
     * Indexed by e for a table of 3 * 2^e entries, and filled the same way by getTripleRoot.
     */
    public static volatile ComplexArray[] tripleRootCache = new ComplexArray[20];

    /**
     * Builds n unit complex numbers where entry k has angle k * pi / (2n), so the table runs from
     * 0 up to just short of a quarter turn. Only the first half calls cos and sin. Entry n - j
     * reuses the same pair swapped, because its angle is pi/2 minus that of entry j. For n = 4 the
     * angles are 0, pi/8, pi/4 and 3pi/8.
     */
    public static ComplexArray  computeRoots(int n) {
        if (n==1) {
            ComplexArray u = new ComplexArray(1); u.setRe(0,1); u.setIm(0,0); return u;
        }
        ComplexArray u = new ComplexArray(n);
        u.set(0,  1, 0);
        u.set(n/2,  COS_PI_4, SIN_PI_4);

        double theta = Math.PI / 2 / n;

        for (int j = 1; j < n / 2; j++) {
            double c = Math.cos(j * theta);
            double s = Math.sin(j * theta);
            u.set(j,  c,  s);
            u.set(n - j,  s,  c);
        }

        return u;
    }

    /**
     * Transforms u in place by decimation in frequency: butterflies combine the inputs first, and
     * twiddles then multiply the outputs. Block sizes shrink by four from n, and a block of 2^t
     * uses roots[t - 2], so roots must hold every index with the parity of log2(n). There is no
     * reordering step, because inverseTransform runs the passes in the opposite order.
     */
    public static void forwardTransform(ComplexArray u, ComplexArray[] roots) {
        final int n = u.size;
        final double[] a = (double[]) u.data;
        // log2(n) for a power of two. With n = 32 the radix-4 passes run at t = 5 and t = 3, which
        // leaves t = 1 for the radix-2 step. With n = 16 they run at t = 4 and t = 2 and end at t
        // = 0, so no radix-2 step runs.
        int remainingBits = 31 - Integer.numberOfLeadingZeros(n);
        int t, m;

        for (t = remainingBits; t >= 2; t -= 2) {
            final ComplexArray rootsI = roots[t - 2];
            m = 1 << t;

            for (int i = 0; i < n; i += m) {
                // mh is a quarter of the block and equals the size of roots[t - 2], so entry j is
                // the twiddle for position j in every block.
                for (int j = 0, mh = m / 4; j < mh; j++) {
                    final double uI = rootsI.re(j);
                    final double uQ = rootsI.im(j);
                    // Square of the root, found by complex multiplication instead of a second
                    // table.
                    final double u2I = uI * uI + uQ * -uQ;
                    final double u2Q = 2 * uI * uQ;
                    final int k0 = i + j;
                    final int k1 = k0 + mh;
                    final int k2 = k1 + mh;
                    final int k3 = k2 + mh;

                    final double x0I = a[u.reD(k0)];
                    final double x0Q = a[u.imD(k0)];
                    final double x1I = u.re(k1);
                    final double x1Q = u.im(k1);
                    final double x2I = u.re(k2);
                    final double x2Q = u.im(k2);
                    final double x3I = u.re(k3);
                    final double x3Q = u.im(k3);

                    // Length-4 DFT of the four inputs, in which the swapped real and imaginary
                    // cross terms supply the factors of plus or minus i without multiplying.
                    final double y1I = x0I + x1Q - x2I - x3Q;
                    final double y1Q = x0Q - x1I - x2Q + x3I;
                    final double y2I = x0I - x1I + x2I - x3I;
                    final double y2Q = x0Q - x1Q + x2Q - x3Q;
                    final double y3I = x0I - x1Q - x2I + x3Q;
                    final double y3Q = x0Q + x1I - x2Q - x3I;

                    u.setRe(k0, x0I + x1I + x2I + x3I);
                    u.setIm(k0, x0Q + x1Q + x2Q + x3Q);
                    // Output 1 is multiplied by the conjugate of u, output 2 by the conjugate of u
                    // squared, and output 3 by u itself.
                    u.setRe(k1, y1I * uI + y1Q * uQ);
                    u.setIm(k1, -y1I * uQ + y1Q * uI);
                    u.setRe(k2, y2I * u2I + y2Q * u2Q);
                    u.setIm(k2, -y2I * u2Q + y2Q * u2I);
                    u.setRe(k3, y3I * uI + -y3Q * uQ);
                    u.setIm(k3, y3I * uQ + y3Q * uI);
                }
            }
        }

        // Runs only when log2(n) is odd, as a radix-2 step on adjacent pairs with no twiddles.
        if (t > 0) { // If there's anything left...
            for (int i = 0; i < n; i+=2) {
                double zI = a[u.reD(i)];
                double zQ = a[u.imD(i)];
                double xI = a[u.reD(i+1)];
                double xQ = a[u.imD(i+1)];

                // The old pair is saved in zI and zQ first, because slot i changes before slot i +
                // 1 is computed from it.
                a[u.reD(i)] += xI;
                a[u.imD(i)] += xQ;
                u.setRe(i + 1, zI - xI);
                u.setIm(i + 1, zQ - xQ);
            }
        }
    }

    /**
     * Applies a length-3 DFT at each index j across three arrays of equal length, writes the
     * results back in place and multiplies every output by scale. inverse is +1 or -1 and sets the
     * sign of the sqrt(3)/2 term, which picks the direction of rotation; the inverse path passes
     * 1/3 as scale.
     */
    public static void radix3Butterfly(ComplexArray a, ComplexArray b, ComplexArray c,
                               int inverse, double scale) {
        final double u = Math.sqrt(3) * (inverse * -.5);
        final int length = a.size;
        for (int j = 0; j < length; j++) {
            double t1r = a.re(j) + b.re(j) + c.re(j);
            double t1i = a.im(j) + b.im(j) + c.im(j);
            double t2r = (c.im(j) - b.im(j)) * u;
            double t2i = (b.re(j) - c.re(j)) * u;
            double t3r = (b.re(j) + c.re(j)) * .5f;
            double t3i = (b.im(j) + c.im(j)) * .5f;
            double t4r = a.re(j) - t3r;
            double t4iPlus = a.im(j) + t2i;
            double t4iMinus = a.im(j) - t2i;

            a.setRe(j, t1r * scale);
            a.setIm(j, t1i * scale);
            b.setRe(j, (t4r + t2r) * scale);
            b.setIm(j, (t4iPlus - t3i) * scale);
            c.setRe(j, (t4r - t2r) * scale);
            c.setIm(j, (t4iMinus - t3i) * scale);
        }
    }

    /**
     * Transforms an array of length n = 3 * 2^k. A radix-3 butterfly runs first across its thirds,
     * then twiddles go on the second and third thirds, and each third gets its own power-of-two
     * transform. globalRoots has n/4 entries: indices below n/4 read entry i, and the rest wrap to
     * entry i - n/4. For n = 3072 the thirds hold 1024 entries, so indices 768 to 1023 read
     * entries 0 to 255.
     */
    public static void forwardTransform3(ComplexArray x, ComplexArray[] rootTablesFor2And4,
                                  ComplexArray globalRoots) {
        final int n = x.size;
        final int thirdLength = n / 3;
        final ComplexArray firstThird = new ComplexArray(x, 0, thirdLength);
        final ComplexArray secondThird = new ComplexArray(x, thirdLength, thirdLength * 2);
        final ComplexArray thirdThird = new ComplexArray(x, thirdLength * 2, n);

        radix3Butterfly(firstThird, secondThird, thirdThird, 1, 1);

        ComplexValue templ = new ComplexValue();
        int i = 0;
        final int quarterLength = n / 4;
        for (; i < quarterLength; i++) {
            templ.real = globalRoots.re(i); templ.imag = globalRoots.im(i);
            secondThird.writeTwiddle(i, templ);
            thirdThird.writeTwiddle(i, templ);
            thirdThird.writeTwiddle(i, templ);
        }
        for (; i < thirdLength; i++) {
            templ.real = globalRoots.re(i - quarterLength);
            templ.imag = globalRoots.im(i - quarterLength);
            secondThird.writeTwiddleTail(i, templ);
            thirdThird.writeTwiddleTail(i, templ);
            thirdThird.writeTwiddleTail(i, templ);
        }

        forwardTransform(firstThird, rootTablesFor2And4);
        forwardTransform(secondThird, rootTablesFor2And4);
        forwardTransform(thirdThird, rootTablesFor2And4);
    }

    /**
     * Returns the table of 3 * 2^exp roots; exponents 20 and up are rebuilt on every call.
     */
    public static ComplexArray getTripleRoot(int exp) {
        if (exp < 20) {
            if (tripleRootCache[exp] == null)
                tripleRootCache[exp] = computeRoots(3<<exp);
            return tripleRootCache[exp];
        }
        return computeRoots(3 << exp);
    }

    /**
     * Returns an array of length lgu + 1 in which only indices lgu, lgu - 2, ... down to 1 or 0
     * hold a 2^i entry table, and the other slots stay null. The transforms read only indices with
     * the parity of log2 of their length; lgu = 12 fills 12, 10, ..., 0.
     */
    public static ComplexArray[] getRootTables(int lgu) {
        ComplexArray[] roots = new ComplexArray[lgu+1];
        for (int i = lgu; i >= 0; i-= 2) {
            if (i < 20) {
                if (rootCache[i] == null)
                    rootCache[i] = computeRoots(1<<i);
                roots[i] = rootCache[i];
            } else
                roots[i] = computeRoots(1<<i);
        }
        return roots;
    }

    /**
     * Undoes forwardTransform3 in the reverse order. Each third gets an inverse transform, which
     * already divides it by n/3; inverse twiddles follow, and last comes the inverse radix-3
     * butterfly with scale 1/3. Altogether the values end up divided by n.
     */
    public static void inverseTransform3(ComplexArray x, ComplexArray[] rootTablesFor2And4,
                                  ComplexArray globalRoots) {
        final int n = x.size;
        final int thirdLength = n / 3;

        final ComplexArray firstThird = new ComplexArray(x, 0, thirdLength);
        final ComplexArray secondThird = new ComplexArray(x, thirdLength, thirdLength * 2);
        final ComplexArray thirdThird = new ComplexArray(x, thirdLength * 2, n);

        inverseTransform(firstThird, rootTablesFor2And4);
        inverseTransform(secondThird, rootTablesFor2And4);
        inverseTransform(thirdThird, rootTablesFor2And4);

        final int quarterLength = n / 4;
        ComplexValue templ = new ComplexValue();
        int i = 0;
        for (; i < quarterLength; i++) {
            templ.real = globalRoots.re(i); templ.imag = globalRoots.im(i);
            secondThird.writeTwiddleInv(i, templ);
            thirdThird.writeTwiddleInv(i, templ);
            thirdThird.writeTwiddleInv(i, templ);
        }
        for (; i < thirdLength; i++) {
            templ.real = globalRoots.re(i - quarterLength);
            templ.imag = globalRoots.im(i - quarterLength);
            secondThird.writeTwiddleInvTail(i, templ);
            thirdThird.writeTwiddleInvTail(i, templ);
            thirdThird.writeTwiddleInvTail(i, templ);
        }

        radix3Butterfly(firstThird, secondThird, thirdThird, -1, 1. / 3);
    }

    /**
     * Inverse of forwardTransform, done in place by decimation in time: twiddles multiply the
     * inputs of each radix-4 butterfly, and block sizes grow by four. When log2(n) is odd the
     * radix-2 step comes first, mirroring its last place in the forward pass. Every value is then
     * divided by n.
     */
    public static void inverseTransform(ComplexArray z, ComplexArray[] roots) {
        final int n = z.size;
        final double[] e = (double[]) z.data;
        int lgu = 31 - Integer.numberOfLeadingZeros(n);
        int mh;
        int i = 0;

        if (lgu % 2 != 0) {
            // only one radix-2 step is necessary, since lgu = 2k + 1
            for (; i < n; i+=2) {
                double zI = e[z.reD(i)];
                double zQ = e[z.imD(i)];
                double xI = e[z.reD(i+1)];
                double xQ = e[z.imD(i+1)];

                e[z.reD(i)] += xI;
                e[z.imD(i)] += xQ;
                z.setRe(i + 1, zI - xI);
                z.setIm(i + 1, zQ - xQ);
            }
            i = 2;
        } else {
            // if lgu = 2k, start with radix-4
            i = 1;
        }

        // The block size mh is 2^(i + 1), and roots[i - 1] has mh/4 entries. For log2(n) = 5, i
        // takes 2 and 4, giving blocks of 8 and 32 after the radix-2 step; for log2(n) = 4, i
        // takes 1 and 3, giving blocks of 4 and 16.
        for (; i <= lgu; i += 2) {
            final ComplexArray rootsI = roots[i - 1];
            mh = 1 << (i + 1);

            for (int j=0; j < n; j+=mh) {
                for (int k=0, kh = mh / 4; k < kh; k++) {
                    final double uI = rootsI.re(k);
                    final double uQ = rootsI.im(k);

                    final double u2I = uI * uI + uQ * -uQ;
                    final double u2Q = 2 * uI * uQ;

                    final int k0 = j + k;
                    final int k1 = k0 + kh;
                    final int k2 = k1 + kh;
                    final int k3 = k2 + kh;

                    final double xAI = e[z.reD(k0)];
                    final double xAQ = e[z.imD(k0)];

                    // Input 1 is multiplied by u, input 2 by u squared and input 3 by the
                    // conjugate of u, the reverse of the forward twiddles.
                    final double xBI = e[z.reD(k1)] * uI + (e[z.imD(k1)]) * -uQ;
                    final double xBQ = e[z.reD(k1)] * uQ + (e[z.imD(k1)]) * uI;

                    final double xCI = e[z.reD(k2)] * u2I + (e[z.imD(k2)]) * -u2Q;
                    final double xCQ = e[z.reD(k2)] * u2Q + (e[z.imD(k2)]) * u2I;

                    final double xDI = e[z.reD(k3)] * uI + (e[z.imD(k3)]) * uQ;
                    final double xDQ = e[z.reD(k3)] * -uQ + (e[z.imD(k3)]) * uI;

                    z.setRe(k0, xAI + xBI + xCI + xDI);
                    z.setIm(k0, xAQ + xBQ + xCQ + xDQ);

                    z.setRe(k1, xAI - xBQ - xCI + xDQ);
                    z.setIm(k1, xAQ + xBI - xCQ - xDI);

                    z.setRe(k2, xAI - xBI + xCI - xDI);
                    z.setIm(k2, xAQ - xBQ + xCQ - xDQ);

                    z.setRe(k3, xAI + xBQ - xCI - xDQ);
                    z.setIm(k3, xAQ - xBI - xCQ + xDI);
                }
            }
        }

        // Math.scalb divides by n = 2^lgu by changing the exponent instead of doing a division.
        for (i = 0; i < n; i++) {
            e[z.reD(i)] = Math.scalb(e[z.reD(i)], -lgu);
            e[z.imD(i)] = Math.scalb(e[z.imD(i)], -lgu);
        }
    }

    /**
     * The number of FFT chunk bits to use is determined by the number of bits in the input.
     * Higher values reduce the size needed of the FFT, but increase rounding errors in the IFFT stage.
     *
     * @param len The number of bits in the input
     * @return Chunk-bit width per FFT element
     */
    public static int chunkBitsFor(int len) {
        // An input of 40,000 bits falls in the third range and gets 17-bit chunks, and anything
        // above 1,207,959,552 bits gets 8.
        if (len <= 9_728) return 19;
        if (len <= 18_432) return 18;
        if (len <= 69_632) return 17;
        if (len <= 262_144) return 16;
        if (len <= 983_040) return 15;
        if (len <= 3_670_016) return 14;
        if (len <= 13_631_488) return 13;
        if (len <= 25_165_824) return 12;
        if (len <= 92_274_688) return 11;
        if (len <= 335_544_320) return 10;
        if (len <= 1_207_959_552) return 9;
        return 8;
    }

    /* ========== Multiplication Pipeline ========== */

    public static BigInteger toBigInteger(ComplexArray u, int sign, int chunkBits) {
        // Rounds each value, adds the running carry and packs the low chunkBits bits into a
        // big-endian magnitude, starting at its least significant end. The p = 0 pass reads
        // backing slots 2j and the p = 1 pass slots 2j + 1. bitPos and carry run on across both
        // passes, so the second pass's chunks sit N chunks higher.
        long n = u.size;
        // caps the number of chunks so the output holds at most about 2^31 bits
        int N = (int) Math.min(n, (1L << 31) / chunkBits + 1L);
        // Makes (N * chunkBits + 31) / 4 bytes, enough for the 2N chunks of both passes: with N =
        // 4 and 16-bit chunks this is 23 bytes, or 184 bits for 128 bits of chunks.
        int resultSize = (int) ((((N * (long) chunkBits) + 31) * 8L) / 32L);
        byte[] outDigits = new byte[resultSize];

        long carry = 0L;
        int shiftLeft = 32 - chunkBits;
        // Bit offset of the current chunk from the most significant bit of outDigits; it goes
        // negative past the top, and the window then clamps to byte 0.
        int bitPos = 8 * outDigits.length - chunkBits;
        int limbStart0 = Math.max(0, bitPos >> 3);
        int limbStart1 = outDigits.length - 4;
        // The four-byte window holding the chunk, clamped to the last four bytes so it never runs
        // past the end.
        int limbStart = Math.min(limbStart0, limbStart1);
        int zPrev = 0;
        int mask = (1 << chunkBits) - 1;

        for (int p = 0; p <= 1; p++) {
            int j = 0;
            while (j < N) {
                double v = ((double[]) u.data)[(j << 1) + p];
                long zLong = Math.round(v) + carry;

                limbStart0 = Math.max(0, bitPos >> 3);
                int limbStartClamped = Math.min(limbStart0, limbStart1);

                // Shifts the chunk to its place in the window and merges in the previous window,
                // shifted right by the bytes the window moved, so that earlier bits in shared
                // bytes survive. With 23 bytes and 16-bit chunks the windows start at 19, 19, 17:
                // the second chunk fills the high half, and for the third zPrev shifts right by
                // 16.
                int zCur = (int) (((zLong & mask) << (shiftLeft - bitPos + (limbStartClamped << 3))) |
                        zPrev >>> ((limbStart - limbStartClamped) << 3));

                outDigits[limbStartClamped] = (byte)(zCur >>> 24);
                outDigits[limbStartClamped + 1] = (byte)(zCur >> 16);
                outDigits[limbStartClamped + 2] = (byte)(zCur >> 8);
                outDigits[limbStartClamped + 3] = (byte)zCur;

                // The arithmetic shift keeps the sign, so a negative value carries a negative
                // amount into the next chunk.
                carry = zLong >> chunkBits;
                zPrev = zCur;
                bitPos -= chunkBits;
                j++;
                limbStart = limbStartClamped;
            }
        }

        return new BigInteger(sign, outDigits);
    }

    /**
     * Cuts the big-endian magnitude into chunkBits-wide balanced digits from the least significant
     * end and puts one in each real part. There are ceil(8 * bytes.length / chunkBits) digits, and
     * a last carry may take one slot more, so n needs that much room.
     */
    public static ComplexArray fromBytes(byte[] bytes, int n, int chunkBits) {
        ComplexArray result = new ComplexArray(n);
        // Pads short input with leading zeros to four bytes so that the four-byte window always
        // fits.
        if (bytes.length < 4) {
            byte[] buf = new byte[4];
            System.arraycopy(bytes, 0, buf, 4 - bytes.length, bytes.length);
            bytes = buf;
        }

        final int R = 1 << chunkBits;
        int j = 0;
        int carry = 0;
        final int halfR = R / 2;
        int mask = R - 1;
        int shiftLeft = 32 - chunkBits;
        int bitPos = bytes.length * 8 - chunkBits;

        while (bitPos > -chunkBits) {
            int limbStart0 = Math.max(0, bitPos >> 3);
            int limbStart1 = bytes.length - 4;
            int limbStart = Math.min(limbStart0, limbStart1);

            int part1 = (bytes[limbStart] & 0xFF) << 24;
            int part2 = (bytes[limbStart + 1] & 0xFF) << 16;
            int part3 = (bytes[limbStart + 2] & 0xFF) << 8;
            int part4 = bytes[limbStart + 3] & 0xFF;
            int combined = part1 | part2 | part3 | part4;

            // Brings the chunk to the bottom of the word. For the top chunk bitPos is negative and
            // the larger shift keeps only the bits that exist: with 16-bit chunks and bitPos = -4
            // the shift is 20, which leaves the top 12 bits.
            int posPart = combined >>> (shiftLeft - bitPos + (limbStart << 3));
            int zMasked = posPart & mask;
            int zSum = zMasked + carry;

            // balanced digits: values above half the radix borrow from the next chunk
            carry = (halfR - zSum) >>> 31;
            // carry is 1 exactly when zSum > halfR, and -carry & R is then R, so every digit lies
            // in -(halfR - 1) to halfR. With 16-bit chunks, 40,000 becomes -25,536 with a carry,
            // while 32,768 is kept.
            int zCurrent = zSum - (-carry & R);

            result.setRe(j, zCurrent);

            j++;
            bitPos -= chunkBits;
        }

        // Any carry left after the top chunk takes index j, one past the last digit.
        if (carry > 0) result.setRe(j, carry);
        return result;
    }

    /**
     * Returns a * b. Distinct operands use the FFT only when both exceed 1920 bits and one exceeds
     * 33220; BigInteger.multiply handles every other case. The FFT works on magnitudes, and the
     * sign is applied at the end.
     */
    public static BigInteger multiply(BigInteger a, BigInteger b) {
        if (b.signum() == 0 || a.signum() == 0) return BigInteger.ZERO;

        // shortcut (squaring)
        if (b == a) {
            // Reference equality: only the same object takes the squaring path, which transforms
            // one array instead of two.
            int s = b.signum();
            if (s == 0) return BigInteger.ZERO;
            int bitLen = b.bitLength();
            if (bitLen < 33220) return b.multiply(b);

            // A square is never negative, so only the magnitude is used and toBigInteger gets sign
            // 1.
            byte[] digits = s < 0 ? b.negate().toByteArray() : b.toByteArray();
            int totalBits = digits.length * 8;
            int chunkBits = chunkBitsFor(totalBits);
            // For example, 5000 bytes give 40,000 bits, 17-bit chunks and n = 2353; its bit length
            // of 12 gives N0 = 4096 and N3 = 3072.
            int n = (totalBits + chunkBits - 1) / chunkBits;
            int lgu0 = Integer.numberOfLeadingZeros(n);
            int lgu = 32 - lgu0;
            int N0 = 1 << lgu;
            int N3 = N0 * 3 / 4;

            // 2354 < 3072, so that example takes the triple length. N0 is always greater than n,
            // so the power-of-two path always has the carry slot.
            if (n + 1 < N3) {
                ComplexArray x = fromBytes(digits, N3, chunkBits);
                // 30 - lgu0 is lgu - 2, the log2 of each third (1024 for 3072). weight3 has one
                // entry per element, and 28 - lgu0 gives the N3/4 between-third twiddles.
                final ComplexArray[] rootsR3 = getRootTables(30 - lgu0);
                final ComplexArray weight3 = getTripleRoot(30 - lgu0);
                final ComplexArray globalRoots = getTripleRoot(28 - lgu0);
                x.applyWeights(weight3);
                forwardTransform3(x, rootsR3, globalRoots);
                x.square();
                inverseTransform3(x, rootsR3, globalRoots);
                x.removeWeights(weight3);
                return toBigInteger(x, 1, chunkBits);
            } else {
                ComplexArray x = fromBytes(digits, N0, chunkBits);
                ComplexArray[] roots = getRootTables(lgu);
                // roots[lgu] holds N0 entries, one weight per element.
                final ComplexArray weight2 = roots[lgu];
                x.applyWeights(weight2);
                forwardTransform(x, roots);
                x.square();
                inverseTransform(x, roots);
                x.removeWeights(weight2);
                return toBigInteger(x, 1, chunkBits);
            }
        }

        int aBits = a.bitLength();
        int bBits = b.bitLength();
        // A product has at most aBits + bBits bits, and this rejects sizes past the 2^31-bit cap
        // that toBigInteger applies.
        if ((long) aBits + bBits > (1L << 31)) throw new ArithmeticException("BigInteger would overflow supported range");

        if (aBits > 1920 && bBits > 1920 && (aBits > 33220 || bBits > 33220)) {
            int asign = a.signum();
            int bsign = b.signum();
            int sign = asign * bsign;

            byte[] adigits = asign < 0 ? a.negate().toByteArray() : a.toByteArray();
            byte[] bdigits = bsign < 0 ? b.negate().toByteArray() : b.toByteArray();

            // Both operands use the larger byte length, so they share one chunk count and one
            // transform size.
            int totalBits = Math.max(adigits.length, bdigits.length) * 8;
            int chunkBits = chunkBitsFor(totalBits);

            int n = (totalBits + chunkBits - 1) / chunkBits;
            int lgu0 = Integer.numberOfLeadingZeros(n);
            int lgu = 32 - lgu0;
            int N0 = 1 << lgu;
            int N3 = N0 * 3 / 4;

            // lgu > 3 keeps lgu - 4, the exponent for globalRoots, non-negative.
            if (n + 1 < N3 && lgu > 3) {
                final ComplexArray[] rootsR3 = getRootTables(30 - lgu0);
                final ComplexArray weight3 = getTripleRoot(30 - lgu0);
                final ComplexArray globalRoots = getTripleRoot(28 - lgu0);
                ComplexArray x = fromBytes(adigits, N3, chunkBits);
                x.applyWeights(weight3);
                forwardTransform3(x, rootsR3, globalRoots);
                ComplexArray y = fromBytes(bdigits, N3, chunkBits);
                y.applyWeights(weight3);
                forwardTransform3(y, rootsR3, globalRoots);
                x.multiplyBy(y);
                inverseTransform3(x, rootsR3, globalRoots);
                // Weights come off after the inverse transform and before rounding, in mirror
                // order of applyWeights.
                x.removeWeights(weight3);
                return toBigInteger(x, sign, chunkBits);
            } else {
                ComplexArray[] roots = getRootTables(lgu);
                final ComplexArray weight2 = roots[lgu];
                ComplexArray x = fromBytes(adigits, N0, chunkBits);
                x.applyWeights(weight2);
                forwardTransform(x, roots);
                ComplexArray y = fromBytes(bdigits, N0, chunkBits);
                y.applyWeights(weight2);
                forwardTransform(y, roots);
                x.multiplyBy(y);
                inverseTransform(x, roots);
                x.removeWeights(weight2);
                return toBigInteger(x, sign, chunkBits);
            }
        } else {
            // Also reached when either operand is 1920 bits or less.
            return a.multiply(b);
        }
    }
}
