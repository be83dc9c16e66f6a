/*
 * Drives card detection through a DataTransmitter. Each openCardReader variant converts its
 * timeout to whole seconds, builds an OpenCardReaderCommand and waits three seconds longer than
 * the device timeout. The wait either blocks in sendAndWait or goes through sendAsync with an
 * extractor that turns the response into a listener event. Reader types from a successful open
 * response are kept in lastReaderTypes for later calls, and the pending request is kept in
 * currentRequest so cancelCardRead can stop it. The shorter overloads convert their arguments and
 * delegate to the fuller asynchronous forms.
 */
package com.newland.me.module.cardreader;

import com.newland.me.cmd.cardreader.search.OpenCardReaderCommand;
import com.newland.me.cmd.closereader.CloseCardReaderCommand;
import com.newland.mtype.ModuleType;
import com.newland.mtype.event.DeviceEvent;
import com.newland.mtype.event.DeviceEventListener;
import com.newland.mtype.log.DeviceLogger;
import com.newland.mtype.log.DeviceLoggerFactory;
import com.newland.mtype.module.common.cardreader.CardRule;
import com.newland.mtype.module.common.cardreader.K21CardReader;
import com.newland.mtype.module.common.cardreader.K21CardReaderEvent;
import com.newland.mtype.module.common.cardreader.OpenCardReaderEvent;
import com.newland.mtype.module.common.cardreader.OpenCardReaderResult;
import com.newland.mtype.module.common.cardreader.OpenCardType;
import com.newland.mtype.module.common.cardreader.SearchCardRule;
import com.newland.mtype.module.common.rfcard.RFCardType;
import com.newland.mtype.module.common.swiper.SwiperReadModel;
import com.newland.mtypex.AsyncSupport;
import com.newland.mtypex.DataTransmitter;
import com.newland.mtypex.request.CancelableRequest;
import com.newland.mtypex.response.CommandResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class CardReaderModule extends BaseModule implements K21CardReader {
    private DeviceLogger logger = DeviceLoggerFactory.getLogger(CardReaderModule.class);

    /**
     * Holds the last request sent by an openCardReader variant. Only cancelCardRead clears it, and
     * the next open call replaces it.
     */
    private CancelableRequest currentRequest = null;

    /**
     * Null until an open response reports reader types. Each asynchronous open resets it to null
     * before sending, so a listener never sees types left over from an earlier search.
     */
    private ModuleType[] lastReaderTypes = null;

    /**
     * 构造方法 传输数据专用
     */
    public CardReaderModule(DataTransmitter dataTransmit) {
        super(dataTransmit);
    }

    @Override
    public boolean isStandardModule() {
        return true;
    }

    @Override
    public ModuleType getStandardModuleType() {
        return ModuleType.COMMON_CARDREADER;
    }

    @Override
    public String getExModuleType() {
        return null;
    }

    @Override
    public ModuleType[] getSupportCardReaderModule() {
        // Always the same three readers, as a new array on each call.
        return new ModuleType[]{ModuleType.COMMON_SWIPER, ModuleType.COMMON_ICCARDREADER, ModuleType.COMMON_RFCARDREADER};
    }

    @Override
    public void closeCardReader() {
        // Neither currentRequest nor lastReaderTypes is touched here, so a later cancelCardRead
        // can still cancel the last open request.
        CloseCardReaderCommand req = new CloseCardReaderCommand();
        send(req);
    }

    @Override
    public void cancelCardRead() {
        // The field is cleared before cancel is called, so a second cancelCardRead finds nothing
        // and does not cancel the same request twice.
        if(currentRequest!=null){
            CancelableRequest tmpRequest = currentRequest;
            currentRequest = null;
            tmpRequest.cancel();
        }
    }

    @Override
    public ModuleType[] getLastReaderTypes() {
        return lastReaderTypes;
    }

    /**
     * 同步检测读卡器
     */
    @Override
    public OpenCardReaderResult openCardReader(String searchCardRule, ModuleType[] supportModules, RFCardType[] supportRFCardTypes, boolean isCheckCover, boolean isRechecking, long timeout, TimeUnit timeunit) {
        // toSeconds truncates, so for example 2500 ms gives a device timeout of 2 s and a local
        // wait of 5 s, and anything under one second becomes 0 s.
        int timeoutSecond = (int) timeunit.toSeconds(timeout);
        OpenCardReaderCommand req = new OpenCardReaderCommand(searchCardRule, supportModules, false, isRechecking, timeoutSecond);
        int waitTimeSecond = timeoutSecond + 3;
        currentRequest = req;
        // Unlike the asynchronous forms, this one does not reset lastReaderTypes first, so a null
        // response returns null and keeps the previous reader types.
        OpenCardReaderCommand.OpenCardReaderResponse res = sendAndWait(req, waitTimeSecond, TimeUnit.SECONDS);
        if (res == null) return null;
        lastReaderTypes = res.getReaderTypes();
        return res.getResult();
    }

    /**
     * 异步检测读卡器
     */
    @Override
    @SuppressWarnings("unchecked")
    public void openCardReader(String searchCardRule, ModuleType[] supportModules,
                               RFCardType[] supportRFCardTypes, boolean isCheckCover,
                               boolean isRechecking, long timeout, TimeUnit timeunit,
                               DeviceEventListener<OpenCardReaderEvent> listener) {
        int timeoutSecond = (int) timeunit.toSeconds(timeout);
        OpenCardReaderCommand req = new OpenCardReaderCommand(searchCardRule, supportModules, false, isRechecking, timeoutSecond);
        int waitTimeSecond = timeoutSecond + 3;
        lastReaderTypes = null;
        sendAsync(req, waitTimeSecond, TimeUnit.SECONDS,
                listener, new AsyncSupport.AsyncResponseExtractor() {
                    // checkResponse may return null or throw. Null gives an empty event and an
                    // exception becomes an event carrying it, so the listener always receives an
                    // event.
                    public OpenCardReaderEvent createEvent(CommandResponse res) {
                        OpenCardReaderEvent event;
                        try {
                            CommandResponse rsp =
                                    checkResponse(res);
                            if (rsp == null) {
                                event = new OpenCardReaderEvent();
                            } else {
                                OpenCardReaderCommand.OpenCardReaderResponse openRes = (OpenCardReaderCommand.OpenCardReaderResponse) rsp;
                                lastReaderTypes = openRes.getReaderTypes();
                                event = new OpenCardReaderEvent(openRes.getResult());
                            }
                        } catch (Exception e) {
                            event = new OpenCardReaderEvent(e);
                        }
                        return event;
                    }

                    @Override
                    public DeviceEvent extractEvent(CommandResponse res) {
                        return createEvent(res);
                    }
                });
        // Assigned only after sendAsync returns. A cancelCardRead that runs while sendAsync is
        // still working sees the earlier request.
        currentRequest = req;
    }

    /**
     * Waits for a card on the readers named as OpenCardType, without blocking; under
     * UN_ALLOW_LOWER the swipe of a chip card is refused.
     */
    @Override
    public void openCardReader(OpenCardType[] openCardTypes, long timeout, TimeUnit timeunit, String showMsg,
                               CardRule cardRule, DeviceEventListener<OpenCardReaderEvent> listener) {
        List<ModuleType> supportModules = new ArrayList<ModuleType>();
        for (OpenCardType openCardType : openCardTypes) {
            // a caller's toArray may leave null after its types
            if (openCardType != null) {
                // Each non-null entry adds its module type, so duplicate OpenCardTypes give
                // duplicate module types.
                supportModules.add(openCardType.getModuleType());
            }
        }
        // showMsg goes in the command's search-rule string position, RF card types are null and
        // the cover check is off. Only CardRule.UN_ALLOW_LOWER sets the rechecking flag.
        openCardReader(showMsg, supportModules.toArray(new ModuleType[supportModules.size()]), null, false,
                cardRule == CardRule.UN_ALLOW_LOWER, timeout, timeunit, listener);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void openCardReader(String searchCardRule, ModuleType[] supportModules,
                               boolean isCheckCover, boolean isRechecking, long timeout,
                               TimeUnit timeunit, DeviceEventListener<K21CardReaderEvent> listener) {
        int timeoutSecond = (int) timeunit.toSeconds(timeout);
        OpenCardReaderCommand req = new OpenCardReaderCommand(searchCardRule, supportModules, false, isRechecking, timeoutSecond);
        int waitTimeSecond = timeoutSecond + 3;
        lastReaderTypes = null;
        sendAsync(req, waitTimeSecond, TimeUnit.SECONDS,
                listener, new AsyncSupport.AsyncResponseExtractor() {
                    public K21CardReaderEvent createEvent(CommandResponse res) {
                        K21CardReaderEvent event;
                        try {
                            CommandResponse rsp =
                                    checkResponse(res);
                            if (rsp == null) {
                                event = new K21CardReaderEvent();
                            } else if (rsp instanceof OpenCardReaderCommand.K21OpenResponse) {
                                OpenCardReaderCommand.K21OpenResponse timeoutRes = (OpenCardReaderCommand.K21OpenResponse) rsp;
                                event = new K21CardReaderEvent(timeoutRes.getResult());
                            } else {
                                OpenCardReaderCommand.OpenCardReaderResponse openRes = (OpenCardReaderCommand.OpenCardReaderResponse) rsp;
                                lastReaderTypes = openRes.getReaderTypes();
                                event = new K21CardReaderEvent(openRes.getResult());
                            }
                        } catch (Exception e) {
                            event = new K21CardReaderEvent(e);
                        }
                        return event;
                    }

                    @Override
                    public DeviceEvent extractEvent(CommandResponse res) {
                        return createEvent(res);
                    }
                });
        currentRequest = req;
    }

    /**
     * 设置指定读卡器
     */
    public void setLastReaderTypes(ModuleType[] lastReaderTypes) {
        // Lets a caller set the reader types that the open responses would otherwise fill in.
        this.lastReaderTypes = lastReaderTypes;

    }
    /**
     * 异步检测读卡器
     */
    @Override
    @SuppressWarnings("unchecked")
    public void openCardReaderAndCheckTrackData(String searchCardRule, ModuleType[] supportModules, boolean isCheckCover, SwiperReadModel[] checkTrackdataItems,
                                                long timeout, TimeUnit timeunit, DeviceEventListener<K21CardReaderEvent> listener) {
        int timeoutSecond = (int) timeunit.toSeconds(timeout);
        // This command form takes the track-data items to check in place of the rechecking flag.
        // Otherwise the timeout, the wait and the event mapping match the K21 overload above.
        OpenCardReaderCommand req = new OpenCardReaderCommand(searchCardRule, supportModules, false, checkTrackdataItems, timeoutSecond);
        int waitTimeSecond = timeoutSecond + 3;
        lastReaderTypes = null;
        sendAsync(req, waitTimeSecond, TimeUnit.SECONDS,
                listener, new AsyncSupport.AsyncResponseExtractor() {
                    public K21CardReaderEvent createEvent(CommandResponse res) {
                        K21CardReaderEvent event;
                        try {
                            CommandResponse rsp =
                                    checkResponse(res);
                            if (rsp == null) {
                                event = new K21CardReaderEvent();
                            } else if (rsp instanceof OpenCardReaderCommand.K21OpenResponse) {
                                OpenCardReaderCommand.K21OpenResponse timeoutRes = (OpenCardReaderCommand.K21OpenResponse) rsp;
                                event = new K21CardReaderEvent(timeoutRes.getResult());
                            } else {
                                OpenCardReaderCommand.OpenCardReaderResponse openRes = (OpenCardReaderCommand.OpenCardReaderResponse) rsp;
                                lastReaderTypes = openRes.getReaderTypes();
                                event = new K21CardReaderEvent(openRes.getResult());
                            }
                        } catch (Exception e) {
                            event = new K21CardReaderEvent(e);
                        }
                        return event;
                    }

                    @Override
                    public DeviceEvent extractEvent(CommandResponse res) {
                        return createEvent(res);
                    }
                });
        currentRequest = req;
    }

    @Override
    public void setCurrReaderTypes(ModuleType moduleType) {
        logger.error("setCurrReaderTypes moduleType=" + moduleType);
        // Replaces any earlier list with a single-element array holding just the given type.
        lastReaderTypes = new ModuleType[]{moduleType};
    }

    @Override
    public void openCardReader(ModuleType[] moduleTypes, boolean reCheckICMode, long timeout, TimeUnit timeUnit,
                               DeviceEventListener<K21CardReaderEvent> deviceEventListener,
                               SearchCardRule searchCardRule) {
        // Forwards with a null search-rule string and the cover check off, so the result arrives
        // as a K21CardReaderEvent through the overload above.
        openCardReader(null, moduleTypes, false, reCheckICMode, timeout, timeUnit, deviceEventListener);

    }
}
