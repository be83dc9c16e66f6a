package com.newland.mtype.module.common.emv;

import com.newland.mtype.ModuleType;
import com.newland.mtype.tlv.TLVPackage;
import com.newland.mtype.util.ISOUtils;

import java.util.List;
import java.util.Map;

/**
 * The data of an EMV or QPBOC transaction as the terminal answered it: the QPBOC output tags (the
 * tags of field 55 and the result DF75), the card's tags and the terminal's private tags DF76
 * (online PIN block), DF36 (encrypted data), DF79 (KSN) and DF7A (candidate applications). Every
 * answered tag, bound to a field or not, is kept for {@link #setExternalInfoPackage(List)}.
 */
public class EmvTransInfo extends QpbocOutput {
	/**
	 * A numeric String tag is decoded to hex digits with the trailing 'F' padding dropped, so an
	 * odd-length number comes back without its pad.
	 */
	@EmvTagDefined(tag = 0x5A)
	private String cardNo;

	@EmvTagDefined(tag = 0x5F24)
	private String cardExpirationDate;

	@EmvTagDefined(tag = 0x5F34)
	private String cardSequenceNumber;

	@EmvTagDefined(tag = 0x57)
	private byte[] track_2_eqv_data;

	/**
	 * 5F20 is a text tag, so the name is decoded in the device charset rather than as digits.
	 */
	@EmvTagDefined(tag = 0x5F20)
	private String cardholderName;

	@EmvTagDefined(tag = 0x5F28)
	private String issuerCountryCode;

	@EmvTagDefined(tag = 0xDF76)
	private byte[] onLinePin;

	@EmvTagDefined(tag = 0xDF36)
	private byte[] pboc_55_DATA;

	@EmvTagDefined(tag = 0xDF79)
	private byte[] ksn;

	/** The candidate applications, each as one length byte and its AID. */
	@EmvTagDefined(tag = 0xDF7A)
	private byte[] multiAppSelectValue;

	/**
	 * Every answered tag is kept here, bound to a field or not, because setExternalInfoPackage
	 * picks from this and not from the fields.
	 */
	private final TLVPackage tlvPackage = ISOUtils.newTlvPackage();
	/**
	 * Null until tags are picked. Every unpack resets it, so an earlier pick never outlives new
	 * data.
	 */
	private TLVPackage externalPackage;

	/** Adds the answered TLV data: its tags replace the ones already held. */
	@Override
	public void unpack(byte[] data) {
		// The fields come first. If decoding a field throws, tlvPackage and externalPackage stay
		// as they were.
		super.unpack(data);
		tlvPackage.unpack(data);
		externalPackage = null;
	}

	/**
	 * Picks the given tags, in their order, out of the answered data (absent ones are left out);
	 * the result is also what {@link #getExternalPackage()} returns from now on.
	 */
	public TLVPackage setExternalInfoPackage(List<Integer> tags) {
		TLVPackage p = ISOUtils.newTlvPackage();
		// A null list throws NullPointerException. An empty list gives an empty package, which
		// then replaces the full one in getExternalPackage.
		for (Integer tag : tags) {
			byte[] value = tlvPackage.getValue(tag);
			if (value != null) {
				p.append(tag, value);
			}
		}
		externalPackage = p;
		return p;
	}

	/** The tags picked by {@link #setExternalInfoPackage(List)}; before that, every answered tag. */
	public TLVPackage getExternalPackage() {
		return externalPackage != null ? externalPackage : tlvPackage;
	}

	public String getCardNo() {
		return cardNo;
	}

	public String getCardExpirationDate() {
		return cardExpirationDate;
	}

	public String getCardSequenceNumber() {
		return cardSequenceNumber;
	}

	public byte[] getTrack_2_eqv_data() {
		return track_2_eqv_data;
	}

	public String getCardholderName() {
		return cardholderName;
	}

	public String getIssuerCountryCode() {
		return issuerCountryCode;
	}

	public byte[] getOnLinePin() {
		return onLinePin;
	}

	public byte[] getPboc_55_DATA() {
		return pboc_55_DATA;
	}

	public byte[] getKsn() {
		return ksn;
	}

	public byte[] getMultiAppSelectValue() {
		return multiAppSelectValue;
	}

	// What the level-2 kernel on the terminal reports besides the tags.

	private Map<byte[], AIDSelect> aidSelectMap;
	private int appSelectCount;
	private EmvPinInputType emvPinInputType;
	private byte[] modulus;
	private byte[] exponent;
	private int offlinePwdCount;
	private ModuleType openCardType;
	private byte kernelId;
	private int cvm;

	/** The candidate applications, by AID, in the kernel's order. */
	public Map<byte[], AIDSelect> getAidSelectMap() {
		return aidSelectMap;
	}

	/**
	 * The byte[] keys compare by identity, so get() with a fresh array finds nothing; match an AID
	 * by iterating with Arrays.equals.
	 */
	public void setAidSelectMap(Map<byte[], AIDSelect> aidSelectMap) {
		this.aidSelectMap = aidSelectMap;
	}

	public void setAppSelectCount(int appSelectCount) {
		this.appSelectCount = appSelectCount;
	}

	/** The kind of PIN the card asks for. */
	public EmvPinInputType getEmvPinInputType() {
		return emvPinInputType;
	}

	public void setEmvPinInputType(EmvPinInputType emvPinInputType) {
		this.emvPinInputType = emvPinInputType;
	}

	/** The modulus of the key to encipher an offline PIN with. */
	public void setModulus(byte[] modulus) {
		this.modulus = modulus;
	}

	public void setExponent(byte[] exponent) {
		this.exponent = exponent;
	}

	/** The offline PIN tries left. */
	public void setOfflinePwdCount(int offlinePwdCount) {
		this.offlinePwdCount = offlinePwdCount;
	}

	/** The reader of the card: COMMON_ICCARDREADER or COMMON_RFCARDREADER. */
	public ModuleType getOpenCardType() {
		return openCardType;
	}

	public void setOpenCardType(ModuleType openCardType) {
		this.openCardType = openCardType;
	}

	/** The contactless kernel of the application (9F2A); 0 when none. */
	public byte getKernelId() {
		return kernelId;
	}

	public void setKernelId(byte kernelId) {
		this.kernelId = kernelId;
	}

	/** The cardholder verification: 0x00 none, 0x10 signature, 0x20 online PIN. */
	public int getCvm() {
		return cvm;
	}

	public void setCvm(int cvm) {
		this.cvm = cvm;
	}

	/** A candidate application: its place in the kernel's list, AID, name and flags. */
	public static class AIDSelect {
		private final int index;
		/**
		 * aid, lable and kernelId are held as passed, not copied, so changing the caller's array
		 * changes this entry.
		 */
		private final byte[] aid;
		private final String name;
		private final byte[] lable;
		private final byte terminalPriority;
		private final byte enable;
		private final byte limitFlag;
		private final byte[] kernelId;
		private final byte priority;

		public AIDSelect(int index, byte[] aid, String name, byte[] lable, byte terminalPriority, byte enable,
				byte limitFlag, byte[] kernelId, byte priority) {
			this.index = index;
			this.aid = aid;
			this.name = name;
			this.lable = lable;
			this.terminalPriority = terminalPriority;
			this.enable = enable;
			this.limitFlag = limitFlag;
			this.kernelId = kernelId;
			this.priority = priority;
		}

		public int getIndex() {
			return index;
		}

		public byte[] getAid() {
			return aid;
		}
	}
}
