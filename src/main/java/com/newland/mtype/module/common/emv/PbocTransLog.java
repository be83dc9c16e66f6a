package com.newland.mtype.module.common.emv;

/**
 * A transaction record kept on a chip card.
 */
public interface PbocTransLog {
}
