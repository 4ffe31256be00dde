package com.garvefen.push;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import unnamed.gq;
import unnamed.CollectionUtils;
import unnamed.p00;
import unnamed.ua0;

/**
 * A one-time password, dug out of message text with regular expressions.
 * Text without a cue word near it yields nothing.
 */
public final class Otp {
    /**
     * Word boundaries keep a cue from matching inside a longer word, so "pin" does not match in
     * "spinning".
     */
    private static final String CUE_SRC = "\\b(code|otp|one[-\\s]?time|passcode|pass code|pin|verification|verify|security|login|log-in|sign[-\\s]?in|confirm(ation)?|2fa|two[-\\s]?factor|authenticat\\w*|token|nambari|msimbo)\\b";
    public static final Otp INSTANCE = new Otp();
    private static final ua0 CUE = new ua0(0, CUE_SRC);
    /** Money and quantities are not passwords; {@code .} {@code ,} and the currency marks say so. */
    private static final ua0 DIGITS = new ua0(0, "(?<![\\w.,:/$€£-])(\\d{3}[\\s-]\\d{3}|\\d{4,8})(?![\\w,:/%-]|\\.\\d|\\s?(?:kes|ksh|usd|%|am|pm)\\b)");
    /** Needs a digit and a letter: letters alone are a word, not a code. */
    private static final ua0 MIXED = new ua0("(?<![\\w-])(?=[A-Z0-9]{6,8}\\b)(?=[A-Z0-9]*\\d)(?=[A-Z0-9]*[A-Z])[A-Z0-9]{6,8}(?![\\w-])");
    /** A code within 40 characters after a cue word on the same line. */
    private static final ua0 NEAR = new ua0(0, CUE_SRC + "[^\\n]{0,40}?(?:is|:|-|=)?\\s*(\\d{3}[\\s-]\\d{3}|\\d{4,8}|[A-Z0-9]{6,8})(?![\\w,%-]|\\.\\d)");
    /** Google's "G-123456" form. */
    private static final ua0 GOOGLE = new ua0("\\bG-(\\d{4,8})\\b");

    private Otp() {
    }

    private final String pick(String code) {
        if (code == null || code.length() == 0) return null;
        String a = "[\\s-]";
        String s = Pattern.compile(a).matcher(code).replaceAll("");
        // A four-digit number from 1900 to 2099 reads as a year, so "2024" is rejected.
        if (Pattern.compile("^(19|20)\\d{2}$").matcher(s).matches()) return null;
        boolean digit = Pattern.compile("^\\d+$").matcher(s).matches();
        // The length is checked after separators are removed, so "123 456" counts as six digits.
        if (digit && (s.length() < 4 || s.length() > 8)) return null;
        // A purely numeric code is its own evidence. Otherwise it needs both a digit and an
        // uppercase letter; without a digit it is a word.
        if (!digit) {
            boolean hasDigit = false;
            for (int i = 0; i < s.length(); i++) {
                if (Character.isDigit(s.charAt(i))) {
                    hasDigit = true;
                    break;
                }
            }
            if (!hasDigit) return null;
            boolean hasAlpha = false;
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                // '[' is the character after 'Z', so only uppercase A to Z counts.
                if ('A' <= c && c < '[') {
                    hasAlpha = true;
                    break;
                }
            }
            if (!hasAlpha) return null;
        }
        return s;
    }

    /** Finds a code in the given texts, or null; nothing is looked for without a cue word. */
    public final String find(String... texts) {
        ua0 re = GOOGLE;
        ArrayList<String> parts = new ArrayList<>();
        for (String s : texts) {
            if (s != null && s.length() != 0) parts.add(s);
        }
        String joined = CollectionUtils.joinToString(parts, " \n ", null, 62);
        int n = joined.length();
        int limit = 1200;
        // Only the first 1200 characters are scanned, which bounds the regex work.
        String text = joined.substring(0, limit <= n ? limit : n);
        // "G-123456" loses its prefix so the digits stand on their own.
        String spaced = re.d.matcher(text).replaceAll(" $1");
        if (!CUE.d.matcher(spaced).find()) return null;

        Matcher viaCue = NEAR.d.matcher(spaced);
        if (viaCue.find(0)) {
            // CUE_SRC brings two groups of its own, so the code is always the last group.
            String guess = pick(viaCue.group(viaCue.groupCount()));
            if (guess != null) return guess;
        }

        // Search order: a code near a cue first, then any bare number, then a mixed letter-digit
        // code.
        gq numbers = new gq(ua0.a(DIGITS, spaced));
        while (numbers.hasNext()) {
            p00 number = (p00) numbers.next();
            String code = pick(number.a.group(1));
            if (code != null) return code;
        }

        gq mixedMatches = new gq(ua0.a(MIXED, spaced));
        while (mixedMatches.hasNext()) {
            p00 mixed = (p00) mixedMatches.next();
            String raw = mixed.a.group();
            String code = pick(raw);
            if (code != null) return code;
        }
        return null;
    }
}
