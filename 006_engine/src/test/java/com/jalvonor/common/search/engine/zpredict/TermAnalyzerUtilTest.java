/*
 * Feeds one line to TermAnalyzerUtil.main through System.in and checks that System.out shows its
 * terms: lowercased, with "The" dropped, Dark-Knight split at the hyphen, Café without its accent,
 * and 2012 kept. The input stream ends after the line, so main reaches end of input and returns;
 * both streams are restored in finally.
 */
package com.jalvonor.common.search.engine.zpredict;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class TermAnalyzerUtilTest {

    @Test
    void mainPrintsTheTermsOfEachLineUntilEndOfInput() throws Exception {
        InputStream in = System.in;
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        try {
            System.setIn(new ByteArrayInputStream("The Dark-Knight Café 2012\n".getBytes(StandardCharsets.UTF_8)));
            // Output is written as UTF-8 and read back as UTF-8, so the check does not depend on
            // the platform's default charset.
            System.setOut(new PrintStream(printed, true, "UTF-8"));
            TermAnalyzerUtil.main(new String[0]);
        } finally {
            System.setIn(in);
            System.setOut(out);
        }
        // contains allows main to print prompts or other lines around the term list.
        assertTrue(printed.toString("UTF-8").contains("[dark, knight, cafe, 2012]"), printed.toString("UTF-8"));
    }
}
