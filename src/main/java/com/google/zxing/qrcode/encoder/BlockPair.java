/*
 * Pairs a data byte array with an error correction byte array for one block. Neither array is
 * checked for null or for length.
 */
package com.google.zxing.qrcode.encoder;

final class BlockPair {

    private final byte[] dataBytes;
    private final byte[] errorCorrectionBytes;

    /**
     * Stores both arrays as passed, without copying; the getters return the same references.
     */
    BlockPair(byte[] data, byte[] errorCorrection) {
        this.dataBytes = data;
        this.errorCorrectionBytes = errorCorrection;
    }

    /**
     * Get data bytes.
     *
     * @return data bytes.
     */
    public byte[] getDataBytes() {
        return dataBytes;
    }

    /**
     * Get error correction bytes.
     *
     * @return error correction bytes.
     */
    public byte[] getErrorCorrectionBytes() {
        return errorCorrectionBytes;
    }

}
