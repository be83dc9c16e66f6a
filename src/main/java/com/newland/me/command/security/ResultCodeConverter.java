package com.newland.me.command.security;

import com.newland.mtype.module.common.security.AuthenticationResult;
import com.newland.mtypex.converter.EnumConverter;

/**
 * Codes an {@link AuthenticationResult.ResultCode} as one byte: 0x00 success, 0x01 failed, 0x02
 * key check value error, 0x03 key index error, 0x04 main key length error, 0x05 public key index
 * error.
 */
public class ResultCodeConverter extends EnumConverter {

	/**
	 * Each code is a single byte, as the one-byte result field of the answer requires.
	 */
	public ResultCodeConverter() {
		super(AuthenticationResult.ResultCode.class,
				new byte[][] { { 0x00 }, { 0x01 }, { 0x02 }, { 0x03 }, { 0x04 }, { 0x05 } });
	}
}
