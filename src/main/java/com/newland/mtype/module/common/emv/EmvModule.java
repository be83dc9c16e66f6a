package com.newland.mtype.module.common.emv;

import android.content.Context;

import com.newland.mtype.Module;
import com.newland.mtype.module.common.emv.level2.EmvExtCardReaderListener;
import com.newland.mtype.module.common.emv.level3.EmvLevel3ControllerListener;

import java.util.List;

/**
 * EMV, pboc, qpboc逻辑处理接口 提供EMV 接口管理 以及对应的 交易执行控制器获取
 */
public interface EmvModule extends Module {

    /**
     * 初始化 Emv模块
     *
     * @param paramContext 上下文
     */
    void initEmvModule(Context paramContext);

    /**
     * 根据RID 删除已存在的CA公钥 如果CA公钥已经存在
     * @param rid 发卡行标识
     * @return true 成功
     */
    boolean clearCAPublicKeyByRid(byte[] rid);

    /**
     * 清空设备内部存储的所有证书
     * @return true 成功
     */
    boolean clearAllCAPublicKey();

    /**
     * 删除指定证书（支持新应用协议）
     * [重要]须level-2模块之后才支持
     * @param rid 发卡行标识
     * @return true 成功
     */
    boolean deleteCAPublicKey(byte[] rid, int index);

    /**
     * 查询指定的CA公钥列表
     * [重要]须level-2模块之后才支持
     * @param rid: 发卡行标识
     * @param index: 公钥索引
     * @return 标识 Rid 和  标识 Index 的公钥
     */
    CAPublicKey fetchSpecifiedCAPublicKey(byte[] rid, int index);

    /**
     * 下载CA公钥
     *
     * @param rid 发卡行标识
     * @param pubKey CA公钥
     * @return 操作结果
     * @deprecated 使用 {@link #addCAPublicKeyWithDataSource(byte[])}
     * @see CAPublicKey
     */
    @Deprecated
    boolean addCAPublicKey(byte[] rid, CAPublicKey pubKey);

    /**
     * 下载CA公钥 (数据源支持兼容双模式，兼容老的TLV和新的模型数据格式)
     * [重要]须level-2模块之后才支持
     * @param dataSource 数据源
     * @return true 成功
     */
    boolean addCAPublicKeyWithDataSource(byte[] dataSource);

    /**
     * 获取所以CA公钥信息
     *
     * @return 获取所有 CA 的信息
     */
    List<CAPublicKey> fetchAllCAPublicKey();

    /**
     * 删除所有终端AID参数
     *
     * @return 操作结果
     */
    boolean clearAllAID();

    /**
     * 终端设置AID参数
     *
     * @param aidConfig AID参数
     * @return 设置结果
     * @deprecated 使用 {@link #addAIDWithDataSource(byte[])}
     */
    @Deprecated
    boolean addAID(AIDConfig aidConfig);

    /**
     * 终端设置AID参数  (数据源支持兼容双模式，兼容老的TLV和新的模型数据格式)
     * [重要]须level-2模块之后才支持
     * @param dataSource TLV格式
     * @return true 成功
     */
    boolean addAIDWithDataSource(byte[] dataSource);

    /**
     * 删除指定AID参数
     * @param aid 保存时的AID 标识
     * @return 操作结果
     */
    boolean deleteAID(byte[] aid);


    /**
     * 查询指定的AID参数
     * @param aidData 保存时的AID 标识
     * @return AID参数
     */
    AIDConfig fetchSpecifiedAID(byte[] aidData);

    /**
     * 查询所有AID参数
     *
     * @return 返回所有AID
     */
    List<AIDConfig> fetchAllAID();
    /**
     * 终端设置mrchntParam和trmnlParam参数
     *
     * @param config 终端参数
     * @return 设置结果
     */
    boolean setTrmnlParams(TerminalConfig config);

    /**
     * 设置联机密码输入控制
     *
     * @param config
     */
    void setOnlinePinConfig(OnlinePinConfig config);

    /**
     * 设置PBOC的交易过程中的数据加密配置
     *
     * @param config
     */
    void setPBOCEncryConfig(PBOCEncryConfig config);

    /**
     * 多应用选择标志。
     *
     * @param flag
     */
    void setMuitiAppSelectFlag(byte flag);

    /**
     * 获取PBOC或EC交易控制器，用于执行IC卡交易
     *
     * @param listener 交易监听
     * @return 返回交易控制器
     */
    EmvTransController getEmvTransController(EmvControllerListener listener);

    /**
     * 获取pboc protocol layer 交易历史
     *
     * @return 交易记录列表
     */
    List<PbocTransLog> fetchPbocLog();

    /**
     * 获取quickpboc protocol layer 交易历史
     *
     * @return 交易记录列表
     */
    List<EcTransLog> fetchEcLog();

    /**
     * 获取IC / 深圳通卡账号信息
     *
     * @return 当前 IC / 深圳通的主账号和账户信息
     */
    EmvCardInfo getAccountInfo();

    /**
     * 取出卡内标记位的值
     *
     * @param paramInt 需要取出的标签
     * @return 对应参数的返回数据
     */
    byte[] getEmvData(int paramInt);

    /**
     * 设置CTLS卡交易的条件,opt一种是设置低磁，普通高磁，peneq，pboc (取前两位有效)
     *
     * @param opt
     * @param data
     * @return true 成功
     */
    boolean setEmvData(int opt, byte[] data);

    /**
     * 获取PBOC或EC交易控制器
     *
     * @param timeout  等待寻卡时间
     * @param listener 读卡监听
     * @return 返回交易控制器
     */
    EmvTransController getEmvExtController(int timeout, EmvExtCardReaderListener listener);

    /**
     * 获取指定 Tag 值
     *
     * @param paramArrayOfInt 期望获取的 TAG 数组
     * @return 期望获取 Tag 及其对应的值
     */
    String fetchEmvData(int[] paramArrayOfInt);

    /**
     * 获取IC卡数据
     */
    byte[] getICCdata(int i);

    /**
     * 设置电子现金、电子钱包模式 (scrpt模式或者legacy模式)
     *
     * @param mode 传入新的模式
     */
    void setWorkingMode(EmvWorkingMode mode);

    /**
     * 判断需要获取的 TAG 值 在当前库支持范围之内
     *
     * @param paramInt 需要获取的 TAG
     * @return 标签支持情况
     * @deprecated 根据硬件设备决定， 应用不可见
     */
    @Deprecated
    EmvTagRef getSystemSupportTagRef(int paramInt);

    /**
     * 获取查询用的交易控制器
     */
    EmvTransController getEmvQueryController(EmvControllerListener paramEmvControllerListener);

    /**
     * 非EMV03项支持终端参数设置方式
     *
     * @param paramEpParam 自定义的参数内容
     */
    void setEpParam(EpParam paramEpParam);


    // 外扩Level3的时候采用的方式

    /**
     * Level3 方式进行IC 卡读取
     *
     * @param paramEmvLevel3ControllerListener 交易监听
     * @param paramBoolean                     是否需要手动将其控制为非接触式 false 由业务方主动调用 <b>动态 orderidd 拉取接口</b>进行控制
     * @return Level3方式的交易控制器
     */
    EmvTransController getEmvLevel3TransController(
            EmvLevel3ControllerListener paramEmvLevel3ControllerListener,
            boolean paramBoolean);
}
