package com.ralrador.android.common.business.model;

import com.ralrador.android.client.model.Dataset;

import java.util.LinkedList;
import java.util.List;

/**
 * 发票上下文信息管理类
 * 
 *
 */
public class CardCreationContext {
	/**
	 * 是否第一次选择时间条件
	 */
	private boolean isFirstPeriodOption = true;
	/**
	 * 登录用户ID
	 */
	private String userUid;
	/**
	 * 登录用户姓名
	 */
	private String userName;
	/**
	 * 当前所选分类ID
	 */
	private String catUid;
	/**
	 * 当前所选内容ID
	 */
	private String protoUid;
	/**
	 * 用户所选内容对象
	 */
	private Dataset mProto;
	/**
	 * 是否处于创建状态
	 */
	private boolean isCreating;
	/**
	 * 用于标识用户是否已经预览状态
	 */
	private boolean isShowProto; 
	/**
	 * 在Wizard中用户参数输入及选择信息列表
	 */
	private List<CardCreationParameter> mCCPList = new LinkedList<CardCreationParameter>();
	
	/**
	 * Resets the context for a new wizard run: user, selection and flags return to their defaults,
	 * and isFirstPeriodOption returns to true as in its field initialiser. The parameter list is
	 * cleared in place, so a list obtained from getCCPList stays the same object and becomes
	 * empty. A null list set through setCCPList makes this throw.
	 */
	public void init() {
		setUserUid(null);
		setUserName(null);
		
		setCatUid(null);
		setProtoUid(null);
		setProto(null);
		
		setCreating(false);
		setShowProto(false);
		setFirstPeriodOption(true);
		
		getCCPList().clear();
	}
	
	/**
	 * @param catUid the catUid to set
	 */
	public void setCatUid(String catUid) {
		this.catUid = catUid;
	}
	/**
	 * @return the catUid
	 */
	public String getCatUid() {
		return catUid;
	}
	/**
	 * @param userUid the userUid to set
	 */
	public void setUserUid(String userUid) {
		this.userUid = userUid;
	}
	/**
	 * @return the userUid
	 */
	public String getUserUid() {
		return userUid;
	}
	/**
	 * @param userName the userName to set
	 */
	public void setUserName(String userName) {
		this.userName = userName;
	}
	/**
	 * @return the userName
	 */
	public String getUserName() {
		return userName;
	}
	/**
	 * @param protoUid the protoUid to set
	 */
	public void setProtoUid(String protoUid) {
		this.protoUid = protoUid;
	}
	/**
	 * @return the protoUid
	 */
	public String getProtoUid() {
		return protoUid;
	}
	/**
	 * @param proto the proto to set
	 */
	public void setProto(Dataset proto) {
		this.mProto = proto;
	}
	/**
	 * @return the proto
	 */
	public Dataset getProto() {
		return this.mProto;
	}
	/**
	 * @param isCreating the isCreating to set
	 */
	public void setCreating(boolean isCreating) {
		this.isCreating = isCreating;
	}
	/**
	 * @return the isCreating
	 */
	public boolean isCreating() {
		return isCreating;
	}
	/**
	 * @param isShowProto the isShowProto to set
	 */
	public void setShowProto(boolean isShowProto) {
		this.isShowProto = isShowProto;
	}
	/**
	 * @return the isShowProto
	 */
	public boolean isShowProto() {
		return isShowProto;
	}
	
	public void setFirstPeriodOption(boolean isFirstPeriodOption) {
		this.isFirstPeriodOption = isFirstPeriodOption;
	}

	public boolean isFirstPeriodOption() {
		return isFirstPeriodOption;
	}
	
	/**
	 * Stores the caller's list itself, so later changes by the caller show here and init() clears
	 * that same list.
	 */
	public void setCCPList(List<CardCreationParameter> CCPList) {
		this.mCCPList = CCPList;
	}
	
	/**
	 * Returns the stored list itself, so wizard steps add and remove parameters through it.
	 */
	public List<CardCreationParameter> getCCPList() {
		return mCCPList;
	}
}
