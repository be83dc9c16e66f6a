/*
 * Device that registers its own set of standard modules plus three extended modules, named
 * "RFCARD", "USB_SERIAL" and "EMV_INNERLEVEL2", into maps inherited from AbstractMESeriesDevice,
 * and caps packets at 4000 bytes. The external PIN input module and all three extended modules are
 * given the object returned by BarcodeScannerModule.getSharedState(), so they all work on that
 * same state. The maps are filled once, from the constructor.
 */
package com.newland.me;

import com.newland.me.module.barcodescanner.BarcodeScannerModule;
import com.newland.me.module.cardreader.CardReaderModule;
import com.newland.me.module.pinpad.ExternalPinInputImpl;
import com.newland.me.module.security.K21SecurityModuleImpl;
import com.newland.mtype.ModuleType;
import com.newland.mtypex.conn.DeviceConnection;

public class NSInSecureDevice extends AbstractMESeriesDevice {

	public NSInSecureDevice(DeviceConnection conn) {
		super(conn);
		// initModules runs after super(conn), so the inherited maps exist before they are filled.
		initModules();
	}

	@Override
	protected void initModules(){
		modules.put(ModuleType.COMMON_BARCODESCANNER, new BarcodeScannerModule(this));
		modules.put(ModuleType.COMMON_CARDREADER, new CardReaderModule(this));
		// The external PIN input module is given the state shared with the barcode
		// scanner module.
		modules.put(ModuleType.COMMON_PININPUT, new com.newland.pin.PinInputModule(this));
		modules.put(ModuleType.COMMON_SWIPER, new com.newland.swipe.track.Sm4TrackSwiper(this));
		modules.put(ModuleType.COMMON_ICCARDREADER, new com.newland.me.iccard.ICCardReaderModule(this));
		modules.put(ModuleType.COMMON_SECURITY, new K21SecurityModuleImpl(this));
		modules.put(ModuleType.COMMON_RFCARDREADER,
				new com.newland.me.module.rfcard.K21RFCardModuleImpl(this));
		modules.put(ModuleType.COMMON_PRINTER, new com.newland.printer.PrinterModule(this));
		modules.put(ModuleType.COMMON_BUZZER, new com.newland.me.module.buzzer.BuzzerModule(this));
		modules.put(ModuleType.COMMON_SM, new com.newland.core.module.sm.SmModule(this));
		// The external PIN input is registered under EXTERNAL_PININPUT, separate from
		// COMMON_PININPUT, and gets the shared state from the static accessor on
		// BarcodeScannerModule.
		modules.put(ModuleType.EXTERNAL_PININPUT, new ExternalPinInputImpl(this, BarcodeScannerModule.getSharedState()));
		modules.put(ModuleType.COMMON_INDICATOR_LIGHT, new com.newland.me.module.light.IndicatorLightModule(
				this));
		// Extended modules are looked up by these exact strings; each of the three gets the same
		// shared state as the external PIN input.
		exModules.put("RFCARD", new com.newland.me.module.externalrfcard.ExternalPinpadRfCard(this,
				BarcodeScannerModule.getSharedState()));
		exModules.put("USB_SERIAL", new com.newland.me.serial.SerialModuleImpl(this, BarcodeScannerModule.getSharedState()));
		exModules.put("EMV_INNERLEVEL2", new com.newland.me.emv.trans.EmvInnerLevel2Module(this, BarcodeScannerModule.getSharedState()));
	}

	@Override
	public int getMaxPacketSize() {
		return 4000;
	}
}
