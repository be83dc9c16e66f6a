package com.newland.me.command.device;

import com.newland.mtype.tlv.TLVPackage;
import com.newland.mtypex.command.AbstractCommand;
import com.newland.mtypex.packet.AbstractResponse;
import com.newland.mtypex.packet.CommandDef;
import com.newland.mtypex.packet.PacketField;
import com.newland.mtypex.packet.ResponseDef;
import com.newland.mtypex.tlv.SimpleTLVPackage;

import java.io.ByteArrayOutputStream;

/**
 * Reads parameters from the terminal. Request: the tags, each in its BER bytes, one after another.
 * Answer: the parameters found, as BER-TLV; a tag that starts with FF comes back without the FF.
 */
@CommandDef(code = { 0x1D, 0x07 }, response = GetParamsCommand.GetParamsResponse.class)
public class GetParamsCommand extends AbstractCommand<GetParamsCommand.GetParamsResponse> {
	@PacketField(index = 0, description = "tags", maxLength = 512)
	private byte[] tags;

	public GetParamsCommand(int... tags) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int tag : tags) {
			// Each tag goes out big-endian without its leading zero bytes: 0x9F06 becomes 9F 06,
			// 0x5A becomes 5A, and 0 still becomes one 00 byte.
			for (int shift = 24; shift >= 0; shift -= 8) {
				if ((tag >>> shift) != 0 || shift == 0) {
					// Once a higher byte is nonzero, every lower byte is written, including inner
					// zero bytes; write keeps only the low eight bits.
					out.write(tag >>> shift);
				}
			}
		}
		this.tags = out.toByteArray();
	}

	@ResponseDef
	public static class GetParamsResponse extends AbstractResponse {
		@PacketField(index = 0, description = "tlv", maxLength = 2048)
		private byte[] params;

		public TLVPackage getParams() {
			SimpleTLVPackage p = new SimpleTLVPackage();
			// A missing tag list in the answer gives an empty package, not null.
			if (params != null) {
				p.unpack(params);
			}
			return p;
		}
	}
}
