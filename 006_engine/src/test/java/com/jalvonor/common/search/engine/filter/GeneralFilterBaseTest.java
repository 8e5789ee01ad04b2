/*
 * Captures what GeneralFilterBase.main prints and checks that it is JSON whose terms query on
 * title lists ff first.
 */
package com.jalvonor.common.search.engine.filter;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

class GeneralFilterBaseTest {

    @Test
    void mainPrintsTheBuiltTermsQuery() {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        try {
            // Autoflush pushes each println into the buffer before the buffer is read.
            System.setOut(new PrintStream(printed, true));
            GeneralFilterBase.main(new String[0]);
        } finally {
            // Restored in finally so later tests print normally even if main throws.
            System.setOut(out);
        }
        JSONObject terms = JSON.parseObject(printed.toString()).getJSONObject("terms");
        assertEquals("ff", terms.getJSONArray("title").getString(0));
    }
}
