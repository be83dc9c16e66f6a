package com.newland.mtype.module.common.emv;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Binds a field of an {@link AbstractEmvPackage} to an EMV tag, written as one int holding all the
 * tag's bytes (0x9F26).
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface EmvTagDefined {
	/**
	 * Multi-byte tags keep every byte: 0x9F26, not 0x26. A one-byte tag such as 0x5A stays 0x5A.
	 */
	int tag();
}
