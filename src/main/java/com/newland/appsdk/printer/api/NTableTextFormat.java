package com.newland.appsdk.printer.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A row of a table to print: its columns in order, each a text, a weight (its share of the line
 * width against the other columns' weights) and an alignment within the column. A text longer
 * than its column is cut. Immutable once built.
 */
public class NTableTextFormat {
    private final List<String> texts;
    private final List<Integer> weights;
    private final List<NAlignment> alignments;

    public NTableTextFormat(Builder builder) {
        // Each list is copied and wrapped, so later add calls on the builder do not change a row
        // already built.
        texts = Collections.unmodifiableList(new ArrayList<String>(builder.texts));
        weights = Collections.unmodifiableList(new ArrayList<Integer>(builder.weights));
        alignments = Collections.unmodifiableList(new ArrayList<NAlignment>(builder.alignments));
    }

    /** The column texts, from the left. */
    public List<String> getTexts() {
        return texts;
    }

    /** The column weights, from the left. */
    public List<Integer> getWeights() {
        return weights;
    }

    /** The column alignments, from the left. */
    public List<NAlignment> getAlignments() {
        return alignments;
    }

    /** Builds an {@link NTableTextFormat} column by column. */
    public static class Builder {
        private final List<String> texts = new ArrayList<String>();
        private final List<Integer> weights = new ArrayList<Integer>();
        private final List<NAlignment> alignments = new ArrayList<NAlignment>();

        /** Adds a column on the right. */
        public Builder add(String text, int weight, NAlignment alignment) {
            // The three lists always grow together, so index i names the same column in each. The
            // printer pairs them by index.
            texts.add(text);
            // Weights share the line: on 32 characters, weights 1, 1 and 2 get 8, 8 and 16
            // characters.
            weights.add(weight);
            alignments.add(alignment);
            return this;
        }

        public NTableTextFormat create() {
            return new NTableTextFormat(this);
        }
    }
}
