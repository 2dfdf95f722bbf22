package com.google.j.f.b;

final class a_2 {

    private final byte[] a;
    private final byte[] b;

    /**
     * Stores both arrays as passed, without copying; the getters return the same references.
     */
    a_2(byte[] first, byte[] second) {
        this.a = first;
        this.b = second;
    }

    /**
     * Get first.
     *
     * @return first.
     */
    public byte[] a() {
        return a;
    }

    /**
     * Get second.
     *
     * @return second.
     */
    public byte[] b() {
        return b;
    }

}
