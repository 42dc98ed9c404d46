/*
 * Callback that AppNucleusJS.synchronize invokes after a sync attempt, including failed ones.
 */
package com.ralrador.android.anapi;

public interface AppNucleusJSDelegate {
	
	public void synchronizeMethodCalled(AppNucleusJS instance);

}
