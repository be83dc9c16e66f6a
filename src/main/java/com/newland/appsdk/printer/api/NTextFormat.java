package com.newland.appsdk.printer.api;

/**
 * Text to print: each of its lines on a line of the paper, placed by the alignment (left by
 * default). Immutable once built.
 */
public class NTextFormat {
    private final String text;
    private final NAlignment alignment;

    /**
     * The text may hold '\n'. Each part prints on its own line, empty ones included: "A\n" prints
     * "A" and then a blank line.
     */
    public NTextFormat(Builder builder) {
        text = builder.text;
        alignment = builder.alignment;
    }

    public String getText() {
        return text;
    }

    public NAlignment getAlignment() {
        return alignment;
    }

    /** Builds an {@link NTextFormat}. */
    public static class Builder {
        private String text;
        private NAlignment alignment = NAlignment.LEFT;

        public Builder text(String text) {
            this.text = text;
            return this;
        }

        public Builder alignment(NAlignment alignment) {
            this.alignment = alignment;
            return this;
        }

        public NTextFormat create() {
            return new NTextFormat(this);
        }
    }
}
