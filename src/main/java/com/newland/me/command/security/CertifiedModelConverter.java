package com.newland.me.command.security;

import com.newland.mtype.module.common.security.CertifiedModel;
import com.newland.mtypex.converter.EnumConverter;

/**
 * Codes a {@link CertifiedModel} as one byte; the enum has no constants yet, so no codes.
 */
public class CertifiedModelConverter extends EnumConverter {

	public CertifiedModelConverter() {
		// No codes, so no CertifiedModel constant can be coded.
		super(CertifiedModel.class, new byte[0][]);
	}
}
