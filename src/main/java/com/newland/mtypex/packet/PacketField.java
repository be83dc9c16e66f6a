package com.newland.mtypex.packet;

import com.newland.mtypex.serializer.Serializer;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A field of a command or response packet. Fields go into the packet in index order. A field whose
 * minLength equals its maxLength has that fixed length; any other field is written after its
 * length, one byte when maxLength is at most 255, else two bytes, most significant first.
 * description/name, converter/codec and padding/align are two names for one attribute each.
 * Without a converter, byte, int (big-endian over the fixed length, else 4 bytes), boolean, byte[]
 * and String (in the device charset) fields are coded directly.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface PacketField {
	/**
	 * Fields of a class and its superclasses are sorted together by index; no order is defined
	 * between fields sharing an index.
	 */
	int index();

	String description() default "";

	String name() default "";

	/**
	 * A fixed-length field needs this set equal to maxLength; left at 0, any nonzero maxLength
	 * makes the field variable-length.
	 */
	int minLength() default 0;

	int maxLength();

	/**
	 * When both this and codec are set, this one is used.
	 */
	Class<? extends Serializer> converter() default Serializer.class;

	Class<? extends Serializer> codec() default Serializer.class;

	Padding padding() default Padding.LEFT;

	FieldAlign align() default FieldAlign.LEFT;
}
