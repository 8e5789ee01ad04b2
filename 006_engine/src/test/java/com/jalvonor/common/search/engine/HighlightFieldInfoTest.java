/*
 * Checks that HighlightFieldInfo equality and hashing agree, so hash-based sets treat equal infos
 * as one.
 */
package com.jalvonor.common.search.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.junit.jupiter.api.Test;

class HighlightFieldInfoTest {

    @Test
    void infosThatEqualsCallEqualHashAlikeSoSetsKeepOneAndFindIt() {
        HighlightFieldInfo title = new HighlightFieldInfo("title", "<em>Inception</em>", 0, "Inception", "mainTitle");
        HighlightFieldInfo upperCase = new HighlightFieldInfo("TITLE", "<em>Inception</em>", 0, "Inception", "mainTitle");
        HighlightFieldInfo noText = new HighlightFieldInfo("title", "", 0, "", "mainTitle");

        // upperCase differs from title only in the case of its first argument, and noText only in
        // its empty second and fourth arguments, yet both count as equal.
        assertTrue(title.equals(upperCase) && title.equals(noText));
        assertEquals(title.hashCode(), upperCase.hashCode());
        assertEquals(title.hashCode(), noText.hashCode());
        assertEquals(1, new HashSet<>(Arrays.asList(title, upperCase)).size());
        // Finding title in a set that holds only noText works because their hashes match, as
        // checked above.
        assertTrue(new HashSet<>(Collections.singletonList(noText)).contains(title));
    }
}
