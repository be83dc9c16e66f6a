/*
 * Implements the security functions of a K21-type terminal. Each supported operation is wrapped in
 * a command request object and passed to the inherited execute method, and its result is read from
 * the typed response. Beyond the common operations, it can turn the key sound off and on and send
 * a confirmation request for IM81. Device identification combines two CSN values from one response
 * into a single string. Unsupported operations throw UnsupportedOperationException, and both
 * serial-number getters return null without contacting the device.
 */
package com.newland.me.security;

import com.newland.me.command.system.device.ConfirmIm81Request;
import com.newland.me.command.security.AsymmetricDataRequest;
import com.newland.me.command.security.AudioDeviceInfoRequest;
import com.newland.me.command.security.BidirectionalAuthRequest;
import com.newland.me.command.security.CsnRequest;
import com.newland.me.command.security.DeviceIdentifyRequest;
import com.newland.me.command.security.DeviceInfoRequest;
import com.newland.me.command.security.KeySoundRequest;
import com.newland.me.command.security.SecurityRandomRequest;
import com.newland.mtype.DeviceInfo;
import com.newland.mtype.ModuleType;
import com.newland.mtype.module.common.security.AuthDataMode;
import com.newland.mtype.module.common.security.AuthenticationResult;
import com.newland.mtype.module.common.security.AuthenticationType;
import com.newland.mtype.module.common.security.CertifiedModel;
import com.newland.mtype.module.common.security.K21SecurityModule;
import com.newland.mtype.util.ISOUtils;
import com.newland.mtypex.AbstractDeviceModule;
import com.newland.mtypex.DeviceConnector;

public class K21SecurityModuleImpl extends AbstractDeviceModule implements K21SecurityModule {

    /**
     * 通信模块构造函数
     *
     * @param conn 通讯连接器
     */
    public K21SecurityModuleImpl(DeviceConnector conn) {
        super(conn);
    }

    @Override
    public String getPosTusn() {
        // Answers null without sending any command to the device.
        return null;
    }

    public String getDeviceNumber() {
        return null;
    }

    @Override
    public DeviceInfo getDeviceInfo() {
        DeviceInfoRequest.Response resp = execute(
                new DeviceInfoRequest());
        // The response is used without a null check, so a null response raises a
        // NullPointerException here.
        return resp.getDeviceInfo();
    }
    @Override
    public DeviceInfo getDeviceInfoByAudio() {
        // The same one-byte 0x00 payload as the common module is sent, which selects the audio
        // variant of the device-info request.
        byte[] data= new byte[1];
        data[0] = 0x00;
        AudioDeviceInfoRequest.Response resp = execute(
                new AudioDeviceInfoRequest(data));
        return resp.getDeviceInfo();
    }

    @Override
    public byte[] getSecurityRandom() {
        SecurityRandomRequest.Response resp = execute(
                new SecurityRandomRequest());
        return resp.getRandom();
    }

    @Override
    public String deviceIdentify(CertifiedModel certifiedModel, byte[] systimeMark) {
        DeviceIdentifyRequest.Response resp = execute(
                new DeviceIdentifyRequest(certifiedModel, systimeMark));
        // The result is built from two optional parts. With error CSN {0x01} and base CSN {0x02}
        // it becomes "01|02"; with only the error CSN it is "01"; with only the base CSN it is
        // "02".
        String er_csn=null;
        if(null!=resp){
            if(null!=resp.getErrCsn())
            {er_csn=ISOUtils.hexString(resp.getErrCsn());}
            // A base CSN with no error CSN is returned alone, without the "|" separator.
            if(null!=resp.getBaseCsn())
            {er_csn=(null==er_csn?"":er_csn.concat("|")).concat(ISOUtils.hexString(resp.getBaseCsn()));}
            // A present response with neither CSN still returns null here, because er_csn is never
            // assigned.
            return er_csn;
        }

        return null;
    }

    @Override
    public void serverIdentify(CertifiedModel certifiedModel, byte[] random) {
        throw new UnsupportedOperationException("not support this method yet!");
    }

    @Override
    public void updateIdentifySecurity(CertifiedModel certifiedModel, byte[] idsecurity) throws UnsupportedOperationException {
        throw new UnsupportedOperationException("not support this method yet!");
    }

    @Override
    public void updateDeviceInfo(byte[] deviceInfo) throws UnsupportedOperationException {
        throw new UnsupportedOperationException("not support this method yet!");
    }

    @Override
    public void updateTrackPublicKey(byte[] trackPublicKey) {
        throw new UnsupportedOperationException("not support this method yet!");
    }

    @Override
    public void setCSN(String csn){
        // The CSN is sent with the fixed first argument 4, and the response is discarded.
        execute(
                new CsnRequest((byte)4,csn)
        );
    }

    @Override
    public void updatePinPublicKey(byte[] pinPublicKey) {
        throw new UnsupportedOperationException("not support this method yet!");
    }

    @Override
    public AuthenticationResult bidirectionalAuthentication(AuthenticationType authenticationType, AuthDataMode authDataMode, int keyIndex, int pinkeyIndex, byte[] pinkeyData, byte[] trackkeyData, byte[] macKeyData) {
        BidirectionalAuthRequest.Response resp = execute(
                new BidirectionalAuthRequest(authenticationType, authDataMode, keyIndex, pinkeyIndex, pinkeyData, trackkeyData, macKeyData));
        // A null response is mapped to FAILED with no data, so the caller never receives null.
        if (null != resp) {
            return new AuthenticationResult(resp.getResultCode(), resp.getData());
        } else {
            return new AuthenticationResult(AuthenticationResult.ResultCode.FAILED, null);
        }
    }

    @Override
    public AuthenticationResult generateAsymmetricData(int systemPublicKeyType ,int sourceKeyIndex,int keyLen) {
        AsymmetricDataRequest.Response resp = execute(
                new AsymmetricDataRequest((byte)0x02,systemPublicKeyType,sourceKeyIndex,keyLen));
        if (null != resp) {
            return new AuthenticationResult(resp.getResultCode(), resp.getData(),resp.getExtraData());
        } else {
            return new AuthenticationResult(AuthenticationResult.ResultCode.FAILED, null);
        }
    }
    @Override
    public void turnoffKeySound() {
        // The request comes from a static factory and not a constructor. Any response is ignored,
        // and turnOnKeySound works the same way.
        KeySoundRequest request = KeySoundRequest.turnOff();
        execute(request);
    }

    @Override
    public void turnOnKeySound() {
        KeySoundRequest request = KeySoundRequest.turnOn();
        execute(request);
    }

    @Override
    public boolean isStandardModule() {
        // Reported as a standard common security module, the same type as the common
        // implementation, with no extended type name.
        return true;
    }

    @Override
    public ModuleType getStandardModuleType() {
        return ModuleType.COMMON_SECURITY;
    }

    @Override
    public String getExModuleType() {
        return null;
    }


    @Override
    public void confirmForIM81() {
        // The request takes no arguments, and its response is not examined.
        ConfirmIm81Request request = new ConfirmIm81Request();
        execute(request);

    }

}
