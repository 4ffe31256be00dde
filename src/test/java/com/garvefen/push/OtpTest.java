/*
 * Tests Otp.find, which scans subject and body texts for a one-time code and answers the code or
 * null.
 */
package com.garvefen.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class OtpTest {
    private static String find(String... texts) {
        return Otp.INSTANCE.find(texts);
    }

    @Test
    public void withoutACueWordThereIsNoCode() {
        // Digits alone, with no cue word anywhere in the texts, are not treated as a code.
        assertNull(find("Lunch on Friday", "Room 4821 is booked for us."));
    }

    @Test
    public void yearsAndAmountsAreNotCodes() {
        assertNull(find("Your security update", "Sign-in confirmed in 2024."));
        assertNull(find("Payment confirmation", "You paid 4500 KES, 1,250.00 and $3000 today."));
    }

    @Test
    public void findsSpacedDigitsGoogleFormAndMixedCodes() {
        // Spaced groups are joined, so 123 456 becomes 123456; a letter prefix with a hyphen is
        // dropped, a null body is allowed, and mixed letter-digit tokens are kept.
        assertEquals("123456", find("Your verification code", "Enter 123 456 to continue."));
        assertEquals("482913", find("G-482913 is your Google verification code", null));
        assertEquals("7KQ2ZP", find("Sign in", "Use this login token: 7KQ2ZP"));
        assertEquals("A1B2C3", find("Security notice", "Here it is: A1B2C3 ok"));
    }
}
