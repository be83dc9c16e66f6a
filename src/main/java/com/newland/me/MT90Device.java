/*
 * Device that adds a barcode scanner module to the inherited modules map in initModules and caps
 * packets at 1024 bytes.
 */
package com.newland.me;

import com.newland.me.module.barcodescanner.BarcodeScannerModule;
import com.newland.mtype.ModuleType;
import com.newland.mtypex.conn.DeviceConnection;

public class MT90Device extends AbstractMESeriesDevice {

	public MT90Device(DeviceConnection conn) {
		super(conn);
		initModules();
	}

	@Override
	protected void initModules() {
		modules.put(ModuleType.COMMON_BARCODESCANNER,
				new BarcodeScannerModule(this));
	}

	@Override
	public int getMaxPacketSize() {
		return 1024;
	}
}
