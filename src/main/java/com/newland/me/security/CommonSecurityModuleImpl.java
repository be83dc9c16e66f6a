/*
 * Exposes the device's common security functions by wrapping each supported operation in a command
 * request object and passing it to the inherited execute method, then reading the result from the
 * typed response it returns. Operations with no command behind them throw
 * UnsupportedOperationException instead of contacting the device. The class keeps no fields of its
 * own, so each call stands alone and no call order is required.
 */
package com.newland.me.security;

import com.newland.me.command.security.AsymmetricDataRequest;
import com.newland.me.command.security.AudioDeviceInfoRequest;
import com.newland.me.command.security.BidirectionalAuthRequest;
import com.newland.me.command.security.CsnRequest;
import com.newland.me.command.security.DeviceIdentifyRequest;
import com.newland.me.command.security.DeviceInfoRequest;
import com.newland.me.command.security.SecurityRandomRequest;
import com.newland.me.command.security.SetLanguageCommand;
import com.newland.mtype.DeviceInfo;
import com.newland.mtype.ModuleType;
import com.newland.mtype.module.common.security.AuthDataMode;
import com.newland.mtype.module.common.security.AuthenticationResult;
import com.newland.mtype.module.common.security.AuthenticationType;
import com.newland.mtype.module.common.security.CertifiedModel;
import com.newland.mtype.module.common.security.CommunicationMode;
import com.newland.mtype.module.common.security.SecurityModule;
import com.newland.mtype.util.ISOUtils;
import com.newland.mtypex.AbstractDeviceModule;
import com.newland.mtypex.DeviceConnector;

public class CommonSecurityModuleImpl extends AbstractDeviceModule implements SecurityModule {

    /**
     * 通信模块构造函数
     *
     * @param conn 通讯连接器
     */
    public CommonSecurityModuleImpl(DeviceConnector conn) {
        // The connector is handed straight to the base class; nothing else is set up here.
        super(conn);
    }

    @Override
    public boolean isStandardModule() {
        // Reports itself as a standard module of the common security type, so it has no extended
        // type name and getExModuleType returns null.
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
    public DeviceInfo getDeviceInfo() {
        DeviceInfoRequest.Response resp = execute(
                new DeviceInfoRequest());
        // The response is dereferenced without a null check, so a null response surfaces as a
        // NullPointerException rather than a null result.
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
        // A string comes back only when both the response and its error CSN are present; the bytes
        // are rendered as hex, two characters per byte, so {0x01, 0x02} becomes "0102". In every
        // other case the method returns null.
        if(null!=resp)
            if(null!=resp.getErrCsn())
                return ISOUtils.hexString(resp.getErrCsn());
        return null;
    }

    @Override
    public void serverIdentify(CertifiedModel certifiedModel, byte[] random) {
        // Every update and server-side identify method in this class fails fast with this
        // exception and sends nothing to the device.
        throw new UnsupportedOperationException("not support this method yet!");
    }

    @Override
    public void updateIdentifySecurity(CertifiedModel certifiedModel, byte[] idsecurity) {
        throw new UnsupportedOperationException("not support this method yet!");
    }

    @Override
    public void updateDeviceInfo(byte[] deviceInfo) {
        throw new UnsupportedOperationException("not support this method yet!");
    }

    @Override
    public void updateTrackPublicKey(byte[] trackPublicKey) {
        throw new UnsupportedOperationException("not support this method yet!");
    }

    @Override
    public void setCSN(String csn){
        // The CSN request is always built with the fixed first argument 4; the response is
        // discarded, so the caller gets no confirmation of the result.
        execute(
                new CsnRequest((byte)4,csn)
        );
    }

    @Override
    public void updatePinPublicKey(byte[] pinPublicKey) {
        throw new UnsupportedOperationException("not support this method yet!");
    }

    @Override
    public DeviceInfo getDeviceInfoByAudio() {
        // The audio path sends a one-byte payload holding 0x00, while the plain getDeviceInfo
        // sends a request with no arguments.
        byte[] data= new byte[1];
        data[0] = 0x00;
        AudioDeviceInfoRequest.Response resp = execute(
                new AudioDeviceInfoRequest(data));
        return resp.getDeviceInfo();
    }

    @Override
    public AuthenticationResult bidirectionalAuthentication(AuthenticationType authenticationType, AuthDataMode authDataMode, int keyIndex, int pinkeyIndex, byte[] pinkeyData, byte[] trackkeyData, byte[] macKeyData) {
        BidirectionalAuthRequest.Response resp = execute(
                new BidirectionalAuthRequest(authenticationType, authDataMode, keyIndex, pinkeyIndex, pinkeyData, trackkeyData, macKeyData));
        // A null response is turned into a FAILED result with no data, so callers always receive a
        // result object rather than null.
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
    public void setLanguageType(String languageType) {
        // The language string is passed through as given and any response is ignored.
        execute(new SetLanguageCommand(languageType));
    }

    @Override
    public boolean setCommunicationMode(CommunicationMode communicationMode) {
        // Unlike the methods above, this message omits "yet", and the boolean return is never
        // reached.
        throw new UnsupportedOperationException("not support this method!");
    }
}
