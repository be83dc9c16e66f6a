/*
 * Specialises the RF card module for K21 hardware: power-on goes through K21PowerOnCommand instead
 * of the base class's PowerOnCommand, and activation uses ActivateCardCommand. Each request runs
 * through the inherited execute, and its response is turned into an RFResult or, if absent, a
 * NullPointerException. The reply wait is the device's search timeout plus three seconds. All
 * other operations come from RFCardModuleBase, while the parameter-object power-on, getCardATS and
 * m0Authen return null.
 */
package com.newland.me.module.rfcard;

import com.newland.me.command.rfcard.ActivateCardCommand;
import com.newland.me.command.rfcard.K21PowerOnCommand;
import com.newland.mtype.module.common.rfcard.K21RFCardModule;
import com.newland.mtype.module.common.rfcard.RFCardParam;
import com.newland.mtype.module.common.rfcard.RFCardType;
import com.newland.mtype.module.common.rfcard.RFResult;
import com.newland.mtypex.DeviceController;

import java.util.concurrent.TimeUnit;

public class K21RFCardModuleImpl extends RFCardModuleBase implements K21RFCardModule {

    public K21RFCardModuleImpl(DeviceController comController) {
        super(comController);
    }

    @Override
    public RFResult powerOn(RFCardType rfCardType, int timeOut, String aid) {
        // The aid argument is not sent, so this call and the two-argument overload produce the
        // same request.
        K21PowerOnCommand mtReq1 = new K21PowerOnCommand(rfCardType,timeOut);
        // Waits three seconds past the search time given to the device, e.g. timeOut 10 gives a
        // 13-second wait.
        K21PowerOnCommand.Response mtResp = super.execute(mtReq1,(timeOut+3),TimeUnit.SECONDS);
        if(null!=mtResp){
           return new RFResult(mtResp.getCardType(),mtResp.getCardSerialNo(),mtResp.getAtr());
        }else{
            throw new NullPointerException("response is null!");
        }
    }

    @Override
    public RFResult powerOn(RFCardType rfCardType, int timeOut) {
        // Delegates with a null aid, which the K21 path ignores anyway.
        return powerOn(rfCardType,timeOut,null);
    }

    @Override
    public RFResult powerOn(RFCardParam param) {
        return null;
    }

    @Override
    public RFResult activateRFCard() {
        ActivateCardCommand mtreq = new ActivateCardCommand();
        ActivateCardCommand.Response mtresp = execute(mtreq);
        if(null!=mtresp){
            // Activation carries no ATR, so the result gets null in that position.
            return new RFResult(mtresp.getCardType(),mtresp.getCardSerialNo(),null);
        }else{
            throw new NullPointerException("response is null!");
        }
    }

    @Override
    public RFResult powerOn(RFCardType[] rfCardTypes, int timeOut, TimeUnit timeUnit, byte cardMode) {
        // toSeconds truncates, so 1500 MILLISECONDS becomes 1 second and anything under one second
        // becomes 0; the reply wait below is then 4 or 3 seconds.
        int timeOutValue = (int) timeUnit.toSeconds(timeOut);
        // Unlike the base class overload, this one also passes cardMode to the device.
        K21PowerOnCommand mtReq2 = new K21PowerOnCommand(rfCardTypes,timeOutValue,cardMode);
        K21PowerOnCommand.Response mtResp = super.execute(mtReq2,(timeOutValue+3),TimeUnit.SECONDS);
        if(null!=mtResp){
            return new RFResult(mtResp.getCardType(),mtResp.getCardSerialNo(),mtResp.getAtr());
        }else{
            throw new NullPointerException("response is null!");
        }
    }

    @Override
    public byte[] getCardATS() {
        return null;
    }

    @Override
    public byte[] m0Authen(byte[] blockNums, long timeout, TimeUnit timeUnit) {
        return null;
    }
}
