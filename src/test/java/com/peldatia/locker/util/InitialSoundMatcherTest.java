package com.peldatia.locker.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The app picker's search: initial consonants match whole syllables, other text matches itself. */
public class InitialSoundMatcherTest {

    @Test
    public void initialConsonantsMatchSyllablesInOrder() {
        assertTrue(InitialSoundMatcher.matchString("카카오톡", "ㅋㅇ", true));
        assertTrue(InitialSoundMatcher.matchString("사진", "사ㅈ", true));
        assertFalse(InitialSoundMatcher.matchString("카카오톡", "ㄱ", true));
        assertFalse(InitialSoundMatcher.matchString("카카오톡", "ㅇㅋ", true));
    }

    @Test
    public void caseIsIgnoredOnlyWhenAsked() {
        assertTrue(InitialSoundMatcher.matchString("Google Maps", "maps", true));
        assertFalse(InitialSoundMatcher.matchString("Google Maps", "maps", false));
        assertFalse(InitialSoundMatcher.matchString("Maps", "Mapsx", true));
    }
}
