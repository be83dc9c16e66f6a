/*
 * Gives GenerateAsymmetricDataCommand's request and answer another class name, declaring command
 * code 0x1F 0x07 and adding no fields of its own.
 */
package com.newland.me.command.security;

import com.newland.mtypex.packet.CommandDef;

/**
 * {@link GenerateAsymmetricDataCommand} under the name some modules use.
 */
@CommandDef(code = { 0x1F, 0x07 }, response = GenerateAsymmetricDataCommand.Response.class)
public class AsymmetricDataRequest extends GenerateAsymmetricDataCommand {

	public AsymmetricDataRequest(byte mode, int publicKeyIndex, int randomLength, int transportKeyIndex) {
		// The four values pass to the parent unchanged and in order.
		super(mode, publicKeyIndex, randomLength, transportKeyIndex);
	}
}
