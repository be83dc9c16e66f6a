/*
 * Implements the common RF card reader module by wrapping each operation in a command object and
 * sending it through the inherited execute of AbstractDeviceModule. Methods that return data
 * unwrap the command's response and throw NullPointerException when execute yields none; the rest
 * just send and return. call follows a bare 61xx status with a GET RESPONSE built by
 * getResponseData. isRfcardExist probes with a command and then always sends a power-off.
 */
package com.newland.me.module.rfcard;

import com.newland.me.command.rfcard.ApduCallCommand;
import com.newland.me.command.rfcard.AuthenticateByExtendKeyCommand;
import com.newland.me.command.rfcard.AuthenticateByLoadedKeyCommand;
import com.newland.me.command.rfcard.CardExistCommand;
import com.newland.me.command.rfcard.ChooseCardCommand;
import com.newland.me.command.rfcard.DecrementCommand;
import com.newland.me.command.rfcard.IncrementCommand;
import com.newland.me.command.rfcard.LoadKeyCommand;
import com.newland.me.command.rfcard.PowerOffCommand;
import com.newland.me.command.rfcard.PowerOnCommand;
import com.newland.me.command.rfcard.PreventConflictCommand;
import com.newland.me.command.rfcard.ReadDataBlockCommand;
import com.newland.me.command.rfcard.SearchCardCommand;
import com.newland.me.command.rfcard.StoreKeyCommand;
import com.newland.me.command.rfcard.WriteDataBlockCommand;
import com.newland.mtype.ModuleType;
import com.newland.mtype.module.common.rfcard.RFCardModule;
import com.newland.mtype.module.common.rfcard.RFCardType;
import com.newland.mtype.module.common.rfcard.RFKeyMode;
import com.newland.mtype.module.common.rfcard.RFResult;
import com.newland.mtype.util.ISOUtils;
import com.newland.mtypex.AbstractDeviceModule;
import com.newland.mtypex.DeviceController;

import java.util.concurrent.TimeUnit;

public class RFCardModuleBase extends AbstractDeviceModule implements RFCardModule {

    public RFCardModuleBase(DeviceController comController) {
        super(comController);
    }

    @Override
    public boolean isStandardModule() {
        return true;
    }

    @Override
    public ModuleType getStandardModuleType() {
        return ModuleType.COMMON_RFCARDREADER;
    }

    @Override
    public String getExModuleType() {

        return null;
    }

    @Override
    public void powerOff(int delay) {
        // The delay reaches the device unchanged; isRfcardExist uses 3.
        PowerOffCommand mtReq = new PowerOffCommand(delay);
        super.execute(mtReq);
    }

    @Override
    public byte[] call(byte[] command, long timeout, TimeUnit timeUnit) {
        ApduCallCommand mtReq = new ApduCallCommand(command);
        // The caller's timeout bounds the wait for this APDU's reply.
        ApduCallCommand.Response mtResp = super.execute(mtReq,timeout,timeUnit);
        if(null!=mtResp){
            byte[] apdmtResponse = mtResp.getResponse();
            if(null!=apdmtResponse){
                String responseT = ISOUtils.hexString(apdmtResponse);
                // status 61xx: more data is waiting, fetch it with GET RESPONSE
                if(apdmtResponse.length==2 &&responseT.startsWith("61")){
                    // Per ISO 7816, SW2 of a 61xx status is the number of bytes still available,
                    // e.g. reply 61 1A gives Le 0x1A for the follow-up.
                    byte[] subResp = new byte[]{apdmtResponse[1]};
                    // The follow-up reply replaces the status-only one and is not checked for 61
                    // again, so at most one GET RESPONSE is sent.
                    apdmtResponse = getResponseData(subResp);
                }
                return apdmtResponse;
            }
        }
        // Reached when execute gave no response or the response held no bytes.
        throw new NullPointerException("response is null!");
    }

    public byte[] getResponseData(byte[] data){
        // 00 C0 00 00 is the ISO 7816 GET RESPONSE header (CLA, INS, P1, P2); the data appended
        // after it acts as Le, giving five bytes for a one-byte data array.
        byte[] cmd = ISOUtils.hex2byte("00C00000");
        byte[] mtReq1 = new byte[cmd.length+data.length];
        System.arraycopy(cmd, 0, mtReq1, 0, cmd.length);
        System.arraycopy(data, 0, mtReq1, cmd.length, data.length);
        ApduCallCommand mtReq = new ApduCallCommand(mtReq1);
        // Uses the execute overload without a timeout, so the caller's timeout from call does not
        // apply to this follow-up.
        ApduCallCommand.Response mtResp = super.execute(mtReq);
        if(null!=mtResp){
            return mtResp.getResponse();
        }else{
            throw new NullPointerException("response is null!");
        }
    }

    @Override
    public void storeKey(RFKeyMode mode, int keyIndex, byte[] key) {
        StoreKeyCommand mtReq = new StoreKeyCommand(mode,keyIndex,key);
        super.execute(mtReq);
    }

    @Override
    public void loadKey(RFKeyMode mode, int keyIndex) {
        LoadKeyCommand mtReq = new LoadKeyCommand(mode,keyIndex);
        super.execute(mtReq);
    }

    @Override
    public void authenticateByLoadedKey(RFKeyMode mode, byte[] cardNo, int blockNo) {
        AuthenticateByLoadedKeyCommand mtReq = new AuthenticateByLoadedKeyCommand(mode,cardNo,blockNo);
        super.execute(mtReq);
    }

    @Override
    public void authenticateByExtendKey(RFKeyMode mode, byte[] extendKey, int blockNo, byte[] cardNo) {
        AuthenticateByExtendKeyCommand mtReq = new AuthenticateByExtendKeyCommand(mode,extendKey,blockNo,cardNo);
        super.execute(mtReq);
    }

    @Override
    public byte[] readDataBlock(int blockNo) {
        ReadDataBlockCommand mtReq = new ReadDataBlockCommand(blockNo);
        ReadDataBlockCommand.Response mtResp = super.execute(mtReq);
        if(null!=mtResp){
            return mtResp.getData();
        }else{
            throw new NullPointerException("response is null!");
        }
    }

    @Override
    public void writeDataBlock(int blockNo, byte[] data) {
        WriteDataBlockCommand mtReq = new WriteDataBlockCommand(blockNo,data);
        super.execute(mtReq);
    }

    @Override
    public void incrementOperation(int blockNo, byte[] increment) {
        IncrementCommand mtReq = new IncrementCommand(blockNo,increment);
        super.execute(mtReq);
    }

    @Override
    public void decrementOperation(int blockNo, byte[] decrement) {
        DecrementCommand mtReq = new DecrementCommand(blockNo,decrement);
        super.execute(mtReq);
    }

    @Override
    public RFResult powerOn(RFCardType rfCardType, int timeOut, String aid) {
        PowerOnCommand mtReq = new PowerOnCommand(rfCardType,timeOut,aid);
        // Same three-second margin past the device's search time as the other power-on paths, e.g.
        // timeOut 5 waits 8 seconds.
        PowerOnCommand.Response mtResp = super.execute(mtReq,(timeOut+3),TimeUnit.SECONDS);
        if(null!=mtResp){
            return new RFResult(mtResp.getCardType(),mtResp.getCardSerialNo(),mtResp.getAtr());
        }else{
            throw new NullPointerException("response is null!");
        }
    }

    @Override
    public RFResult powerOn(RFCardType rfCardType, int hex) {
        // The parameter named hex is the timeout in seconds, passed on with a null aid.
        return this.powerOn(rfCardType,hex,null);
    }

    @Override
    public RFResult searchCard(RFCardType rfCardType, int timeout) {
        SearchCardCommand mtReq =  new SearchCardCommand(rfCardType,timeout);
        // The wait is timeout plus three seconds, so timeout 0 still allows three seconds for a
        // reply.
        SearchCardCommand.Response mtResp = super.execute(mtReq,(timeout+3),TimeUnit.SECONDS);
        if(null!=mtResp){
            return new RFResult(mtResp.getCardType(),mtResp.getCardSerialNo(),mtResp.getAtr());
        }else{
            throw new NullPointerException("response is null!");
        }
    }

    @Override
    public byte[] preventConflict() {
        PreventConflictCommand mtReq = new PreventConflictCommand();
        PreventConflictCommand.Response mtResp = super.execute(mtReq);
        if(null!=mtResp){
            return mtResp.getCardSerialNo();
        }else{
            throw new NullPointerException("response is null!");
        }
    }

    @Override
    public void chooseCard(byte[] snr) {
        ChooseCardCommand mtReq = new ChooseCardCommand(snr);
        super.execute(mtReq);
    }

    @Override
    public RFResult powerOn(RFCardType[] rfCardTypes, int timeOut, TimeUnit timeUnit) {
        // Truncates to whole seconds, so sub-second timeouts become 0 and the wait below falls to
        // three seconds.
        int timeOutValue = (int) timeUnit.toSeconds(timeOut);
        PowerOnCommand mtReq = new PowerOnCommand(rfCardTypes,timeOutValue);
        PowerOnCommand.Response mtResp = super.execute(mtReq,(timeOutValue+3),TimeUnit.SECONDS);
        if(null!=mtResp){
            return new RFResult(mtResp.getCardType(),mtResp.getCardSerialNo(),mtResp.getAtr());
        }else{
            throw new NullPointerException("response is null!");
        }
    }

    @Override
    public boolean isRfcardExist() {
        // Presence is judged only by whether the probe completes: any exception gives false, a
        // normal return gives true, and the response content is not examined.
        try {
            CardExistCommand mtReq = new CardExistCommand();
            execute(mtReq);
        } catch (Exception e) {
            return false;
        } finally {
            // finally runs on both paths, so every probe is followed by a power-off with delay 3;
            // if powerOff throws, that exception replaces either result.
            this.powerOff(3);
        }
        return true;
    }
}
