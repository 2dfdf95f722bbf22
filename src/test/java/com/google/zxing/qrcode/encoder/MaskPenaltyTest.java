/*
 * Unit tests of ZXing's `MaskUtil` penalty rules and data-mask formulas, run on small hand-made
 * `ByteMatrix` grids. Each grid is built from strings in which '1' marks a dark cell. The expected
 * numbers come from the QR penalty weights: 3 per cell beyond a run of five (plus 3), 3 per 2×2
 * block, 40 per finder-like pattern, and 10 per 5 % step of imbalance.
 */
package com.google.zxing.qrcode.encoder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MaskPenaltyTest {

    /**
     * Row strings become matrix rows, so the width is taken from the first string and `set(x, y,
     * …)` addresses column x of row y; every row should be that long.
     */
    private static ByteMatrix matrix(String... rows) {
        ByteMatrix m = new ByteMatrix(rows[0].length(), rows.length);
        for (int y = 0; y < rows.length; y++) {
            for (int x = 0; x < rows[y].length(); x++) {
                m.set(x, y, rows[y].charAt(x) == '1');
            }
        }
        return m;
    }

    @Test
    public void rule1CountsRunsOfFiveOrMoreInRowsAndColumnsUpToTheEdge() {
        // Row 0 ends with a run of six ones (6 - 2 = 4); column 0 holds five zeros (3).
        assertEquals(4 + 3, MaskUtil.applyMaskPenaltyRule1(matrix("0111111", "0010101", "0101010", "0010101", "0101010")));
    }

    @Test
    public void rule2ScoresEachTwoByTwoBlockOfOneColour() {
        // A 3×3 grid of one colour holds four overlapping 2×2 blocks, and 4 × 3 = 12; the
        // checkerboard has no single-colour block.
        assertEquals(12, MaskUtil.applyMaskPenaltyRule2(matrix("111", "111", "111")));
        assertEquals(0, MaskUtil.applyMaskPenaltyRule2(matrix("10", "01")));
    }

    @Test
    public void rule3FindsTheFinderLikePatternBesideFourLightCells() {
        // "0000" then "1011101": the dark-light-dark pattern with four light cells before it
        // scores one hit, 40. In the second case dark cells surround the pattern on both sides, so
        // nothing scores.
        assertEquals(40, MaskUtil.applyMaskPenaltyRule3(matrix("00001011101")));
        assertEquals(0, MaskUtil.applyMaskPenaltyRule3(matrix("11111011101111")));
    }

    @Test
    public void rule4ScoresWholeFivePercentStepsFromHalfDark() {
        // A single row of 100 cells in which the first 55 are dark.
        StringBuilder row = new StringBuilder();
        for (int i = 0; i < 100; i++) {
            row.append(i < 55 ? '1' : '0');
        }
        // 55 % dark is 5 % away from half, one whole step, so the penalty is 10.
        assertEquals(10, MaskUtil.applyMaskPenaltyRule4(matrix(row.toString())));
        // Dropping the first dark cell and padding with light leaves 54 dark cells, 4 % off half;
        // less than one whole step scores 0.
        assertEquals(0, MaskUtil.applyMaskPenaltyRule4(matrix(row.substring(1) + "0")));
    }

    @Test
    public void maskPatternsFollowTheirFormulas() {
        // Arguments are (pattern, x, y). Pattern 0 is (x+y) even, and 1+1=2 → true. Pattern 1 is y
        // even, and y=1 → false. Pattern 2 is x divisible by 3, and x=3 → true.
        assertTrue(MaskUtil.getDataMaskBit(0, 1, 1));
        assertFalse(MaskUtil.getDataMaskBit(1, 0, 1));
        assertTrue(MaskUtil.getDataMaskBit(2, 3, 1));
        // Pattern 4 uses (y/2 + x/3) even: 2/2 + 3/3 = 2 → true.
        assertTrue(MaskUtil.getDataMaskBit(4, 3, 2));
        // Pattern 7 uses ((x·y) mod 3 + (x+y) mod 2) even: at (0,0) that is 0 → true, and at (1,1)
        // it is 1 + 0 = 1 → false.
        assertTrue(MaskUtil.getDataMaskBit(7, 0, 0));
        assertFalse(MaskUtil.getDataMaskBit(7, 1, 1));
    }

    @Test(expected = IllegalArgumentException.class)
    public void unknownMaskPatternThrows() {
        // Patterns run 0 to 7 only, so 8 is rejected.
        MaskUtil.getDataMaskBit(8, 0, 0);
    }
}
