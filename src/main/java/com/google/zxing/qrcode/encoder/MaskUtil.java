/*
 * Scores a candidate masked matrix with four independent penalty rules and decides, for a given
 * mask pattern, whether the cell at (x, y) is masked. Every rule reads the matrix's live array and
 * never changes it, so the rules can run in any order on the same matrix. Rules 1 and 2 only
 * compare cells for equality. Rules 3 and 4 treat 1 as dark and 0 as light.
 */
package com.google.zxing.qrcode.encoder;

final class MaskUtil {

    // Apply mask penalty rule 1 and return the penalty. Find repetitive cells
    // with the same color and
    // give penalty to them. Example: 00000 or 11111.
    static int applyMaskPenaltyRule1(ByteMatrix matrix) {
        // Row runs and column runs are scored separately and summed, so one cell can count in both
        // a horizontal and a vertical run.
        return applyMaskPenaltyRule1Internal(matrix, true) + applyMaskPenaltyRule1Internal(matrix, false);
    }

    /**
     * When horizontal, each scan is a row of width cells, with height scans. Otherwise each scan
     * is a column.
     */
    private static int applyMaskPenaltyRule1Internal(ByteMatrix matrix, boolean horizontal) {

        int scans = horizontal ? matrix.getHeight() : matrix.getWidth();
        int lines = horizontal ? matrix.getWidth() : matrix.getHeight();
        int penalty = 0;
        byte[][] cells = matrix.getArray();
        int numLinearCellsSame;
        byte colorCurrentCell;


        for (int scan = 0; scan < scans; ++scan) {

            // Reset per scan so a run never continues from one line into the next.
            numLinearCellsSame = 0;
            // Starting at -1 makes the first cell, whether 0 or 1, differ from it and open a run
            // of length 1.
            colorCurrentCell = -1;


            if (horizontal) {
                for (int pixel = 0; pixel < lines; pixel++) {
                    // Example: the row 0 0 0 0 0 0 1. The six 0s build a count of 6, then the 1
                    // closes that run and adds 6 - 2 = 4. The final 1 is a run of 1 and adds
                    // nothing.
                    if (cells[scan][pixel] == colorCurrentCell) {
                        ++numLinearCellsSame;
                    } else {
                        if (numLinearCellsSame >= 5) {
                            // A run of n >= 5 equal cells adds n - 2, so five cells add 3 and
                            // seven add 5.
                            penalty += numLinearCellsSame - 5 + 3;
                        }
                        numLinearCellsSame = 1;
                        colorCurrentCell = cells[scan][pixel];
                    }
                }
            } else {
                // Here scan is the column and pixel walks down the rows, which is why the index
                // order is [pixel][scan].
                for (int pixel = 0; pixel < lines; pixel++) {
                    if (cells[pixel][scan] == colorCurrentCell) {
                        ++numLinearCellsSame;
                    } else {
                        if (numLinearCellsSame >= 5) {
                            penalty += numLinearCellsSame - 5 + 3;
                        }
                        numLinearCellsSame = 1;
                        colorCurrentCell = cells[pixel][scan];
                    }
                }
            }

            // Closes the run that reaches the end of the line, which the loop itself never closes.
            if (numLinearCellsSame >= 5) {
                penalty += numLinearCellsSame - 5 + 3;
            }
        }

        return penalty;
    }

    // Returns true if the cell at the specified position is masked.
    //
    // Args:
    // - maskPattern: The mask pattern to use.
    // - x, y: The position of the cell.
    //
    static boolean getDataMaskBit(int maskPattern, int x, int y) {
        int evalSame;
        int evalDiff;

        // Only patterns 0 through 7 exist, and any other value throws IllegalArgumentException. A
        // cell is masked when evalDiff ends at 0.
        switch (maskPattern) {
            case 0:
                // (x + y) mod 2
                evalSame = x + y;
                // Uses & 1 for mod 2. For x = 3, y = 4 the sum 7 gives 1, so the cell is not
                // masked.
                evalDiff = evalSame & 1;
                break;
            case 1:
                // y mod 2
                evalDiff = y & 1;
                break;
            // Example: x = 6 gives 0, so the cell is masked. x = 7 gives 1, so it is not.
            case 2:
                // x mod 3
                evalDiff = x % 3;
                break;
            case 3:
                // (x + y) mod 3
                evalDiff = (x + y) % 3;
                break;
            case 4:
                // ((y / 2) + (x / 3)) mod 2
                evalSame = y / 2 + x / 3;
                evalDiff = evalSame & 1;
                break;
            case 5:
                // evalDiff is zero only when x*y is divisible by both 2 and 3. For x = 2, y = 3 it
                // is 0 + 0, so masked. For x = 2, y = 2 it is 0 + 1, so not masked.
                int temp = x * y;
                // (x*y) mod 2 + (x*y) mod 3
                evalDiff = (temp & 1) + temp % 3;
                break;
            case 6:
                // ((x*y) mod 2 + (x*y) mod 3) mod 2
                temp = x * y;
                evalSame = (temp & 1) + temp % 3;
                evalDiff = evalSame & 1;
                break;
            case 7:
                // ((x+y) mod 2 + x*y mod 3) mod 2
                temp = x * y;
                // + binds tighter than &, so x + y & 1 means (x + y) & 1, as the comment above
                // states.
                evalSame = (x + y & 1) + temp % 3;
                evalDiff = evalSame & 1;
                break;
            default:
                throw new IllegalArgumentException("Invalid mask pattern: " + maskPattern);
        }

        return evalDiff == 0;
    }

    // Return true if the range [from,to) does not include any one.
    private static boolean isWhiteHorizontal(byte[] array, int from, int to) {
        // Bounds are clamped, so any part of the range outside the array is ignored. An empty
        // range returns true.
        from = Math.max(from, 0);
        // Example: from = -2, to = 3 on a 10-byte array checks indexes 0 to 2.
        to = Math.min(to, array.length);
        for (int i = from; i < to; ++i) {
            if (array[i] == 1) {
                return false;
            }
        }
        return true;
    }

    // Return true if the rows [from,to) of the given column do not include any one.
    private static boolean isWhiteVertical(byte[][] array, int column, int from, int to) {
        // Rows are clamped the same way. column must be a valid index in every row read.
        from = Math.max(from, 0);
        to = Math.min(to, array.length);
        for (int i = from; i < to; ++i) {
            if (array[i][column] == 1) {
                return false;
            }
        }
        return true;
    }

    // Apply mask penalty rule 2 and return the penalty. Find 2x2 blocks with the
    // same color and give
    // penalty to them. This is actually equivalent to the spec's rule, which is to
    // find MxN blocks and give a
    // penalty proportional to (M-1)x(N-1), because this is the number of 2x2 blocks
    // inside such a block.
    static int applyMaskPenaltyRule2(ByteMatrix matrix) {
        byte[][] cells = matrix.getArray();
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        int penalty = 0;
        // Stops one short of the height and width so y + 1 and x + 1 stay in bounds. A matrix one
        // cell wide or one cell high scores 0.
        for (int y = 0; y < height - 1; ++y) {
            for (int x = 0; x < width - 1; ++x) {
                byte value = cells[y][x];
                // Compares raw bytes, so any four equal values count, not only 0 or 1.
                if (value == cells[y][x + 1] &&
                    value == cells[y + 1][x] &&
                    value == cells[y + 1][x + 1]) {
                    ++penalty;
                }
            }
        }
        // Each 2x2 block scores 3. A 3x3 area of one value holds 4 blocks and scores 12.
        return 3 * penalty;
    }

    // Apply mask penalty rule 3 and return the penalty. Find consecutive cells of 00001011101 or
    // 10111010000,
    // and give penalty to them.
    static int applyMaskPenaltyRule3(ByteMatrix matrix) {
        int penalty = 0;
        byte[][] cells = matrix.getArray();
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        byte[] rowpixel;

        for (int y = 0; y < height; ++y) {
            for (int x = 0; x < width; ++x) {
                rowpixel = cells[y];

                // x + 6 < width keeps the seven-cell pattern 1011101 inside the row. Near an edge
                // the four-cell side range is clamped; at x = 0 it is empty and counts as having
                // no ones.
                if (x + 6 < width && rowpixel[x] == 1 && rowpixel[x + 1] == 0 && rowpixel[x + 2] == 1 &&
                    rowpixel[x + 3] == 1 && rowpixel[x + 4] == 1 && rowpixel[x + 5] == 0 && rowpixel[x + 6] == 1 &&
                    (isWhiteHorizontal(rowpixel, x - 4, x) || isWhiteHorizontal(rowpixel, x + 7, x + 11))) {

                    // Example: a row of 0 0 0 0 followed by 1 0 1 1 1 0 1 starting at x = 4. The
                    // pattern matches at x = 4 and cells 0 to 3 hold no 1, so one is added here.
                    ++penalty;
                }

                // Same test down column x. One cell can add once for its row and once for its
                // column.
                if (y + 6 < height && cells[y][x] == 1 && cells[y + 1][x] == 0 && cells[y + 2][x] == 1 &&
                    cells[y + 3][x] == 1 && cells[y + 4][x] == 1 && cells[y + 5][x] == 0 && cells[y + 6][x] == 1 &&
                    (isWhiteVertical(cells, x, y - 4, y) || isWhiteVertical(cells, x, y + 7, y + 11))) {

                    ++penalty;
                }

            }
        }
        // Each match scores 40, so one row match plus one column match gives 80.
        return 40 * penalty;
    }

    // Calculates the proportion of dark modules.
    static int applyMaskPenaltyRule4(ByteMatrix matrix) {
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        byte[][] cells = matrix.getArray();
        int numDarkCells = 0;
        byte[] rows;
        for (int y = 0; y < height; ++y) {
            rows = cells[y];
            for (int x = 0; x < width; ++x) {
                // Only cells equal to 1 count as dark. Any other value counts toward the total but
                // not as dark.
                if (rows[x] == 1) {
                    ++numDarkCells;
                }
            }
        }
        // An empty matrix makes this 0, and the division below then throws ArithmeticException.
        int numTotalCells = matrix.getHeight() * matrix.getWidth();

        // Counts whole 5% steps away from half dark, truncated. With 55 of 100 dark,
        // |110-100|*10/100 = 1, so the result is 10. With 54 of 100, 80/100 = 0.
        int fivePercentVariances = Math.abs((numDarkCells << 1) - numTotalCells) * 10 / numTotalCells;

        // Each whole 5% step costs 10. With 60 of 100 dark, |120 - 100| * 10 / 100 = 2, which
        // gives 20.
        return fivePercentVariances * 10;
    }


}
