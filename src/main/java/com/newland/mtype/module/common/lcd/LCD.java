package com.newland.mtype.module.common.lcd;

import com.newland.mtype.Module;
import com.newland.mtype.module.common.lcd.menu.Menu;
import com.newland.mtype.module.common.lcd.menu.MenuRoot;

import java.util.concurrent.TimeUnit;

/**
 * 液晶显示接口
 * 
 */
public interface LCD extends Module {

	/**
	 * 清屏
	 */
	void clearScreen();

	/**
	 * 设置封装写数据接口的write操作的刷新方式。
	 * 
	 * @param type
	 */
	void setDisplayType(DispType type);

	/**
	 * 设置{@link #draw(Picture picture)} 以及
	 * {@link #draw(String str)}的刷新类型
	 * 
	 * @param type
	 */
	void setFlushType(FlushType type);

	/**
	 * 移动光标位置
	 * 
	 * <pre>
	 *         只有在{@link #setDisplayType(DispType)}
	 * 				为DispType.NORMAL时才可使用
	 * </pre>
	 * 
	 * @param p
	 */
	void setCursorPosition(Point p);

	/**
	 * 获取当前光标所在位置
	 * 
	 * @return
	 */
	Point getCursorPosition();

	/**
	 * 获取lcd显示参数对象
	 */
	LCDClass getLCDClass();

	/**
	 * 将图片保存到picture图层上。这一步并不会马上显示到屏幕上，需要调用 {@link #flush()}
	 * 才会刷图片到屏幕上。
	 * 
	 * @param picture
	 */
	void draw(Picture picture);

	/**
	 * 刷图片显示到屏幕
	 */
	void flush();

	/**
	 * 打开背光
	 */
	void enableBackgroundLight();

	/**
	 * 关闭背光
	 */
	void disableBackgroundLight();

	/**
	 * 获取该平台封装写数字型接口的单个字允许写入的最大字体的像素点。 从第{@link Point#PointX PointX}个像素点
	 * 第{@link Point#PointY PointY}个像素点开始编辑。 注：（{@link Point#PointY PointY}）为光标的Y坐标
	 */
	FontSize getFontSize();

	/**
	 * 设置正常字体颜色
	 * 
	 * 
	 * @param color
	 */
	void setNormalWordsColor(Color color);

	/**
	 * 设置反显字体颜色
	 * 
	 * 
	 * @param color
	 */
	void setReversalWordsColor(Color color);

	/**
	 * 设置反显字体背景区域颜色
	 * 
	 * 
	 * @param color
	 */
	void setReversalBackgroundColor(Color color);

	/**
	 * 基于{@link #setDisplayType(DispType)}。<br>
	 * DispType为NORMAL时使用{@link #setCursorPosition}方法指定起始光标位置 。<br>
	 * DispType为CENTRE时居中显示。
	 * <p>
	 * 空格、回车符等控制字符可正常打印， 其中'\r'为回车。
	 * 如果显示区域满则会自动清空重新打印，多个换行符在显示的内容中会有体现。
	 * 
	 * @param str
	 */
	void draw(String str);

	/**
	 * 显示一定时间后清除
	 *
	 * @param str
	 * @param time
	 */
	void drawWithinTime(String str, int time);

	/**
	 * 显示二级菜单
	 * @param menuRoot
	 * @param time
	 * @param unit
	 * @return
	 */
	Menu showMenu(MenuRoot menuRoot, long time, TimeUnit unit);

	/**
	 * 设置主屏界面内容，显示在 10-203 之间
	 *
	 * @param text
	 */
	void setMainScreenText(byte[] text);
    /**
     * 设置蓝牙设备名称，显示在 190-203 之间
     *
     * @param name
     */
    void setBluetoothName(byte[] name);
}
