package com.newland.me.command.printer;

import com.newland.mtype.module.common.printer.ThrowType;
import com.newland.mtypex.command.AbstractCommand;
import com.newland.mtypex.converter.EnumConverter;
import com.newland.mtypex.packet.CommandDef;
import com.newland.mtypex.packet.PacketField;

/**
 * Feeds paper (code 1B 03). Request: feed type, 1 byte (00 uniform-speed feed of the given
 * distance, 01 feed to the next black mark); distance in millimetres, 2 bytes big-endian (used by
 * the uniform feed only). The answer has no fields; the feed shows on the paper as blank space.
 */
@CommandDef(code = { 0x1B, 0x03 }, response = AbstractCommand.EmptyResponse.class)
public class PaperThrowCommand extends AbstractCommand<AbstractCommand.EmptyResponse> {
	@PacketField(index = 0, description = "feed type", minLength = 1, maxLength = 1, converter = ThrowTypeConverter.class)
	private ThrowType throwType;
	// Two bytes big-endian, so 300 mm goes out as 01 2C. The field is sent for a black-mark feed
	// too, where it is unused.
	@PacketField(index = 1, description = "distance", minLength = 2, maxLength = 2)
	private int distance;

	// With a black-mark feed, any distance such as 0 will do, but the field is still sent.
	public PaperThrowCommand(ThrowType throwType, int distance) {
		this.throwType = throwType;
		this.distance = distance;
	}

	/** ThrowType in the order of its constants. */
	public static class ThrowTypeConverter extends EnumConverter {
		public ThrowTypeConverter() {
			super(ThrowType.class, new byte[][] { { 0x00 }, { 0x01 } });
		}
	}
}
