/*
 * A runtime annotation on a command class that gives its command code and the response class its
 * answer is decoded into.
 */
package com.newland.mtypex.packet;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * {@link CommandDef} under the name some commands use.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface CommandPacket {
	int[] code();

	Class<? extends AbstractResponse> responseClass() default AbstractResponse.class;
}
