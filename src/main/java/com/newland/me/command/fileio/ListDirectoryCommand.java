package com.newland.me.command.fileio;

import com.newland.mtypex.command.AbstractCommand;
import com.newland.mtypex.packet.AbstractResponse;
import com.newland.mtypex.packet.CommandDef;
import com.newland.mtypex.packet.PacketField;
import com.newland.mtypex.packet.ResponseDef;

/**
 * Lists a directory of the terminal's file store. Request: the directory's path (1-byte length,
 * GBK). Answer: the names of the files and directories in it (2-byte length, GBK, separated by
 * '\n', in name order); error "02" when no such directory exists.
 */
@CommandDef(code = { 0x25, 0x05 }, response = ListDirectoryCommand.Response.class)
public class ListDirectoryCommand extends AbstractCommand<ListDirectoryCommand.Response> {
	@PacketField(index = 0, description = "path", maxLength = 255)
	private String path;

	public ListDirectoryCommand(String path) {
		this.path = path;
	}

	@ResponseDef
	public static class Response extends AbstractResponse {
		@PacketField(index = 0, description = "names", maxLength = 65535)
		private String names;

		public String[] getNames() {
			// An empty listing must give no names, since "".split("\n") would give one empty name.
			// split also drops a trailing '\n', so "a\nb\n" gives {"a", "b"}.
			return names == null || names.isEmpty() ? new String[0] : names.split("\n");
		}
	}
}
