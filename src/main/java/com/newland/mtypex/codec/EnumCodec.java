package com.newland.mtypex.codec;

import com.newland.mtypex.converter.EnumConverter;

/**
 * {@link EnumConverter} under the name some packets use.
 */
public abstract class EnumCodec extends EnumConverter implements Serializer {

	/**
	 * type and codes pass unchanged to EnumConverter; this class only adds the Serializer type.
	 */
	protected EnumCodec(Class<? extends Enum<?>> type, byte[][] codes) {
		super(type, codes);
	}
}
