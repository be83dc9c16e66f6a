package com.newland.mtype;

/**
 * The standard modules of a device. COMMON_ICCARD names the same slot as COMMON_ICCARDREADER, and
 * COMMON_RFCARD and COMMON_NCCARD the same slot as COMMON_RFCARDREADER: {@link #slot()} gives the
 * name a device registers the module under.
 */
public enum ModuleType {
	COMMON_LCD, COMMON_KEYBOARD, COMMON_CARDREADER, COMMON_PRINTER, COMMON_PININPUT, COMMON_SWIPER,
	COMMON_INDICATOR_LIGHT, COMMON_ICCARDREADER, COMMON_SECURITY, COMMON_EMV, COMMON_RFCARDREADER,
	COMMON_QPBOC, COMMON_STORAGE, COMMON_SM, COMMON_BUZZER, COMMON_BARCODESCANNER, EXTERNAL_PININPUT,
	COMMON_ICCARD, COMMON_RFCARD, COMMON_NCCARD;

	/**
	 * Aliases map to their reader: COMMON_RFCARD and COMMON_NCCARD both give COMMON_RFCARDREADER;
	 * every other constant gives itself.
	 */
	public ModuleType slot() {
		switch (this) {
		case COMMON_ICCARD:
			return COMMON_ICCARDREADER;
		case COMMON_RFCARD:
		case COMMON_NCCARD:
			return COMMON_RFCARDREADER;
		default:
			return this;
		}
	}
}
