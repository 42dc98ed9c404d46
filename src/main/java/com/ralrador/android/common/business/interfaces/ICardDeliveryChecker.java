package com.ralrador.android.common.business.interfaces;

import com.ralrador.android.client.model.Card;

/**
 * 发票配置信息提供者<br>
 * 一个发票可有哪些配置方式参数：电子邮件，传真，短信
 * 
 *
 */
public interface ICardDeliveryChecker {
	/**
	 * 检查这种配置方式是否有效
	 * 
	 * @param card
	 * @return true – 有效，false – 无效
	 */
	public boolean check(Card card);
}
