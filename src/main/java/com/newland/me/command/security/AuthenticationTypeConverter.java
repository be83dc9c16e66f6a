package com.newland.me.command.security;

import com.newland.mtype.module.common.security.AuthenticationType;
import com.newland.mtypex.converter.EnumConverter;

/**
 * Codes a {@link AuthenticationType} as one byte; the enum has no constants yet, so no codes.
 */
public class AuthenticationTypeConverter extends EnumConverter {

	public AuthenticationTypeConverter() {
		// An empty table, so no AuthenticationType constant maps to a byte.
		super(AuthenticationType.class, new byte[0][]);
	}
}
