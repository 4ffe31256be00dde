package com.garvefen.push;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kotlin.collections.CollectionsKt;
import kotlin.text.MatchResult;
import kotlin.text.Regex;
import kotlin.text.RegexOption;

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
    private static final Regex CUE = new Regex(CUE_SRC, RegexOption.IGNORE_CASE);
    /** Money and quantities are not passwords; {@code .} {@code ,} and the currency marks say so. */
    private static final Regex DIGITS = new Regex("(?<![\\w.,:/$€£-])(\\d{3}[\\s-]\\d{3}|\\d{4,8})(?![\\w,:/%-]|\\.\\d|\\s?(?:kes|ksh|usd|%|am|pm)\\b)", RegexOption.IGNORE_CASE);
    /** Needs a digit and a letter: letters alone are a word, not a code. */
    private static final Regex MIXED = new Regex("(?<![\\w-])(?=[A-Z0-9]{6,8}\\b)(?=[A-Z0-9]*\\d)(?=[A-Z0-9]*[A-Z])[A-Z0-9]{6,8}(?![\\w-])");
    /** A code within 40 characters after a cue word on the same line. */
    private static final Regex NEAR = new Regex(CUE_SRC + "[^\\n]{0,40}?(?:is|:|-|=)?\\s*(\\d{3}[\\s-]\\d{3}|\\d{4,8}|[A-Z0-9]{6,8})(?![\\w,%-]|\\.\\d)", RegexOption.IGNORE_CASE);
    /** Google's "G-123456" form. */
    private static final Regex GOOGLE = new Regex("\\bG-(\\d{4,8})\\b");

    private Otp() {
    }

    private final String pick(String code) {
        if (code == null || code.length() == 0) return null;
        String s = Pattern.compile("[\\s-]").matcher(code).replaceAll("");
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
        ArrayList<String> parts = new ArrayList<>();
        for (String s : texts) {
            if (s != null && s.length() != 0) parts.add(s);
        }
        String joined = CollectionsKt.joinToString(parts, " \n ", "", "", -1, "...", null);
        // Only the first 1200 characters are scanned, which bounds the regex work.
        String text = joined.substring(0, Math.min(1200, joined.length()));
        // "G-123456" loses its prefix so the digits stand on their own.
        String spaced = GOOGLE.toPattern().matcher(text).replaceAll(" $1");
        if (!CUE.toPattern().matcher(spaced).find()) return null;

        Matcher viaCue = NEAR.toPattern().matcher(spaced);
        if (viaCue.find(0)) {
            // CUE_SRC brings two groups of its own, so the code is always the last group.
            String guess = pick(viaCue.group(viaCue.groupCount()));
            if (guess != null) return guess;
        }

        // Search order: a code near a cue first, then any bare number, then a mixed letter-digit
        // code.
        Iterator<MatchResult> numbers = DIGITS.findAll(spaced, 0).iterator();
        while (numbers.hasNext()) {
            MatchResult number = numbers.next();
            String code = pick(number.getGroupValues().get(1));
            if (code != null) return code;
        }

        Iterator<MatchResult> mixedMatches = MIXED.findAll(spaced, 0).iterator();
        while (mixedMatches.hasNext()) {
            MatchResult mixed = mixedMatches.next();
            String raw = mixed.getValue();
            String code = pick(raw);
            if (code != null) return code;
        }
        return null;
    }
}
