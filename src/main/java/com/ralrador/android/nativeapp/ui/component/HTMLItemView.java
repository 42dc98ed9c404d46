/*
 * Shows a card element's value as an HTML page in a WebView with JavaScript on, loaded with no
 * base URL and no history URL.
 */
package com.ralrador.android.nativeapp.ui.component;

import android.content.Context;
import android.webkit.WebView;

import com.ralrador.android.client.model.CardElement;

public class HTMLItemView extends WebView {
	public HTMLItemView(Context context, CardElement element) {
		super(context);
		
		getSettings().setJavaScriptEnabled(true);
		loadDataWithBaseURL(null, element.getValue(), "text/html", "UTF-8", null);
	}
}
