package com.newland.mtype.module.common.swiper;

/**
 * The result of a swipe read: the tracks (plain or encrypted) and what the terminal took from
 * them, or only a result type when the read failed.
 */
public class SwipResult {
	private final SwipResultType rsltType;
	private final Account account;
	private final SwiperReadModel[] readModels;
	private final byte[] firstTrackData;
	private final byte[] secondTrackData;
	private final byte[] thirdTrackData;
	private final String validDate;
	private final String serviceCode;
	private final byte[] ksn;
	private final byte[] extInfo;

	/** A failed read. */
	public SwipResult(SwipResultType rsltType) {
		// A failure carries only its type; every track, the account, the KSN and extInfo are null.
		this(rsltType, null, null, null, null, null, null, null, null, null);
	}

	/**
	 * A successful read. icSecondTrackData is the chip's second-track equivalent; the swipers here
	 * always pass null, and it is not kept.
	 */
	public SwipResult(Account account, SwiperReadModel[] readModels, byte[] firstTrackData, byte[] secondTrackData,
			byte[] thirdTrackData, byte[] icSecondTrackData, String validDate, String serviceCode, byte[] ksn,
			byte[] extInfo) {
		// The result type is fixed to SUCCESS; a failed read must use the one-argument
		// constructor.
		this(SwipResultType.SUCCESS, account, readModels, firstTrackData, secondTrackData, thirdTrackData, validDate,
				serviceCode, ksn, extInfo);
	}

	/**
	 * Private so the result type and the data can be combined only in the two ways above.
	 */
	private SwipResult(SwipResultType rsltType, Account account, SwiperReadModel[] readModels, byte[] firstTrackData,
			byte[] secondTrackData, byte[] thirdTrackData, String validDate, String serviceCode, byte[] ksn,
			byte[] extInfo) {
		this.rsltType = rsltType;
		this.account = account;
		// Arrays are kept as passed, not copied; changing them later changes this result.
		this.readModels = readModels;
		this.firstTrackData = firstTrackData;
		this.secondTrackData = secondTrackData;
		this.thirdTrackData = thirdTrackData;
		this.validDate = validDate;
		this.serviceCode = serviceCode;
		this.ksn = ksn;
		this.extInfo = extInfo;
	}

	public SwipResultType getRsltType() {
		return rsltType;
	}

	public Account getAccount() {
		return account;
	}

	public SwiperReadModel[] getReadModels() {
		return readModels;
	}

	public byte[] getFirstTrackData() {
		return firstTrackData;
	}

	public byte[] getSecondTrackData() {
		return secondTrackData;
	}

	public byte[] getThirdTrackData() {
		return thirdTrackData;
	}

	/** The expiry date, YYMM. */
	public String getValidDate() {
		return validDate;
	}

	public String getServiceCode() {
		return serviceCode;
	}

	/**
	 * Null for a result built as a failure.
	 */
	public byte[] getKsn() {
		return ksn;
	}

	public byte[] getExtInfo() {
		return extInfo;
	}
}
