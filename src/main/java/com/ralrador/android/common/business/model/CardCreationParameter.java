package com.ralrador.android.common.business.model;

import com.ralrador.android.client.model.CardElement;
import com.ralrador.android.client.model.DatasetElement;

/**
 * 创建发票Wizard参数信息<br>
 * 包括一个输入参数对象和另一个选择参数对象信息
 * 
 *
 */
public class CardCreationParameter {
	/**
	 * 是否第一次使用此参数对象
	 */
	private boolean firstTime = true;
	/**
	 * 输入参数类型
	 */
	private CardElement collectorElement;
	/**
	 * 选择参数类型，默认为null
	 */
	private DatasetElement protoElement;
	
	/**
	 * @param collectorElement the collectorElement to set
	 */
	public void setCollectorElement(CardElement collectorElement) {
		this.collectorElement = collectorElement;
	}
	/**
	 * @return the collectorElement
	 */
	public CardElement getCollectorElement() {
		return collectorElement;
	}
	/**
	 * @param protoElement the protoElement to set
	 */
	public void setProtoElement(DatasetElement protoElement) {
		// protoElement stays null until set, so callers must handle a parameter that has only a
		// collector element.
		this.protoElement = protoElement;
	}
	/**
	 * @return the protoElement
	 */
	public DatasetElement getProtoElement() {
		return protoElement;
	}
	/**
	 * @param firstTime the firstTime to set
	 */
	public void setFirstTime(boolean firstTime) {
		// firstTime starts true for every new instance and changes only through this setter.
		this.firstTime = firstTime;
	}
	/**
	 * @return the firstTime
	 */
	public boolean isFirstTime() {
		return firstTime;
	}
}
