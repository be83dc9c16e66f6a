package com.newland.me.module.pinpad;

import android.content.Context;
import com.newland.mtype.DeviceInvokeException;
import com.newland.mtype.log.DeviceLogger;
import com.newland.mtype.log.DeviceLoggerFactory;
import com.newland.mtype.module.common.externalPin.ExternalPinInput;
import com.newland.mtype.module.common.externalPin.ExternalPinpadType;
import com.newland.mtype.module.common.externalPin.MessageExtParams;
import com.newland.mtype.module.common.pin.WorkingKeyType;
import com.newland.mtype.util.ISOUtils;
import com.newland.mtypex.AbstractModule;
import com.newland.sdk.module.font.FontUtils;
import java.util.Arrays;
import java.util.List;

public class ExternalPinInputImpl extends AbstractModule
		implements ExternalPinInput {
	private static final byte HEADER_LENGTH = 6;
	private static final int DEFAULT_FLAG = 1;
	private static int sequence = 0;

	private ExternalPinpadType pinpadType = ExternalPinpadType.SP100_OVERSEAS;
	private DeviceLogger logger = DeviceLoggerFactory
			.getLogger(ExternalPinInputImpl.class);
	private Context context;

	// working key that was installed last
	private int cachedIndexW = -1;
	private int cachedIndexX = -1;
	private int cachedIndexY = -1;
	private WorkingKeyType cachedKeyType = null;

	public PinpadChannel channel;

	private boolean autoConnect = true;


	private class DisplayLine {
		private String text;
		private int code;

		public DisplayLine(String text, int code) {
			this.text = text;
			this.code = code;
		}

		public String getText() {
			return text;
		}

		public int getCode() {
			return code;
		}
	}

	@Override
	public void backToMainScreen() {
		logger.debug("[backToMainScreen]");
		// check sp10
		if (pinpadType == ExternalPinpadType.SP10) {

			byte[] cmd_head_bytes = new byte[] { 0x38, 0x38 };
			byte[] result = channel.sendCommand(cmd_head_bytes, null, 5000, true);
			if (result == null || result[0] == 0x15) {
				logger.error("[backToMainScreen]:failure.res=" + ((result==null)?"null":ISOUtils.hexString(result)));
				throw new DeviceInvokeException("Return to main screen failure.");
			}

			channel.reset();
		}

	}

	@Override
	public byte[] getVersion() {
		logger.debug("[getVersion]");
		byte[] b = channel.getVersion().getBytes();
		logger.info("[getVersion]:" + new String(b));
		return b;
	}

	@Override
	public void setRestructureCommand(boolean isRestructure) {
		logger.debug("[setRestructureCommand] isRestructureCommand:"
				+ isRestructure);
		autoConnect = isRestructure;
	}




	@Override
	public boolean showMessage(List<String> inputData, MessageExtParams extParams) {

		try {
			logger.debug("[showMessage]externalPinpadType:" + this.pinpadType);
			if (inputData == null || inputData.size() < 1) {
				logger.error("[showMessage] inputData should not be null.");
				return false;
			}

			if (this.pinpadType == ExternalPinpadType.SP10){
			    logger.error("Don't support this method [showMessage2]");
			    return false;
            }else if(this.pinpadType == ExternalPinpadType.SP100_OVERSEAS){
                byte[] versionBytes = getVersion();
                String version = versionBytes == null ? "" : new String(versionBytes);
                if("".compareTo(version) >0 ){
					logger.error("Don't support this method [showMessage2], the version must be greater than or equal to V04.00.03");
					return false;
				}
            }else{
                return false;
            }

			byte[] cmd_head_bytes = new byte[] { 0x33, 0x36 };

			// 行长度
			int line1Len = 0, line2Len = 0;
			byte[] line1_dotArray = new byte[] {};
			byte[] line2_dotArray = new byte[] {};

			FontUtils fontUtils = new FontUtils();

			if (inputData.size() ==1) {
				if (inputData.get(0) != null && inputData.get(0).length() > 0) {

					DisplayLine line1 = truncateToWidth(inputData.get(0));
					line1_dotArray = fontUtils.getDotArray(context, line1.getText());
					line1Len = line1.getCode();

					logger.debug("[showMessage] line1Len:" + line1Len
							+ ", line1:" + line1.getText()
							+ ", dot:" + ISOUtils.hexString(line1_dotArray));
				} else {
					line1Len = 0;
					line1_dotArray = new byte[]{};
				}

			}else if (inputData.size() ==2){
				if (inputData.get(0) != null && inputData.get(0).length() > 0) {

					DisplayLine line1 = truncateToWidth(inputData.get(0));
					line1_dotArray = fontUtils.getDotArray(context, line1.getText());
					line1Len = line1.getCode();

					logger.debug("[showMessage] line1Len:" + line1Len
							+ ", line1:" + line1.getText()
							+ ", dot:" + ISOUtils.hexString(line1_dotArray));
				} else {
					line1Len = 0;
					line1_dotArray = new byte[]{};
				}
				if (inputData.get(1) != null && inputData.get(1).length() > 0) {

					DisplayLine line2 = truncateToWidth(inputData.get(1));
					line2_dotArray = fontUtils.getDotArray(context, line2.getText());
					line2Len = line2.getCode();

					logger.debug("[showMessage] line2Len:" + line2Len
							+ "" + line2.getText()
							+ ", dot:" + ISOUtils.hexString(line2_dotArray));
				} else {
					line2Len = 0;
					line2_dotArray = new byte[]{};
				}
			}


				byte[] l3c_bytes = new byte[2 + line1_dotArray.length + 1 + line2_dotArray.length + 1];
				l3c_bytes[0] = (byte) line1Len;
				l3c_bytes[1] = (byte) line2Len;

				if(line1_dotArray.length==0){
					l3c_bytes[2]=0x1C;
				}else{
					System.arraycopy(line1_dotArray, 0, l3c_bytes, 2,
							line1_dotArray.length);
					l3c_bytes[2+line1_dotArray.length] =0x1C;
				}

				if(line2_dotArray.length==0){
					l3c_bytes[2 + line1_dotArray.length +1+ line2_dotArray.length] =0x1C;
				}else {
					System.arraycopy(line2_dotArray, 0, l3c_bytes,
							2 + line1_dotArray.length + 1,
							line2_dotArray.length);
					l3c_bytes[2 + line1_dotArray.length + 1 + line2_dotArray.length] =0x1C;
				}


			byte[] result = channel.sendCommand(cmd_head_bytes, l3c_bytes, 2000, true);

			if (result != null){
				channel.reset();
			}
			if (result != null && result [0] == 0x06){
				return true;
			}else {
				logger.error("[showMessage] Show message failure, the result:"
						+ ((result == null) ? "null" : ISOUtils.hexString(result)));
				return false;
			}
		} catch (Exception e){
		    e.printStackTrace();
		    return false;
        }
	}


	private boolean loadWorkingKey2(int algorithm,int indexX,
			int indexY, byte[] mk_sk, WorkingKeyType type) {
		logger.debug("[loadWorkingKey]:对象:"+cachedIndexW+""+indexX+""+indexY+":"+cachedKeyType);
		if (algorithm == cachedIndexW
				&& indexX == cachedIndexX
				&& indexY == cachedIndexY
				&& type.equals(cachedKeyType)) {
			logger.debug("[loadWorkingKey]:工作密钥已安装");
			return true;
		}

		if (type != WorkingKeyType.MAC) {
			cachedIndexW = algorithm;
			cachedIndexX = indexX;
			cachedIndexY = indexY;
			cachedKeyType = type;
		}

		if (mk_sk.length != 8 && mk_sk.length != 16) {
			logger.error("[loadWorkingKey]:参数错误,密钥长度不为8或者16");
			return false;
		}

		activeWorkingKey(algorithm, indexX, indexY);

		byte[] cmd_head_bytes = new byte[] { 0x1b, 0x53, (byte) indexX,
				(byte) indexY, (byte) (mk_sk.length * 2) };

		byte[] l3c_bytes = new byte[cmd_head_bytes.length + mk_sk.length * 2
				+ 2];
		System.arraycopy(cmd_head_bytes, 0, l3c_bytes, 0, cmd_head_bytes.length);

		byte[] mk_sk_array = this.nibblesToAscii(mk_sk, mk_sk.length);
		System.arraycopy(mk_sk_array, 0, l3c_bytes, cmd_head_bytes.length,
				mk_sk_array.length);
		l3c_bytes[mk_sk_array.length + 5] = 0x0D;
		l3c_bytes[mk_sk_array.length + 6] = 0x0A;

		byte[] result = channel.sendCommand(null, l3c_bytes, 5000, true);

		if (result == null) {
			logger.error("");
			return false;
		}

		byte[] cmd_tail_bytes = new byte[] {};

		byte[] cmd_tail = channel.readResponse(cmd_tail_bytes, 5000);

		byte[] r = new byte[]{cmd_tail[cmd_tail.length-1]};
		if (Arrays.equals(r, new byte[]{(byte) 0xaa})) {
			logger.debug("[loadWorkingKey]:装载工作密钥成功");
			return true;
		} else {
			logger.error("" + ((cmd_tail == null) ? "null" :ISOUtils.hexString(cmd_tail)));
			return false;
		}
	}

	public byte[] desEncrypt(int algorithm, int index, int sk_index, byte[] data) {
		logger.debug("[proDesEncry]:激活工作秘钥begin");
		boolean rslt = activeWorkingKey(algorithm, index, sk_index);
		logger.debug("[proDesEncry]:激活工作秘钥end："+rslt);


		byte[] INPUT_ = null;
		int key_index = 0;
		if (sk_index == sequence) {

			logger.debug("[proDesEncry]:安装工作秘钥begin");

			String lrc;
			if(algorithm == 0x31) {
				lrc = readKeyValue("DATAENCRYPT");
			} else{
				lrc= readKeyValue("DATAENCRYPT_SM4");
			}

			if (lrc == null || lrc.length() == 0) {
				logger.error("[proDesEncry]:加密秘钥不存在");
				return null;
			}

			// installing work key
			if (!loadWorkingKey2(algorithm, index, sequence, ISOUtils.hex2byte(lrc), WorkingKeyType.DATAENCRYPT)) {
				logger.error("[proDesEncry]:des计算失败，加密秘钥不存在");
				return null;
			}

			logger.debug("[proDesEncry]:安装工作秘钥end");

			cachedIndexW = -1;
			cachedIndexX = -1;
			cachedIndexY = -1;
			cachedKeyType = null;
		}

		logger.debug("[proDesEncry]:发送命令begin");

		if (activeWorkingKey(algorithm, index, sk_index) == true) {
			byte[] cmd_head_bytes = new byte[] { 0x1B, 0x48, 0x31,
					(byte) (data.length * 2) };
			byte[] l3c_bytes = new byte[cmd_head_bytes.length + data.length
					* 2 + 2];
			System.arraycopy(cmd_head_bytes, 0, l3c_bytes, 0,
					cmd_head_bytes.length);
			System.arraycopy(this.nibblesToAscii(data, data.length), 0,
					l3c_bytes, cmd_head_bytes.length, data.length * 2);
			l3c_bytes[l3c_bytes.length - 2] = 0x0D;
			l3c_bytes[l3c_bytes.length - 1] = 0x0A;

			byte[] result = this.channel.sendCommand(null,
					l3c_bytes, 5000, true);
			if (result == null) {
				logger.error("");
				return null;
			}

			logger.debug("[proDesEncry]:发送命令end");

			logger.debug("[proDesEncry]:获取响应pinpadPackage.getPinpadRspCode begin");
			byte[] cmd_tail_bytes = new byte[] {};
			byte[] cmd_tail = this.channel.readResponse(cmd_tail_bytes, 5000);
			logger.debug(""
					+ ((cmd_tail == null) ? "null" : ISOUtils
							.hexString(cmd_tail)));

			byte[] r = new byte[]{cmd_tail[cmd_tail.length-1]};
			if (Arrays.equals(r, new byte[]{(byte) 0x02})) {
				cmd_tail_bytes = new byte[] {};
				cmd_tail = this.channel.readResponse(cmd_tail_bytes, 5000);

				key_index = (cmd_tail[cmd_tail.length - 1]& 0xFF);

				logger.debug("[proDesEncry]:des计算结果长度：" + key_index);

				byte[] key_length_array = PinpadChannel.toLengthBytes(key_index);

				// read back the result of the given length
				cmd_tail_bytes = new byte[] { (byte) 0xC0, 0x02, 0x00, 0x3C,
						key_length_array[0], key_length_array[1] };

				INPUT_ = this.channel.readResponse(cmd_tail_bytes, 5000);
				logger.debug(""
						+ ((INPUT_ == null) ? "null" : ISOUtils
								.hexString(INPUT_)));

				cmd_tail_bytes = new byte[key_index];
				System.arraycopy(INPUT_, INPUT_.length - key_index,
						cmd_tail_bytes, 0, cmd_tail_bytes.length);
				logger.debug("[proDesEncry]:最终获得des计算的结果："
						+ ((this.asciiToNibbles(cmd_tail_bytes, key_index) == null) ? "null"
								: ISOUtils.hexString(this.asciiToNibbles(
										cmd_tail_bytes, key_index))));

				logger.debug("[proDesEncry]:获取响应pinpadPackage.getPinpadRspCode end");

				return this.asciiToNibbles(cmd_tail_bytes, key_index);
			} else {
				logger.error("[proDesEncry]:des计算，响应格式不对，是0x02开头");
				return null;
			}

		} else {
			logger.error("");
			return null;
		}

	}




	public byte[] calcMac2(byte cmdKey, int algorithm, int index, int sk_index, byte[] data) {
		logger.debug("[calcMacByPinpad]:激活工作秘钥begin");
		boolean rslt = activeWorkingKey(algorithm, index, sk_index);
		logger.debug("[calcMacByPinpad]:激活工作秘钥end："+rslt);

		if (rslt) {

			byte[] cmd_head_bytes = new byte[]{0x1B, 0x54, cmdKey };
			byte[] l3c_bytes = new byte[cmd_head_bytes.length + data.length * 2
					+ 2];
			System.arraycopy(cmd_head_bytes, 0, l3c_bytes, 0,
					cmd_head_bytes.length);

			byte[] dataToSend = this.nibblesToAscii(data, data.length);
			System.arraycopy(dataToSend, 0, l3c_bytes, cmd_head_bytes.length,
					data.length * 2);

			l3c_bytes[l3c_bytes.length-2] = 0x0D;
			l3c_bytes[l3c_bytes.length-1] = 0x0A;

			byte[] result = this.channel.sendCommand(null,
					l3c_bytes,5000, true);
			if (result == null){
				logger.error("");
				return null;
			}
			logger.debug("[calcMacByPinpad]:发送命令end");

			logger.debug("[calcMacByPinpad]:获取响应pinpadPackage.getPinpadRspCode begin");

			byte[] cmd_tail_bytes = new byte[] {};
			byte[] cmd_tail = this.channel.readResponse(cmd_tail_bytes, 5000);
			logger.debug(""
					+ ((cmd_tail == null) ? "null" : ISOUtils
					.hexString(cmd_tail)));

			byte[] r = new byte[]{cmd_tail[cmd_tail.length-1]};
			if (Arrays.equals(r, new byte[]{(byte) 0x02})) {
				cmd_tail_bytes = new byte[] {};
				cmd_tail = this.channel.readResponse(cmd_tail_bytes, 5000);

				int key_index = (cmd_tail[cmd_tail.length - 1] & 0xFF);
				logger.debug("[calcMacByPinpad]:Mac计算结果长度：" + key_index);

				byte[] key_length_array = PinpadChannel.toLengthBytes(key_index);

				// read back the result of the given length
				cmd_tail_bytes = new byte[]{(byte) 0xC0, 0x02, 0x00, 0x3C,
						key_length_array[0], key_length_array[1]};

				byte[] result2 = this.channel.readResponse(cmd_tail_bytes, 5000);
				logger.debug("" + ((result2 == null) ? "null" : ISOUtils.hexString(result2)));

				cmd_tail_bytes = new byte[key_index];
				System.arraycopy(result2, result2.length - key_index, cmd_tail_bytes, 0, cmd_tail_bytes.length);
				logger.debug("[calcMacByPinpad]:最终获得Mac计算的结果："
						+ ((this.asciiToNibbles(cmd_tail_bytes, key_index) == null) ? "null"
						: ISOUtils.hexString(this.asciiToNibbles(
						cmd_tail_bytes, key_index))));

				logger.debug("[calcMacByPinpad]:获取响应pinpadPackage.getPinpadRspCode end");
				return this.asciiToNibbles(cmd_tail_bytes, key_index);
			} else {
				logger.error("[calcMacByPinpad]:Mac计算，响应格式不对，是0x02开头");
				return null;
			}
		} else {
			logger.error("");
			return null;
		}
	}

	public boolean setPinLen(int minLen, int maxLen) {
		if (maxLen <= minLen || minLen < 0 || minLen > 0x1e || maxLen < 0 || maxLen > 0x1e) {
			logger.debug("[setPinLen]:参数错误，密码长度必须0x00 =< XX <= 0x1E-并且最大长度需大于最小长度"
			);
			return false;
		}

		byte[] l3c_bytes = new byte[2 + 1 + 2];
		System.arraycopy(new byte[]{0x1B, 0x4C}, 0, l3c_bytes, 0, 2);
		l3c_bytes[2] = (byte) maxLen;
		System.arraycopy(new byte[]{}, 0, l3c_bytes, 3, 2);

		byte[] result = channel.sendCommand(null, l3c_bytes, 5000, true);
		if (result == null) {
			logger.error("");
			return false;
		}
		byte[] resp = channel.readResponse(new byte[]{},
				5000);
		if (Arrays.equals(new byte[]{resp[resp.length - 1]}, new byte[]{(byte) 0xAA})) {
			logger.debug("[setPinLen]:设置最大密码长度成功");
		} else {
			logger.debug("[setPinLen]:设置最大密码长失败，结果"
					+ ((resp == null) ? "null" : ISOUtils.hexString(resp)));
			return false;
		}


		l3c_bytes = new byte[2 + 1 + 2];
		System.arraycopy(new byte[]{0x1B, 0x4E}, 0, l3c_bytes, 0, 2);
		l3c_bytes[2] = (byte) minLen;
		System.arraycopy(new byte[]{}, 0, l3c_bytes, 3, 2);

		result = channel.sendCommand(null, l3c_bytes, 5000, true);
		if (result == null) {
			logger.error("");
			return false;
		}
		resp = channel.readResponse(new byte[]{},
				5000);
		if (Arrays.equals(new byte[]{resp[resp.length - 1]}, new byte[]{(byte) 0xAA})) {
			logger.debug("[setPinLen]:设置最小密码长度成功");
		} else {
			logger.debug("[setPinLen]:设置最小密码长度失败，响应结果"
					+ ((resp == null) ? "null" : ISOUtils.hexString(resp)));
			return false;
		}

		return true;
	}
}
