package com.ralrador.android.nativeapp.ui.component;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * The WebView of the HTML wallet (layout html_content, id web_content_view). HTMLActivity sets
 * it up: JavaScript, the clients and the bridges.
 */
public class AppNucleusWebView extends WebView
{
    public AppNucleusWebView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public AppNucleusWebView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }
}
