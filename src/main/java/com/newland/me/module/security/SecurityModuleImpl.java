/*
 * Implements the general security module: each supported call builds one command, runs it through
 * the inherited execute method and unwraps the response. deviceIdentify returns only the hex of
 * the response data and ignores any extra data. bidirectionalAuthentication and
 * generateAsymmetricData turn a null response into a FAILED result. setLanguageType forwards its
 * string in a SetLanguageCommand. The update and identify methods and setCommunicationMode throw
 * UnsupportedOperationException instead of reaching the device.
 */
package com.newland.me.module.security;

import com.newland.me.command.security.BidirectionalAuthenticationCommand;
import com.newland.me.command.security.DeviceIdentifyCommand;
import com.newland.me.command.security.GenerateAsymmetricDataCommand;
import com.newland.me.command.security.GetDeviceInfoByAudioCommand;
import com.newland.me.command.security.GetDeviceInfoCommand;
import com.newland.me.command.security.GetSecurityRandomCommand;
import com.newland.me.command.security.SetCsnCommand;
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
import com.newland.mtypex.BaseDevice;
import com.newland.mtypex.BaseModule;

/**
 * Description: 安全组件实现<br>
 */
public class SecurityModuleImpl extends BaseModule implements SecurityModule {


	public SecurityModuleImpl(BaseDevice device) {
        // No device reference is kept here; commands are run only through the inherited execute.
        super(device);
    }


	/**
	 * Reported as a standard COMMON_SECURITY module, with null as the extended module type.
	 */
	public boolean isStandardModule() {
		return true;		
	}

	public ModuleType getStandardModuleType() {
		return ModuleType.COMMON_SECURITY;
	}

    
 	public String getExModuleType() {
 		return null;
 	}

    /*
     * (non-Javadoc)
	 *
	 * @see
	 * com.newland.mtype.module.common.security.SecurityModule#getDeviceInfo()
	 */

    public DeviceInfo getDeviceInfo() {
        return execute(new GetDeviceInfoCommand()).getDeviceInfo();
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.newland.mtype.module.common.security.SecurityModule#getSecurityRandom
     * ()
     */

    public byte[] getSecurityRandom() {
        return execute(new GetSecurityRandomCommand()).getRandom();
    }

    public String deviceIdentify(CertifiedModel certifiedModel, byte[] certDevSN) {
        DeviceIdentifyCommand.Response message = execute(new DeviceIdentifyCommand(certifiedModel, certDevSN));
        // A response whose data is null gives null, just like a missing response. Data bytes that
        // print as AB12 give "AB12".
        if (null != message && null != message.getData()) {
            return ISOUtils.hexString(message.getData());
        }
        return null;
    }

    /**
     * This method and the four after it throw UnsupportedOperationException and send nothing to
     * the device.
     */
    public void serverIdentify(CertifiedModel certifiedModel, byte[] posResult) {
        throw new UnsupportedOperationException("not support this method yet!");
    }

    public void updateIdentifySecurity(CertifiedModel certifiedModel, byte[] securityParam) {
        throw new UnsupportedOperationException("not support this method yet!");
    }

    public void updateDeviceInfo(byte[] deviceInfo) {
        throw new UnsupportedOperationException("not support this method yet!");
    }

    public void updateTrackPublicKey(byte[] trackPubKey) {
        throw new UnsupportedOperationException("not support this method yet!");
    }

    public void updatePinPublicKey(byte[] pinPubKey) {
        throw new UnsupportedOperationException("not support this method yet!");
    }

    /**
     * 写入csn
     * 
     * @param csnAndMC
     *            写入的csn内容
     */

    public void setCSN(String csnAndMC) {
        // Sends the fixed byte 4 and the caller's string in one SetCsnCommand and discards the
        // response.
        execute(new SetCsnCommand((byte) 4, csnAndMC));
    }

    /**
     * 获取设备信息(ByAudio方式).
     * 
     * @return 设备信息
     */

    public DeviceInfo getDeviceInfoByAudio() {
        // The argument is a single zero byte, since Java zero-fills new arrays.
        return execute(new GetDeviceInfoByAudioCommand(new byte[1])).getDeviceInfo();
    }


    public AuthenticationResult bidirectionalAuthentication(AuthenticationType model, AuthDataMode dataModel,
                                                                 int dataKeyID, int dataKeyLength, byte[] dataContent, byte[] challengeData, byte[] verifyKey) {
        BidirectionalAuthenticationCommand.Response message = execute(new BidirectionalAuthenticationCommand(model, dataModel,
                dataKeyID, dataKeyLength, dataContent, challengeData, verifyKey));
        // A null response becomes a FAILED result with null data, so the caller always receives an
        // AuthenticationResult.
        if (null != message) {
            return new AuthenticationResult(message.getResultCode(), message.getData());
        }
        return new AuthenticationResult(
                com.newland.mtype.module.common.security.AuthenticationResult.ResultCode.FAILED, null);
    }

    public AuthenticationResult generateAsymmetricData(int requestType, int keyAlgorithmType, int keyLength) {
        GenerateAsymmetricDataCommand.Response message = execute(new GenerateAsymmetricDataCommand(
                (byte) 2, requestType, keyAlgorithmType, keyLength));
        // Success results also carry the response's extra data. The fixed byte 2 leads the
        // command's arguments.
        if (null != message) {
            return new AuthenticationResult(message.getResultCode(), message.getData(), message.getExtraData());
        }
        return new AuthenticationResult(
                com.newland.mtype.module.common.security.AuthenticationResult.ResultCode.FAILED, null);
    }

    /**
     * Sets the language the terminal shows its prompts in.
     */
    public void setLanguageType(String languageType) {
        // The language string goes to the command unchanged, and the device's answer is not
        // returned to the caller.
        execute(new SetLanguageCommand(languageType));
    }

    @Override
    public boolean setCommunicationMode(CommunicationMode communicationMode) {
        // Throws rather than returning false, so callers cannot use the boolean result to detect
        // lack of support.
        throw new UnsupportedOperationException("not support this method!");
    }
}
