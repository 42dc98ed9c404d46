/*
 * Inflates the create_element_divider layout into this view, so its whole appearance comes from
 * that layout resource.
 */
package com.ralrador.android.nativeapp.ui.component;

import android.content.Context;
import android.widget.LinearLayout;

import com.ralrador.android.client.GlobalHelper;

public class Divider extends LinearLayout {
	
	public Divider(Context context) {
		super(context);
		inflate(context, GlobalHelper.getResourceIdByName(context.getPackageName(), "layout", "create_element_divider"), this);
	}
}
