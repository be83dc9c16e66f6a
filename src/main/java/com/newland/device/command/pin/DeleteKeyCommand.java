package com.newland.device.command.pin;

import com.newland.mtype.module.common.pin.WorkingKeyType;
import com.newland.mtypex.command.AbstractCommand;
import com.newland.mtypex.packet.AbstractResponse;
import com.newland.mtypex.packet.CommandDef;
import com.newland.mtypex.packet.PacketField;
import com.newland.mtypex.packet.ResponseDef;

/**
 * Deletes keys from the terminal's key store. Request: scope (1 byte: 00 the main key at the index,
 * 01 every main key, 02 the working key of the type at the index, 03 every key held by index: main,
 * working and DUKPT keys), working key type (1 byte, WorkingKeyType code, see PinFields; 00 when
 * the scope names none), index (1 byte). Answer: status (1 byte: 00 deleted, 01 nothing there).
 */
@CommandDef(code = { 0x1A, 0x0D }, response = DeleteKeyCommand.DeleteKeyResponse.class)
public class DeleteKeyCommand extends AbstractCommand<DeleteKeyCommand.DeleteKeyResponse> {
	/** Scopes. */
	public static final int MAIN_KEY = 0x00, ALL_MAIN_KEYS = 0x01, WORKING_KEY = 0x02, ALL_KEYS = 0x03;

	// Takes one of the scope constants above.
	@PacketField(index = 0, description = "scope", minLength = 1, maxLength = 1)
	private int scope;

	// Sent for every scope, since the field is one fixed byte. The terminal reads it only for
	// WORKING_KEY, and other scopes should send 00.
	@PacketField(index = 1, description = "working key type", minLength = 1, maxLength = 1, converter = PinFields.WorkingKeyTypeConverter.class)
	private WorkingKeyType workingKeyType;

	@PacketField(index = 2, description = "index", minLength = 1, maxLength = 1)
	private int index;

	public DeleteKeyCommand(int scope, WorkingKeyType workingKeyType, int index) {
		this.scope = scope;
		this.workingKeyType = workingKeyType;
		this.index = index;
	}

	/** Whether anything was deleted. */
	@ResponseDef
	public static class DeleteKeyResponse extends AbstractResponse {
		@PacketField(index = 0, description = "status", minLength = 1, maxLength = 1)
		private int status;

		public boolean isDeleted() {
			// Status 01 (nothing to delete) gives false, and it is not an error answer. Only 00
			// counts as deleted.
			return status == 0x00;
		}
	}
}
