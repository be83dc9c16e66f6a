/*
 * Extends the common swiper with calculateTrackData, which turns a given track string into an
 * encrypted second track. For SM4 key management the work is done by this class's own
 * encryptTrackData, which follows the parent's block-replacement steps. For other key types the
 * track, card sequence, key and algorithm go to the device in a SwipRequest. On success only the
 * second-track slot of the returned SwipResult is filled, plus KSN and extra info on the device
 * path.
 */
package com.newland.swipe.track;

import com.newland.core.command.swiper.SwipRequest;
import com.newland.mtype.Device;
import com.newland.mtype.ModuleType;
import com.newland.mtype.log.DeviceLogger;
import com.newland.mtype.log.DeviceLoggerFactory;
import com.newland.mtype.module.common.pin.EncryptAlgorithm;
import com.newland.mtype.module.common.pin.EncryptResult;
import com.newland.mtype.module.common.pin.K21Pininput;
import com.newland.mtype.module.common.pin.KeyManageType;
import com.newland.mtype.module.common.pin.WorkingKey;
import com.newland.mtype.module.common.swiper.K21Swiper;
import com.newland.mtype.module.common.swiper.MSDAlgorithm;
import com.newland.mtype.module.common.swiper.SwipResult;
import com.newland.mtype.module.common.swiper.SwipResultType;
import com.newland.mtype.util.ISOUtils;
import com.newland.mtypex.BaseDevice;

public class Sm4TrackSwiper extends CommonSwiper implements K21Swiper {
	private DeviceLogger logger = DeviceLoggerFactory
			.getLogger(Sm4TrackSwiper.class);
	/**
	 * Holds the same device as the superclass, whose field is private, so encryptTrackData here
	 * can reach the PIN-input module.
	 */
	private Device device2;

	public Sm4TrackSwiper(BaseDevice device) {
		super(device);
		this.device2 = device;
	}

	@Override
	public SwipResult calculateTrackData(String encryptedTrackData,
			String cardSeq, WorkingKey calcWK, MSDAlgorithm algorithm) {

		// A missing key or algorithm fails before any encryption or device exchange.
		if (null == algorithm || null == calcWK) {
			logger.error("[calculateTrackData] parama error");
			return new SwipResult(SwipResultType.SWIP_FAILED);
		}
		logger.debug("[calculateTrackData] MSDAlgorithm:"
				+ algorithm.getKeyManageType() + ";wk:" + calcWK.getIndex());
		if (algorithm.getKeyManageType() == KeyManageType.SM4) {
			try {
				// The whole input is treated as one track; a null or empty input makes
				// encryptTrackData return null, and the getBytes exception is caught to give
				// SWIP_FAILED.
				String isoTrack = encryptTrackData(encryptedTrackData, calcWK);
				// Only the second-track slot is set; account, dates and KSN stay null.
				SwipResult encryptResult = new SwipResult(null, null, null,
						isoTrack.getBytes("GBK"), null, null, null, null, null,
						null);
				return encryptResult;
			} catch (Exception e) {
				e.printStackTrace();
				return new SwipResult(SwipResultType.SWIP_FAILED);
			}
		} else {
				String trackData = encryptedTrackData;
				// An even-length string ending in F has that one F removed before sending, e.g.
				// "12345F" goes out as "12345"; odd-length strings are sent unchanged.
				if(null != encryptedTrackData && encryptedTrackData.length()%2 == 0){
					if(encryptedTrackData.substring(encryptedTrackData.length()-1).equals("F")){
						trackData = encryptedTrackData.substring(0, encryptedTrackData.length()-1);
					}
				}
				SwipRequest request = new SwipRequest(trackData, cardSeq,
						calcWK, algorithm);

				// Uses the exchangeMessage overload without a timeout argument, unlike the
				// 15-second reads in the parent.
				SwipRequest.Response response = exchangeMessage(request);

				if (response != null) {
					if (response.getResultType() == SwipResultType.SUCCESS) {
						SwipResult result = new SwipResult(null, null, null,
								response.getSecondTrackData(), null, null, null,
								null, response.getKsn(), response.getExtInfo());
						return result;
					} else {
						return new SwipResult(response.getResultType());
					}
				} else {
					return new SwipResult(SwipResultType.SWIP_FAILED);
				}
		}
	}

	/**
	 * Same padding, block selection, SM4 ECB call and replacement as the parent's
	 * encryptTrackData, except that '=' is not mapped to D, so the string goes to hex2byte as
	 * given. Returns null for null or empty input and an empty string on a null encryption result
	 * or any exception.
	 */
	private String encryptTrackData(String trackData, WorkingKey calcWK) {
		logger.debug("[dealSM4TrackData],trackData length:"
				+ (null == trackData ? 0 : trackData.length()));
			try {
				String tempStr = trackData;
				if (null == tempStr || tempStr.length() <= 0)
					return null;
				if (tempStr.length() % 2 != 0) {
					tempStr = tempStr + "F";
				}
				byte[] tmp = ISOUtils.hex2byte(tempStr);
				byte[] dataToCal = new byte[16];
				// Short inputs pad the block with 0xFF after all but the last byte; longer ones
				// take the 16 bytes before the last byte.
				if (tmp.length < 17) {
					System.arraycopy(tmp, 0, dataToCal, 0, tmp.length - 1);
					for (int i = 0; i < 16 - (tmp.length - 1); i++) {
						dataToCal[tmp.length - 1 + i] = (byte) 0xFF;
					}
				} else {
					System.arraycopy(tmp, tmp.length - 17, dataToCal, 0, 16);
				}
				logger.debug("[dealSM4TrackData] dataToCal length:"
						+ dataToCal.length);
				K21Pininput sm4crypt = (K21Pininput) device2
						.getStandardModule(ModuleType.COMMON_PININPUT);
				EncryptResult enctyres = sm4crypt
						.encryptData(new EncryptAlgorithm(
								EncryptAlgorithm.KeyMode.ECB,
								EncryptAlgorithm.ManufacturerAlgorithm.SM4),
								calcWK, dataToCal, new byte[16]);
				if(enctyres == null){
					return "";
				}
				byte[] encryTrack = enctyres.getEncryptData();
				logger.debug("[dealSM4TrackData] encryTrack:"
						+ (null == encryTrack ? null : ISOUtils
								.hexString(encryTrack)));

				String dataToBeReplaced = "";
				// The replacement is always 32 hex digits, so the track keeps its length only when
				// it holds at least 17 bytes.
				if (encryTrack != null && tempStr.length() >= 34) {
					dataToBeReplaced = tempStr.substring(tempStr.length() - 34,
							tempStr.length() - 2);
				} else if(encryTrack != null && tempStr.length() < 34){
					dataToBeReplaced = tempStr.substring(0, tempStr.length() - 2);
				}
				logger.debug("[dealSM4TrackData] final dataToBeReplace length:"
						+ dataToBeReplaced.length());

				if(tempStr.substring(tempStr.length()-1).equals("F")){
					tempStr = tempStr.substring(0, tempStr.length()-1);
				}
				String finalTrack = tempStr.replace(dataToBeReplaced,
						ISOUtils.hexString(encryTrack));
				logger.debug("[dealSM4TrackData] final trackData:" + finalTrack);
				return finalTrack;
			} catch (Exception e) {
				e.printStackTrace();
			}
			return "";
	}
}
