package com.newland.mtype.module.common.rfcard;

import com.newland.mtype.Module;

import java.util.concurrent.TimeUnit;

/**
 * The contactless card reader: finding and powering on a card, APDU exchange, and the Mifare One
 * operations (keys, authentication, block read, write, increment and decrement).
 */
public interface RFCardModule extends Module {

	/** Finds a card of the kind within timeout seconds and powers it on. */
	RFResult powerOn(RFCardType rfCardType, int timeout);

	/** Finds a card of the kind within timeout seconds and powers it on; aid may be null. */
	RFResult powerOn(RFCardType rfCardType, int timeout, String aid);

	/** Finds a card of one of the kinds and powers it on. */
	RFResult powerOn(RFCardType[] rfCardTypes, int timeout, TimeUnit timeUnit);

	/** Finds a card of the kind within timeout seconds, without powering it on. */
	RFResult searchCard(RFCardType rfCardType, int timeout);

	/** Runs the anticollision loop; returns the serial number of the card chosen. */
	byte[] preventConflict();

	/** Selects the card with this serial number. */
	void chooseCard(byte[] snr);

	/** Sends an APDU to the card and returns its answer. */
	byte[] call(byte[] command, long timeout, TimeUnit timeUnit);

	/** Switches the field off after the delay. */
	void powerOff(int delay);

	/** Stores a Mifare key in the terminal under the index. */
	void storeKey(RFKeyMode mode, int keyIndex, byte[] key);

	/** Loads a stored Mifare key for the following authentication. */
	void loadKey(RFKeyMode mode, int keyIndex);

	/** Authenticates the block with the loaded key. */
	void authenticateByLoadedKey(RFKeyMode mode, byte[] cardNo, int blockNo);

	/** Authenticates the block with the key given. */
	void authenticateByExtendKey(RFKeyMode mode, byte[] extendKey, int blockNo, byte[] cardNo);

	/** Reads a Mifare block. */
	byte[] readDataBlock(int blockNo);

	/** Writes a Mifare block. */
	void writeDataBlock(int blockNo, byte[] data);

	/** Adds to a Mifare value block. */
	void incrementOperation(int blockNo, byte[] increment);

	/** Subtracts from a Mifare value block. */
	void decrementOperation(int blockNo, byte[] decrement);

	/** True when a card is in the field. */
	boolean isRfcardExist();
}
