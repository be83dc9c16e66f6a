/*
 * Provides the common magnetic-stripe swiper module: it sends swipe requests to the device through
 * exchangeMessage and turns each reply into a SwipResult. A null reply becomes SWIP_FAILED, a
 * non-success reply keeps only its result type, and a success copies account, read models, tracks,
 * valid date and service code. When the key management type is SM4, readEncryptResult reads the
 * tracks in plain first and encrypts each one in encryptTrackData. encryptTrackData encrypts one
 * 16-byte block per track with SM4 ECB through the device's PIN-input module.
 */
package com.newland.swipe.track;

import com.newland.core.command.swiper.EncryptSwipRequest;
import com.newland.core.command.swiper.PlainSwipRequest;
import com.newland.mtype.Device;
import com.newland.mtype.ModuleType;
import com.newland.mtype.log.DeviceLogger;
import com.newland.mtype.log.DeviceLoggerFactory;
import com.newland.mtype.module.common.pin.EncryptAlgorithm;
import com.newland.mtype.module.common.pin.EncryptResult;
import com.newland.mtype.module.common.pin.K21Pininput;
import com.newland.mtype.module.common.pin.KeyManageType;
import com.newland.mtype.module.common.pin.WorkingKey;
import com.newland.mtype.module.common.swiper.MSDAlgorithm;
import com.newland.mtype.module.common.swiper.SwipResult;
import com.newland.mtype.module.common.swiper.SwipResultType;
import com.newland.mtype.module.common.swiper.Swiper;
import com.newland.mtype.module.common.swiper.SwiperReadModel;
import com.newland.mtype.util.ISOUtils;
import com.newland.mtypex.AbstractModule;
import com.newland.mtypex.BaseDevice;

import java.util.concurrent.TimeUnit;

public class CommonSwiper extends AbstractModule implements Swiper {
    private DeviceLogger logger = DeviceLoggerFactory.getLogger(CommonSwiper.class);
    /**
     * Timeout in seconds used for both the PlainSwipRequest and EncryptSwipRequest exchanges.
     */
    private static final int timeoutSeconds = 15;
    /**
     * Same object passed to super, kept here so encryptTrackData can look up the PIN-input module.
     */
    private Device device;
    public CommonSwiper(BaseDevice mtService) {
        super(mtService);
        device = mtService;
    }

    @Override
    public boolean isStandardModule() {
        return true;
    }

    @Override
    public ModuleType getStandardModuleType() {
        return ModuleType.COMMON_SWIPER;
    }

    @Override
    public String getExModuleType() {
        return null;
    }

    @Override
    public SwipResult readPlainResult(SwiperReadModel[] models) {
        logger.debug("[readPlainResult]");
        PlainSwipRequest plainSwipRequest = new PlainSwipRequest(models);
        // Waits up to 15 seconds for the reply; a null reply falls through to SWIP_FAILED below.
        PlainSwipRequest.Result response = exchangeMessage(plainSwipRequest, timeoutSeconds, TimeUnit.SECONDS);

        if (response != null) {
            if (response.getResultType() == SwipResultType.SUCCESS) {
                // Plain reads carry no KSN or extra info, so those SwipResult slots stay null.
                SwipResult result = new SwipResult(response.getAccount(),
                        response.getReadModels(), response.getFirstTrackData(), response.getSecondTrackData(),
                        response.getThirdTrackData(), null, response.getValidDate(),
                        response.getServiceCode(), null, null);
                return result;
            } else {
                return new SwipResult(response.getResultType());
            }
        } else {
            return new SwipResult(SwipResultType.SWIP_FAILED);
        }
    }

    /**
     * 读取刷卡数据并加密
     *
     * @param models     读卡类型
     * @param wk         读卡器所使用的工作密钥
     * @param algorithm  加密算法
     * @return 刷卡数据
     */
    @Override
    public SwipResult readEncryptResult(SwiperReadModel[] models, WorkingKey wk,
                                        MSDAlgorithm algorithm) {

        // Both the key and the algorithm are needed to choose a branch and to encrypt, so either
        // one missing fails at once without contacting the device.
        if (algorithm == null || wk == null) {
            logger.error("[readEncryptResult] parama error");
            return new SwipResult(SwipResultType.SWIP_FAILED);
        }
        logger.debug("[readEncryptResult] wk:" + wk.getIndex());
        // For SM4 the swipe command does not encrypt: tracks are read in plain, and each present
        // track is encrypted here while the other fields of the plain result are kept.
        if (algorithm.getKeyManageType() == KeyManageType.SM4) {
            try {
                SwipResult plainResult = this.readPlainResult(models);
                byte[] isoTrack1, isoTrack2, isoTrack3;
                isoTrack1 = isoTrack2 = isoTrack3 = null;
                // A non-success plain result is returned unchanged, so the caller sees its
                // original result type.
                if (plainResult != null && plainResult.getRsltType() == SwipResultType.SUCCESS) {
                    if (plainResult.getFirstTrackData() != null) {
                        // Track bytes are decoded and re-encoded as GBK around the string-based
                        // encryption; an empty track makes encryptTrackData return null, and the
                        // exception from getBytes is caught below and becomes SWIP_FAILED.
                        String encryptedTrack = encryptTrackData(new String(plainResult.getFirstTrackData(), "gbk"), wk);
                        isoTrack1 = encryptedTrack.getBytes("gbk");
                    }
                    if (plainResult.getSecondTrackData() != null) {
                        String encryptedTrack = encryptTrackData(new String(plainResult.getSecondTrackData(), "gbk"), wk);
                        isoTrack2 = encryptedTrack.getBytes("gbk");
                    }
                    if (plainResult.getThirdTrackData() != null) {
                        String encryptedTrack = encryptTrackData(new String(plainResult.getThirdTrackData(), "gbk"), wk);
                        isoTrack3 = encryptedTrack.getBytes("gbk");
                    }
                    SwipResult encryptResult = new SwipResult(plainResult.getAccount(),
                            plainResult.getReadModels(), isoTrack1, isoTrack2,
                            isoTrack3, null, plainResult.getValidDate(),
                            plainResult.getServiceCode(), plainResult.getKsn(), plainResult.getExtInfo());
                    return encryptResult;
                } else {
                    return plainResult;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return new SwipResult(SwipResultType.SWIP_FAILED);
            }

        } else {

            // Other key types let the device encrypt during the swipe; no extra data is sent,
            // since seq is null.
            EncryptSwipRequest encryptSwipRequest = new EncryptSwipRequest(models, wk, null, algorithm);

            EncryptSwipRequest.Result response = exchangeMessage(
                    encryptSwipRequest, timeoutSeconds, TimeUnit.SECONDS);

            if (response != null) {
                if (response.getResultType() == SwipResultType.SUCCESS) {
                    SwipResult result = new SwipResult(response.getAccount(),
                            response.getReadModels(), response.getFirstTrackData(), response.getSecondTrackData(),
                            response.getThirdTrackData(), null, response.getValidDate(),
                            response.getServiceCode(), response.getKsn(), response.getExtInfo());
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
     * 读取刷卡数据并加密
     *
     * @param models            读卡类型
     * @param wk                读卡器所使用的工作密钥
     * @param seq               随请求下发的附加数据
     * @param algorithm         加密算法
     * @return 刷卡数据
     */
    @Override
    public SwipResult readEncryptResult(SwiperReadModel[] models, WorkingKey wk, byte[] seq, MSDAlgorithm algorithm) {

        // Unlike the three-argument overload there is no null check and no SM4 branch: the
        // request, including seq, always goes to the device.
        EncryptSwipRequest encryptSwipRequest = new EncryptSwipRequest(models, wk, seq, algorithm);

        EncryptSwipRequest.Result response = exchangeMessage(
                encryptSwipRequest, timeoutSeconds, TimeUnit.SECONDS);

        if (response != null) {
            if (response.getResultType() == SwipResultType.SUCCESS) {
                SwipResult result = new SwipResult(response.getAccount(),
                        response.getReadModels(), response.getFirstTrackData(), response.getSecondTrackData(),
                        response.getThirdTrackData(), null, response.getValidDate(),
                        response.getServiceCode(), response.getKsn(), response.getExtInfo());
                return result;
            } else {
                return new SwipResult(response.getResultType());
            }
        } else {
            return new SwipResult(SwipResultType.SWIP_FAILED);
        }
    }

    /**
     * Encrypts one track given as a hex-digit string and returns the track with one 16-byte block
     * replaced by the hex of its SM4 ECB ciphertext, with the last byte left in clear. Returns
     * null for null or empty input, and an empty string if the encryption result is null or
     * anything throws.
     */
    private String encryptTrackData(String trackData, WorkingKey wk) {
        logger.debug("[dealSM4TrackData],trackData:" + trackData);
        try {

            String tempStr = trackData;
            if (null == tempStr || tempStr.length() <= 0)
                return null;
            // Odd lengths get an F so the string forms whole bytes; that F is stripped again
            // before the result is built. The separator '=' is then written as the hex digit D.
            if (tempStr.length() % 2 != 0) {
                tempStr = tempStr + "F";
            }
            if (tempStr.contains("=")) {
                tempStr = tempStr.replaceAll("=", "D");
            }
            logger.debug("[dealSM4TrackData],replace = trackData:" + tempStr);
            byte[] tmp = ISOUtils.hex2byte(tempStr);
            byte[] dataToCal = new byte[16];
            // Up to 16 bytes: all but the last byte are copied and the rest of the block is filled
            // with 0xFF. Example: "1234567890123456789=1234" becomes 12 bytes, so 11 are copied
            // and 5 bytes of 0xFF follow.
            if (tmp.length < 17) {
                System.arraycopy(tmp, 0, dataToCal, 0, tmp.length - 1);
                for (int i = 0; i < 16 - (tmp.length - 1); i++) {
                    dataToCal[tmp.length - 1 + i] = (byte) 0xFF;
                }
            } else {
                // Longer tracks use the 16 bytes just before the last byte; for 19 bytes that is
                // bytes 2 to 17.
                System.arraycopy(tmp, tmp.length - 17, dataToCal, 0, 16);
            }
            logger.debug("[dealSM4TrackData] dataToCal:" + (null == dataToCal ? null : ISOUtils.hexString(dataToCal)));
            // The cast requires the device's PIN-input module to be a K21Pininput; a failed cast
            // is caught below and gives an empty string.
            K21Pininput sm4crypt = (K21Pininput) device.getStandardModule(ModuleType.COMMON_PININPUT);
            // One SM4 block in ECB mode under the working key; the last argument is a 16-byte
            // array of zeros.
            EncryptResult enctyres = sm4crypt.encryptData(new EncryptAlgorithm(EncryptAlgorithm.KeyMode.ECB,
                    EncryptAlgorithm.ManufacturerAlgorithm.SM4), wk, dataToCal, new byte[16]);
            if(enctyres == null){
                return "";
            }
            byte[] encryTrack = enctyres.getEncryptData();
            logger.debug("[dealSM4TrackData] encryTrack:" + (null == encryTrack ? null : ISOUtils.hexString(encryTrack)));

            String dataToBeReplaced = "";
            // Selects the hex text of the encrypted block: the 32 characters ending two before the
            // end, or everything but the last two characters for short tracks. In the 24-character
            // example this is "1234567890123456789D12", so the result is the 32-digit ciphertext
            // followed by "34".
            if (encryTrack != null && tempStr.length() >= 34) {
                dataToBeReplaced = tempStr.substring(tempStr.length() - 34, tempStr.length() - 2);
            }else if(encryTrack != null && tempStr.length() < 34){
                dataToBeReplaced = tempStr.substring(0, tempStr.length() - 2);
            }
            // Removes one trailing F, whether padded above or already in the track; the last two
            // characters are never in the replaced text, so the match is unaffected.
            if(tempStr.substring(tempStr.length()-1).equals("F")){
                tempStr = tempStr.substring(0, tempStr.length()-1);
            }
            logger.debug("[dealSM4TrackData] final dataToBeReplace:" + dataToBeReplaced);
            // String.replace swaps every occurrence of the selected text, not only the one at the
            // block position.
            String finalTrack = tempStr.replace(dataToBeReplaced, ISOUtils.hexString(encryTrack));
            logger.debug("[dealSM4TrackData] final trackData:" + finalTrack);
            return finalTrack;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }
}
