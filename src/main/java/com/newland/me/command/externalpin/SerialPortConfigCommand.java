package com.newland.me.command.externalpin;

import com.newland.me.command.pinpad.PinpadFields;
import com.newland.mtype.module.common.externalPin.BaudrateType;
import com.newland.mtype.module.common.externalPin.DataBitType;
import com.newland.mtype.module.common.externalPin.OddEvenCheckType;
import com.newland.mtype.module.common.pin.StopBitType;
import com.newland.mtypex.command.AbstractCommand;
import com.newland.mtypex.packet.CommandDef;
import com.newland.mtypex.packet.PacketField;

/**
 * Sets the serial line between the device and its external pin pad (PP60). Request: baud rate,
 * data bits, parity, stop bits (1 byte each, the constant's position in its enum: BaudrateType
 * 00 = 300 ... 09 = 115200; DataBitType 00 = 5 ... 03 = 8; OddEvenCheckType 00 none, 01 even,
 * 02 odd; StopBitType 00 one, 01 one and a half, 02 two). Answer: no fields.
 */
@CommandDef(code = { 0x2B, 0x05 }, response = AbstractCommand.EmptyResponse.class)
public class SerialPortConfigCommand extends AbstractCommand<AbstractCommand.EmptyResponse> {

	// The fields go out in index order: baud rate, data bits, parity, stop bits. Each code is the
	// constant's position in its enum. Reordering or inserting constants in these enums changes
	// the bytes sent, e.g. BaudrateType 09 stands for 115200.
	@PacketField(index = 0, description = "baud rate", minLength = 1, maxLength = 1, converter = PinpadFields.BaudrateTypeConverter.class)
	private BaudrateType baudrate;

	@PacketField(index = 1, description = "data bits", minLength = 1, maxLength = 1, converter = PinpadFields.DataBitTypeConverter.class)
	private DataBitType dataBit;

	@PacketField(index = 2, description = "parity", minLength = 1, maxLength = 1, converter = PinpadFields.OddEvenCheckTypeConverter.class)
	private OddEvenCheckType parity;

	@PacketField(index = 3, description = "stop bits", minLength = 1, maxLength = 1, converter = PinpadFields.StopBitTypeConverter.class)
	private StopBitType stopBit;

	// No argument is optional: each field is exactly one byte.
	public SerialPortConfigCommand(BaudrateType baudrate, DataBitType dataBit, OddEvenCheckType parity,
			StopBitType stopBit) {
		this.baudrate = baudrate;
		this.dataBit = dataBit;
		this.parity = parity;
		this.stopBit = stopBit;
	}
}
