package com.newland.depend.enums;

/** The interface an AID is for. */
public enum MediaTypeEnum {
	/**
	 * CONTACT covers an inserted chip card. CONTACTLESS covers a tapped card.
	 */
	CONTACT, CONTACTLESS
}
