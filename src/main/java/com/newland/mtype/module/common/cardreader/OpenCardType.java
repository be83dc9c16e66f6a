package com.newland.mtype.module.common.cardreader;

import com.newland.mtype.ModuleType;

/**
 * A reader {@link CardReader#openCardReader} can open.
 */
public enum OpenCardType {
	/** The magnetic stripe reader. */
	SWIPER(ModuleType.COMMON_SWIPER),
	/** The chip card slot. */
	ICCARD(ModuleType.COMMON_ICCARDREADER),
	/** The contactless reader. */
	NCCARD(ModuleType.COMMON_RFCARDREADER);

	/**
	 * Fixed for each constant, and every constant passes a module, so getModuleType never returns
	 * null.
	 */
	private final ModuleType moduleType;

	OpenCardType(ModuleType moduleType) {
		this.moduleType = moduleType;
	}

	/** The module of this reader. */
	public ModuleType getModuleType() {
		return moduleType;
	}
}
