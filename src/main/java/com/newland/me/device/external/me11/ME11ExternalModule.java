package com.newland.me.device.external.me11;

import com.newland.me.command.emv.GetLastCardReadTypeCommand;
import com.newland.mtype.ModuleType;
import com.newland.mtypex.AbstractDeviceModule;
import com.newland.mtypex.BaseDevice;

/**
 * The extended module "ME11_EXTERNAL" of an ME-series device: what the terminal knows beyond the
 * standard modules, here which readers found the last card.
 */
public class ME11ExternalModule extends AbstractDeviceModule {

	public ME11ExternalModule(BaseDevice owner) {
		super(owner);
	}

	/**
	 * The readers of the last card read: COMMON_SWIPER, COMMON_ICCARD, COMMON_RFCARD; empty when no
	 * card was read.
	 */
	public ModuleType[] getLastCardReadTypes() {
		byte[] readers = execute(new GetLastCardReadTypeCommand()).getReaders();
		// A missing reader list gives an empty array, as does an empty one.
		if (readers == null) {
			return new ModuleType[0];
		}
		ModuleType[] types = new ModuleType[readers.length];
		// One entry per code byte, in the order the terminal sent them.
		for (int i = 0; i < readers.length; i++) {
			switch (readers[i]) {
			case 0x01:
				types[i] = ModuleType.COMMON_SWIPER;
				break;
			case 0x02:
				types[i] = ModuleType.COMMON_ICCARD;
				break;
			case 0x03:
				types[i] = ModuleType.COMMON_RFCARD;
				break;
			default:
				// One unknown code fails the whole call; no partial array is returned.
				throw new IllegalArgumentException("unknown reader code " + readers[i]);
			}
		}
		return types;
	}

	@Override
	public boolean isStandardModule() {
		return false;
	}

	@Override
	public ModuleType getStandardModuleType() {
		return null;
	}

	@Override
	public String getExModuleType() {
		return "ME11_EXTERNAL";
	}
}
