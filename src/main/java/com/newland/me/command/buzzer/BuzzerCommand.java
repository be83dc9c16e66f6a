package com.newland.me.command.buzzer;

import com.newland.mtypex.command.AbstractCommand;
import com.newland.mtypex.packet.CommandDef;
import com.newland.mtypex.packet.PacketField;

/**
 * Sounds the terminal's buzzer. Request: the number of beeps, their frequency, the length of each
 * beep and the time between two beeps (4 bytes each, as the caller gives them). Answer (at once,
 * not after the beeps): no fields.
 */
@CommandDef(code = { 0x24, 0x02 }, response = AbstractCommand.EmptyResponse.class)
public class BuzzerCommand extends AbstractCommand<AbstractCommand.EmptyResponse> {
	// All four fields are four bytes each and go out as the caller gives them.
	@PacketField(index = 0, description = "beeps", minLength = 4, maxLength = 4)
	private int times;
	@PacketField(index = 1, description = "frequency", minLength = 4, maxLength = 4)
	private int frequence;
	@PacketField(index = 2, description = "beep length", minLength = 4, maxLength = 4)
	private int pertime;
	@PacketField(index = 3, description = "interval", minLength = 4, maxLength = 4)
	private int interval;

	// Nothing is range-checked here. The answer comes at once, so it does not mean the beeps have
	// ended.
	public BuzzerCommand(int times, int frequence, int pertime, int interval) {
		this.times = times;
		this.frequence = frequence;
		this.pertime = pertime;
		this.interval = interval;
	}
}
