package com.newland.mtype.module.common.emv;

/**
 * What the kernel knows of a tag.
 */
public interface EmvTagRef {
}
