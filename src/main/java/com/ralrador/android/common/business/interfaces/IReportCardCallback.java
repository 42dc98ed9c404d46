/*
 * Callback contract with one no-argument changeState notification method.
 */
package com.ralrador.android.common.business.interfaces;

public interface IReportCardCallback {
	public void changeState();
}
