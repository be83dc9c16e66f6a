package com.newland.me.command.security;

import com.newland.mtypex.packet.CommandDef;

/**
 * {@link GetDeviceInfoCommand} under the name some modules use.
 */
@CommandDef(code = { 0x1F, 0x01 }, response = GetDeviceInfoCommand.Response.class)
public class DeviceInfoRequest extends GetDeviceInfoCommand {
}
