package com.newland.mtypex.packet;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The command code of a command class and the class its answer decodes into.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface CommandDef {
	/**
	 * An array, so a command code can be longer than one value.
	 */
	int[] code();

	/**
	 * The default names the base class, which declares no packet fields.
	 */
	Class<? extends AbstractResponse> response() default AbstractResponse.class;
}
