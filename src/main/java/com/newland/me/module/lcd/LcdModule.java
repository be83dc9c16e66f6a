/*
 * Forwards display requests to the terminal without keeping any state here, so calls can be made
 * in any order. Clearing, drawing text, flushing, the backlight, the display and flush types, the
 * main screen text and the Bluetooth name each build their own command and pass it to the
 * inherited execute. Cursor, font, colour, picture, LCD class and menu requests throw
 * UnsupportedOperationException before sending anything, so callers must stay with the text
 * operations.
 */
package com.newland.me.module.lcd;

import com.newland.me.command.lcd.BackgroundLightCommand;
import com.newland.me.command.lcd.ClearScreenCommand;
import com.newland.me.command.lcd.DrawCommand;
import com.newland.me.command.lcd.DrawWithinTimeCommand;
import com.newland.me.command.lcd.FlushCommand;
import com.newland.me.command.lcd.SetBluetoothNameCommand;
import com.newland.me.command.lcd.SetDisplayTypeCommand;
import com.newland.me.command.lcd.SetFlushTypeCommand;
import com.newland.me.command.lcd.SetMainScreenTextCommand;
import com.newland.mtype.ModuleType;
import com.newland.mtype.module.common.lcd.Color;
import com.newland.mtype.module.common.lcd.DispType;
import com.newland.mtype.module.common.lcd.FontSize;
import com.newland.mtype.module.common.lcd.LCDClass;
import com.newland.mtype.module.common.lcd.Picture;
import com.newland.mtype.module.common.lcd.Point;
import com.newland.mtype.module.common.lcd.menu.Menu;
import com.newland.mtype.module.common.lcd.menu.MenuRoot;
import com.newland.mtype.module.common.lcd.FlushType;
import com.newland.mtype.module.common.lcd.LCD;
import com.newland.mtypex.AbstractDeviceModule;
import com.newland.mtypex.BaseDevice;

import java.util.concurrent.TimeUnit;

/**
 * The terminal's display: each operation is one command to the terminal.
 */
public class LcdModule extends AbstractDeviceModule implements LCD {

	public LcdModule(BaseDevice owner) {
		super(owner);
	}

	/**
	 * Reports this as the standard LCD module; getExModuleType answers null because there is no
	 * extended type name.
	 */
	@Override
	public boolean isStandardModule() {
		return true;
	}

	@Override
	public ModuleType getStandardModuleType() {
		return ModuleType.COMMON_LCD;
	}

	@Override
	public String getExModuleType() {
		return null;
	}

	@Override
	public void clearScreen() {
		execute(new ClearScreenCommand());
	}

	@Override
	public void setDisplayType(DispType type) {
		execute(new SetDisplayTypeCommand(type));
	}

	@Override
	public void setFlushType(FlushType type) {
		execute(new SetFlushTypeCommand(type));
	}

	@Override
	public void flush() {
		execute(new FlushCommand());
	}

	/**
	 * One command class serves both backlight calls: true turns the light on here, and false turns
	 * it off below.
	 */
	@Override
	public void enableBackgroundLight() {
		execute(new BackgroundLightCommand(true));
	}

	@Override
	public void disableBackgroundLight() {
		execute(new BackgroundLightCommand(false));
	}

	@Override
	public void draw(String str) {
		execute(new DrawCommand(str));
	}

	/**
	 * The time is handed to the command unchanged, so its unit and range are whatever
	 * DrawWithinTimeCommand defines.
	 */
	@Override
	public void drawWithinTime(String str, int time) {
		execute(new DrawWithinTimeCommand(str, time));
	}

	/**
	 * The bytes go to the command exactly as given, so the caller chooses their encoding; the same
	 * holds for setBluetoothName.
	 */
	@Override
	public void setMainScreenText(byte[] text) {
		execute(new SetMainScreenTextCommand(text));
	}

	@Override
	public void setBluetoothName(byte[] name) {
		execute(new SetBluetoothNameCommand(name));
	}

	/** The display is driven with text only: the graphic operations are not supported. */
	@Override
	public void setCursorPosition(Point p) {
		throw new UnsupportedOperationException("not supported yet!");
	}

	/**
	 * Like every graphic operation below, this throws at once and never reaches the terminal.
	 */
	@Override
	public Point getCursorPosition() {
		throw new UnsupportedOperationException("not supported yet!");
	}

	@Override
	public LCDClass getLCDClass() {
		throw new UnsupportedOperationException("not supported yet!");
	}

	@Override
	public void draw(Picture picture) {
		throw new UnsupportedOperationException("not supported yet!");
	}

	@Override
	public FontSize getFontSize() {
		throw new UnsupportedOperationException("not supported yet!");
	}

	@Override
	public void setNormalWordsColor(Color color) {
		throw new UnsupportedOperationException("not supported yet!");
	}

	@Override
	public void setReversalWordsColor(Color color) {
		throw new UnsupportedOperationException("not supported yet!");
	}

	@Override
	public void setReversalBackgroundColor(Color color) {
		throw new UnsupportedOperationException("not supported yet!");
	}

	/**
	 * The exception is thrown before time and unit are used, so the caller never waits.
	 */
	@Override
	public Menu showMenu(MenuRoot menuRoot, long time, TimeUnit unit) {
		throw new UnsupportedOperationException("not supported yet!");
	}
}
