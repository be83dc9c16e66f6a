package com.newland.mtype.module.common.swiper;

import com.newland.mtype.Module;
import com.newland.mtype.module.common.pin.WorkingKey;

/**
 * The magnetic stripe reader: reads the tracks of the card last swiped, in clear or encrypted
 * under a track key.
 */
public interface Swiper extends Module {

	/** Reads the tracks named by models in clear. */
	SwipResult readPlainResult(SwiperReadModel[] models);

	/** Reads the tracks named by models, encrypted under the working key wk with the algorithm. */
	SwipResult readEncryptResult(SwiperReadModel[] models, WorkingKey wk, MSDAlgorithm algorithm);

	/** The same, with additional data seq sent along with the request. */
	SwipResult readEncryptResult(SwiperReadModel[] models, WorkingKey wk, byte[] seq, MSDAlgorithm algorithm);

	/**
	 * The same, with the algorithm given by its name, such as "BY_UNIONPAY_MODEL" (see
	 * {@link MSDAlgorithm}).
	 */
	default SwipResult readEncryptResult(SwiperReadModel[] models, WorkingKey wk, String encryptModel) {
		// Enum valueOf needs an exact match, case included; an unknown name throws
		// IllegalArgumentException and a null name NullPointerException.
		return readEncryptResult(models, wk, MSDAlgorithm.valueOf(encryptModel));
	}
}
