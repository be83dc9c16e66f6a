package com.newland.me.command.security;

import com.newland.mtype.module.common.security.AuthDataMode;
import com.newland.mtypex.converter.EnumConverter;

/**
 * Codes a {@link AuthDataMode} as one byte; the enum has no constants yet, so no codes.
 */
public class AuthDataModeConverter extends EnumConverter {

	public AuthDataModeConverter() {
		// An empty table: no constant has a byte to be coded as.
		super(AuthDataMode.class, new byte[0][]);
	}
}
