package com.newland.me.module.emv.impl;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;

import com.newland.emv.jni.type.candidate;
import com.newland.emv.jni.type.emv_oper;
import com.newland.emv.jni.type.ep_opt;
import com.newland.emv.jni.type.publickey;
import com.newland.emv.jni.type.ui_request_data;
import com.newland.me.NSInSecureDevice;
import com.newland.me.module.emv.resource.EmvResources;
import com.newland.mtype.Device;
import com.newland.mtype.ModuleType;
import com.newland.mtype.log.DeviceLogger;
import com.newland.mtype.log.DeviceLoggerFactory;
import com.newland.mtype.module.common.emv.EmvControllerListener;
import com.newland.mtype.module.common.emv.EmvPinInputType;
import com.newland.mtype.module.common.emv.EmvTransInfo;
import com.newland.mtype.module.common.emv.EmvTransferException;
import com.newland.mtype.module.common.emv.level2.EmvCardholderCertType;
import com.newland.mtype.module.common.emv.level2.EmvExtCardReaderListener;
import com.newland.mtype.module.common.emv.level2.EmvFinalAppSelectListener;
import com.newland.mtype.module.common.emv.level2.EmvLevel2ControllerExtListener;
import com.newland.mtype.module.common.iccard.ICCardModule;
import com.newland.mtype.module.common.rfcard.RFCardModule;
import com.newland.mtype.module.common.rfcard.RFCardType;
import com.newland.mtype.module.common.rfcard.RFResult;
import com.newland.mtype.util.Dump;
import com.newland.mtype.util.ISOUtils;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * emv算法库回调。
 * <p>
 * 需要特别注意的两个方法emv_icc_rw和emv_get_pinentry，这两个方法对应emv在和卡进行信息交互和pin输入时操作
 * 
 * @see emv_oper
 */
public class EmvOperImpl implements emv_oper {
    /**
     * 账户类型名称
     */
    private static final String[] accountTypeNames = new String[] { "Default",
            "Savings", "Cheque/debit", "Credit" };
    /**
     * cert_confirm overwrites this array from EmvResources right before it indexes it by the
     * certificate type byte, so the dialog text comes from the resource names.
     */
    private String[] certTypeNames = new String[] { "身份证", "军官证", "护照", "入境证",
            "临时身份证", "其他" };

    /**
     * 等待用户进行输入的超时时间.单位毫秒
     */
    private static final int selectTimeoutMs = 30000;

    /**
     * 等待用户进行输入的超时时间.单位毫秒
     */
    private static final int longTimeoutMs = 60000;

    /**
     * 与卡进行交互时指令的超时时间.单位毫秒
     */
    private static final int shortTimeoutMs = 3000;
    private DeviceLogger logger = DeviceLoggerFactory
            .getLogger(EmvOperImpl.class);

    // emv与外界进行交互的控制工厂。
    private static ProcessorFactory processorFactory = ProcessorFactory.getInstance();
    
    /**
     * 当前正在使用的emv交互控制器
     */
    private EmvProcessor processor = null;

    /**
     * Both reader modules are fetched once in the constructor; which one a card callback uses is
     * decided per call by the transaction state's card reader type, 0 for contact and 1 for
     * contactless.
     */
    protected ICCardModule iccCardModule;
    protected RFCardModule rfCardModule;

    /**
     * emv正在交互的管理类
     */
    private EmvController controller;

    /**
     * 设备对象
     */
    private Device device;

    /**
     * 语言类型
     */
    private byte[] languageBytes;

    /**
     * 获取上下文切换帮助类对象
     *
     * @return 控制器未设置时为null
     */
    public ContextHelper getContextHelper() {
        // Without a controller there is no context helper. postToUi and the task classes use the
        // result directly, so they are only reached after isControllerStarted has passed.
        if (controller == null) {
            logger.debug("controller is null!");
            return null;
        }
        return controller.contextHelper;
    }

    /**
     * 将任务推到UI中执行
     *
     * @param action
     */
    private void postToUi(Runnable action) {
        // The Handler comes from the controller's context helper, so the posted runnable builds
        // its dialog on that handler's thread while the calling kernel thread goes on to block in
        // the task's await method.
        Handler handler = this.getContextHelper().getHandler();

        if (handler == null) {
            logger.debug("contextHelper should be init first!");
        }

        handler.post(action);
    }

    /**
     * 构造函数
     *
     * @param device 设备对象
     */
    public EmvOperImpl(Device device) {
        // Modules are resolved from the device by type and cast; the device is also kept for its
        // default locale, read by lcd_msg_new, and for the NSInSecureDevice check in PinEntryTask.
        this.device = device;
        iccCardModule = (ICCardModule) device.getStandardModule(ModuleType.COMMON_ICCARDREADER);
        rfCardModule = (RFCardModule) device.getStandardModule(ModuleType.COMMON_RFCARDREADER);
    }

    @Override
    public int acctype_sel() {
        // Each callback guarded this way returns -1 when no controller is set, so kernel requests
        // arriving before setController or after clearController are refused without touching
        // listeners or UI.
        if (!isControllerStarted()) {
            return -1;
        }
        // 选择账户类型
        try {
            // Interceptor dispatch used by several callbacks: the level-2 extended listener type
            // is tested first, and because the second test is an else-if, a listener implementing
            // both interfaces is only asked through the first one. If the interceptor flag is
            // false, control falls through to the built-in dialog below.
            if (controller.getListener() != null && controller.getListener() instanceof EmvLevel2ControllerExtListener) {
                EmvLevel2ControllerExtListener controllerLevel2Listener = (EmvLevel2ControllerExtListener) controller.getListener();
                if (controllerLevel2Listener.isAccountTypeSelectInterceptor()) {
                    // The listener's value is returned unchanged, without the +1 shift that is
                    // applied to dialog choices below.
                    return controllerLevel2Listener.accTypeSelect();
                }
            } else if (controller.getListener() != null && controller.getListener() instanceof EmvFinalAppSelectListener) {
                EmvFinalAppSelectListener controllerLevel2Listener = (EmvFinalAppSelectListener) controller.getListener();
                if (controllerLevel2Listener.isAccountTypeSelectInterceptor()) {
                    return controllerLevel2Listener.accTypeSelect();
                }
            }
            // The order of accountTypeNames fixes the mapping: index 0 Default, 1 Savings, 2
            // Cheque/debit, 3 Credit. The title is a fixed English string rather than a resource
            // text.
            AccountTypeTask accountTypeTask = new AccountTypeTask("Account Type Selection", accountTypeNames);
            postToUi(accountTypeTask);
            // Blocks the kernel thread for up to 30 s; when the wait ends, whatever index the task
            // holds is returned, -1 if nothing was tapped or confirmed.
            int choice = accountTypeTask.awaitChoice(selectTimeoutMs);

            logger.debug("acct type selected:" + choice);

            // Only indexes 0 to 3 map to the four names; anything else, including -1 for no
            // selection, ends as -1. Example: choosing Credit at index 3 returns 4 to the kernel.
            if (choice < 0 || choice >= 4) {
                return -1;
            }

            // 底层accttype从1开始计数
            return choice + 1;
        } catch (Exception e) {
            logger.error("accttype select failed!", e);
            return -1;
        }
    }

    @Override
    public int candidate_sel(candidate[] candidate_list,
                             int candidate_list_length, int app_num) {
        if (!isControllerStarted()) {
            return -1;
        }
        // The candidate map and the available count are stored into the shared EmvTransInfo before
        // the listener runs, so onRequestSelectApplication reads them from the same object it
        // receives.
        try {
            // 解析候选应用
            Map<byte[], EmvTransInfo.AIDSelect> aipMap = buildAidMap(candidate_list);

            // 进行应用选择。
            // 交互系统在选择之后，返回所选择的aid，通过aid找到对应的应用
            EmvTransInfo transInfo = controller.getTransInfo();
            // 1. 应用选择表
            transInfo.setAidSelectMap(aipMap);
            // 2. 可用的应用个数
            transInfo.setAppSelectCount(app_num);

            // Application choice is delegated rather than shown as a dialog: the task is published
            // on the context helper so outside code can call setSelectedAid, the listener is
            // invoked on a fresh thread, and this thread waits up to 30 s.
            AidSelectTask selectTask = new AidSelectTask(transInfo);
            // 1. 登记到上下文帮助类中，供外部设置选择结果
            this.getContextHelper().aidSelectTask = selectTask;
            // 2. 在自身开启一个线程。
            Thread selectTaskThread = new Thread(selectTask);
            // 3. 启动供输入的线程
            selectTaskThread.start();
            // 4. 等待外部设置所选aid或者超时
            selectTask.awaitSelection();

            // A null AID covers timeout, interruption and listener failure, because failSelection
            // only wakes the waiter; an empty array is refused the same way.
            if (selectTask.selectedAid == null
                    || selectTask.selectedAid.length <= 0) {
                return -1;
            }

            EmvTransInfo.AIDSelect aidSelect = null;
            // byte[] map keys compare by identity, so the AID handed back is matched by content
            // with Arrays.equals. The loop does not stop at a match, so if two candidates carry
            // the same AID bytes the later one is chosen.
            for (byte[] aid : aipMap.keySet()) {
                if (Arrays.equals(aid, selectTask.selectedAid)) {
                    aidSelect = aipMap.get(aid);
                }
            }

            // An AID that is not among the enabled candidates is refused with -1. getIndex is the
            // slot in the kernel's candidate array, not the position in the map.
            if (aidSelect == null) {
                return -1;
            }
            // 返回的顺序号从0开始计数
            return aidSelect.getIndex();
        } catch (Exception e) {
            logger.error("candidate select failed!", e);
            return -1;
        }
    }

    /**
     * 构造由aid检索aid select信息的匹配map
     * <p>
     * 应用名称为空，则使用aid的hexdump名称。
     *
     * @param candidateList
     * @return
     * @throws Exception
     */
    private Map<byte[], EmvTransInfo.AIDSelect> buildAidMap(candidate[] candidateList) throws Exception {
        // Insertion order follows the candidate array, so the listener sees applications in the
        // kernel's order. Only non-null entries with a nonzero enable flag and a positive AID
        // length are added; an empty input array gives an empty map.
        Map<byte[], EmvTransInfo.AIDSelect> aidMap = new LinkedHashMap<byte[], EmvTransInfo.AIDSelect>();

        try {
            for (int i = 0; i < candidateList.length; i++) {
                candidate item = candidateList[i];
                if (item != null && item._enable != 0) {
                    // 解析aid
                    if (item._aid_len > 0) {
                        // Copies just the _aid_len meaningful bytes, which also makes each map key
                        // a fresh array that callers must match by content.
                        byte[] aid = new byte[item._aid_len];
                        System.arraycopy(item._aid, 0, aid, 0, item._aid_len);// aid

                        // 解析名称
                        String aidName = null;
                        // The preferred name is decoded with the platform default charset; if its
                        // length is zero or decoding throws, the hex dump of the AID becomes the
                        // display name.
                        if (item._preferred_name_len > 0) {
                            try {
                                aidName = new String(item._preferred_name, 0, item._preferred_name_len);
                            } catch (Exception e) {
                                logger.debug("get aid name failed:" + Dump.getHexDump(aid), e);
                            }
                        }
                        if (aidName == null) {
                            aidName = Dump.getHexDump(aid);
                        }
                        byte terminalPriority = item._terminal_priority;
                        // 解析lable
                        byte[] lable = null;
                        // The label stays null when its length is zero.
                        if (item._lable_len > 0) {
                            lable = new byte[item._lable_len];
                            System.arraycopy(item._lable, 0, lable, 0, item._lable_len);
                        }

                        byte enable = item._enable;
                        byte limitFlag = item._limit_flag;
                        byte[] kernelId = item._kernel_id;
                        byte priority = item._priority;

                        // The index passed is i, the position in the full candidate array,
                        // counting skipped entries. Example: with slots [disabled, A, B], A gets
                        // index 1 and B index 2, and that is the value candidate_sel returns.
                        EmvTransInfo.AIDSelect aidSelect = new EmvTransInfo.AIDSelect(i, aid, aidName, lable, terminalPriority, enable,
                                limitFlag, kernelId, priority);

                        aidMap.put(aid, aidSelect);
                    } else {
                        logger.debug("_aid_length <=0 ???");
                    }
                }
            }
            return aidMap;
        } catch (Exception e) {
            // Any parsing error is logged and rethrown, so candidate_sel's catch returns -1 and no
            // selection request is made.
            logger.debug("failed to parser aid!", e);
            throw e;
        }
    }

    @Override
    public int cert_confirm(byte cert_type, byte[] cert, int cert_len) {
        if (!isControllerStarted()) {
            return -1;
        }
        try {
            if (controller.getListener() != null && controller.getListener() instanceof EmvLevel2ControllerExtListener) {
                EmvLevel2ControllerExtListener controllerLevel2Listener = (EmvLevel2ControllerExtListener) controller.getListener();
                if (controllerLevel2Listener.isCardHolderCertConfirmInterceptor()) {
                    // The interceptor gets the certificate number decoded from the first cert_len
                    // bytes with the platform default charset.
                    String certInfo = new String(cert, 0, cert_len);
                    EmvCardholderCertType certType = null;
                    // Masking with 0xff reads the type byte as unsigned 0 to 255, so a byte such
                    // as 0xFF becomes 255 and maps to OTHERS rather than a negative value.
                    switch (cert_type & 0xff) {
                        case 0x00:
                            certType = EmvCardholderCertType.CITIZEN_IDCARD;
                            break;
                        case 0x01:
                            certType = EmvCardholderCertType.MILITARY_IDCARD;
                            break;
                        case 0x02:
                            certType = EmvCardholderCertType.PASSPORT;
                            break;
                        case 0x03:
                            certType = EmvCardholderCertType.ENTRY_PERMIT;
                            break;
                        case 0x04:
                            certType = EmvCardholderCertType.TEMPORARY_CITIZEN_IDCARD;
                            break;
                        default:
                            certType = EmvCardholderCertType.OTHERS;
                    }

                    // The listener's boolean becomes 1 for accepted and 0 for rejected; -1 is left
                    // for a missing controller or an exception.
                    if (controllerLevel2Listener.cardHolderCertConfirm(certType, certInfo)) {
                        return 1;
                    } else {
                        return 0;
                    }
                }
            } else if (controller.getListener() != null && controller.getListener() instanceof EmvFinalAppSelectListener) {
                // Same type mapping and result as the branch above, for listeners that only
                // implement the final-app-select interface.
                EmvFinalAppSelectListener controllerLevel2Listener = (EmvFinalAppSelectListener) controller.getListener();
                if (controllerLevel2Listener.isCardHolderCertConfirmInterceptor()) {
                    String certInfo = new String(cert, 0, cert_len);
                    EmvCardholderCertType certType = null;
                    switch (cert_type & 0xff) {
                        case 0x00:
                            certType = EmvCardholderCertType.CITIZEN_IDCARD;
                            break;
                        case 0x01:
                            certType = EmvCardholderCertType.MILITARY_IDCARD;
                            break;
                        case 0x02:
                            certType = EmvCardholderCertType.PASSPORT;
                            break;
                        case 0x03:
                            certType = EmvCardholderCertType.ENTRY_PERMIT;
                            break;
                        case 0x04:
                            certType = EmvCardholderCertType.TEMPORARY_CITIZEN_IDCARD;
                            break;
                        default:
                            certType = EmvCardholderCertType.OTHERS;
                    }

                    if (controllerLevel2Listener.cardHolderCertConfirm(certType, certInfo)) {
                        return 1;
                    } else {
                        return 0;
                    }
                }
            }
            // Default path: every text comes from EmvResources, and the message shows the type
            // label and name on one line, then the number label and the certificate text.
            EmvResources resources = new EmvResources();
            String title = resources.getCertConfirmTitle();
            certTypeNames = resources.getCertTypeNames();
            String[] buttons = new String[]{resources.getCertConfirmText(), resources.getCertCancelText()};
            StringBuilder certMsg = new StringBuilder();
            certMsg.append(resources.getCertTypeLabel());
            // The unsigned type byte indexes the resource name array directly; a value past its
            // end throws, and the catch returns -1 without showing the dialog.
            certMsg.append(certTypeNames[cert_type & 0xff]).append("\n ");
            certMsg.append(resources.getCertNumberLabel()).append(new String(cert));

            ConfirmDialogTask confirmDialogTask = new ConfirmDialogTask(title,
                    buttons, certMsg.toString(), true);
            postToUi(confirmDialogTask);
            // Blocks up to 30 s; confirm gives 1, while cancel or a timeout leaves confirmed false
            // and gives 0.
            if (confirmDialogTask.awaitConfirm(selectTimeoutMs)) {
                return 1;
            } else {
                return 0;
            }
        } catch (Exception e) {
            logger.error("cert_confirm failed!", e);
            return -1;
        }
    }

    @Override
    public int emv_ec_switch() {
        if (!isControllerStarted()) {
            return -1;
        }
        try {
            // The EC switch flag in the transaction state is consumed: it is read and then cleared
            // before anything else, so a set flag answers 0 once without a prompt and the next
            // call goes on to the listener or dialog.
            boolean isEcSwithded = controller.getTransState().isEcSwitched();
            controller.getTransState().resetEcSwitched();
            if (isEcSwithded) {
                return 0;
            }

            // 电子现金切换
            if (controller.getListener() != null && controller.getListener() instanceof EmvLevel2ControllerExtListener) {
                EmvLevel2ControllerExtListener controllerLevel2Listener = (EmvLevel2ControllerExtListener) controller.getListener();
                // The interceptor's answer is returned as is.
                if (controllerLevel2Listener.isEcSwitchInterceptor()) {
                    return controllerLevel2Listener.ecSwitch();
                }
            } else if (controller.getListener() != null && controller.getListener() instanceof EmvFinalAppSelectListener) {
                EmvFinalAppSelectListener controllerLevel2Listener = (EmvFinalAppSelectListener) controller.getListener();
                if (controllerLevel2Listener.isEcSwitchInterceptor()) {
                    return controllerLevel2Listener.ecSwitch();
                }
            }

            // 弹出电子现金切换对话框，等待用户选择
            EcSwitchTask makeChoiceTask = new EcSwitchTask();
            // EcSwitchTask yields 1 for the positive button, 0 for negative, -1 for neutral and -3
            // when 30 s pass with no press, and that value goes straight to the kernel.
            postToUi(makeChoiceTask);
            return makeChoiceTask.awaitChoice(selectTimeoutMs);
        } catch (Exception e) {
            logger.error("ec switch failed!", e);
            return -1;
        }
    }

    @Override
    public int emv_get_bcdamt(byte transType, byte[] bcdamt, byte[] bcd_cashbackamt) {
        if (!isControllerStarted()) {
            return -1;
        }
        // Transaction types 5 and 7 return 0 at once, leaving both amount buffers as the kernel
        // passed them.
        if (transType == 5 || transType == 7) {
            return 0;
        }
        // 获取金额
        EmvTransInfo transInfo = controller.getTransInfo();

        byte[] amountBs = null;
        // A preset amount string in the transaction state is used without prompting. An entered
        // amount is saved to the same place, so a second call in the same transaction reuses it.
        String amount = controller.getTransState().getAmount();

        logger.debug("----------授权金额----------cashBs---" + amountBs);

        // Without a preset amount, only the listed transaction types prompt for entry; any other
        // type copies no amount and still returns 0 after handling cashback.
        if (amount != null) {
            amountBs = amountToBcd(amount);
        } else if (transType == 12 || transType == 1 || transType == 33
                || transType == 49 || transType == 34 || transType == 50
                || transType == 35 || transType == 51) {
            // 输入金额
            try {
                // Amount entry uses the same handoff as AID selection: the task is published on
                // the context helper for setAmount, the listener runs on a new thread, and this
                // thread waits up to 30 s.
                AmountEntryTask amountEntryTask = new AmountEntryTask(transInfo);
                this.getContextHelper().amountEntryTask = amountEntryTask;
                Thread amountThread = new Thread(amountEntryTask);
                amountThread.start();
                amountEntryTask.awaitAmount();
                // amountResult stays -1 when the listener failed or the 30 s wait ran out. In that
                // case nothing is copied and -1 is returned.
                if (amountEntryTask.amountResult == 0) {
                    // 已设置金额
                    BigDecimal realAmount = amountEntryTask.amount;
                    // setAmount accepts null, which counts as a delivered result but ends the
                    // transaction here with -1.
                    if (realAmount == null) {
                        logger.warn("no input amount,emv finish");
                        return -1;
                    }
                    // 最多结算12位金额
                    long amt = realAmount.setScale(2, RoundingMode.HALF_UP).multiply(new BigDecimal("100"))
                            .toBigInteger().longValue();
                    // The value is rounded half-up to two decimals and scaled to minor units
                    // before this check. Example: 12.345 becomes 12.35, then 1235, stored as
                    // "1235". The limit is twelve nines, the most that fits in twelve BCD digits;
                    // anything larger throws and the catch returns -1.
                    if (amt > 999999999999L) {
                        throw new IllegalArgumentException("amt out of range:" + amt);
                    }

                    amount = Long.toString(amt);
                    amountBs = amountToBcd(amount);

                    // 记录当前交易的金额。
                    controller.getTransState().setAmount(amount);
                } else {
                    return -1;
                }
            } catch (Exception e) {
                return -1;
            }
        }

        // The converted bytes overwrite the start of bcdamt; when no amount was produced the
        // buffer keeps its incoming content.
        if (amountBs != null) {
            System.arraycopy(amountBs, 0, bcdamt, 0, amountBs.length);
        }

        byte[] cashBs = null;
        // Cashback is never prompted for. It is copied only when a cashback amount is already
        // stored in the transaction state, in the same 12-digit BCD form.
        String cashback = controller.getTransState().getCashbackAmount();
        if (cashback != null) {
            cashBs = amountToBcd(cashback);
            if (cashBs != null) {
                System.arraycopy(cashBs, 0, bcd_cashbackamt, 0, cashBs.length);
            }
        }
        return 0;
    }

    @Override
    public int emv_get_pinentry(int pinType, publickey pk, byte[] pinentry) {
        if (!isControllerStarted()) {
            return -1;
        }
        // 输入pin
        try {
            controller.startPinEntry();
            // 0.PIN输入类型
            EmvTransInfo transInfo = controller.getTransInfo();

            EmvPinInputType emvPinInputType = null;
            // Kernel PIN type codes: 1 is OFFLINE, 2 OFFLINE_ONLY, 11 EC_ONLINE, and any other
            // value ONLINE. PinEntryTask later uses this type to decide how to read the entry
            // result.
            switch (pinType) {
                case 1:
                    emvPinInputType = EmvPinInputType.OFFLINE;
                    break;
                case 2:
                    emvPinInputType = EmvPinInputType.OFFLINE_ONLY;
                    break;
                case 11:// 电子现金标识
                    emvPinInputType = EmvPinInputType.EC_ONLINE;
                    break;
                default:
                    emvPinInputType = EmvPinInputType.ONLINE;
            }
            transInfo.setEmvPinInputType(emvPinInputType);

            // 1.明文公钥、指数
            byte[] rsaModulus = new byte[pk.pk_mod_len];
            // The modulus is copied to exactly pk_mod_len bytes, and the exponent is attached only
            // when that length is positive, so a zero-length key yields an empty modulus and no
            // exponent.
            System.arraycopy(pk.pk_modulus, 0, rsaModulus, 0, pk.pk_mod_len);
            transInfo.setModulus(rsaModulus);

            if (pk.pk_mod_len > 0) {
                transInfo.setExponent(pk.pk_exponent);
            }
            logger.debug("----------emvcore  pin---------:" + Thread.currentThread().getName());

            // Same handoff as amount entry: published as pinEntryTask for setPinResult, listener
            // called on a new thread, but the wait here uses the 60 s PIN timeout.
            PinEntryTask pinTask = new PinEntryTask(transInfo);
            this.getContextHelper().pinEntryTask = pinTask;
            Thread pinThread = new Thread(pinTask);
            pinThread.start();
            // 等待用户输入密码
            pinTask.awaitPin();

            int rsltCode = pinTask.pinResult;

            // A positive result must carry a PIN block, which is copied to the start of pinentry;
            // a positive result without one is reported as -2. Zero or negative results, such as
            // -2 or -3 from setPinResult or awaitPin, return without copying.
            if (rsltCode > 0) {
                if (pinTask.pinBlock != null && pinTask.pinBlock.length > 0) {
                    System.arraycopy(pinTask.pinBlock, 0, pinentry, 0, pinTask.pinBlock.length);
                } else {
                    logger.warn("unexpected entry,why rslt is "
                            + rsltCode + ", but entry is empty?");
                    return -2;
                }
            }

            return rsltCode;
        } catch (Exception e) {
            e.printStackTrace();
            logger.error("pin input failed!");
            return -1;
        }

    }

    @Override
    public int emv_icc_powerup(int[] channel_sel) {
        logger.debug("----------emv_icc_powerup---------");

        if (!isControllerStarted()) {
            return -1;
        }
        // An external reader listener that claims the reader performs the power-on itself, and its
        // boolean becomes 0 or -1. This check is a plain if, separate from the level-2 listener
        // tests.
        if (controller.getListener() != null && controller.getListener() instanceof EmvExtCardReaderListener) {
            EmvExtCardReaderListener emvExtCardReaderListener = (EmvExtCardReaderListener) controller.getListener();
            if (emvExtCardReaderListener.isExtCardReaderInterceptor()) {
                return emvExtCardReaderListener.onRequestPowerOn(controller.getTransState().getCardReaderType()) ? 0 : -1;
            }
        }
        // 0: ic卡, 1: 非接卡
        if (0 == controller.getTransState().getCardReaderType()) {
            // Contact card: powers on the slot and card type held by the context helper; the ATR
            // is only logged and is not passed to the kernel.
            try {
                byte[] atr = iccCardModule.powerOn(this.getContextHelper().getIcCardSlot(), this.getContextHelper().getIcCardType());
                if (logger.isDebugEnabled() && atr != null) {
                    logger.debug("iccard powerup,atr:" + Dump.getHexDump(atr));
                }
            } catch (Exception e) {
                logger.error("power on iccard failed!"
                        + this.getContextHelper().getIcCardSlot() + ","
                        + this.getContextHelper().getIcCardType(), e);
                return -1;
            }

            return 0;
        } else if (1 == controller.getTransState().getCardReaderType()) {
            // For contactless cards this throws instead of returning a code, and nothing here
            // catches it, so it reaches the caller of the callback. The contactless field is
            // powered at the first emv_icc_rw instead.
            throw new EmvTransferException("rfcard not need to powerup first!");
        } else {
            // Any other reader type is refused.
            return -1;
        }
    }

    @Override
    public int emv_icc_rw(int phase, byte[] in_buf, int in_len, byte[] out_buf,
                          int out_len_capability) {
        logger.debug("----------emv_icc_rw---------");
        if (!isControllerStarted()) {
            return -1;
        }
        if (controller.getListener() != null && controller.getListener() instanceof EmvExtCardReaderListener) {
            EmvExtCardReaderListener emvExtCardReaderListener = (EmvExtCardReaderListener) controller.getListener();
            if (emvExtCardReaderListener.isExtCardReaderInterceptor()) {
                // The command is trimmed to in_len bytes and handed to the listener on a new
                // thread through IccCommTask. The response set by setResponse is copied into
                // out_buf and its length returned; a null response after 30 s, an interruption or
                // a listener failure gives -1.
                try {
                    byte[] in_bte = new byte[in_len];
                    System.arraycopy(in_buf, 0, in_bte, 0, in_len);
                    IccCommTask iccCommTask = new IccCommTask(in_bte);
                    this.getContextHelper().iccCommTask = iccCommTask;
                    Thread iccCommThread = new Thread(iccCommTask);
                    iccCommThread.start();
                    iccCommTask.awaitResponse();
                    if (iccCommTask.response != null) {
                        System.arraycopy(iccCommTask.response, 0, out_buf, 0, iccCommTask.response.length);
                        return iccCommTask.response.length;
                    }
                    logger.warn("entry is empty");
                    return -1;
                } catch (Exception e) {
                    return -1;
                }
            }
        }
        if (0 == controller.getTransState().getCardReaderType()) {
            try {
                byte[] in_bte = new byte[in_len];
                System.arraycopy(in_buf, 0, in_bte, 0, in_len);

                // The contact exchange uses the 3 s command timeout; the full response is copied
                // to the start of out_buf and its length is the return value.
                byte[] resp = iccCardModule.call(this.getContextHelper().getIcCardSlot(),
                        this.getContextHelper().getIcCardType(), in_bte,
                        EmvOperImpl.shortTimeoutMs, TimeUnit.MILLISECONDS);
                logger.info("emv_icc_rw, send iccmd finished:" + resp.length);
                System.arraycopy(resp, 0, out_buf, 0, resp.length);

                logger.info("emv_icc_rw, return:" + resp.length);
                return resp.length;
            } catch (Exception e) {
                logger.error("emv_icc_rw by iccard failed!", e);
                return -1;
            }
        } else if (1 == controller.getTransState().getCardReaderType()) {
            try {
                // The contactless field is powered on at the first exchange and the result is kept
                // on the context helper, so later exchanges in the same transaction skip this
                // step. Type A and type B cards are both polled, for up to 3 seconds.
                if (this.getContextHelper().getRfResult() == null) {
                    RFResult rfResult = rfCardModule.powerOn(new RFCardType[]{RFCardType.ACARD, RFCardType.BCARD}, 3, TimeUnit.SECONDS);
                    this.getContextHelper().setRfResult(rfResult);
                    // A power-on result without a card type counts as no card found.
                    if (rfResult.getQpCardType() == null) {
                        logger.error("power on rfcard failed!");
                        return -1;

                    }
                    if (logger.isDebugEnabled() && rfResult.getATQA() != null) {
                        logger.debug("iccard powerup,atr:" + Dump.getHexDump(rfResult.getATQA()));
                    }
                }

                byte[] in_bte = new byte[in_len];
                System.arraycopy(in_buf, 0, in_bte, 0, in_len);

                // Same 3 s command timeout as the contact path.
                byte[] resp = rfCardModule.call(in_bte,
                        EmvOperImpl.shortTimeoutMs, TimeUnit.MILLISECONDS);
                logger.info("emv_icc_rw, send rfcmd finished:" + resp.length);
                System.arraycopy(resp, 0, out_buf, 0, resp.length);

                logger.info("emv_icc_rw, return:" + resp.length);
                return resp.length;
            } catch (Exception e) {
                logger.error("emv_icc_rw by rfcard failed!", e);
                return -1;
            }
        } else {
            return -1;
        }
    }

    @Override
    public int emv_rf_powerdown(int channel_sel) {
        logger.debug("-------emv_rf_powerdown---" + channel_sel);
        if (!isControllerStarted()) {
            return -1;
        }
        // The controller is already known to be set here, so only a missing transaction state
        // matters; in that case nothing is powered off and 0 is returned.
        if (controller == null || controller.getTransState() == null) {
            return 0;
        }
        if (controller.getListener() != null
                && controller.getListener() instanceof EmvExtCardReaderListener) {
            EmvExtCardReaderListener emvExtCardReaderListener = (EmvExtCardReaderListener) controller
                    .getListener();
            // An intercepting external reader performs the power-off itself, and its boolean
            // result becomes 0 or -1.
            if (emvExtCardReaderListener.isExtCardReaderInterceptor()) {
                return emvExtCardReaderListener.onRequestPowerOff(controller
                        .getTransState().getCardReaderType()) ? 0 : -1;
            }
        }
        // The contact reader is powered off here too when the transaction uses it, not only the
        // contactless one.
        if (0 == controller.getTransState().getCardReaderType()) {
            try {
                iccCardModule.powerOff(
                        this.getContextHelper().getIcCardSlot(),
                        this.getContextHelper().getIcCardType());
                return 0;
            } catch (Exception e) {
                logger.error("power off iccard failed!"
                        + this.getContextHelper().getIcCardSlot() + ","
                        + this.getContextHelper().getIcCardType(), e);
                return -1;
            }
        } else if (1 == controller.getTransState().getCardReaderType()) {
            try {
                rfCardModule.powerOff(3);
                return 0;
            } catch (Exception e) {
                logger.error("power off rfcard failed!", e);
                return -1;
            }
        } else {
            return -1;
        }
    }

    @Override
    public int inc_tsc() {
        if (!isControllerStarted()) {
            return -1;
        }
        // 获取传输序列号
        try {
            if (controller.getListener() != null && controller.getListener() instanceof EmvLevel2ControllerExtListener) {
                EmvLevel2ControllerExtListener controllerLevel2Listener = (EmvLevel2ControllerExtListener) controller.getListener();
                if (controllerLevel2Listener.isTransferSequenceGenerateInterceptor()) {
                    return controllerLevel2Listener.incTsc();
                }
            } else if (controller.getListener() != null && controller.getListener() instanceof EmvFinalAppSelectListener) {
                EmvFinalAppSelectListener controllerLevel2Listener = (EmvFinalAppSelectListener) controller.getListener();
                if (controllerLevel2Listener.isTransferSequenceGenerateInterceptor()) {
                    return controllerLevel2Listener.incTsc();
                }
            }

            // Without an interceptor the value comes from the generator on the context helper;
            // when none is configured the kernel gets -1.
            if (this.getContextHelper().getTransSeqGenerator() == null) {
                return -1;
            }

            int tscVal = this.getContextHelper().getTransSeqGenerator().generate();
            // Zero or negative values are only logged and are still returned to the kernel.
            if (tscVal <= 0) {
                logger.warn("trans seq generate failed:" + tscVal);
            }
            return tscVal;
        } catch (Exception e) {
            logger.error("inc_tsc failed!", e);
            return -1;
        }
    }

    @Override
    public int iss_ref(byte[] buf, int len) {
        // Returns 1 without reading buf or len.
        return 1;
    }

    @Override
    public int lcd_msg(String lcd_show_msg, byte[] lcd_show_tmpl,
                       int max_tmpl_len, int need_touched, int time_out) {
        if (!isControllerStarted()) {
            return -1;
        }
        // LCD显示
        try {
            // Interceptor path: the title is the message string and the body is decoded from the
            // first max_tmpl_len template bytes with the platform default charset. need_touched
            // equal to 1 asks for confirmation, and the kernel's time_out is passed through.
            if (controller.getListener() != null && controller.getListener() instanceof EmvLevel2ControllerExtListener) {
                EmvLevel2ControllerExtListener controllerLevel2Listener = (EmvLevel2ControllerExtListener) controller.getListener();
                if (controllerLevel2Listener.isLCDMsgInterceptor()) {
                    String msgTitle = new String(lcd_show_msg);
                    String msgMessage = new String(lcd_show_tmpl, 0, max_tmpl_len);
                    boolean needConfirm = false;
                    if (need_touched == 1) {
                        needConfirm = true;
                    }
                    return controllerLevel2Listener.lcdMsg(msgTitle, msgMessage, needConfirm, time_out);
                }
            } else if (controller.getListener() != null && controller.getListener() instanceof EmvFinalAppSelectListener) {
                EmvFinalAppSelectListener controllerLevel2Listener = (EmvFinalAppSelectListener) controller.getListener();
                if (controllerLevel2Listener.isLCDMsgInterceptor()) {
                    String msgTitle = new String(lcd_show_msg);
                    String msgMessage = new String(lcd_show_tmpl, 0, max_tmpl_len);
                    boolean needConfirm = false;
                    if (need_touched == 1) {
                        needConfirm = true;
                    }
                    return controllerLevel2Listener.lcdMsg(msgTitle, msgMessage, needConfirm, time_out);
                }
            }
            // new String on a null lcd_show_msg throws, here and in the interceptor branches, and
            // the catch returns -1; lcd_msg_new passes null for message IDs it does not list.
            String title = new String(lcd_show_msg);
            String message = null;
            EmvResources resources = new EmvResources();
            try {
                // The default dialog decodes the template as GBK rather than the platform charset;
                // if that charset is unavailable, the body is shown empty.
                message = new String(lcd_show_tmpl, 0, max_tmpl_len, "GBK");
            } catch (UnsupportedEncodingException e) {
                message = "";
            }
            ConfirmDialogTask confirmDialogTask = null;
            // need_touched 1 shows confirm and cancel and waits up to 30 s, returning 1 for
            // confirm and 0 for cancel or timeout. Any other value shows one button and returns 1
            // once the wait ends, pressed or not. The kernel's time_out is not used on this path.
            if (need_touched == 1) {
                String[] buttons = new String[]{
                        resources.getConfirmText(),
                        resources.getCancelText()};
                confirmDialogTask = new ConfirmDialogTask(title,
                        buttons, message, true);
                postToUi(confirmDialogTask);
                if (confirmDialogTask.awaitConfirm(selectTimeoutMs)) {
                    return 1;
                } else {
                    return 0;
                }
            } else {
                String[] buttons = new String[]{resources.getConfirmText()};
                confirmDialogTask = new ConfirmDialogTask(title,
                        buttons, message, false);
                postToUi(confirmDialogTask);
                confirmDialogTask.awaitConfirm(selectTimeoutMs);
                return 1;
            }

        } catch (Exception e) {
            logger.error("lcd_msg failed!", e);
            return -1;
        }
    }

    /**
     * 将字符金额转换为BCD码
     *
     * @param amount
     * @return
     */
    private byte[] amountToBcd(String amount) {
        // Example: "1235" is left-padded with '0' to "000000001235", and those twelve digits pack
        // two per byte into six BCD bytes.
        byte[] amountData = ISOUtils.str2bcd(
                ISOUtils.padleft(amount, 12, '0'), true);
        logger.debug("get amt:" + Dump.getHexDump(amountData));
        return amountData;
    }

    private boolean isControllerStarted() {
        // Shared guard for the kernel callbacks and the task run methods; it logs when the
        // controller is missing so a refused request leaves a trace.
        boolean bRslt = controller != null;
        if (!bRslt) {
            logger.debug("emvController should have not been started!");
        }
        return bRslt;
    }

    /**
     * 设置控制器。
     * 控制器是emv算法库进行交互的管理器。只有在控制器设置了之后，emv算法库的才能正确与外界进行通信处理
     *
     * @param controller
     */
    void setController(EmvController controller) {
        // The owning controller installs itself here before the kernel runs; from then on the
        // guarded callbacks reach its listener, transaction state and context helper.
        this.controller = controller;
    }

    /**
     * 清除控制器引用
     */
    void clearController() {
        // Afterwards each guarded callback returns -1, and a task thread that has not yet started
        // its listener call returns without calling it.
        this.controller = null;
    }

    /**
     * synchronized serialises processor runs on this instance; the looked-up processor is kept in
     * the field, and its process result for the given timeout is returned.
     */
    public synchronized int runProcessor(String processorName, int timeout) {
        this.processor = processorFactory.getProcessor(processorName);
        return this.processor.process(timeout);
    }

    public int unsupportedWithTimeout(String unsupportMethod, int timeout) {
        // Always throws UnsupportedOperationException; the method name and timeout are not used.
        throw new UnsupportedOperationException("not support this method!");
    }

    public int unsupported(String unsupportMethod) {
        throw new UnsupportedOperationException("not support this method!");
    }

    public int unsupportedWithPair(String unsupportMethod, String methodOrProcess) {
        throw new UnsupportedOperationException(
                "not support this method!");
    }

    // 下列方法，未处理，仅留空。
    @Override
    public int dek_det(byte cnt, byte[] excluded_pan_data, int[] p_otc) {
        return 0;
    }

    @Override
    public int send_msg(ep_opt send_msg_test) {
        return 0;
    }

    @Override
    public int outcome_msg(ui_request_data ui_request_data_test) {
        return 0;
    }

    @Override
    public int emv_debug(byte[] buf, int len) {
        // A null buffer is ignored. Otherwise at most len bytes are logged, clamped to the array
        // size. Example: len 100 with a 64-byte buffer logs 64 bytes decoded with the platform
        // charset.
        if (null == buf) {
            return 0;
        }
        int actualLen = len > buf.length ? buf.length : len;
        byte[] realBuf = new byte[actualLen];
        System.arraycopy(buf, 0, realBuf, 0, realBuf.length);
        logger.debug("[EMV]:" + new String(realBuf));
        return 0;
    }

    @Override
    public int lcd_msg_new(int msgID, int yesno, int waittime) {
        logger.debug("-------------lcd_msg_new,msgID=" + msgID + ";yesno=" + yesno + ";waittime");
        if (!isControllerStarted()) {
            return -1;
        }

        // LCD显示
        try {
            String show_msg = null;
            String lcd_message = null;
            // The language starts from the device's default locale and is replaced by the two
            // bytes stored by language_select, so a language picked during the transaction takes
            // precedence.
            String language = device.getDefalutLocale().getLanguage();
            if (null != languageBytes) {
                language = new String(languageBytes);
            }
            // Each listed msgID picks a fixed text for zh or ZH, for fr, or the English default.
            // An unlisted msgID leaves show_msg null, which makes lcd_msg return -1.
            switch (msgID) {
                case 0x0101: // PIN OK
                    if ("zh".equals(language) || language.equals("ZH")) {
                        show_msg = new String("PIN 输入成功\r\n");
                    } else if ("fr".equals(language)) {
                        show_msg = new String("PIN input successful\r\n");
                    } else {
                        show_msg = new String("PIN input successful\r\n");
                    }
                    break;
                case 0x0102: // 错误的PIN
                    if ("zh".equals(language) || language.equals("ZH")) {
                        show_msg = new String("PIN 错误\r\n");
                    } else if ("fr".equals(language)) {
                        show_msg = new String("INCORRECT PIN\r\n");
                    } else {
                        show_msg = new String("INCORRECT PIN\r\n");
                    }
                    break;
                case 0x0103: // 公钥校验错误
                    if ("zh".equals(language) || language.equals("ZH")) {
                        show_msg = new String("CAPK 校验失败\r\n");
                    } else if ("fr".equals(language)) {
                        show_msg = new String("CAPK spécial est incorrect\r\n");
                    } else {
                        show_msg = new String("Special CAPK is incorrect\r\n");
                    }

                    break;
                case 0x0104: // 公钥缺失
                    if ("zh".equals(language) || language.equals("ZH")) {
                        show_msg = new String("特定CAPK 缺失\r\n");
                    } else if ("fr".equals(language)) {
                        show_msg = new String("CAPK spécial non trouvé\r\n");
                    } else {
                        show_msg = new String("Special CAPK not found\r\n");
                    }
                    break;
                case 0x0105:// 强制联机
                    if ("zh".equals(language) || language.equals("ZH")) {
                        show_msg = new String("是否强迫联机\r\n");
                    } else if ("fr".equals(language)) {
                        show_msg = new String("Si forcé à en ligne\r\n");
                    } else {
                        show_msg = new String("Whether forced to online \r\n");
                    }
                    break;
                case 0x0106:// ISSUER AUTHEN FAILED
                    if ("zh".equals(language) || language.equals("ZH")) {
                        show_msg = new String("\n\n发卡行认证失败\n\r\n");
                    } else if ("fr".equals(language)) {
                        show_msg = new String("\n  émetteur\n authentication\n  échoué\r\n");
                    } else {
                        show_msg = new String("\n  Issuer\n  authentication\n  failed\r\n");
                    }
                    break;

                case 0x0107:// PIN TRY LIMIT EXCEED
                    if ("zh".equals(language) || language.equals("ZH")) {
                        show_msg = new String("\nPIN重试次数超限\r\n");
                    } else if ("fr".equals(language)) {
                        show_msg = new String("\n  NIP Limite d'essai\n    dépassé\r\n");
                    } else {
                        show_msg = new String("\n  PIN Try Limit\n  exceeded\r\n");
                    }
                    break;
                case 0x0108:// SERVICE NOT ALLOWED
                    if ("zh".equals(language) || language.equals("ZH")) {
                        show_msg = new String("\n服务不允许\r\n");
                    } else if ("fr".equals(language)) {
                        show_msg = new String("\n  Un service\n Interdit\r\n");
                    } else {
                        show_msg = new String("\n  Service\n  Not allowed\r\n");
                    }
                    break;
                default:
                    break;
            }
            lcd_message = "YES(Confirm)    NO(Cancel)";
            // yesno is passed on as need_touched, so only yesno 1 gets the two-button dialog in
            // lcd_msg; 0 shortens the template to YES(Confirm) alone, and waittime goes through as
            // time_out.
            if (0 == yesno)// 判断是否需要发送yesno信息
            {
                lcd_message = "YES(Confirm)";
            }
            return lcd_msg(show_msg, lcd_message.getBytes(),
                    lcd_message.getBytes().length, yesno, waittime);
        } catch (Exception e) {
            // Unlike the other callbacks, a failure here returns 0 rather than -1.
            logger.error("---------lcd_msg_new error:" + e);
            return 0;
        }
    }

    @Override
    public int language_select(byte[] languagesArrays, int languageNum,
                               int initIndex, int supportInitLanguage) {
        logger.debug("----------language_select,bytes=" + (languagesArrays == null ? null : ISOUtils.hexString(languagesArrays)) + ";len=" + languageNum);
        // 选择语言
        if (!isControllerStarted()) {
            return -1;
        }
        try {
            if (controller.getListener() != null && controller.getListener() instanceof EmvLevel2ControllerExtListener) {
                EmvLevel2ControllerExtListener controllerLevel2Listener = (EmvLevel2ControllerExtListener) controller.getListener();
                if (controllerLevel2Listener.isLanguageselectInterceptor()) {
                    // The interceptor must return exactly two bytes, which are kept for
                    // lcd_msg_new and answered with 0; any other result answers -1 and leaves the
                    // stored language unchanged.
                    byte[] languageBytes = controllerLevel2Listener.languageSelect(languagesArrays, languageNum);
                    if (languageBytes != null && languageBytes.length == 2) {
                        this.languageBytes = languageBytes;
                        return 0;
                    } else {
                        return -1;
                    }

                }
            } else if (controller.getListener() != null && controller.getListener() instanceof EmvFinalAppSelectListener) {
                EmvFinalAppSelectListener controllerLevel2Listener = (EmvFinalAppSelectListener) controller.getListener();
                if (controllerLevel2Listener.isLanguageselectInterceptor()) {
                    byte[] languageBytes = controllerLevel2Listener.languageSelect(languagesArrays, languageNum);
                    if (languageBytes != null && languageBytes.length == 2) {
                        this.languageBytes = languageBytes;
                        return 0;
                    } else {
                        return -1;
                    }

                }
            }
            // The default dialog stores the tapped language itself. The kernel gets 0 after a tap
            // and -1 if 30 s pass without one, never the index of the choice.
            LanguageSelectTask languageSelectTask = new LanguageSelectTask(languagesArrays);
            postToUi(languageSelectTask);
            return languageSelectTask.awaitSelection(selectTimeoutMs);
        } catch (Exception e) {
            logger.error("language_select failed!", e);
            return -1;
        }
    }

    /**
     * Dialog task for the default language choice: run builds the list on the handler's thread,
     * and awaitSelection blocks the kernel thread on lock until a tap or the timeout.
     */
    private class LanguageSelectTask implements Runnable {
        private Object lock = new Object();
        /**
         * Stays -1 until a tap, then becomes 0; it signals that a choice happened, not which one.
         */
        volatile int selectedIndex = -1;
        // 多国语言，每种语言占两个字节
        byte[] languageData = null;
        String[] languages = null;

        public LanguageSelectTask(byte[] languageData) {
            this.languageData = languageData;
        }

        @Override
        public void run() {

            // Each language is two bytes, so an odd trailing byte is dropped. Example: a 5-byte
            // array gives two codes, from bytes 0-1 and 2-3.
            int languageCount = languageData.length / 2;
            languages = new String[languageCount];
            for (int i = 0; i < languageCount; i++) {
                byte[] b = new byte[2];
                b[0] = languageData[i * 2];
                b[1] = languageData[i * 2 + 1];
                languages[i] = new String(b);
            }

            EmvResources resources = new EmvResources();
            AlertDialog.Builder builder = new AlertDialog.Builder(
                    getContextHelper().getContext());

            // The list opens with item 0 checked, but only a tap stores a language; there is no
            // confirm button.
            builder.setTitle(resources.getLanguageSelectTitle())
                    .setSingleChoiceItems(languages, 0,
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int i) {
                                    try {
                                        logger.debug("languageChoiceDialogger--------i=" + i);
                                        // Writes the outer instance's languageBytes with the
                                        // platform charset for lcd_msg_new to read; the finally
                                        // wakes the waiter and dismisses the dialog even if this
                                        // throws.
                                        languageBytes = languages[i].getBytes();
                                        selectedIndex = 0;
                                    } finally {
                                        synchronized (lock) {
                                            lock.notify();
                                        }
                                        dialog.dismiss();
                                    }
                                }
                            }).show();
        }

        public int awaitSelection(int timeout) {
            synchronized (lock) {
                try {
                    // Waits unconditionally for one notify or the timeout; an interruption ends
                    // the wait early and returns the current selectedIndex.
                    lock.wait(timeout);
                } catch (InterruptedException e) {
                }
            }
            return selectedIndex;
        }
    }

    /**
     * 通过外部读卡器与卡进行数据交互的控制器。
     * <p>
     *
     * @see EmvExtCardReaderListener#onRequestIccComm
     */
    class IccCommTask implements Runnable {

        private Object lock = new Object();

        private byte[] command;

        /**
         * Set by outside code through setResponse; volatile so the kernel thread sees a value
         * written by another thread.
         */
        volatile byte[] response = null;

        /**
         * 创建实例
         *
         * @param command 指令
         */
        public IccCommTask(byte[] command) {
            super();

            this.command = command;
        }

        /**
         * This only starts the request; the answer arrives later through setResponse on the task
         * registered in the context helper, and an exception wakes the waiter with response still
         * null.
         */
        @Override
        public void run() {
            try {
                if (!isControllerStarted()) {
                    return;
                }

                // The cast holds because emv_icc_rw only creates this task after confirming the
                // listener is an EmvExtCardReaderListener.
                EmvExtCardReaderListener extCardReaderListener = (EmvExtCardReaderListener) controller.getListener();
                extCardReaderListener.onRequestIccComm(controller, controller.getTransState().getCardReaderType(), this.command);
            } catch (Exception e) {
                failResponse(e);
            }
        }

        /**
         * 等待应答结果.
         * <p/>
         * 阻塞到应答设置或者超时为止
         */
        void awaitResponse() {
            synchronized (lock) {
                try {
                    // Checking response under the lock before waiting means a response delivered
                    // before this point ends the wait at once instead of being missed.
                    if (this.response == null) {
                        lock.wait(selectTimeoutMs);
                    }
                } catch (InterruptedException e) {
                    // An interruption discards any response, so emv_icc_rw returns -1.
                    this.response = null;
                }
            }
        }

        /**
         * 设置应答结果
         * <p/>
         * 外部系统通过该方法设置本方法
         *
         * @param response 应答结果。如果为空为通信没有完成或者失败
         */
        void setResponse(byte[] response) {
            try {
                // The field is written before notifyWaiter takes the lock, so the woken thread
                // reads the new response.
                this.response = response;
            } finally {
                notifyWaiter();
            }
        }

        /**
         * 记录交易失败信息
         * <p/>
         * 这个应答通常意味着发生异常或者错误
         *
         * @param e 错误信息
         */
        void failResponse(Throwable e) {
            // Only logs and wakes the waiter; response keeps its value, normally null, so the
            // exchange reports -1.
            try {
                logger.error("failed to do iccResult input!", e);
            } finally {
                notifyWaiter();
            }
        }

        /**
         * 唤醒等待者
         */
        private void notifyWaiter() {
            synchronized (lock) {
                lock.notify();
            }
        }
    }

    /**
     * 输入密码的控制器。
     * <p/>
     * 外部系统可在此通知emv算法库加密的密码或者直接告诉emv算法库用户取消。
     *
     * @see EmvControllerListener#onRequestPinEntry(EmvController, EmvTransInfo)
     */
    class PinEntryTask implements Runnable {

        /**
         * 等待它们进行输入的锁对象
         */
        private Object lock = new Object();

        /**
         * Copied into the kernel's pinentry buffer when the final pinResult is positive.
         */
        volatile byte[] pinBlock = null;
        private EmvTransInfo pinInfo;
        /**
         * pin录入结果。-1为尚无结果，-3为超时
         */
        volatile int pinResult = -1;

        /**
         * 创建实例
         *
         * @param pinInfo 交易信息。供外部系统判断是联机pin还是脱机pin
         */
        public PinEntryTask(EmvTransInfo pinInfo) {
            super();

            this.pinInfo = pinInfo;
        }

        @Override
        public void run() {
            try {
                if (!isControllerStarted()) {
                    return;
                }

                EmvControllerListener emvCtrlListener = controller.getListener();

                // The controller's offline PIN count is copied onto the transaction info before
                // the listener is called, so the listener receives it together with the PIN type
                // and key.
                int offlinePinCount = controller.getOfflinePinCount();
                this.pinInfo.setOfflinePwdCount(offlinePinCount);

                emvCtrlListener.onRequestPinEntry(controller, pinInfo);
            } catch (Exception e) {
                failPin(e);
            }
        }

        /**
         * 等待它们输入一个pin.
         * <p/>
         * 阻塞到这个方法返回为止
         */
        void awaitPin() {
            logger.debug("----------emvcore  pin--startWaiting-------:" + Thread.currentThread().getName());
            synchronized (lock) {
                try {
                    // Pin entry waits on longTimeoutMs (60 s), while the other prompts wait on
                    // selectTimeoutMs (30 s); a result set before the wait starts ends it at once.
                    if (pinResult == -1) {
                        lock.wait(longTimeoutMs);
                    }
                } catch (InterruptedException e) {
                    // An interruption is reported to the kernel as -3, the same as a timeout.
                    pinResult = -3;
                }
            }

            // Still -1 after the wait means no result arrived within 60 s, and it also becomes -3.
            if (pinResult == -1) {
                pinResult = -3;
            }
        }

        /**
         * 设置了一个pin.
         * <p/>
         * 外部系统通过该方法设置本方法，然后让等待线程返回。
         *
         * @param pinEntryRslt pin的录入结果
         * @param pinEntry pin数据。可以为null
         */
        void setPinResult(int pinEntryRslt, byte[] pinEntry) {
            try {
                // The caller's code is mapped first: 0 becomes -2 and -1 becomes -3; any other
                // value is taken as an entered PIN and read according to the PIN type below.
                if (pinEntryRslt == 0) {
                    pinResult = -2;
                } else if (pinEntryRslt == -1) {
                    pinResult = -3;
                } else {
                    logger.debug("===============getEmvPinInputType:" + pinInfo.getEmvPinInputType());
                    logger.debug("===============pinEntry length:" + (pinEntry == null ? 0 : pinEntry.length));

                    if (pinInfo.getEmvPinInputType() == EmvPinInputType.OFFLINE
                            || pinInfo.getEmvPinInputType() == EmvPinInputType.OFFLINE_ONLY) {
                        // 脱机pin：pinblock为8个0时结果为-2，否则由前两个字节给出结果
                        if (device instanceof NSInSecureDevice) {
                            // Example for this device type: an entry starting 0x01 0x02 yields
                            // 0x0102, which is 258, as the result. An entry shorter than two bytes
                            // leaves pinResult at -1, so awaitPin ends with -3.
                            if (null != pinEntry && pinEntry.length >= 2) {
                                if (Arrays.equals(pinEntry, new byte[]{0, 0, 0, 0, 0, 0, 0, 0})) {
                                    pinResult = -2;
                                } else {
                                    pinResult = ((pinEntry[0] & 0xff) << 8 | pinEntry[1] & 0xff) & 0xffff;
                                }
                            }
                            logger.info("===NS3===OFFLINE========pinEntryRslt:" + pinResult);
                            logger.info("===NS3====OFFLINE========pinEntry length:" + (pinEntry == null ? 0 : pinEntry.length));
                        } else {
                            // On other devices an offline entry of two or more bytes keeps the
                            // caller's result code; a shorter entry leaves pinResult at -1, which
                            // awaitPin turns into -3.
                            if (null != pinEntry && pinEntry.length >= 2) {
                                pinResult = pinEntryRslt;
                                pinBlock = pinEntry;
                            }
                            logger.info("===SDK2.0====OFFLINE========pinEntryRslt:" + pinResult);
                            logger.info("===SDK2.0====OFFLINE========pinEntry length:" + (pinEntry == null ? 0 : pinEntry.length));
                        }
                    } else {
                        // Online and EC PIN types pass the caller's result through unchanged.
                        pinResult = pinEntryRslt;
                    }
                    // pinBlock is stored for every result other than 0 and -1; emv_get_pinentry
                    // copies it only when the final result is positive.
                    pinBlock = pinEntry;
                    logger.debug("===============pinEntryRslt:" + pinResult);
                    logger.debug("===============pinEntry length:" + (pinEntry == null ? 0 : pinEntry.length));

                }

            } finally {
                notifyWaiter();
            }
        }

        /**
         * 记录交易失败信息
         * <p/>
         * 这个应答通常意味着发生异常或者错误
         *
         * @param e 错误信息
         */
        void failPin(Throwable e) {
            // Logs and wakes the waiter without setting a result, so awaitPin reports -3.
            try {
                logger.error("failed to do pinEntry input!", e);
            } finally {
                notifyWaiter();
            }
        }

        /**
         * 唤醒等待者
         */
        private void notifyWaiter() {
            synchronized (lock) {
                lock.notify();
            }
        }
    }

    /**
     * 输入金额的控制器。
     * <p/>
     * 外部系统可在此通知emv算法库输入的金额是多少。
     *
     * @see EmvControllerListener#onRequestAmountEntry(EmvController, EmvTransInfo)
     */
    class AmountEntryTask implements Runnable {

        /**
         * 等待它们进行输入的锁对象
         */
        private Object lock = new Object();

        /**
         * 需要输入金额的交易信息
         */
        private EmvTransInfo transInfo;

        /**
         * Set together with amountResult by setAmount; null is allowed and makes emv_get_bcdamt
         * return -1.
         */
        volatile BigDecimal amount = null;

        /**
         * 金额输入结果记录。 -1为无效
         */
        volatile int amountResult = -1;

        /**
         * 创建实例
         *
         * @param transInfo 交易信息。
         */
        public AmountEntryTask(EmvTransInfo transInfo) {
            super();

            this.transInfo = transInfo;
        }

        @Override
        public void run() {
            try {
                if (!isControllerStarted()) {
                    return;
                }
                EmvControllerListener controllerListener = controller.getListener();
                // The listener answers later through setAmount on the task registered as
                // amountEntryTask.
                controllerListener.onRequestAmountEntry(controller, transInfo);
            } catch (Exception e) {
                failAmount(e);
            }
        }

        /**
         * 等待它们输入一个金额。
         * <p/>
         * 阻塞到这个方法返回为止
         */
        void awaitAmount() {
            synchronized (lock) {
                try {
                    // Waits only while no result is set, so an amount delivered before this point
                    // returns at once; the wait is capped at 30 s.
                    if (this.amountResult == -1) {
                        lock.wait(selectTimeoutMs);
                    }
                } catch (InterruptedException e) {
                    this.amountResult = -1;
                }
            }
        }

        /**
         * 设置了金额。
         * <p/>
         * 外部系统通过该方法设置本方法，然后让等待线程返回。
         *
         * @param amount 金额的录入值。可以为null
         */
        void setAmount(BigDecimal amount) {
            try {
                this.amount = amount;
                // amountResult is written after amount, so a waiter that sees 0 also sees the
                // amount.
                this.amountResult = 0;
            } finally {
                notifyWaiter();
            }
        }

        /**
         * 记录交易失败信息
         * <p/>
         * 这个应答通常意味着发生异常或者错误
         *
         * @param e 错误信息
         */
        void failAmount(Throwable e) {
            // Leaves amountResult at -1, so emv_get_bcdamt returns -1.
            try {
                logger.error("failed to do amtEntry input!", e);
            } finally {
                notifyWaiter();
            }
        }

        /**
         * 唤醒等待者
         */
        private void notifyWaiter() {
            synchronized (lock) {
                lock.notify();
            }
        }
    }

    /**
     * 电子现金切换的对话框任务。
     * <p/>
     * 由用户选择是否切换电子现金功能。
     */
    private class EcSwitchTask implements Runnable {

        private static final int CHOICE_POSITIVE = 1;

        private static final int CHOICE_NEGATIVE = 0;

        private static final int CHOICE_NEUTRAL = -1;

        /**
         * Returned when 30 s pass with no button pressed, since awaitChoice reports whatever
         * choice holds at that moment.
         */
        private static final int NO_CHOICE = -3;

        private Object lock = new Object();

        volatile int choice = NO_CHOICE;

        EmvResources resources = new EmvResources();

        /**
         * 创建实例
         */
        public EcSwitchTask() {
            super();
        }

        @Override
        public void run() {
            AlertDialog.Builder builder = new AlertDialog.Builder(
                    getContextHelper().getContext());
            builder.setTitle(resources.getEcSwitchTitle())
                    .setMessage(resources.getEcSwitchMessage())
                    .setNegativeButton(resources.getEcSwitchNegativeText(),
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    try {
                                        choice = CHOICE_NEGATIVE;
                                    } finally {
                                        synchronized (lock) {
                                            lock.notify();
                                        }
                                        dialog.dismiss();
                                    }
                                }
                            })
                    .setPositiveButton(resources.getEcSwitchPositiveText(),
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    try {
                                        choice = CHOICE_POSITIVE;
                                    } finally {
                                        synchronized (lock) {
                                            lock.notify();
                                        }
                                        dialog.dismiss();
                                    }
                                }
                            })
                    .setNeutralButton(resources.getEcSwitchNeutralText(),
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    try {
                                        choice = CHOICE_NEUTRAL;
                                    } finally {
                                        synchronized (lock) {
                                            lock.notify();
                                        }
                                    }
                                }
                            });
            // Not cancelable, so the back key or an outside touch cannot close it; only its three
            // buttons can.
            builder.setCancelable(false);
            builder.show();
        }

        public int awaitChoice(int timeout) {
            synchronized (lock) {
                try {
                    // Waits unconditionally for one notify or the timeout; an interruption returns
                    // the current choice.
                    lock.wait(timeout);
                } catch (InterruptedException e) {
                }
            }

            return choice;
        }
    }

    /**
     * (用户选择)进行aid选择的控制器。
     * <p/>
     * 外部系统可在此通知emv算法库选择了哪个aid。
     *
     * @see EmvControllerListener#onRequestSelectApplication(EmvController, EmvTransInfo)
     */
    class AidSelectTask implements Runnable {

        /**
         * 等待它们进行输入的锁对象
         */
        private Object lock = new Object();

        /**
         * 进行应用选择的交易信息
         */
        private EmvTransInfo transInfo;

        /**
         * 选择的aid。
         * <p>
         * 注意如果这个值不在输入时给定的备选aid列表中，或者它设置后的是一个空数组，都会导致应用选择被拒绝。
         * </p>
         */
        volatile byte[] selectedAid = null;

        /**
         * 创建实例
         *
         * @param transInfo 交易信息。
         */
        public AidSelectTask(EmvTransInfo transInfo) {
            super();

            this.transInfo = transInfo;
        }

        @Override
        public void run() {
            try {
                if (!isControllerStarted()) {
                    return;
                }
                // The listener gets the transaction info holding the AID map and the available
                // count; its answer comes back through setSelectedAid.
                controller.getListener().onRequestSelectApplication(controller,
                        transInfo);
            } catch (Exception e) {
                failSelection(e);
            }
        }

        /**
         * 等待它们选择一个应用。
         * <p/>
         * 阻塞到这个方法返回为止
         */
        void awaitSelection() {
            synchronized (lock) {
                try {
                    // The null check under the lock keeps an AID set before the wait from being
                    // missed; an interruption returns with whatever AID is set.
                    if (this.selectedAid == null) {
                        lock.wait(selectTimeoutMs);
                    }
                } catch (InterruptedException e) {
                }
            }
        }

        /**
         * 设置了选择的应用的aid。
         * <p/>
         * 外部系统通过该方法设置本方法，然后让等待线程返回。
         *
         * @param selectedAid 选择的应用的aid。
         */
        void setSelectedAid(byte[] selectedAid) {
            try {
                this.selectedAid = selectedAid;
            } finally {
                notifyWaiter();
            }
        }

        /**
         * 记录选择失败信息
         * <p/>
         * 这个应答通常意味着发生异常或者错误
         *
         * @param e 错误信息
         */
        void failSelection(Throwable e) {
            // Only logs and wakes the waiter: selectedAid stays null, so candidate_sel returns -1.
            try {
                logger.error("failed to do aid selected!", e);
            } finally {
                notifyWaiter();
            }
        }

        /**
         * 唤醒等待者
         */
        private void notifyWaiter() {
            synchronized (lock) {
                lock.notify();
            }
        }
    }

    /**
     * 选择帐户类型的对话框任务。
     * <p/>
     * 由用户选择帐户类型。
     */
    private class AccountTypeTask implements Runnable {

        private Object lock = new Object();

        private String title;

        private String[] items;

        /**
         * -1 until the user taps an item or confirms. awaitChoice returns this value when the wait
         * ends, so after a timeout an item that was tapped but not confirmed is returned.
         */
        volatile int choice = -1;

        EmvResources resources = new EmvResources();

        /**
         * 创建实例
         *
         * @param title 选择时的标题
         * @param items 帐户类型
         */
        public AccountTypeTask(String title, String[] items) {
            super();

            this.title = title;
            this.items = items;
        }

        @Override
        public void run() {
            AlertDialog.Builder builder = new AlertDialog.Builder(
                    getContextHelper().getContext());

            builder.setTitle(title)
                    .setSingleChoiceItems(items, 0,
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    // Tapping an item only records it. The dialog pre-highlights
                                    // item 0, and confirming reads the highlighted item, so
                                    // confirming without a tap yields item 0.
                                    choice = which;
                                }
                            })
                    .setPositiveButton(resources.getConfirmText(),
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    try {
                                        // The checked position is read from the dialog's list at
                                        // the moment of confirming.
                                        choice = ((AlertDialog) dialog).getListView().getCheckedItemPosition();
                                    } finally {
                                        synchronized (lock) {
                                            lock.notify();
                                        }
                                        dialog.dismiss();
                                    }
                                }
                            }).show();
        }

        /**
         * A timeout or interruption ends the wait and returns the current choice.
         */
        public int awaitChoice(int timeout) {
            synchronized (lock) {
                try {
                    lock.wait(timeout);
                } catch (InterruptedException e) {
                }
            }

            return choice;
        }
    }

    /**
     * 确认对话框任务，用于向用户传递某条信息后，由用户决定确认或者取消
     */
    private class ConfirmDialogTask implements Runnable {

        private Object lock = new Object();

        /**
         * false until the positive button is pressed, so a timeout or interruption reads as not
         * confirmed.
         */
        volatile boolean confirmed = false;

        private String title;

        private String message;

        private String[] buttons;

        private boolean showCancel = true;

        /**
         * 创建实例
         *
         * @param title      标题
         * @param buttons    按钮(确认按钮，显示取消时还需取消按钮)
         * @param message    显示消息
         * @param showCancel 是否显示取消按钮
         */
        public ConfirmDialogTask(String title, String[] buttons,
                                 String message, boolean showCancel) {
            super();

            this.title = title;
            this.message = message;
            this.buttons = buttons;
            this.showCancel = showCancel;
        }

        @Override
        public void run() {
            AlertDialog.Builder builder = new AlertDialog.Builder(
                    getContextHelper().getContext());
            // buttons[0] labels the confirm button. With showCancel true, buttons[1] labels
            // cancel, so callers pass two labels then and one otherwise.
            builder.setTitle(title)
                    .setMessage(message)
                    .setPositiveButton(buttons[0],
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    try {
                                        confirmed = true;
                                    } finally {
                                        synchronized (lock) {
                                            lock.notify();
                                        }
                                        dialog.dismiss();
                                    }
                                }
                            });
            if (showCancel) {
                builder.setNegativeButton(buttons[1],
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    confirmed = false;
                                } finally {
                                    synchronized (lock) {
                                        lock.notify();
                                    }
                                    dialog.dismiss();
                                }
                            }
                        });
            }
            builder.show();
        }

        /**
         * Waits unconditionally up to timeout ms; pressing either button notifies the lock and
         * dismisses the dialog.
         */
        public boolean awaitConfirm(int timeout) {
            synchronized (lock) {
                try {
                    lock.wait(timeout);
                } catch (InterruptedException e) {
                }
            }

            return confirmed;
        }
    }
}
