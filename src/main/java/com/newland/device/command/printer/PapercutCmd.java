package com.newland.device.command.printer;

import com.newland.mtypex.command.AbstractCommand;
import com.newland.mtypex.packet.AbstractResponse;
import com.newland.mtypex.packet.CommandDef;
import com.newland.mtypex.packet.ResponseDef;

/**
 * Cuts the paper (code 1B 08). No request fields; the answer has no fields (answer code "00" when
 * the paper was cut).
 */
@CommandDef(code = { 0x1B, 0x08 }, response = PapercutCmd.PapercutResult.class)
public class PapercutCmd extends AbstractCommand<PapercutCmd.PapercutResult> {

	/** The answer: {@link #isSuccess()} tells whether the paper was cut. */
	@ResponseDef
	public static class PapercutResult extends AbstractResponse {
	}
}
