/*
 * Drives an EMV card transaction as a chain of business steps over the device's EMV module and
 * reports each stage to an EmvControllerListener. A start call builds a PbocTransContext from the
 * last card read, the amounts and the PIN settings. advanceStep then picks the next step, sends
 * its step code to emvModule.process and hands the returned result to that step's callback. The
 * callback either advances again, ends the flow, or asks the listener for input; the listener
 * answers through public methods such as selectApplication, which re-enter advanceStep.
 * currentStep, transInfo and pbocContext are shared by all these paths, and most listener calls
 * run on one static thread pool.
 */
package com.newland.me.module.emv;

import com.newland.me.device.external.me11.ME11ExternalModule;
import com.newland.me.protocol.pin.PinCommands;
import com.newland.me.protocol.types.IntCodec;
import com.newland.mtype.Device;
import com.newland.mtype.ModuleType;
import com.newland.mtype.common.Const;
import com.newland.mtype.log.DeviceLogger;
import com.newland.mtype.log.DeviceLoggerFactory;
import com.newland.mtype.module.common.emv.EmvCardInfo;
import com.newland.mtype.module.common.emv.EmvControllerListener;
import com.newland.mtype.module.common.emv.EmvTransController;
import com.newland.mtype.module.common.emv.EmvTransInfo;
import com.newland.mtype.module.common.emv.EmvTransferException;
import com.newland.mtype.module.common.emv.OnlinePinConfig;
import com.newland.mtype.module.common.emv.PBOCEncryConfig;
import com.newland.mtype.module.common.emv.ProcessEmvStepException;
import com.newland.mtype.module.common.emv.SecondIssuanceRequest;
import com.newland.mtype.module.common.pin.PinManageType;
import com.newland.mtype.module.common.pin.WorkingKey;
import com.newland.mtype.util.Dump;
import com.newland.mtype.util.ISOUtils;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * EMV转账控制器默认实现
 */
public class EmvTransactionController implements EmvTransController {

    /**
     * The pool is static, so every controller shares it. It keeps five core threads and grows to
     * at most 64 only once ten tasks are already waiting in the bounded queue. Extra idle threads
     * end after one second, and with queue and threads full, execute rejects the task.
     */
    private static final int CORE_POOL_SIZE = 5;
    private static final int MAX_POOL_SIZE = 64;
    private static final int KEEP_ALIVE_TIME = 1;
    private static final BlockingQueue<Runnable> WORK_QUEUE = new LinkedBlockingQueue<Runnable>(10);
    private static final ThreadFactory THREAD_FACTORY = new ThreadFactory() {

        private final AtomicInteger counter = new AtomicInteger(1);

        @Override
        public Thread newThread(Runnable runnable) {
            // Each thread gets the next counter value in its name, e.g. "EMV EXECUTOR -1", then
            // "EMV EXECUTOR -2".
            return new Thread(runnable, "EMV EXECUTOR -" + counter.getAndIncrement());
        }
    };
    private static final ThreadPoolExecutor EXECUTOR;
    static {
        EXECUTOR = new ThreadPoolExecutor(CORE_POOL_SIZE, MAX_POOL_SIZE, KEEP_ALIVE_TIME, TimeUnit.SECONDS, WORK_QUEUE,
                THREAD_FACTORY);
    }
    private static DeviceLogger LOGGER = DeviceLoggerFactory.getLogger(EmvTransactionController.class);
    private EmvControllerListener listener;
    private Device device;
    private PbocTransContext pbocContext;
    private EmvTransInfo transInfo = null;
    /**
     * volatile because pool threads running listener callbacks read and change the step set by the
     * caller's thread; a new controller starts at IDLE.
     */
    private volatile EmvStep currentStep = EmvStep.IDLE;
    private static final int CARD_TYPE_ICC = 0;
    private static final int CARD_TYPE_RF = 1;
    private static final int PIN_DISABLED = 0;
    private static final int PIN_ENABLED = 1;
    private static final int ONLINE_DISABLED = 0;
    private static final int ONLINE_ENABLED = 1;
    private static final int STEP_CODE_PIN_ENTRY = 4;

    private static final int STEP_CODE_AWAIT_ONLINE = 6;

    /**
     * Maps business steps to the numeric step code sent in the context; advanceStep throws for any
     * step that is missing here.
     */
    private static Map<EmvStep, Integer> stepCodeMap = new HashMap<EmvStep, Integer>();

    /**
     * Values compared against transInfo.getExecuteRslt() after each module call to decide how the
     * flow goes on.
     */
    private static final int RESULT_CONTINUE = 0, RESULT_APPROVED = 1, RESULT_DECLINED = 2, RESULT_SECOND_ISSUANCE = 3,
            RESULT_ERROR = 4;
    private static final int RESULT_CANCEL = 0xff;
    private static final int RESULT_RETRY = 0xfe;
    public static final int RESULT_FORWARD = 0xf0;

    /**
     * One handler per step, keyed like stepCodeMap, so every step advanceStep can run has a
     * callback.
     */
    private final Map<EmvStep, StepCallback> stepHandlers = new HashMap<EmvStep, StepCallback>();
    private EmvModule emvModule;
    /**
     * Encoded once for the class from the tags EmvTransInfo declares, and attached to every
     * context so each process call returns those tags.
     */
    private static byte[] relativeTags;
    private SecondIssuanceRequest secondIssuanceRequest;
    /**
     * Set when the online step returns RESULT_SECOND_ISSUANCE; advanceStep then moves from
     * AWAIT_ONLINE to TRANSFER instead of FINISHED.
     */
    private boolean forceSecondIssuance = false;
    /**
     * Passed to EmvStep.nextStep to choose the following step; stays empty when only the private
     * constructor runs.
     */
    private List<EmvStep> allowedSteps = new ArrayList<EmvStep>();
    static {
        stepCodeMap.put(EmvStep.SELECT_APPLICATION, 0);
        stepCodeMap.put(EmvStep.TRANSFER_CONFIRM, 1);
        stepCodeMap.put(EmvStep.PIN_ENTRY, STEP_CODE_PIN_ENTRY);
        stepCodeMap.put(EmvStep.AWAIT_ONLINE, STEP_CODE_AWAIT_ONLINE);

        Set<Integer> tags = EmvTransInfo.getRelativeTags(EmvTransInfo.class);
        relativeTags = EmvModule.encodeTags(tags);

        LOGGER.debug("trans context:" + Dump.getHexDump(relativeTags));
    }

    private EmvTransactionController(Device device, EmvControllerListener listener) {
        this.listener = listener;
        this.device = device;
        // The standard EMV module must be an EmvModule, or this cast throws ClassCastException.
        this.emvModule = (EmvModule) device.getStandardModule(ModuleType.COMMON_EMV);
        registerStepHandlers();
    }

    EmvTransactionController(Device device, EmvControllerListener listener, List<EmvStep> allowedSteps) {
        this(device, listener);
        this.allowedSteps = allowedSteps;
        // Running registration again replaces each map entry with a new handler of the same class.
        registerStepHandlers();
    }

    private void registerStepHandlers() {
        stepHandlers.put(EmvStep.SELECT_APPLICATION, new SelectAppStep());
        stepHandlers.put(EmvStep.TRANSFER_CONFIRM, new TransferConfirmStep());
        stepHandlers.put(EmvStep.PIN_ENTRY, new PinEntryStep());
        // AWAIT_ONLINE results are handled in AbstractStep.invoke before execute could be reached,
        // so this handler's throwing execute does not run.
        stepHandlers.put(EmvStep.AWAIT_ONLINE, new UnsupportedStep());
    }

    /**
     * Exceptions from configureContext reach the caller directly, while those raised inside
     * advanceStep go to handleError and the listener.
     */
    protected void startFlow(int trxType, int trxOperation, BigDecimal amount, BigDecimal otherAmount, boolean selectMode) {
        configureContext(trxType, trxOperation, amount, otherAmount, selectMode);
        advanceStep();
    }

    private void advanceStep() {
        try {
            // A null step cannot be mapped or dispatched, so it is reported as an error.
            if (currentStep == null) {
                throw new EmvTransferException("current step should not be null!");
            }
            // 这是业务流程，不同于底层处理的流程；底层底层的处理流程参考emv
            EmvStep nextStep = null;
            if (currentStep == EmvStep.AWAIT_ONLINE) {
                //若当前步骤为联机请求，如果上层要求进行二次发卡，则进入TRANSFER阶段，否则结束业务.
                if (forceSecondIssuance) {
                    nextStep = EmvStep.TRANSFER;
                } else {
                    nextStep = EmvStep.FINISHED;
                }
            } else {
                // For every other step the allowed-step list decides what follows.
                nextStep = currentStep.nextStep(allowedSteps);
            }
            if (nextStep == null) {
                //若无后续步骤，则完成流程；
                completeFlow(true);
            } else if (nextStep == EmvStep.TRANSFER) {
                //若下一步为转账，则请求联机
                beginTransfer(transInfo);
            } else if (nextStep == EmvStep.SECOND_ISSUANCE) {
                //若下一步为二次发卡，则通知二次发卡
                processSecondIssuance();
            } else if (nextStep == EmvStep.FINISHED) {
                //若下一步为结束，则完成流程；
                completeFlow(true);
            } else {
                // The step is switched before the lookup so the handler chosen and any error
                // message refer to the new step.
                currentStep = nextStep; //先切换到下一步骤，再执行下一步
                Integer stepCode = stepCodeMap.get(currentStep);
                if (stepCode == null) {
                    throw new EmvTransferException("unknown step translate to pboc step:" + nextStep);
                }
                // For example, moving to PIN_ENTRY sends step code 4 and AWAIT_ONLINE sends 6.
                pbocContext.setStepCode(stepCode);
                // 检查是否初始化时已经配置了加密配置，如果是，直接使用此配置进行处理
                PBOCEncryConfig conf = emvModule.getEncryConfig();
                if (conf == null) {
                    transInfo = emvModule.process(pbocContext,transInfo);
                } else {
                    transInfo = emvModule.process(pbocContext, transInfo, conf);
                }

                StepCallback stepCallback = stepHandlers.get(currentStep);
                if (stepCallback == null) {
                    //	不可能被运行到
                    throw new EmvTransferException("unknown error!,why callback is null!");
                }

                // The callback reads the transInfo just returned and may call advanceStep again,
                // so a flow can run several steps in one call.
                stepCallback.invoke();
            }
        } catch (Exception e) {
            // Any failure, including one thrown by a step callback, finishes the module with false
            // and sends onError.
            handleError(e);
            return;
        }

    }

    /**
     * Only legal from AWAIT_ONLINE; the check and the switch to TRANSFER happen together inside
     * one synchronized block before the listener is asked to go online.
     */
    private void beginTransfer(EmvTransInfo transInfo) throws Exception {
        synchronized (currentStep) {
            if (currentStep != EmvStep.AWAIT_ONLINE) {
                throw new EmvTransferException("not accepted step:" + currentStep);
            }
            currentStep = EmvStep.TRANSFER;
        }
        notifyRequestOnline(transInfo);
    }

    /**
     * Requires the TRANSFER step. With a request set, result 1 completes successfully, results 2
     * and 4 complete as failed, and any other code goes to handleError.
     */
    private void processSecondIssuance() {
        synchronized (currentStep) {
            if (currentStep != EmvStep.TRANSFER) {
                throw new EmvTransferException("not accepted step:" + currentStep);
            }
            currentStep = EmvStep.SECOND_ISSUANCE;
        }
        if (secondIssuanceRequest != null) {
            try {
                this.transInfo = emvModule.processSecondIssuance(this.secondIssuanceRequest,transInfo);
                Integer processCode = this.transInfo.getExecuteRslt();
                if (processCode == null) {
                    throw new ProcessEmvStepException(-1, "processing meet unknown rslt: processCode == null");
                }
                switch (processCode) {
                case RESULT_APPROVED:
                    completeFlow(true);
                    break;
                case RESULT_DECLINED:
                case RESULT_ERROR:
                    completeFlow(false);
                    break;
                default:
                    throw new ProcessEmvStepException(processCode, "unknown processingCode:" + processCode
                            + ",currentStep:" + currentStep);
                }
            } catch (Exception e) {
                handleError(e);
            }
        }
        throw new EmvTransferException("second issuance request should not be null!");
    }

    /**
     * A failing finish command is only logged; onError is still sent through the finally block.
     */
    private void handleError(Exception error){
    	try{
    		finishEmv(false);
    	}catch(Exception e){
    		LOGGER.error("invoke emv finish command failed!", e);
    	}finally{
    		notifyError(error);
    	}
    }
    
    /**
     * Reached when a step returns RESULT_RETRY; ends the module as failed and then always sends
     * onFallback with the current transInfo.
     */
    private void finishWithError() {
        try {
            finishEmv(false);
        } catch (Exception e) {
        	handleError(e);
        } finally {
            notifyFallback(transInfo);
        }
    }


    /**
     * Once the step is FINISHED, later calls return without touching the module, so an error path
     * and a completion path together call emvModule.finish at most once.
     */
    private void finishEmv(boolean success) {
        synchronized (currentStep) {
            if (currentStep == EmvStep.FINISHED) {
                return;
            }
            currentStep = EmvStep.FINISHED;
        }
        emvModule.finish(success);
    }

    /**
     * notifyFinished sits in finally, so onEmvFinished is sent even when finishEmv threw and
     * handleError already ran.
     */
    private void completeFlow( boolean success) {
      
            try {
                finishEmv(success);
            } catch (Exception e) {
                handleError(e);
                return;
            }finally{
            	notifyFinished(success, transInfo);
            }
    }

    /**
     * The listener runs on a pool thread, so this returns at once; an exception from onFallback
     * goes to handleError.
     */
    private void notifyFallback(final EmvTransInfo transInfo) {
        EXECUTOR.execute(new Runnable() {

            @Override
            public void run() {
                try {
                    listener.onFallback(transInfo);
                } catch (Exception e) {
                	handleError(e);
                }
            }
        });
    }

    /**
     * A failure inside onError is only logged, so it cannot start another round of error handling.
     */
    private void notifyError(final Exception error) {
        EXECUTOR.execute(new Runnable() {

            @Override
            public void run() {
                try {
                    listener.onError(EmvTransactionController.this, error);
                } catch (Exception e) {
                    LOGGER.error("do listener onEmvError meeting error!", e);
                }
            }
        });
    }

    /**
     * Runs onRequestOnline on a pool thread; the listener is expected to answer later, e.g.
     * through secondIssuance.
     */
    private void notifyRequestOnline(final EmvTransInfo info) {
        EXECUTOR.execute(new Runnable() {

            @Override
            public void run() {
                try {
                    listener.onRequestOnline(EmvTransactionController.this, info);
                } catch (Exception e) {
                	handleError(e);
                }
            }
        });
    }

    private void notifyFinished(final boolean success, final EmvTransInfo transInfo) {
        EXECUTOR.execute(new Runnable() {

            @Override
            public void run() {
                try {
                    listener.onEmvFinished(success, transInfo);
                } catch (Exception e) {
                	handleError(e);
                }
            }
        });
    }

    private ME11ExternalModule getExternalModule() {
        // The external module is looked up by the "ME11_EXTERNAL" name and must be an
        // ME11ExternalModule.
        return (ME11ExternalModule) device.getExModule("ME11_EXTERNAL");
    }

    /**
     * Linear scan; true as soon as an element is the same constant as type.
     */
    private boolean containsModuleType(ModuleType[] moduleTypes, ModuleType type) {
        for (ModuleType e : moduleTypes) {
            if (type == e) {
                return true;
            }
        }
        return false;
    }

    private void configureContext(int trxType, int trxOperation, BigDecimal amount, BigDecimal otherAmount,
                                  boolean selectMode) {
        // A fresh context is built on every start, dropping any AID or select mode from an earlier
        // flow.
        this.pbocContext = new PbocTransContext();

        ME11ExternalModule exModule = getExternalModule();
        if (exModule.getLastCardReadTypes() == null) {
            throw new EmvTransferException("get last cardread state failed!");
        }
        // IC card is checked first, so when the last read reports both IC and RF the card type is
        // ICC.
        if (containsModuleType(exModule.getLastCardReadTypes(),ModuleType.COMMON_ICCARD)) {
            pbocContext.setCardType(CARD_TYPE_ICC);
        } else if (containsModuleType(exModule.getLastCardReadTypes(),ModuleType.COMMON_RFCARD)) {
            pbocContext.setCardType(CARD_TYPE_RF);
        } else {
            throw new EmvTransferException("Magnetic card should not start an emv transfer flow!");
        }
        pbocContext.setTransType(trxType);
        pbocContext.setTransFlag(trxOperation);

        if (amount != null) {
            pbocContext.setAmount(formatAmount(amount));
        }
        // Other amount is sent only when it is positive; zero or negative values leave the field
        // unset.
        if (otherAmount != null && otherAmount.compareTo(BigDecimal.ZERO) > 0) {
            pbocContext.setOtherAmount(formatAmount(otherAmount));
        }
        OnlinePinConfig pinConf = this.emvModule.getOnlinePinConfig();
        // selectMode is copied into the context's online-enabled flag.
        if (selectMode) {
            pbocContext.setOnlineEnabled(true);
        } else {
            pbocContext.setOnlineEnabled(false);
        }
        if (pinConf != null) {
            pbocContext.setPinConfig(buildPinConfigPayload(pinConf));
        }
        // Tags go last so every context asks for the same transaction fields.
        pbocContext.setTags(relativeTags);
    }

    /**
     * Field order: key index, manage type, a zero byte, a fixed 20-byte label, BCD length plus
     * external key bytes, max PIN length, ten padding bytes, cancel flag, timeout, then BCD length
     * plus display text. A null config returns null.
     */
    public static byte[] buildPinConfigPayload(OnlinePinConfig conf) {
        if (conf != null) {
            try {
                ByteArrayOutputStream payloadStream = new ByteArrayOutputStream();

                int wkIndex;
                byte[] outWK = null;
                int pinKeyIndex = -1;
                WorkingKey wk = conf.getWorkingKey();
                if (wk == null) {
                    // Inside the try, so this surfaces wrapped in EmvTransferException like every
                    // other failure here.
                    throw new IllegalArgumentException("wk should not be null!");
                }
                if (wk.isUsingOutWK()) {
                    wkIndex = wk.getIndex();
                    outWK = wk.getWk();
                } else {
                    wkIndex = wk.getIndex();
                    // Without an external key the length field encodes zero and no key bytes
                    // follow.
                    outWK = new byte[0];
                }
                PinManageType manageType = conf.getPinManageType();
                int maxLen = conf.getInputMaxLen();
                byte[] expectPinLengths = conf.getPinPadding();
                boolean isPinCancelable = conf.isEnterEnabled();
                int timeoutForOnlinePinentry = conf.getTimeout();
                String workingKeyLabel = conf.getDisplayContent();
                IntCodec intType = new IntCodec();
                payloadStream.write(intType.encode(wkIndex));
                payloadStream.write(new PinCommands.PinManageTypeCodec().encodeManageType(manageType));
                payloadStream.write(0);
                // Every byte of this field gets the same fixed value whatever the config says.
                byte[] keyLabel = new byte[20];
                Arrays.fill(keyLabel, (byte) 0x46);
                payloadStream.write(keyLabel);
                payloadStream.write(ISOUtils.intToBCD(outWK.length, 4, true));
                payloadStream.write(outWK);
                payloadStream.write(intType.encode(maxLen));
                if (expectPinLengths == null) {
                    // A missing padding array becomes ten zero bytes, so the length check below
                    // passes.
                    expectPinLengths = new byte[10];
                    Arrays.fill(expectPinLengths, (byte) 0);
                }
                if (expectPinLengths.length != 10) {
                    throw new EmvTransferException("pin padding length should be 10!");
                }
                payloadStream.write(expectPinLengths);
                if (isPinCancelable) {
                    payloadStream.write(intType.encode(1));
                } else {
                    payloadStream.write(intType.encode(0));
                }

                payloadStream.write(intType.encode(timeoutForOnlinePinentry));
                // A null display content throws here and is wrapped by the catch below.
                byte[] content = workingKeyLabel.getBytes(Const.DEFAULT_CHARSET);
                payloadStream.write(ISOUtils.intToBCD(content.length, 4, true));
                payloadStream.write(content);

                byte[] payloadBytes = payloadStream.toByteArray();
                LOGGER.debug("pin config payload:" + Dump.getHexDump(payloadBytes));
                return payloadBytes;
            } catch (Exception e) {
                throw new EmvTransferException("failed to create pinconfg payload:" + e.getMessage(), e);
            }
        }
        return null;
    }

    /**
     * Rounds half-up to cents before scaling: 12.345 becomes 12.35, then 1235, returned as "1235".
     * Values above twelve digits of cents throw; negative amounts are not checked, so -1.00 gives
     * "-100".
     */
    private String formatAmount(BigDecimal amount) {
        long cents =
                amount.setScale(2, RoundingMode.HALF_UP).multiply(new BigDecimal("100")).toBigInteger().longValue();
        if (cents > 999999999999L) {
            throw new IllegalArgumentException("amt out of range:" + cents);
        }
        return Long.toString(cents);
    }

    @Override
    public EmvTransInfo getTransferInfo(Set<Integer> tags) {
        return emvModule.readTransInfo(tags);
    }

    @Override
    public void selectApplication(byte[] aid) {
        // Resets to IDLE so advanceStep restarts from the first step with the chosen AID;
        // pbocContext must already exist from a start call.
        currentStep = EmvStep.IDLE;
        pbocContext.setSelectMode(1);
        pbocContext.setAid(aid);
        advanceStep();
    }

    @Override
    public void transferConfirm(boolean isConfirm) {
        throw new UnsupportedOperationException("not support this application yet!");
    }

    @Override
    public void sendPinInputResult(int pinEntryResult, byte[] proccessedPinBlock) {
        throw new UnsupportedOperationException("not support this application yet!");
    }

    @Override
    public void cancelEmv() {
        // Calls finish directly, so currentStep is left as is and no listener callback is sent.
        emvModule.finish(false);
    }

    @Override
    public void startEmv(int flowId, int operationId, BigDecimal amount, boolean selectMode) {
        startFlow(flowId, operationId, amount, null, selectMode);
    }

    @Override
    public void startEmv(BigDecimal amount, BigDecimal otherAmount, boolean selectMode) {
        // A null amount throws NullPointerException at compareTo; amounts of zero or less take the
        // first code pair, positive amounts the second.
        if (amount.compareTo(new BigDecimal("0.00")) <= 0) {
            startFlow(0x31, 0x0D, amount, otherAmount, selectMode);
        } else {
            startFlow(0x00, 0x01, amount, otherAmount, selectMode);
        }
    }

    @Override
    public void startEmv(int transType, int transOperation, BigDecimal amount, BigDecimal otherAmount,
                         boolean selectMode) {
        startFlow(transType, transOperation, amount, otherAmount, selectMode);
    }

    @Override
    public void getEmvAID(int transType, int transOperation, BigDecimal amount, BigDecimal otherAmount,
                          boolean selectMode) {
    }

    @Override
    public EmvCardInfo getCardInfo(Set<Integer> tags) {
        return this.emvModule.readCardInfo(tags);
    }

    /**
     * Uses the same result mapping as processSecondIssuance but without a step check. If the
     * module call throws, transInfo keeps its previous value and that is returned after
     * handleError.
     */
    @Override
    public EmvTransInfo secondIssuance(SecondIssuanceRequest request) {
        try {
            this.transInfo = emvModule.processSecondIssuance(request,transInfo);
            Integer processCode = this.transInfo.getExecuteRslt();
            if (processCode == null) {
                throw new ProcessEmvStepException(-1, "processing meet unknown rslt: processCode == null");
            }
            switch (processCode) {
            case RESULT_APPROVED:
                completeFlow(true);
                break;
            case RESULT_DECLINED:
            case RESULT_ERROR:
                completeFlow(false);
                break;
            default:
                throw new ProcessEmvStepException(processCode, "unknown processingCode:" + processCode
                        + ",currentStep:" + currentStep);
            }
        } catch (Exception e) {
        	handleError(e);
        }
        return this.transInfo;
    }

    @Override
    public void cancelEmv(boolean needICCardOutside) {
        // The flag is passed straight to finish as its only argument.
        this.emvModule.finish(needICCardOutside);
    }

    private interface StepCallback {
        void invoke();
    }

    /**
     * Shared result handling for every step; subclasses choose via shouldRetry whether execute
     * runs on a pool thread instead of advancing.
     */
    private abstract class AbstractStep implements StepCallback {

        protected boolean shouldRetry(int errorCode) {
            return false;
        }

        protected abstract void execute(int errorCode);

        /**
         * True only for RESULT_RETRY (0xfe), which invoke routes to finishWithError and the
         * fallback callback.
         */
        private boolean isCancelCode(int rslt) {
            return rslt == RESULT_RETRY;
        }

        @Override
        public void invoke() {
            // With no result the flow cannot choose a branch, so it ends with an error.
            if (transInfo == null || transInfo.getExecuteRslt() == null) {
                handleError(new ProcessEmvStepException(-1, "processing meet unknown rslt:" + (transInfo == null ? "transInfo == null"
                        : "processCode == null")));
                return;
            }
            final Integer rslt = transInfo.getExecuteRslt();
            // Checked before the declined and approved cases so a second-issuance result at the
            // online step always goes to advanceStep.
            if (currentStep == EmvStep.AWAIT_ONLINE && rslt == RESULT_SECOND_ISSUANCE) {
                forceSecondIssuance = true;
                advanceStep();
                return;
            }

            // RESULT_CANCEL (0xff) ends the flow as failed at any step, the same as a decline.
            if (rslt == RESULT_DECLINED || rslt == RESULT_CANCEL) {
                completeFlow(false);
                return;
            }
            if (currentStep == EmvStep.AWAIT_ONLINE && rslt == RESULT_APPROVED) {
                completeFlow(true);
                return;
            }
            // Because each shown step's shouldRetry returns false, RESULT_CONTINUE always
            // advances; e.g. a 0 after PIN_ENTRY moves to the next allowed step.
            if (rslt == RESULT_CONTINUE) {
                if (shouldRetry(rslt)) {
                    EXECUTOR.execute(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                execute(rslt);
                            } catch (Exception e) {
                            	handleError(e);
                            }
                        }
                    });
                } else {
                    advanceStep();
                }

            } else if (isCancelCode(rslt)) {
                finishWithError();
            } else if (rslt == RESULT_FORWARD) {
                notifySelectApplication(transInfo);
            } else {
                // This exception reaches the catch in advanceStep, which called invoke, and goes
                // to handleError.
                throw new ProcessEmvStepException(rslt, "unknown processingCode:" + rslt + ",currentStep:"
                        + currentStep);
            }
        }
    }

    /**
     * Calls the listener on the current thread; an exception is only printed, so the flow stays
     * open waiting for selectApplication.
     */
    private void notifySelectApplication(final EmvTransInfo info) {
        try {
			this.listener.onRequestSelectApplication(this,info);
		} catch (Exception e) {
			e.printStackTrace();
		}
    }

    /**
     * Asks the listener to pick an application; execute runs only if shouldRetry returns true.
     */
    private class SelectAppStep extends AbstractStep {
        @Override
        protected boolean shouldRetry(int errorCode) {
            return false;
        }

        @Override
        protected void execute(int errorCode) {
            try {
                listener.onRequestSelectApplication(EmvTransactionController.this, transInfo);
            } catch (Exception e) {
            	handleError(e);
            }
        }
    }

    /**
     * Asks the listener to confirm the transfer; reached only if shouldRetry returns true.
     */
    private class TransferConfirmStep extends AbstractStep {
        @Override
        protected boolean shouldRetry(int errorCode) {
            return false;
        }

        @Override
        protected void execute(int errorCode) {
            try {
                listener.onRequestTransferConfirm(EmvTransactionController.this, transInfo);
            } catch (Exception e) {
            	handleError(e);
            }
        }
    }

    /**
     * Asks the listener for PIN entry; reached only if shouldRetry returns true.
     */
    private class PinEntryStep extends AbstractStep {
        @Override
        protected boolean shouldRetry(int errorCode) {
            return false;
        }

        @Override
        protected void execute(int errorCode) {
            try {
                listener.onRequestPinEntry(EmvTransactionController.this, transInfo);
            } catch (Exception e) {
            	handleError(e);
            }
        }
    }

    /**
     * Registered for AWAIT_ONLINE so advanceStep finds a callback; all of its results are settled
     * by invoke.
     */
    private class UnsupportedStep extends AbstractStep {

        @Override
        protected boolean shouldRetry(int errorCode) {
            return false;
        }

        @Override
        protected void execute(int errorCode) {
            throw new UnsupportedOperationException("never be executed!");
        }
    }

}
