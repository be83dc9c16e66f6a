/*
 * Holds the integer status codes and English message strings the library reports. Codes in the
 * 10000 range cover link, parsing and per-command failures, and codes from 20000 cover conditions
 * raised during a transaction. The class has no methods, and nothing ties a code to its text:
 * pairs match only by field name (ERR_X with MESSAGE_ERR_X, RETURN_X_CODE with RETURN_X_MESSAGE),
 * and several members have no partner. Every field is public static but not final, so values are
 * read at run time rather than compiled into callers, and any code in the process can reassign
 * them.
 */
package com.dranorix.manager;

/**
 * Only static members are declared, so instances hold no state; the fields are meant to be read
 * through the class name.
 */
public class ErrorCode {
    // 接口通信返回状态码
    public static int RETURN_NODATA_CODE = 10000; //没有返回任何数据
    /**
     * Pairs with RETURN_PARASERERR_MESSAGE by swapping the _CODE suffix for _MESSAGE; the same
     * rule links 10000, 10002 and 10003 to their texts.
     */
    public static int RETURN_PARASERERR_CODE = 10001;// 解析命令异常
    public static int RETURN_EXCHANGETIMEOUT_CODE = 10002;// 应答超时
    public static int RETURN_EXCHANGEFAILED_CODE = 10003;// 发送命令失败
    /**
     * 10004 is a separate value from ERR_TIMEOUT (20015), ERR_SEARCHDEVICETIMEOUT (10009) and
     * ERR_READCARDINFO_TIMEOUT (10043), so a check against one timeout code does not match the
     * others.
     */
    public static int ERRCODE_TIMEOUT = 10004;
    /**
     * No string field carries the ERRCODE_MESSAGEERR name; RETURN_MESSAGEERR_MESSAGE is the
     * nearest match, by name only.
     */
    public static int ERRCODE_MESSAGEERR= 10005;


    // 库函数专用错误码
    public static  int ERR_INPUTPARAMETE = 10006; // 参数错误
    /**
     * No MESSAGE_ field shares this name; only the timeout case, 10009, has text, in
     * MESSAGE_ERR_SEARCHDEVICETIMEOUT.
     */
    public static  int ERR_SEARCHDEVICEFAILED = 10007; // 没有搜索到任何符合规定的蓝牙
    public static  int ERR_CONNECTDEVICE_BLUETOOTH_FAILED = 10008; // 连接蓝牙设备出现异常
    public static  int ERR_SEARCHDEVICETIMEOUT = 10009; // 搜索蓝牙设备超时
    public static  int ERR_CONNECTDEVICE_USB_FAILED = 10010; // 连接USB失败

    public static  int ERR_BTDISCONNECTED = 10011; //  关闭连接失败
    public static  int ERR_GETDEVICE_INFO = 10012; //  获取设备信息失败
    public static  int ERR_ISLOADKEY_INFO = 10013; //  获取加载密钥情况失败
    public static  int ERR_GETTIME = 10014; //  获取时间失败
    public static  int ERR_SETTIME = 10015; //  设置时间失败

    public static  int ERR_SETPARAM = 10016; //  设置交易数据失败
    public static  int ERR_GETPARAM = 10017; //  获取交易数据失败
    public static  int ERR_LOADMAINKEY = 10018; //  加载主密钥失败
    public static  int ERR_LOADWORKINGKEY = 10019; //  加载工作密钥失败
    public static  int ERR_LOADIPEK = 10020; //   加载IPEK密钥失败

    public static  int ERR_ADDAID = 10021; //   AID添加失败
    /**
     * The prefix is ERR_ twice, while its text is MESSAGE_ERR_ADDCAPK, so name-based pairing has
     * to drop one ERR_.
     */
    public static  int ERR_ERR_ADDCAPK = 10022; //   CAPK添加失败
    public static  int ERR_GETADDAIDINFOLIST = 10023; //   获取所有添加的AID的列表
    public static  int ERR_CLEARCAPK = 10024; //   清除CAPK信息失败
    public static  int ERR_CLEARAID = 10025; //   清除AID信息失败

    public static  int ERR_CLEARSCREEN = 10026; //   清除屏幕显示信息失败
    public static  int ERR_SHOWMESSAGE = 10027; //  显示字符串失败
    public static  int ERR_CALLBUZZER = 10028; //  蜂鸣器鸣叫失败
    public static  int ERR_OPERATELIGHT = 10029; //   指示灯闪灭失败
    public static  int ERR_CANCELCMD = 10030; //   取消指令执行

    public static  int ERR_READCARDINFO = 10031; //   获取卡信息失败
    public static  int ERR_ADDSELECTAPPCATION = 10032; //   多应用选择
    /**
     * Numbering skips 10033 here, so the values are not contiguous and cannot be turned into an
     * array index by subtracting 10000.
     */
    public static  int ERR_SECONDISSUANCE = 10034; //   二次处理失败

    public static  int ERR_CALCULATEMAC = 10035; //   计算MAC失败
    public static  int ERR_INPUTPASSWORD = 10036; //   输入密码失败
    public static  int ERR_FIRMWAREUPDATEMODE = 10037; //   进入固件更新模式失败

    /**
     * 10038 is skipped, and this code and the two below it have no MESSAGE_ string, so a caller
     * reporting them has to supply its own text.
     */
    public static  int ERR_LOGOUTMPOS = 10039; //   退出
    public static  int ERR_GETLOGSTATE = 10040; //   获取当前日志状态
    public static  int ERR_DOWNLOADTRACK2KEY = 10041; //   下载磁道密钥
    public static  int ERR_SETTERMINALPARAMS = 10042; //   设置EMV交易终端参数
    /**
     * Distinct from ERR_WAITINGCARDTIMEOUT (20007) in the transaction range; the two compare
     * unequal.
     */
    public static  int ERR_READCARDINFO_TIMEOUT = 10043; //   获取卡信息超时

    public static  int ERR_INCREASEKSN = 10044; //   KSN自加失败
    public static  int ERR_SETLANGUAGE = 10045; //   设置语言类型失败
    public static  int ERR_CHECKCARDSTATE = 10046; //   检测IC卡是否存在失败
    public static  int ERR_GETTRANSPORTSESSIONKEY = 10047; //   获取密钥传输会话失败
    /**
     * 10048 is the highest value in the library range; 10033 and 10038 remain unused by this
     * class.
     */
    public static  int ERR_LOADPUBLICKEY = 10048; //  加载公钥失败

    // 错误信息
    public static String RETURN_MESSAGEERR_MESSAGE = "Message returned by mistake, refer to Message Error List for details!"; // 消息错误
    /**
     * No int field pairs with this message, so it can only be reported alongside a code chosen
     * elsewhere.
     */
    public static String MESSAGE_ERR_AUDIOCONFLICTBLOOTH = "Calling API of BTv2 or BTv4 after calling audio is not allowed"; // 调用蓝牙V2或者蓝牙V4的Api前是否调用过音频Api错误
    public static String RETURN_EXCHANGETIMEOUT_MESSAGE = "Receiving message from device timeout"; //// 应答超时
    public static String RETURN_NODATA_MESSAGE = "Returned data is empty"; // 没有返回任何数据
    public static String RETURN_PARASERERR_MESSAGE = "Error in parsed command"; // 解析错误
    public static String RETURN_EXCHANGEFAILED_MESSAGE = "Fail to send the data"; // 发送命令失败

    public static String MESSAGE_ERR_INPUTPARAMETE = "Error in input parameter!"; // 参数错误
    public static String MESSAGE_ERR_SEARCHDEVICETIMEOUT = "Search for device timeout"; // 搜索蓝牙设备超时
    public static String MESSAGE_ERR_CONNECTDEVICE_BLUETOOTH_FAILED = "Fail to connect Bluetooth"; // 连接蓝牙设备出现异常
    public static String MESSAGE_ERR_CONNECTDEVICE_USB_FAILED = "Fail to connect USB"; // 连接USB失败
    public static String MESSAGE_ERR_BTDISCONNECTED = "Fail to disconnect device"; // 关闭连接设备失败

    public static String MESSAGE_ERR_GETDEVICE_INFO = "Fail to obtain device information"; // 获取设备信息失败
    /**
     * Text for ERR_ISLOADKEY_INFO (10013); the field prefix is spelled MESSGAE_, so a search for
     * MESSAGE_ERR_ISLOADKEY finds nothing.
     */
    public static String MESSGAE_ERR_ISLOADKEY_INFO = "Fail to obtain key loading status"; // 获取加载密钥情况失败
    public static String MESSAGE_ERR_GETTIME = "Fail to obtain terminal date and time"; // 获取时间失败
    public static String MESSAGE_ERR_SETTIME = "Fail to set terminal date and time"; // 设置时间失败
    public static String MESSAGE_ERR_SETPARAM = "Error in transaction data written in"; // 设置交易数据失败

    public static String MESSAGE_ERR_GETPARAM = "Fail to obtain transaction data"; // 获取交易数据失败
    public static String MESSAGE_ERR_LOADMAINKEY = "Fail to load main key"; // 加载主密钥失败
    public static String MESSAGE_ERR_LOADWORKINGKEY = "Fail to load working key"; // 加载工作密钥失败
    public static String MESSAGE_ERR_LOADIPEK = "Fail to load IPEK"; // 加载IPEK密钥失败
    public static String MESSAGE_ERR_ADDAID = "Fail to add AID"; // AID添加失败

    public static String MESSAGE_ERR_ADDCAPK = "Fail to add CAPK"; // CAPK添加失败
    public static String MESSAGE_ERR_GETADDAIDINFOLIST = "Fail to query AID information"; // 获取所有添加的AID的列表
    public static String MESSAGE_ERR_CLEARCAPK = "Fail to clear CAPK information"; // 清除CAPK信息失败
    public static String MESSAGE_ERR_CLEARAID = "Fail to clear AID information"; // 清除AID信息失败
    public static String MESSAGE_ERR_CLEARSCREEN = "Fail to clear screen display"; // 清除屏幕显示信息失败

    public static String MESSAGE_ERR_SHOWMESSAGE = "Fail to display string"; //  显示字符串失败
    public static String MESSAGE_ERR_CALLBUZZER = "Fail to buzz buzzer"; // 蜂鸣器鸣叫失败
    public static String MESSAGE_ERR_OPERATELIGHT = "Fail to flash indicator light"; //// 指示灯闪灭失败
    public static String MESSAGE_ERR_CANCELCMD = "Fail to cancel command"; //// 取消指令执行
    public static String MESSAGE_ERR_READCARDINFO = "Fail to obtain card information"; // 获取卡信息失败

    public static String MESSAGE_ERR_ADDSELECTAPPCATION = "Fail to set multi-application"; //// 多应用选择
    public static String MESSAGE_ERR_INPUTPASSWORD = "Fail to input PIN"; //// 输入密码失败
    public static String MESSAGE_ERR_SECONDISSUANCE = "Second issuance failure"; ////二次处理失败
    public static String MESSAGE_ERR_CALCULATEMAC = "Fail to calculate MAC"; //// 计算MAC失败
    public static String MESSAGE_ERR_FIRMWAREUPDATEMODE = "Fail to update firmware"; ////  进入固件更新模式失败

    public static String MESSAGE_ERR_SETTERMINALPARAMS = "Fail to set EMV terminal parameter"; // 设置EMV交易终端参数
    public static String MESSAGE_ERR_READCARDINFO_TIMEOUT = "Card information obtaining timeout"; // 获取卡信息超时
    public static String MESSAGE_ERR_INCREASEKSN = "Fail to increase KSN"; // KSN自加失败
    public static String MESSAGE_ERR_SETLANGUAGE = "Fail to set language"; // 设置语言失败
    public static String MESSAGE_ERR_CHECKCARDSTATE = "Fail to check card state"; // 检测IC卡是否存在失败

    public static String MESSAGE_ERR_GETTRANSPORTSESSIONKEY = "Fail to get Transport Session key"; //   获取密钥传输会话失败
    /**
     * The text ends with a space, so an equals comparison against the same words without it is
     * false.
     */
    public static String MESSAGE_ERR_LOADPUBLICKEY = "Fail to load public key ";  //  加载公钥失败



    // 交易错误信息返回码和错误信息
    public static  int ERR_APINOTSUPPORTED = 20000; //  接口不支持
    /**
     * 20001 is skipped between ERR_APINOTSUPPORTED and this code.
     */
    public static  int ERR_IC_CARDREMOVED = 20002; //   交易过程中IC卡移除
    public static  int ERR_IC_INVALIDICCARD = 20003; //   IC卡无效

    public static  int ERR_IC_TERMINATED = 20004; //   IC卡交易终止
    public static  int ERR_DEVICEBUSY = 20005; //   设备忙不能发送命令
    public static  int ERR_DEVICENOTCONNECTED = 20006; //   设备没有连接
    public static  int ERR_WAITINGCARDTIMEOUT = 20007; //   等待刷卡超时
    /**
     * Numbering jumps from 20007 to 20014, leaving 20008 to 20013 unused here.
     */
    public static  int ERR_CANCEL = 20014; //   用户取消

    public static  int ERR_TIMEOUT = 20015; //   超时退出


    public static String MESSAGE_ERR_APINOTSUPPORTED = "API not supported"; //  接口不支持
    public static String MESSAGE_ERR_IC_CARDREMOVED = "Transaction failed as IC card was removed during the process"; //////  IC卡交易被移除
    /**
     * No ERR_IC_TIMEOUT code exists to pair with this text; the transaction range defines only
     * ERR_WAITINGCARDTIMEOUT (20007) and ERR_TIMEOUT (20015) for timeouts.
     */
    public static String MESSAGE_ERR_IC_TIMEOUT = "IC card transaction timeout"; //// IC卡交易超时
    public static String MESSAGE_ERR_IC_INVALIDICCARD = "Invalid IC card"; //// 无效IC卡
    public static String MESSAGE_ERR_IC_TERMINATED = "IC card transaction failure"; //// IC卡交易终止

    public static String MESSAGE_ERR_DEVICEBUSY = "Device is busy, unable to receive commands"; //// 设备正忙不能发送命令
    public static String MESSAGE_ERR_DEVICENOTCONNECTED = "Device not connected"; // 设备没有连接
    public static String MESSAGE_ERR_WAITINGCARDTIMEOUT = "Wait for card timeout"; // 等待刷卡超时
    public static String MESSAGE_ERR_CANCEL = "Canceled by the user"; // 用户取消
    public static String MESSAGE_ERR_TIMEOUT = "Timeout, exit"; // 超时退出

}
