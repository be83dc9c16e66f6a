package com.newland.me.command.printer;

import com.newland.mtype.module.common.printer.FontSettingScope;
import com.newland.mtype.module.common.printer.FontType;
import com.newland.mtype.module.common.printer.LiteralType;
import com.newland.mtypex.command.AbstractCommand;
import com.newland.mtypex.converter.EnumConverter;
import com.newland.mtypex.packet.CommandDef;
import com.newland.mtypex.packet.PacketField;

/**
 * Sets the size of printed characters (code 1B 07). Request: characters, 1 byte (00 Chinese, 01
 * Latin); dimension, 1 byte (00 width, 01 height); size, 1 byte (01 single, 02 double). The
 * terminal prints the later text of those characters with that dimension at that size. The answer
 * has no fields.
 */
@CommandDef(code = { 0x1B, 0x07 }, response = AbstractCommand.EmptyResponse.class)
public class FontCommand extends AbstractCommand<AbstractCommand.EmptyResponse> {
	// Characters and dimension are set separately, so doubling both width and height of Chinese
	// text takes two FontCommands.
	@PacketField(index = 0, description = "characters", minLength = 1, maxLength = 1, converter = LiteralTypeConverter.class)
	private LiteralType literalType;
	@PacketField(index = 1, description = "dimension", minLength = 1, maxLength = 1, converter = ScopeConverter.class)
	private FontSettingScope scope;
	@PacketField(index = 2, description = "size", minLength = 1, maxLength = 1, converter = FontTypeConverter.class)
	private FontType fontType;

	// These settings apply to later text until changed or reset by InitCommand.
	public FontCommand(LiteralType literalType, FontSettingScope scope, FontType fontType) {
		this.literalType = literalType;
		this.scope = scope;
		this.fontType = fontType;
	}

	/** LiteralType in the order of its constants. */
	public static class LiteralTypeConverter extends EnumConverter {
		public LiteralTypeConverter() {
			super(LiteralType.class, new byte[][] { { 0x00 }, { 0x01 } });
		}
	}

	/** FontSettingScope in the order of its constants. */
	public static class ScopeConverter extends EnumConverter {
		public ScopeConverter() {
			super(FontSettingScope.class, new byte[][] { { 0x00 }, { 0x01 } });
		}
	}

	/** FontType in the order of its constants. */
	public static class FontTypeConverter extends EnumConverter {
		public FontTypeConverter() {
			// Sizes start at 01, not 00: the first FontType constant is single size and the second
			// is double.
			super(FontType.class, new byte[][] { { 0x01 }, { 0x02 } });
		}
	}
}
