/*
 * Lists the outcomes of a card read: magnetic swipe success or failure, and contactless A, B or M1
 * card or multi-card conflict. Each outcome carries a Chinese description, which toString returns.
 */
package com.newland.mtype.module.common.cardreader;

/**
 * 定义读卡类型
 * 
 */
public enum CardResultType {
	SWIPE_CARD_SUCCESS("磁卡刷卡成功"), SWIPE_CARD_FAILED("磁卡刷卡完成，但是刷卡失败"), NCCARD_ACARD("非接卡为A卡"), NCCARD_BCARD(
	                                                                                                                    "非接卡为B卡"),
	NCCARD_M1CARD("非接卡为M1卡"), NCCARD_FAILED("非接多卡冲突");

	private String description;

	private CardResultType(String des) {
		this.description = des;
	}

	@Override
	public String toString() {
		return description;
	}
}
