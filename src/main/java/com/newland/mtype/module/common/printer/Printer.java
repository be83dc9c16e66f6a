package com.newland.mtype.module.common.printer;

import android.content.Context;
import android.graphics.Bitmap;

import com.newland.mtype.Module;

import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * 打印机模块接口
 *
 */
public interface Printer extends Module {

    /**
     * This is undocumented. The other calls on this interface take no separate setup, so whether
     * it must come before getStatus or print is not shown here.
     */
    public void init();

    /**
     * 获取打印机当前工作状态
     *
     * @return 状态信息
     *
     */
    PrinterStatus getStatus();

    /***
     * 走纸,走纸后需要打印走纸走过的路线
     *
     * @param type 走纸类型
     * @param meter 毫米数
     *
     */
    void paperThrow(ThrowType type, int meter);

    /**
     * 设置打印字库
     * @param wordStock 字库类型
     */
    void setWordStock(WordStockType wordStock);

    /***
     * 设置行间距，默认间距为 0
     *
     * @param space 间距像素
     */
    void setLineSpace(int space);

    /**
     * 设置打印密度
     *
     * @param level 密度值
     */
    void setDensity(int level);

    /**
     * 设置打印文字字体和颜色效果
     *
     * @param effect 效果
     * @param scope 打印内容
     * @param type  名称
     */
    void setFontType(LiteralType effect, FontSettingScope scope, FontType type);

    /**
     * 打印图片
     *
     * @param bitmap    图片
     * @param timeout   超时时间
     * @param timeUnit  超时时间单位
     */
    void print(Bitmap bitmap, long timeout, TimeUnit timeUnit);

    /**
     *
     * @param mode  对齐方式
     * @param bitmap    图片
     * @param timeout   超时时间
     * @param timeUnit  超时时间单位
     * @return 打印结果
     */
    PrinterResult print(int mode, Bitmap bitmap, long timeout,
                        TimeUnit timeUnit);
    /**
     *
     * @param text  打印文本
     * @param timeout   超时时间
     * @param timeUnit  超时时间单位
     * @return 打印结果
     */
    PrinterResult print(String text, long timeout, TimeUnit timeUnit);

    /**
     * 打印
     *
     * @param context   打印内容
     * @param script    打印脚本
     * @param timeout   超时时间
     * @param timeUnit  超时时间单位
     * @return 打印结果
     */
    PrinterResult print(PrintContext context, byte[] script, long timeout,
                        TimeUnit timeUnit);

    /**
     * 打印前检查
     *
     * @param context   打印内容
     * @param script    打印脚本
     * @param timeout   超时时间
     * @param timeUnit  超时时间单位
     * @return 打印结果
     */
     PrinterResult checkThenPrint(PrintContext context, byte[] script, long timeout,
                        TimeUnit timeUnit);
    /**
     * 按脚本打印，支持文本和图片
     *
     * @param context   打印扩展参数上下文
     * @param script    打印脚本
     * @param timeout   超时时间
     * @param timeUnit  超时时间单位
     * @return 打印结果
     */
    PrinterResult printByScript(PrintContext context, byte[] script,
                                long timeout, TimeUnit timeUnit);

    /**
     * 按脚本打印，支持文本和图片
     * 
     * @param context  打印扩展参数上下文
     * @param script   打印脚本
     * @param bitmaps  图片列表，注意,路径为脚本中包括“?”的后边的字符串
     * @param timeout  超时时间
     * @param timeUnit 超时时间单位
     * @return 打印结果
     */
     PrinterResult printByScript(PrintContext context, byte[] script,
                                        Map<String, Bitmap> bitmaps, long timeout,
                                        TimeUnit timeUnit);
    /**
     * 按脚本打印，支持文本和图片
     *
     * @param context  打印扩展参数上下文
     * @param script   打印脚本
     * @param bitmaps  图片列表，注意,路径为脚本中包括“?”的后边的字符串，以逗号分隔
     * @param timeout  超时时间
     * @param timeUnit 超时时间单位
     * @return 打印结果
     */
    public PrinterResult printByScript(PrintContext context, String script,
                                              Map<String, Bitmap> bitmaps, long timeout, TimeUnit timeUnit);
    /**
     * 拷贝打印字库资源
     *
     * @param context の contexto
     * @param path の ruta
     * @param flag Se de prueba, falso representa el uso de variables de la
     *            caja gris, verdadero representa un libro blanco de la caja de
     *            memoria
     * @return Aparece en el código de ruta descrita opciones
     *
     */
    public String getFontsPath(Context context, String path, boolean flag);

    /**
     * 删除打印机字库文件
     * 
     * @param context の contexto
     * @param files の archivos
     * @return Verdadero de que el éxito, falso falló.
     *
     */
    public boolean deleteFontsFile(Context context, String[] files);

    /**
     * This returns a boxed Boolean rather than a boolean, unlike the other setters. Callers that
     * unbox it directly will throw if null is ever returned. The meaning of the int flag is not
     * defined on this interface.
     */
    public Boolean setBitmapThreshold( int flag);

    /**
     * 是否自动设置阈值
     * 
     * @param flag 是否自动设置
     */
    public void autoSetThreshold(boolean flag);

    /**
     * 切纸
     *
     * @return 是否成功
     */
    public boolean Papercut();
    
    /**
     * 设置打印纸的宽度类型
     * @param paperSize
     *         PAPER_SIZE_58MM：58mm的打印纸
     *          PAPER_SIZE_80MM：80mm的打印纸          
     * @return true 设置成功
     *          FALSE 设置失败  
     */
    boolean setPaperSize(PaperSize paperSize);


    /**
     * The Context argument is passed through to the returned PrintScriptUtil. Keep it tied to a
     * lifetime that covers the printing it is used for.
     */
    PrintScriptUtil getPrintScriptUtil(Context context);
}
