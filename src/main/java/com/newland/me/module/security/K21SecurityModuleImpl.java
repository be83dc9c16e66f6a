/*
 * Implements the security module by turning each supported call into one device command, run
 * through the inherited execute method, and then unwrapping the response. deviceIdentify,
 * bidirectionalAuthentication and generateAsymmetricData also handle a null response: the first
 * returns null, and the other two return a FAILED result. Several update and identify methods
 * throw UnsupportedOperationException without touching the device. getPosTusn builds a terminal
 * serial from a fixed prefix, a digit chosen by hasFaceRecognition and the device's SN. It returns
 * that serial only when a factory flag file exists on disk.
 */
package com.newland.me.module.security;

import android.newland.os.NlBuild;

import com.newland.me.command.security.BidirectionalAuthenticationCommand;
import com.newland.me.command.security.DeviceIdentifyCommand;
import com.newland.me.command.security.GenerateAsymmetricDataCommand;
import com.newland.me.command.security.GetDeviceInfoByAudioCommand;
import com.newland.me.command.security.GetDeviceInfoCommand;
import com.newland.me.command.security.GetSecurityRandomCommand;
import com.newland.me.command.security.KeySoundCommand;
import com.newland.me.command.security.SetCsnCommand;
import com.newland.me.command.terminal.confirm.ConfirmIM81Command;
import com.newland.mtype.Device;
import com.newland.mtype.DeviceInfo;
import com.newland.mtype.ModuleType;
import com.newland.mtype.log.DeviceLogger;
import com.newland.mtype.log.DeviceLoggerFactory;
import com.newland.mtype.module.common.security.AuthDataMode;
import com.newland.mtype.module.common.security.AuthenticationResult;
import com.newland.mtype.module.common.security.AuthenticationType;
import com.newland.mtype.module.common.security.CertifiedModel;
import com.newland.mtype.module.common.security.K21SecurityModule;
import com.newland.mtype.util.ISOUtils;
import com.newland.mtypex.BaseDevice;
import com.newland.mtypex.BaseModule;

import java.io.File;

/**
 * Description: 安全组件实现<br>
 */
public class K21SecurityModuleImpl extends BaseModule implements K21SecurityModule {
	/**
	 * Shared by all instances and used only for debug output in getPosTusn and hasFaceRecognition.
	 */
	private static DeviceLogger logger = DeviceLoggerFactory.getLogger(K21SecurityModuleImpl.class);
    public K21SecurityModuleImpl(BaseDevice device) {
        super(device);
        // The device is kept in its own field so getPosTusn can call the device's own
        // getDeviceInfo rather than this module's command-based one.
        this.device = device;
    }
    
    private Device device;

    public DeviceInfo getDeviceInfo() {
        // Sends GetDeviceInfoCommand and returns the DeviceInfo carried in its response.
        return execute(new GetDeviceInfoCommand()).getDeviceInfo();
    }

    public byte[] getSecurityRandom() {
        return execute(new GetSecurityRandomCommand()).getRandom();
    }

    public String deviceIdentify(CertifiedModel certifiedModel, byte[] certDevSN) {
        DeviceIdentifyCommand.Response message = execute(new DeviceIdentifyCommand(certifiedModel, certDevSN));
        // A null response gives null. Otherwise the result is built from whichever of the data and
        // extra data parts are present.
        if (null != message) {
        	String result = null;
            if (null != message.getData()) {
            	result = ISOUtils.hexString(message.getData());
            }
            // The hex forms are joined with "|". If the data prints as AB12 and the extra data as
            // CD34, the result is "AB12|CD34". Extra data alone gives "|CD34", data alone gives
            // "AB12", and neither gives null.
            if (null != message.getExtraData()) {
            	result = (null == result ? "" : result).concat("|").concat(ISOUtils.hexString(message.getExtraData()));
            }
            return result;
        }
        return null;
    }

    /**
     * The five methods from here to updatePinPublicKey throw UnsupportedOperationException and
     * send nothing to the device.
     */
    public void serverIdentify(CertifiedModel certifiedModel, byte[] posResult) {
        throw new UnsupportedOperationException("not support this method yet!");
    }

    public void updateIdentifySecurity(CertifiedModel certifiedModel, byte[] securityParam)
            throws UnsupportedOperationException {
        throw new UnsupportedOperationException("not support this method yet!");
    }

    public void updateDeviceInfo(byte[] deviceInfo) throws UnsupportedOperationException {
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
        // The fixed byte 4 goes first and the caller's string is passed unchanged. The response is
        // neither returned nor checked.
        execute(new SetCsnCommand((byte) 4, csnAndMC));
    }

    /**
     * 获取设备信息(ByAudio方式).
     *
     * @return 设备信息
     */

    public DeviceInfo getDeviceInfoByAudio() {
        // The argument is a one-byte array, which Java fills with zero.
        return execute(new GetDeviceInfoByAudioCommand(new byte[1])).getDeviceInfo();
    }

    public AuthenticationResult bidirectionalAuthentication(AuthenticationType model, AuthDataMode dataModel,
                                                                 int dataKeyID, int dataKeyLength, byte[] dataContent, byte[] challengeData, byte[] verifyKey) {
        BidirectionalAuthenticationCommand.Response message = execute(new BidirectionalAuthenticationCommand(model, dataModel,
                dataKeyID, dataKeyLength, dataContent, challengeData, verifyKey));
        // When execute yields null, a FAILED result with null data is returned instead, so this
        // method always returns an AuthenticationResult.
        if (null != message) {
            return new AuthenticationResult(message.getResultCode(), message.getData());
        }
        return new AuthenticationResult(com.newland.mtype.module.common.security.AuthenticationResult.ResultCode.FAILED, null);
    }

    public AuthenticationResult generateAsymmetricData(int requestType, int keyAlgorithmType, int keyLength) {
        // The fixed byte 2 leads the command's arguments, ahead of the caller's three values.
        GenerateAsymmetricDataCommand.Response message = execute(new GenerateAsymmetricDataCommand(
                (byte) 2, requestType, keyAlgorithmType, keyLength));
        if (null != message) {
            // Unlike bidirectionalAuthentication, the success result also carries the response's
            // extra data. The FAILED result below does not.
            return new AuthenticationResult(message.getResultCode(), message.getData(), message.getExtraData());
        }
        return new AuthenticationResult(com.newland.mtype.module.common.security.AuthenticationResult.ResultCode.FAILED, null);
    }
    
	@Override
	public boolean isStandardModule() {
		return true;		
	}

	@Override
	public ModuleType getStandardModuleType() {
		return ModuleType.COMMON_SECURITY;
	}

    
 	public String getExModuleType() {
 		return null;
 	}


	@Override
	public void turnoffKeySound() {
		// Key sound on and off use KeySoundCommand's factory methods rather than a constructor,
		// and the response is discarded.
		execute(KeySoundCommand.turnOff());
	}


	@Override
	public void turnOnKeySound() {
		execute(KeySoundCommand.turnOn());		
	}


	@Override
	public void confirmForIM81() {
		execute(new ConfirmIM81Command());
	}


	/**
	 * 获取TUSN,标志文件不存在时返回原SN
	 */
	@Override
	public String getPosTusn() {
		// hasFaceRecognition decides the next digit: 9 when it returns true and 4 otherwise. The
		// SN follows, so SN N123 on a unit with face recognition gives 00000309N123.
		String tusn = "0000030";
		
		if(this.hasFaceRecognition()) {
			tusn = tusn + "9";
		}else {
			tusn = tusn + "4";
		}
		
		// The SN comes through the stored Device, not through this module's getDeviceInfo.
		String sn = device.getDeviceInfo().getSN();
		tusn = tusn + sn;
		// The TUSN is built before this check but returned only when the flag file exists;
		// otherwise the bare SN is returned. The result therefore depends on the device's file
		// system as well as its hardware config.
		if (!new File("/newland/factory/flag_sn_20").exists()) {
			logger.debug("----------文件不存在" + sn);
			return sn;
		}
		logger.debug("----------文件存在" + tusn);
		return tusn;
	}
	
	public String getExtraInfo() {
		return null;
	}
	
	/**
	 * Reads the two characters at indexes 44 and 45 of the platform hardware-config string and
	 * returns true only for 01, 02 or 03. A null config, one shorter than 46 characters, any other
	 * value, or any exception gives false.
	 */
	private boolean hasFaceRecognition() {
		try {
			String hardConfig = NlBuild.VERSION.NL_HARDWARE_CONFIG;
			logger.debug("--------config-------" + hardConfig);
			if(hardConfig==null || hardConfig.length()<46){
				return false;
			}
			
			// substring(44, 46) takes exactly two characters, and the length check above
			// guarantees they exist.
			String faceRecognitionParam = hardConfig.substring(44, 46);
			logger.debug("--------faceRecognitionParam-------" + faceRecognitionParam);
			if("01".equals(faceRecognitionParam) || "02".equals(faceRecognitionParam) || "03".equals(faceRecognitionParam)) {
				return true;
			}
		}catch(Exception e) {
			e.printStackTrace();
			return false;
		}
		return false;
	}

}
