/*
 * Converts ints to fixed five-symbol codes and back, using CHARS as the digit table of a base-BASE
 * number system. encode writes the digits least significant first, decode reads them back in that
 * order through indexOf, and combine adds two codes digit by digit. All members are static and no
 * state changes after class loading.
 */
package ru.meldaria.android.codec;

import java.util.Arrays;

public final class ShortCodec {
    private static final short[] CHARS = new short[] { 65, 66, 67, 68, 69, 70, 71, 72, 73, 74, 75, 76, 77, 78,
            79, 80, 81, 82, 83, 84, 85, 86, 87, 88, 89, 90, 57, 56, 55, 54, 53, 52, 51, 50, 49, 48 };
    public static final int BASE = CHARS.length;

    // Five base-BASE digits, least significant first.
    public static String encode(int number) {
        // The sign is dropped, so encode(-5) equals encode(5); with BASE 36, five digits cover 0
        // to 60,466,175, and anything above wraps modulo 36^5.
        int b = Math.abs(number);
        // For 40: pos1 = 40 % 36 = 4, then 40 / 36 = 1 gives pos2 = 1 and the rest are 0, so the
        // code is CHARS[4], CHARS[1], CHARS[0], CHARS[0], CHARS[0].
        int pos1 = b % BASE;
        b = b / BASE;
        int pos2 = b % BASE;
        b = b / BASE;
        int pos3 = b % BASE;
        b = b / BASE;
        int pos4 = b % BASE;
        b = b / BASE;
        int pos5 = b % BASE;
        StringBuilder builder = new StringBuilder(5);
        builder.append(((char) CHARS[pos1]));
        builder.append(((char) CHARS[pos2]));
        builder.append(((char) CHARS[pos3]));
        builder.append(((char) CHARS[pos4]));
        builder.append(((char) CHARS[pos5]));
        return builder.toString();
    }

    /**
     * Inverse of encode for values below 36^5: only the first five characters are read, null or
     * shorter input gives IllegalArgumentException, and a symbol outside the table gives
     * IllegalStateException.
     */
    public static int decode(String code) {
        if (code == null) {
            throw new IllegalArgumentException();
        }
        if (code.length() < 5) {
            throw new IllegalArgumentException();
        }
        int number = 0;
        for (int i = 0; i < 5; i++) {
            int symbolIdx = indexOf((short) code.charAt(i));
            if (symbolIdx < 0) throw new IllegalStateException("Unknown code symbol [" + code.charAt(i) + "]");
            if (i > 0) {
                // Digit i weighs BASE^i, so indices 4, 1, 0, 0, 0 give 4 + 1 * 36 = 40.
                number += symbolIdx * power(BASE, i);
            } else {
                number += symbolIdx;
            }
        }
        return number;
    }

    private static int power(int number, int power) {
        int result = 1;
        for (int i = 0; i < power; i++) {
            result = result * number;
        }
        return result;
    }

    public static char symbolAt(int index) {
        if (index < 0) throw new IllegalArgumentException();
        if (index > (BASE - 1)) throw new IllegalArgumentException();
        return (char) CHARS[index];
    }

    private static int symbolIndex(char symbol) {
        return indexOf((short) symbol);
    }

    // The alphabet is only partly sorted, so a failed binary search falls back to a linear scan.
    private static int indexOf(short s) {
        int found = Arrays.binarySearch(CHARS, s);
        if (found >= 0) return found;
        for (int i = 0; i < BASE; i++) {
            if (CHARS[i] == s) {
                return i;
            }
        }
        return found;
    }

    /**
     * Adds digit indices position by position modulo BASE and drops every carry, so digits 30 and
     * 10 become (30 + 10) % 36 = 4. Only the first five characters of each code are used.
     */
    public static String combine(String code1, String code2) {
        if (code1 == null) {
            throw new IllegalArgumentException();
        }
        if (code1.length() < 5) {
            throw new IllegalArgumentException();
        }
        if (code2 == null) {
            throw new IllegalArgumentException();
        }
        if (code2.length() < 5) {
            throw new IllegalArgumentException();
        }
        char[] codeChars = new char[5];
        for (int i = 0; i < 5; i++) {
            int idx1 = symbolIndex(code1.charAt(i));
            int idx2 = symbolIndex(code2.charAt(i));
            int newidx = (idx1 + idx2) % BASE;
            codeChars[i] = symbolAt(newidx);
        }
        return new String(codeChars);
    }

}
