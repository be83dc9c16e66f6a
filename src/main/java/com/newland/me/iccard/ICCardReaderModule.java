/*
 * Drives the IC card reader as a standard module, mapping each slot operation to one command run
 * through the inherited execute with a slot and a card type. Power-on returns the data from its
 * response, APDU calls return the response data, and slot polling returns a map from slot to
 * state. Power-off and type setting return nothing.
 */
package com.newland.me.iccard;

import com.newland.me.command.iccard.CmdCallApdu;
import com.newland.me.command.iccard.CmdCheckSlotsState;
import com.newland.me.command.iccard.CmdPowerOff;
import com.newland.me.command.iccard.CmdPowerOn;
import com.newland.me.command.iccard.CmdSetCardType;
import com.newland.mtype.ModuleType;
import com.newland.mtype.module.common.iccard.ICCardModule;
import com.newland.mtype.module.common.iccard.ICCardSlot;
import com.newland.mtype.module.common.iccard.ICCardSlotState;
import com.newland.mtype.module.common.iccard.ICCardType;
import com.newland.mtypex.AbstractDeviceModule;
import com.newland.mtypex.DeviceInvoker;

import java.util.Map;
import java.util.concurrent.TimeUnit;

public class ICCardReaderModule extends AbstractDeviceModule implements ICCardModule {

    public ICCardReaderModule(DeviceInvoker deviceInvoker) {
        super(deviceInvoker);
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
    public void setICCardType(ICCardSlot iccardNodes, ICCardType ictype) {
        // Sets the card type for one slot on the device; the same slot and type pair is passed
        // again to the power and APDU calls.
        this.execute(new CmdSetCardType(iccardNodes,ictype));
    }

    @Override
    public Map<ICCardSlot, ICCardSlotState> checkSlotsState() {
        CmdCheckSlotsState.Response slotRs =
                this.execute(new CmdCheckSlotsState());
        return slotRs.getSlotsState();
    }

    @Override
    public byte[] powerOn(ICCardSlot slot, ICCardType ictype) {
        CmdPowerOn.Response rs
                = this.execute(new CmdPowerOn(slot,ictype));
        return rs.getData();
    }

    @Override
    public void powerOff(ICCardSlot slot, ICCardType ictype) {
        this.execute(new CmdPowerOff(slot,ictype));
    }

    @Override
    public byte[] call(ICCardSlot slot, ICCardType ictype, byte[] apdu,
                       long timeout, TimeUnit timeUint) {
        // wait three seconds longer than the requested timeout
        int timeoutSecs = (int) timeUint.toSeconds(timeout) + 3;
        // The APDU timeout is not sent with the command and only bounds how long the host waits.
        // toSeconds truncates, so 500 ms gives 0 + 3 = 3 seconds and 10 seconds gives 13.
        CmdCallApdu.Response rs =
                this.execute(
                        new CmdCallApdu(slot,ictype,apdu),
                        timeoutSecs, TimeUnit.SECONDS);

        return rs.getData();
    }
}
