/*
 * Declares the same command code, 0x1F 0x03, and the same Response type as DeviceIdentifyCommand,
 * so both classes build identical requests.
 */
package com.newland.me.command.security;

import com.newland.mtype.module.common.security.CertifiedModel;
import com.newland.mtypex.packet.CommandDef;

/**
 * {@link DeviceIdentifyCommand} under the name some modules use.
 */
@CommandDef(code = { 0x1F, 0x03 }, response = DeviceIdentifyCommand.Response.class)
public class DeviceIdentifyRequest extends DeviceIdentifyCommand {

	// Passes the certified model and random to the parent unchanged.
	public DeviceIdentifyRequest(CertifiedModel certifiedModel, byte[] random) {
		super(certifiedModel, random);
	}
}
