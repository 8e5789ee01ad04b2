/*
 * Tests EngineHunspell's two entry points: check accepts a word that any of its dictionaries knows
 * and rejects one that none of them knows. suggestByForceSplit gives exactly one two-word split
 * for an unbroken compound, and nothing for a plain word or for input that already holds a space.
 */
package com.jalvonor.common.search.engine.hunspell;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

class EngineHunspellTest {

    /**
     * One instance serves both tests, so they rely only on dictionaries loaded when it is
     * constructed.
     */
    private final EngineHunspell hunspell = new EngineHunspell();

    @Test
    void checkAcceptsAWordAnyOfTheThreeDictionariesKnows() {
        assertTrue(hunspell.check("cat"));
        assertTrue(hunspell.check("colour"));   // en_GB only
        assertTrue(hunspell.check("noche"));    // es_AR only
        assertTrue(hunspell.check("noite"));    // pt_BR only
        // This word is unknown to every dictionary, so it proves check can return false.
        assertFalse(hunspell.check("nocte"));
    }

    @Test
    void suggestByForceSplitSplitsOnlyASingleLongWord() {
        assertEquals(Collections.singletonList(Arrays.asList("spider", "man")), hunspell.suggestByForceSplit("spiderman"));
        assertTrue(hunspell.suggestByForceSplit("sunny").isEmpty());
        assertTrue(hunspell.suggestByForceSplit("spider man").isEmpty());
    }
}
