/*
 * A fixed-size two-dimensional byte grid addressed as (x, y), where x is the column and y is the
 * row. MaskUtil reads its live array directly to score masks. Any byte may be stored, and toString
 * and the mask penalty rules treat only 0 and 1 specially. There is no bounds check beyond the
 * array's own, so an x or y out of range throws ArrayIndexOutOfBoundsException.
 */
package com.google.zxing.qrcode.encoder;

public final class ByteMatrix {

    /**
     * Data
     */
    private final byte[][] bytes;

    /**
     * Width
     */
    private final int width;

    /**
     * Height
     */
    private final int height;

    /**
     * Cells are stored row by row as [height][width], so every access indexes [y][x]. All cells
     * start at 0.
     */
    public ByteMatrix(int width, int height) {
        bytes = new byte[height][width];
        this.width = width;
        this.height = height;
    }

    /**
     * Get byte.
     *
     * @param x x
     * @param y y
     * @return byte.
     */
    public byte get(int x, int y) {
        // Arguments come as (x, y) but the array is read [y][x]. Swapping them reads the wrong
        // cell, or throws on a non-square matrix.
        return bytes[y][x];
    }

    /**
     * get height
     *
     * @return height
     */
    public int getHeight() {
        return height;
    }

    /**
     * Fill
     *
     * @param value byte value
     */
    public void clear(byte value) {
        // Overwrites cells in place while keeping the same array object, so references already
        // taken from getArray() see the new values.
        for (int y = 0; y < height; ++y) {
            for (int x = 0; x < width; ++x) {
                bytes[y][x] = value;
            }
        }
    }

    /**
     * Set
     *
     * @param x     x
     * @param y     y
     * @param value bytes
     */
    public void set(int x, int y, int value) {
        // Only the low eight bits are kept: 256 stores 0 and 255 stores -1.
        bytes[y][x] = (byte) value;
    }

    /**
     * Set
     *
     * @param x     x
     * @param y     y
     * @param value bytes
     */
    public void set(int x, int y, boolean value) {
        // true stores 1 and false stores 0, the same values that set(x, y, 1) and set(x, y, 0)
        // store.
        bytes[y][x] = value ? (byte) 1 : (byte) 0;
    }

    /**
     * get width
     *
     * @return width.
     */
    public int getWidth() {
        return width;
    }

    /**
     * get cells.
     *
     * @return cells
     */
    public byte[][] getArray() {
        // Returns the live array, not a copy, so writes through it change this matrix.
        return bytes;
    }

    @Override
    public String toString() {
        // This is only the initial capacity. A 3x3 matrix needs 18 characters for cells plus 3
        // newlines, 21 in all, so the builder grows past 20.
        StringBuilder result = new StringBuilder(2 * width * height + 2);
        for (int y = 0; y < height; ++y) {
            for (int x = 0; x < width; ++x) {
                // Any value other than 0 or 1 prints as two spaces.
                String value = "  ";
                switch (bytes[y][x]) {
                    case 0:
                        value = " 0";
                        break;
                    case 1:
                        value = " 1";
                        break;
                    default:
                        break;
                }
                result.append(value);
            }
            result.append('\n');
        }
        return result.toString();
    }
}
