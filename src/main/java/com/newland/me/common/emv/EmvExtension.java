package com.newland.me.common.emv;

/**
 * An extension an application registers with an EMV controller when it creates it.
 */
public interface EmvExtension {
}
