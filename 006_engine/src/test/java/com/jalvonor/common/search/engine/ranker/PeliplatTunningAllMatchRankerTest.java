package com.jalvonor.common.search.engine.ranker;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class PeliplatTunningAllMatchRankerTest {

    @Test
    void mainPrintsTheFormulasValue() {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        try {
            System.setOut(new PrintStream(printed, true));
            PeliplatTunningAllMatchRanker.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        String[] lines = printed.toString().trim().split("\\R");
        // popularity 99000 is under its limit, hot 99990 is over its own: log(hot)/log(1.5)
        assertEquals(Math.log(99990.0) / Math.log(1.5), Double.parseDouble(lines[lines.length - 1]), 1e-9);
    }
}
