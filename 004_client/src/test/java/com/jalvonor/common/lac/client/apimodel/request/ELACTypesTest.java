/*
 * Checks that ELACTypes.isValid accepts the four names account, ip, region and asn in any letter
 * case, and rejects any other name, the empty string and null.
 */
package com.jalvonor.common.lac.client.apimodel.request;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ELACTypesTest {

    @Test
    void isValidForTheFourTypesInAnyCaseOnly() {
        for (String name : new String[] {"account", "IP", "Region", "aSn"})
            assertTrue(ELACTypes.isValid(name), name);
        // String.valueOf turns the null case into the text "null", so each failure message still
        // names the input.
        for (String name : new String[] {"city", "", null})
            assertFalse(ELACTypes.isValid(name), String.valueOf(name));
    }
}
