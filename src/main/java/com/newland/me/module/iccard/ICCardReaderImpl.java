/*
 * Drives an IC card reader as a standard module, sending each slot operation as a command through
 * the inherited execute and returning the matching field of its reply. Power-on yields the card's
 * ATR bytes, the slot check yields a map of slot states, and call sends one APDU and returns the
 * response data. Only call sets its own wait time.
 */
package com.newland.me.module.iccard;

import com.newland.me.command.iccard.PowerOffCommand;
import com.newland.me.command.iccard.PowerOnCommand;
import com.newland.me.command.iccard.CheckSlotsStateCommand;
import com.newland.me.command.iccard.SetICCardTypeCommand;
import com.newland.mtype.ModuleType;
import com.newland.mtype.module.common.iccard.ICCardModule;
import com.newland.mtype.module.common.iccard.ICCardSlot;
import com.newland.mtype.module.common.iccard.ICCardSlotState;
import com.newland.mtype.module.common.iccard.ICCardType;
import com.newland.mtypex.AbstractDevice;
import com.newland.mtypex.AbstractDeviceModule;

import java.util.Map;
import java.util.concurrent.TimeUnit;

public class ICCardReaderImpl extends AbstractDeviceModule implements ICCardModule {

	public ICCardReaderImpl(AbstractDevice deviceService) {
		super(deviceService);
	}

	@Override
	public boolean isStandardModule() {
		return true;
	}

	@Override
	public ModuleType getStandardModuleType() {
		return ModuleType.COMMON_ICCARDREADER;
	}

	@Override
	public String getExModuleType() {
		return null;
	}

	@Override
	public void setICCardType(ICCardSlot slot, ICCardType type) {
		// The slot and card type go to the device together in one command.
		this.execute(new SetICCardTypeCommand(slot, type));

	}

	@Override
	public Map<ICCardSlot, ICCardSlotState> checkSlotsState() {
		// The reply's map gives each slot reported by the device its state.
		return this.execute(new CheckSlotsStateCommand()).getSlotsState();
	}

    @Override
    public byte[] powerOn(ICCardSlot slot, ICCardType type) {
        return this.execute(new PowerOnCommand(slot, type)).getAtr();
    }

    @Override
    public void powerOff(ICCardSlot slot, ICCardType type) {
        this.execute(new PowerOffCommand(slot, type));
        
    }

    @Override
    public byte[] call(ICCardSlot slot, ICCardType type, byte[] sendAPDU,
            long timeout, TimeUnit util) {

        // toSeconds truncates, so 2500 ms becomes 2 s and the device wait is 5 s; any timeout
        // under one second gives 0, leaving only the three-second margin.
        int timeoutInSecs = (int) util.toSeconds(timeout);
        // the device gets three extra seconds beyond the card timeout
        return this.execute(
                new com.newland.me.command.iccard.ApduCommand(slot, type,
                        sendAPDU), (timeoutInSecs + 3),
                TimeUnit.SECONDS).getResponseData();
    }

}
