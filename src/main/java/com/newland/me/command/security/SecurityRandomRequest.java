package com.newland.me.command.security;

import com.newland.mtypex.packet.CommandDef;

/**
 * {@link GetSecurityRandomCommand} under the name some modules use.
 */
@CommandDef(code = { 0x1F, 0x02 }, response = GetSecurityRandomCommand.Response.class)
public class SecurityRandomRequest extends GetSecurityRandomCommand {
}
