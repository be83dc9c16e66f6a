package com.newland.device.command.pin;

import com.newland.mtypex.command.AbstractCommand;
import com.newland.mtypex.packet.AbstractResponse;
import com.newland.mtypex.packet.CommandDef;
import com.newland.mtypex.packet.PacketField;
import com.newland.mtypex.packet.ResponseDef;

/**
 * Reads, or steps and reads, the KSN of a DUKPT key of the terminal. Request: DUKPT key index (1
 * byte), step (1 byte: 01 the terminal steps the KSN's counter first, 00 it only reads). Answer:
 * the KSN (10 bytes). Errors: "43" no DUKPT key at the index.
 */
@CommandDef(code = { 0x1A, 0x0C }, response = KsnCommand.KsnResponse.class)
public class KsnCommand extends AbstractCommand<KsnCommand.KsnResponse> {

	@PacketField(index = 0, description = "DUKPT key index", minLength = 1, maxLength = 1)
	private int index;

	// true sends 01, so the terminal steps the counter before answering and each such call returns
	// a new KSN. false reads the current one.
	@PacketField(index = 1, description = "step", minLength = 1, maxLength = 1)
	private boolean step;

	public KsnCommand(int index, boolean step) {
		this.index = index;
		this.step = step;
	}

	/** The KSN. */
	@ResponseDef
	public static class KsnResponse extends AbstractResponse {
		/**
		 * The KSN is 10 bytes.
		 */
		@PacketField(index = 0, description = "KSN", maxLength = 255)
		private byte[] ksn;

		public byte[] getKsn() {
			return ksn;
		}
	}
}
