package com.newland.mtype.module.common.printer;

import android.graphics.Bitmap;

import com.newland.mtype.Module;

import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Title:打印机模块接口<br>
 * Description: 打印机模块接口 <br>
 */
public interface Printer extends Module {
    /**
     * 打印机初始化，用于打印机去异常、恢复工厂参数等操作。
     * <br/><b>注:</b>此API内部会auto sleep 100ms，以等待打印机模块初始完毕
     */
    public void init();

    /**
     * 返回打印机当前状态
     *
     * @return 打印机当前状态
     */
    public PrinterStatus getStatus();

    /**
     * 走纸
     *
     * @param throwtype 走纸类型
     * @param nStep     走纸距离,此参数只对匀速走纸有效
     */
    public void paperThrow(ThrowType throwtype, int nStep);

    /**
     * 设置字库
     *
     * @param wordStockType 字库类型
     */
    public void setWordStock(WordStockType wordStockType);

    /**
     * 设置行间距(1-10)
     *
     * @param space 行间距
     */
    public void setLineSpace(int space);

    /**
     * 设置打印机的打印浓度(1-15)
     *
     * @param nLevel 打印浓度
     */
    public void setDensity(int nLevel);

    /**
     * 设置打印字体类型
     *
     * @param literalType     字符类型
     * @param fontSettingType 字符大小
     * @param fontType        字体类型
     */
    public void setFontType(LiteralType literalType,
                            FontSettingScope fontSettingType, FontType fontType);

    /**
     * 打印图像, 图像宽度限制为384个像素点，超出宽度会被打印机截取 <br/>
     * <b>注：</b> <li>因为E680和S55打印机分辨率不同，请参考《Android应用开发指南》中"图片打印"章节关于图片 制作的要求 。 <li>打印对时间消耗较大，
     * 当打印图片为整版无间隔时，E680 在2天内， 请关闭打印机等待 20分钟； S55 在1天内，请关闭打印机等待 20分钟。
     *
     * @param data 图像数据
     */
    public void print(Bitmap data, long time, TimeUnit unit);

    /**
     * 打印图片
     *
     * @param align:  1 居中 2 有  3 左 4 自定义
     * @param data 图片数据
     * @param time
     * @param unit
     */
    public PrinterResult print(int align, Bitmap data, long time, TimeUnit unit);
    /**
     * 打印一个字符串
     *
     * @param msg
     *            字符串的GBK编码数据
     */
    public PrinterResult print(String msg, long time, TimeUnit unit);

    /**
     * 打印指令序列
     *
     * @param pageset 链表指针
     * @param data 打印指令数据
     */
    public PrinterResult print(PrintContext pageset, byte[] data, long time, TimeUnit unit);

    /**
     * 预先识别数据是否合法，然后再打印
     *
     * @param pageset 链表指针
     * @param data 打印指令数据
     */
    public PrinterResult checkThenPrint(PrintContext pageset, byte[] data, long time, TimeUnit unit);

    /**
     * 脚本模式 该命令将按照指定脚本的格式要求，对传入的输入进行解析，最终按照脚本中设定的格式输出结果。
     *
     * @param data 脚本数据，GBK编码
     */
    public PrinterResult printByScript(PrintContext pageset, byte[] data, long time, TimeUnit unit);

    /**
     * 同上接口，只是支持在打印过程中配置一些图片模板，多张图片模板之间逗号分隔。模板位图需要传递入key-value，value是bitmap位图，并且调用本接口 前必需先关闭对应的denso打印机后台服务 <br/>
     * 示例：{a=android.graphics.Bitmap@450e93a0, b=android.graphics.Bitmap@450eacf0} <br/>
     *
     * @param bmpTemplate 它包含一对key-value，key是用户自定义在脚本中使用的变量名a，b等，value是bitmap位图
     */
    public PrinterResult printByScript(PrintContext pageset,
							 byte[] data, final Map<String, Bitmap> bmpTemplate, long time, TimeUnit unit);

    
    /**
     * 自动式设置打印黑白阈值 <br>
     * 注： 对于固件支持的机型（N900、S78），阈值数据由算法的返回赋值，而对于不支持的机型，此接口会返回false。<br>
     */
    public Boolean setBitmapThreshold(int threshold);
    
    
    /**
     * 自动设置打印阈值<br>
     *
     */
    public void autoSetThreshold(boolean threshold);
    
}
