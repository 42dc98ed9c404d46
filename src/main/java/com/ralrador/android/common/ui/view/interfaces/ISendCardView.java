/*
 * Send-card screen view that adds to the shared list-view operations the name and address text
 * fields and the email checkbox's checked and clickable state.
 */
package com.ralrador.android.common.ui.view.interfaces;

public interface ISendCardView extends IWalletListView{

	public String getNameText();
	public String getAddressText();
	public void setAddressText(String text);

	public String getEmailTitle();
	public void setEmailCkeckboxClickable(boolean b);
	public boolean isEmailCheckboxChecked();
	public void setEmailCheckboxChecked(boolean b);
	public boolean isAllCheckboxChecked();
	
}
