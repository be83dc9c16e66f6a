package com.newland.appsdk.printer.api;

/**
 * A Code 128 barcode to print: its text, its width in dots (the bars are drawn as wide as fits
 * in it; 384 by default, the whole line), its height in dots (80 by default) and its alignment
 * (left by default). Immutable once built.
 */
public class NBarcodeFormat {
    private final String text;
    private final int width;
    private final int height;
    private final NAlignment alignment;

    /**
     * The fields are copied out of the builder. A builder changed or reused afterwards does not
     * alter formats already built.
     */
    public NBarcodeFormat(Builder builder) {
        text = builder.text;
        width = builder.width;
        height = builder.height;
        alignment = builder.alignment;
    }

    public String getText() {
        return text;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public NAlignment getAlignment() {
        return alignment;
    }

    /** Builds an {@link NBarcodeFormat}. */
    public static class Builder {
        private String text;
        /**
         * 384 dots is InternalPrinterModule's line width. A wider bitmap is scaled down to it when
         * printed.
         */
        private int width = 384;
        private int height = 80;
        private NAlignment alignment = NAlignment.LEFT;

        /**
         * Nothing checks the text here. A text Code 128 cannot encode fails when the barcode is
         * added to a job.
         */
        public Builder text(String text) {
            this.text = text;
            return this;
        }

        public Builder width(int width) {
            this.width = width;
            return this;
        }

        public Builder height(int height) {
            this.height = height;
            return this;
        }

        public Builder alignment(NAlignment alignment) {
            this.alignment = alignment;
            return this;
        }

        public NBarcodeFormat create() {
            return new NBarcodeFormat(this);
        }
    }
}
