package com.google.j.f.b;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MaskPenaltyTest {

    private static b_2 matrix(String... rows) {
        b_2 m = new b_2(rows[0].length(), rows.length);
        for (int y = 0; y < rows.length; y++) {
            for (int x = 0; x < rows[y].length(); x++) {
                m.a(x, y, rows[y].charAt(x) == '1');
            }
        }
        return m;
    }

    @Test
    public void rule1CountsRunsOfFiveOrMoreInRowsAndColumnsUpToTheEdge() {
        // Row 0 ends with a run of six ones (6 - 2 = 4); column 0 holds five zeros (3).
        assertEquals(4 + 3, d_2.a(matrix("0111111", "0010101", "0101010", "0010101", "0101010")));
    }

    @Test
    public void rule2ScoresEachTwoByTwoBlockOfOneColour() {
        assertEquals(12, d_2.b(matrix("111", "111", "111")));
        assertEquals(0, d_2.b(matrix("10", "01")));
    }

    @Test
    public void rule3FindsTheFinderLikePatternBesideFourLightCells() {
        assertEquals(40, d_2.c(matrix("00001011101")));
        assertEquals(0, d_2.c(matrix("11111011101111")));
    }

    @Test
    public void rule4ScoresWholeFivePercentStepsFromHalfDark() {
        StringBuilder row = new StringBuilder();
        for (int i = 0; i < 100; i++) {
            row.append(i < 55 ? '1' : '0');
        }
        assertEquals(10, d_2.d(matrix(row.toString())));
        assertEquals(0, d_2.d(matrix(row.substring(1) + "0")));
    }

    @Test
    public void maskPatternsFollowTheirFormulas() {
        assertTrue(d_2.a(0, 1, 1));
        assertFalse(d_2.a(1, 0, 1));
        assertTrue(d_2.a(2, 3, 1));
        assertTrue(d_2.a(4, 3, 2));
        assertTrue(d_2.a(7, 0, 0));
        assertFalse(d_2.a(7, 1, 1));
    }

    @Test(expected = IllegalArgumentException.class)
    public void unknownMaskPatternThrows() {
        d_2.a(8, 0, 0);
    }
}
