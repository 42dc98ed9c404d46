/*
 * Lets list code hand an Intent to its host and read the host's resources.
 */
package com.ralrador.android.common.ui.interfaces;

import android.content.Intent;
import android.content.res.Resources;

public interface IClickableListCallback{
	
	public void call(Intent pIntent);
	
	public Resources getResources();
	
}
