package com.ralrador.android.common.business.model;

import com.ralrador.android.common.business.interfaces.ICardDeliveryChecker;

/**
 * 发票数据交付信息实体<br>
 * 一个发票可有哪些配置方式参数：电子邮件，传真，短信
 * 
 *
 */
public class CardDelivery {
	/**
	 * 交付方式
	 */
	private int delivery;
	/**
	 * 发票配置检查器
	 */
	private ICardDeliveryChecker checker;
	
	/**
	 * Pairs a delivery code with the checker that decides whether a card supports it. Neither
	 * argument is checked, so a null checker fails only when it is used.
	 */
	public CardDelivery(int pDelivery, ICardDeliveryChecker pChecker) {
		this.setDelivery(pDelivery);
		this.setChecker(pChecker);
	}
	/**
	 * @param delivery the delivery to set
	 */
	public void setDelivery(int delivery) {
		this.delivery = delivery;
	}
	/**
	 * @return the delivery
	 */
	public int getDelivery() {
		return this.delivery;
	}
	/**
	 * @param checker the checker to set
	 */
	public void setChecker(ICardDeliveryChecker checker) {
		this.checker = checker;
	}
	/**
	 * @return the checker
	 */
	public ICardDeliveryChecker getChecker() {
		return this.checker;
	}
	
}
