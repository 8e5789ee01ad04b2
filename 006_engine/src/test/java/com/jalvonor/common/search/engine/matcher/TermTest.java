/*
 * Checks equality and hashing of Term and CompareableTerm. Two terms whose text and matched field
 * name differ only in letter case must count as equal and collapse to one HashSet entry, even when
 * one of them also gets a boost and extra constructor arguments. term sets the field name and
 * returns the same instance with its subclass type.
 */
package com.jalvonor.common.search.engine.matcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.elasticsearch.index.query.Operator;
import org.junit.jupiter.api.Test;

class TermTest {

    /**
     * The generic return type keeps the subclass, so a CompareableTerm stays a CompareableTerm for
     * set membership.
     */
    private static <T extends Term> T term(T t, String fieldName) {
        t.setMatchedFieldName(fieldName);
        return t;
    }

    @Test
    void equalTermsHashAlikeWhateverTheirCaseBoostAnalyzerAndOperator() {
        Term a = term(new Term("Inception"), "title");
        Term b = term(new Term("inception", "cutsomeword", 1, Operator.AND), "TITLE");
        b.setBoost(0.5f);
        assertTrue(a.equals(b));
        Set<Term> set = new HashSet<>(Arrays.asList(a, b));
        assertEquals(1, set.size());
        // The lookup uses a third instance built separately, so it passes only through equals and
        // hashCode, not through identity.
        assertTrue(set.contains(term(new Term("INCEPTION"), "title")));
    }

    @Test
    void equalCompareableTermsHashAlikeWhateverTheirCase() {
        Set<Term> set = new HashSet<>(Arrays.asList(
                term(new CompareableTerm("Dark Knight"), "title.all_letters"),
                term(new CompareableTerm("dark knight"), "Title.All_Letters")));
        assertEquals(1, set.size());
        assertTrue(set.contains(term(new CompareableTerm("DARK KNIGHT"), "title.all_letters")));
    }
}
