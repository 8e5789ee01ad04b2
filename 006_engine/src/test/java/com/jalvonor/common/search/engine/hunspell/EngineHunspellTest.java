package com.jalvonor.common.search.engine.hunspell;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class EngineHunspellTest {

    private final EngineHunspell hunspell = new EngineHunspell();

    @Test
    void checkAcceptsAWordAnyOfTheThreeDictionariesKnows() {
        assertTrue(hunspell.check("colour"));   // en_GB only
        assertTrue(hunspell.check("noche"));    // es_AR only
        assertTrue(hunspell.check("noite"));    // pt_BR only
        assertFalse(hunspell.check("nocte"));
    }

    @Test
    void suggestByForceSplitSplitsOnlyASingleLongWord() {
        assertTrue(hunspell.suggestByForceSplit("sunflower").contains(Arrays.asList("sun", "flower")));
        assertTrue(hunspell.suggestByForceSplit("sunny").isEmpty());
        assertTrue(hunspell.suggestByForceSplit("sun flower").isEmpty());
    }
}
