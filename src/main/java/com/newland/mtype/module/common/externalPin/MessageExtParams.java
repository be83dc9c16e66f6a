/*
 * Has no fields, and its only constructor is private.
 */
package com.newland.mtype.module.common.externalPin;

public class MessageExtParams {
	private MessageExtParams() {
	}
}
