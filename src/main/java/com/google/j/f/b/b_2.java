package com.google.j.f.b;

public final class b_2 {

    /**
     * Data
     */
    private final byte[][] a;

    /**
     * Width
     */
    private final int b;

    /**
     * Height
     */
    private final int c;

    /**
     * Cells are stored row by row as [height][width], so every access indexes [y][x]. All cells
     * start at 0.
     */
    public b_2(int width, int height) {
        a = new byte[height][width];
        this.b = width;
        this.c = height;
    }

    /**
     * Get byte.
     *
     * @param x x
     * @param y y
     * @return byte.
     */
    public byte a(int x, int y) {
        return a[y][x];
    }

    /**
     * get height
     *
     * @return height
     */
    public int a() {
        // Height comes from a() and width from b(). Callers must not swap them.
        return c;
    }

    /**
     * Fill
     *
     * @param value byte value
     */
    public void a(byte value) {
        for (int y = 0; y < c; ++y) {
            for (int x = 0; x < b; ++x) {
                a[y][x] = value;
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
    public void a(int x, int y, int value) {
        // Only the low eight bits are kept: 256 stores 0 and 255 stores -1.
        a[y][x] = (byte) value;
    }

    /**
     * Set
     *
     * @param x     x
     * @param y     y
     * @param value bytes
     */
    public void a(int x, int y, boolean value) {
        a[y][x] = value ? (byte) 1 : (byte) 0;
    }

    /**
     * get width
     *
     * @return width.
     */
    public int b() {
        return b;
    }

    /**
     * get cells.
     *
     * @return cells
     */
    public byte[][] c() {
        // Returns the live array, not a copy, so writes through it change this matrix.
        return a;
    }

    @Override
    public String toString() {
        // This is only the initial capacity. A 3x3 matrix needs 18 characters for cells plus 3
        // newlines, 21 in all, so the builder grows past 20.
        StringBuilder result = new StringBuilder(2 * b * c + 2);
        for (int y = 0; y < c; ++y) {
            for (int x = 0; x < b; ++x) {
                // Any value other than 0 or 1 prints as two spaces.
                String value = "  ";
                switch (a[y][x]) {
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
