package com.newland.appsdk.printer.api;

/**
 * A QR code to print: its text, its size in dots (a square; 240 by default) and its alignment
 * (left by default). Immutable once built.
 */
public class NTwoDimensionalCodeFormat {
    private final String text;
    private final int size;
    private final NAlignment alignment;

    public NTwoDimensionalCodeFormat(Builder builder) {
        text = builder.text;
        size = builder.size;
        alignment = builder.alignment;
    }

    public String getText() {
        return text;
    }

    public int getSize() {
        return size;
    }

    public NAlignment getAlignment() {
        return alignment;
    }

    /** Builds an {@link NTwoDimensionalCodeFormat}. */
    public static class Builder {
        private String text;
        /**
         * Centred on the 384-dot line, a 240-dot code starts at (384 - 240) / 2 = 72 dots.
         */
        private int size = 240;
        private NAlignment alignment = NAlignment.LEFT;

        public Builder text(String text) {
            this.text = text;
            return this;
        }

        /**
         * A size over 384 dots is scaled down to the line width when printed.
         */
        public Builder size(int size) {
            this.size = size;
            return this;
        }

        public Builder alignment(NAlignment alignment) {
            this.alignment = alignment;
            return this;
        }

        public NTwoDimensionalCodeFormat create() {
            return new NTwoDimensionalCodeFormat(this);
        }
    }
}
