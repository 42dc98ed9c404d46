/*
 * Exposes a Session to JavaScript running in a WebView. Page code calls the JavascriptInterface
 * methods, passing devices as JSON, binary data as Base64 and callbacks as the names of global
 * JavaScript functions. Session events come back through callJsFunction, which turns every
 * argument into a quoted string literal and loads a javascript: URL on the main thread. A single
 * Session is created from the WebView's context, so calls such as connectToDevice, send and
 * startReading all act on that same object.
 */
package com.ralrador.android.btapi;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.ralrador.android.bluetoothsdk.Device;
import com.ralrador.android.bluetoothsdk.Session;
import com.ralrador.android.bluetoothsdk.listeners.ConnectionListener;
import com.ralrador.android.bluetoothsdk.listeners.DataListener;
import com.ralrador.android.bluetoothsdk.listeners.DiscoveryListener;
import com.ralrador.android.bluetoothsdk.listeners.PairingListener;

public class BluetoothJS {

    protected static final String TAG = "JavaScriptSession";
    
    private Session mSession;
    private Gson mGson;
    private WebView mWebView;
    
    public BluetoothJS(WebView webView) {
        mSession = new Session(webView.getContext());
        mWebView = webView;
        mGson = new GsonBuilder().create();
    }
    
    @JavascriptInterface
    public boolean isAvailable() {
        return mSession.isAvailable();
    }
    
    @JavascriptInterface
    public boolean isEnabled() {
        return mSession.isEnabled();
    }
    
    @JavascriptInterface
    public String listPairedDevices() {
        // The result is returned as JSON text, which the page has to parse itself.
        return mGson.toJson(mSession.listPairedDevices());
    }
    
    @JavascriptInterface
    public void startDeviceDiscovery(final String onStarted, final String onFound, final String onFinished) {
        mSession.startDeviceDiscovery(new DiscoveryListener() {
            
            @Override
            public void onDiscoveryStarted() {
                callJsFunction(onStarted, null);
            }
            
            @Override
            public void onDeviceFound(Device d) {
                callJsFunction(onFound, new Object[] { d });
            }
            
            @Override
            public void onDiscoveryFinished() {
                callJsFunction(onFinished, null);
            }
            
        });
    }
    
    @JavascriptInterface
    public String getServices(String json) {
        Device d = mGson.fromJson(json, Device.class);
        return mGson.toJson(mSession.getServices(d));
    }
    
    @JavascriptInterface
    public boolean createBond(String json, final String onSuccess, final String onFailure) {
        final Device d = mGson.fromJson(json, Device.class);
        // Both callbacks pass the device parsed from json, not the device the listener receives.
        return mSession.createBond(d, new PairingListener() {
            @Override
            public void onPairingSuccess(Device device) {
                callJsFunction(onSuccess, new Object[] { d });
            }
            
            @Override
            public void onPairingFailure(Device device) {
                callJsFunction(onFailure, new Object[] { d });
            }
        });
    }
    
    @JavascriptInterface
    public void connectToDevice(String deviceJson, String uuid, final String onSuccess, final String onFailure, final String onDisconnected) {
        Device d = mGson.fromJson(deviceJson, Device.class);
        // The listener's parameter d shadows the local d, so these callbacks pass the device
        // reported by the Session.
        mSession.connectToDevice(d, uuid, new ConnectionListener() {
            @Override
            public void onConnectionSuccess(Device d) {
                callJsFunction(onSuccess, new Object[] { d });
            }
            
            @Override
            public void onConnectionFailure(Device d) {
                callJsFunction(onFailure, new Object[] { d });
            }
            
            @Override
            public void onDisconnected(Device d) {
                callJsFunction(onDisconnected, new Object[] { d });
            }
        });
    }
    
    @JavascriptInterface
    public void send(String base64Data, String onError) {
        // Flag 0 is Base64.DEFAULT. Decoding runs before the try, so malformed input throws to the
        // JavaScript caller instead of reaching onError.
        byte[] data = Base64.decode(base64Data, 0);
        try {
            mSession.send(data);
        } catch (Exception e) {
            Log.e(TAG, "Failed to send data", e);
            if (onError != null) {
                callJsFunction(onError, new Object[] { e.toString() });
            }
        }
    }
    
    @JavascriptInterface
    public void startReading(final String onData, final String onExtra, final String onError) {
        try {
            mSession.startReading(new DataListener() {
                @Override
                public void onDataReceived(Device d, byte[] data) {
                    if (onData != null) {
                        // With flag 0 the encoded text can contain line breaks; toJsStringLiteral
                        // escapes them like every other non-alphanumeric character.
                        String base64Data = Base64.encodeToString(data, 0);
                        callJsFunction(onData, new Object[] { d, base64Data });
                    }
                }
                @Override
                public void onExtraData(Device d, String message) {
                    if (onExtra != null) {
                        callJsFunction(onExtra, new Object[] { d, message });
                    }
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "Start reading failed", e);
            if (onError != null) {
                callJsFunction(onError, new Object[] { e.toString() });
            }
        }
    }
    
    @JavascriptInterface
    public void stopReading() {
        try {
            mSession.stopReading();
        } catch (Exception e) {
            Log.e(TAG, "Failed to stop reading", e);
        }
    }

    @JavascriptInterface
    public void disconnectFromDevice() {
        mSession.disconnectFromDevice();
    }
    
    @JavascriptInterface
    public void release() {
        mSession.release();
    }

    @JavascriptInterface
    public void setForceHdp(String force) {
        // Only the exact string true turns forcing on; null or any other text turns it off.
        mSession.setForceHdp("true".equals(force));
    }

    private void callJsFunction(final String name, final Object[] params) {
        if ((name != null) && (mWebView != null)) {
            // A null params array gives a call with no arguments. Strings are quoted as they are,
            // while any other object is first serialized with Gson, so a Device reaches JavaScript
            // as a JSON string that the page must parse.
            final String[] strings = new String[params == null ? 0 : params.length];
            for (int index = 0; index < strings.length; index++) {
                Object p = params[index];
                if (p instanceof String) {
                    // escape so the value stays inside the single-quoted JS literal
                    strings[index] = toJsStringLiteral(p.toString());
                } else {
                    strings[index] = toJsStringLiteral(mGson.toJson(p));
                }
            }
            // WebView methods must be called on the main thread, while JavascriptInterface calls
            // arrive on a WebView background thread, so only the script load is posted to the main
            // looper and the arguments are built on the calling thread.
            Handler uiHandler = new Handler(Looper.getMainLooper());
            uiHandler.post(new Runnable() {
                @Override 
                public void run() {
                    // The name is inserted unescaped, so it must be a valid function expression;
                    // for the name onData with arguments x and y the URL is javascript:onData('x',
                    // 'y').
                    String js = String.format("javascript:%1$s(%2$s)", name, TextUtils.join(", ", strings));
                    Log.i(TAG, "Calling " + js);
                    mWebView.loadUrl(js);
                }
            }); 
        }
    }

    /**
     * Wraps the value in single quotes and replaces each character that is not an ASCII letter or
     * digit with a backslash-u escape of four lowercase hex digits, so quotes, backslashes and
     * line breaks cannot end the literal. Example: in a-b the hyphen, code 0x2d, becomes
     * backslash, u, 002d, while a and b stay as they are. Characters outside the basic plane are
     * two Java chars and get two escapes, which JavaScript reads back as the same pair.
     */
    private static String toJsStringLiteral(String value) {
        StringBuilder sb = new StringBuilder(value.length() + 2);
        sb.append('\'');
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')) {
                sb.append(c);
            } else {
                sb.append(String.format("\\u%04x", (int) c));
            }
        }
        sb.append('\'');
        return sb.toString();
    }
    
}
