package com.peldatia.locker.util;

/**
 * Substring search in which a Hangul initial consonant of the query matches any syllable that
 * starts with it.
 */
public class InitialSoundMatcher {

    /** The 19 initial consonants in the order of the Hangul syllable block. */
    private static final String INITIALS = "ㄱㄲㄴㄷㄸㄹㅁㅂㅃㅅㅆㅇㅈㅉㅊㅋㅌㅍㅎ";
    private static final char HANGUL_BEGIN = '\uAC00';
    private static final char HANGUL_END = '\uD7A3';
    /** Syllables per initial consonant: 21 vowels times 28 finals. */
    private static final int SYLLABLES_PER_INITIAL = 588;

    public static boolean matchString(String label, String query, boolean ignoreCase) {
        // An empty query matches any label, even an empty one. A label shorter than the query
        // never matches.
        for (int start = 0; start + query.length() <= label.length(); start++) {
            int i = 0;
            while (i < query.length() && matchChar(label.charAt(start + i), query.charAt(i), ignoreCase)) {
                i++;
            }
            if (i == query.length()) {
                return true;
            }
        }
        return false;
    }

    private static boolean matchChar(char target, char query, boolean ignoreCase) {
        // Only a bare initial-consonant jamo in the query matches syllables; a full syllable in
        // the query matches only itself.
        int initial = INITIALS.indexOf(query);
        if (initial >= 0 && target >= HANGUL_BEGIN && target <= HANGUL_END) {
            // For example, '나' is 1176 past U+AC00, and 1176 / 588 = 2, which is 'ㄴ'.
            return (target - HANGUL_BEGIN) / SYLLABLES_PER_INITIAL == initial;
        }
        if (ignoreCase) {
            // Lowercasing is per char and ignores locale.
            return Character.toLowerCase(target) == Character.toLowerCase(query);
        }
        return target == query;
    }
}
