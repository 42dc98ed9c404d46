/*
 * Argument-free callback that only signals that a schedule has changed.
 */
package com.ralrador.android.client.interfaces;

public interface IVaultScheduleObserver {

	public void scheduleChanged();
	
}
