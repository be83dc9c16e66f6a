/*
 * Describes one image for NPrinterModule.addImage: a bitmap, its size and its horizontal
 * alignment. Values are set on the nested Builder, and create() copies them field by field into a
 * new NImageFormat. The format has getters only, so it cannot be changed after it is built.
 */
package com.newland.appsdk.printer.api;

import android.graphics.Bitmap;

public class NImageFormat {
    /** 图片Bitmap */
    private Bitmap bitmap;
	/** 图片宽度 */
    private int width;
	/** 图片高度 */
    private int height;
	/** 图片对齐方式 */
    private NAlignment alignment;

    /**
     * 图片参数
     *
     * @param builder 图片参数
     */
    public NImageFormat(Builder builder) {
        // Values are copied when the format is created, so later changes to the same Builder do
        // not reach formats already made, and one builder can produce several formats.
        bitmap = builder.bitmap;
        width = builder.width;
        height = builder.height;
        alignment = builder.alignment;
    }

    /**
     * getBitmap.
     *
     * @return Bitmap
     */
    public Bitmap getBitmap() {
        return bitmap;
    }

    /**
     * getWidth.
     *
     * @return int
     */
    public int getWidth() {
        return width;
    }

    /**
     * getHeight.
     *
     * @return int
     */
    public int getHeight() {
        return height;
    }

    /**
     * getAlignment.
     *
     * @return NAlignment
     */
    public NAlignment getAlignment() {
        return alignment;
    }

    /**
     * 图像参数
     */
    public static class Builder {
        /**
         * Stays null unless bitmap() is called; create() does not check it.
         */
        private Bitmap bitmap;
        private int width;
        private int height;
        /**
         * Alignment对齐方式
         * 
         */
        private NAlignment alignment = NAlignment.LEFT;

        /**
         * Bitmap
         * 
         */
        public Builder bitmap(Bitmap bitmap) {
            this.bitmap = bitmap;
            return this;
        }

        @SuppressWarnings("unused")
        private Builder width(int width) {
            this.width = width;
            return this;
        }

        @SuppressWarnings("unused")
        private Builder height(int height) {
            this.height = height;
            return this;
        }

        /**
         * Alignment
         * 
         */
        public Builder alignment(NAlignment alignment) {
            // Passing null replaces the LEFT default with null, because there is no check here.
            this.alignment = alignment;
            return this;
        }

        /**
         * 创建图片format
         * 
         * @return NImageFormat
         */
        public NImageFormat create() {
            // Each call returns a new, separate snapshot of the builder's current values.
            return new NImageFormat(this);
        }
    }
}
