/*
 * Holds a contactless card's SAK byte and its SNR and IDmPMm byte arrays for
 * CardReaderListener.onFindRFCard. The constructor stores the arrays as given and the getters
 * return those same references, so callers share one array.
 */
package com.newland.mtype.module.common.externalCardreader;

public class RFCardInfo {
	private byte SAK;
	private byte[] SNR;
	private byte[]IDmPMm;

	public RFCardInfo(byte SAK, byte[] SNR,byte[] IDmPMm) {
		this.SAK = SAK;
		this.SNR = SNR;
		this.IDmPMm =IDmPMm;
	}

	public byte getSAK() {
		return SAK;
	}

	public byte[] getSNR() {
		return SNR;
	}
	public byte[] getIDmPMm() {
		return IDmPMm;
	}
}
