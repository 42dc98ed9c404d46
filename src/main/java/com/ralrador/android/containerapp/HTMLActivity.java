/*
 * Hosts one WebView that shows pages served from a local address and gives their JavaScript access
 * to vault, app and Bluetooth objects. onCreate builds the URI validator and the request handler,
 * sets up the chrome and view clients, then calls init, which registers the bridges, loads the
 * start page and may run JavaScript carried by a pending scheduled notification. The view client
 * routes every request through WebViewRequestsHandler and allows navigation only to allowed URIs,
 * falling back to the start page otherwise. For file inputs, the chrome client opens a chooser of
 * gallery and camera apps. The pending upload callback and the camera output URI are fields shared
 * by openFileChooser and onActivityResult, so a second file request before a result arrives
 * replaces them.
 */
package com.ralrador.android.containerapp;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.Window;
import android.webkit.GeolocationPermissions;
import android.webkit.HttpAuthHandler;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ralrador.android.anapi.AppNucleusJS;
import com.ralrador.android.anapi.AppNucleusJSDelegate;
import com.ralrador.android.anapi.VaultClientWrapper;
import com.ralrador.android.btapi.BluetoothJS;
import com.ralrador.android.client.GlobalHelper;
import com.ralrador.android.client.PrivateFileProvider;
import com.ralrador.android.client.model.Schedule;
import com.ralrador.android.common.activities.WalletActivity;
import com.ralrador.android.nativeapp.ui.component.AppNucleusWebView;
import com.ralrador.android.vcapi.VaultClientJS;
import com.ipaulpro.afilechooser.utils.FileUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class HTMLActivity extends WalletActivity implements AppNucleusJSDelegate {
	
	/**
	 * WebViewRequestsHandler treats this prefix as local. Its host and port repeat SERVER and
	 * PORT, so the address built in init equals STARTING_PAGE_ADDRESS.
	 */
	private static final String LOCALHOST = "http://localhost:48192";
	private static final String STARTING_PAGE_ADDRESS = LOCALHOST +"/index.html"; 
	/**
	 * Splits a schedule's options into a function name and its argument; see
	 * runLocalNotificationJS.
	 */
	private static final String SCHEDULE_OPTIONS_JS_DELIMITER = "SCHEDULE_OPTIONS_JS_DELIMITER";
	
	public static final int PORT = 48192;
	public static final String SERVER = "localhost";
	public static final String USER_DIR = "user";
    private static final String TAG = "HTMLActivity";
	
    private AppNucleusWebView mWebContentView;
	
	private URIValidator mUriValidator;
	private VaultClientWrapper mVaultClientWrapper;
	private WebViewRequestsHandler mWebViewRequestsHandler;
	
    protected static final int SELECT_OR_TAKE_PICTURE_REQUEST_CODE = 1;
    private ValueCallback<Uri> mUploadMessage;
    private Uri outputFileUri;
    
	
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		mVaultClientWrapper = new VaultClientWrapper(getApplicationContext());
		// The validator starts from the wrapper's allowed list and is refreshed in
		// synchronizeMethodCalled.
		mUriValidator = new URIValidator(mVaultClientWrapper.getAllowedURIsList());
		mWebViewRequestsHandler = new WebViewRequestsHandler(this.getApplicationContext(), LOCALHOST);
		
		// Window features must be requested before setContentView is called.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		// Remote debugging of the page is turned on only from KitKat on, and only in debuggable
		// builds.
		if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)) {
			if (0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE))
				WebView.setWebContentsDebuggingEnabled(true);
		}
		int id = GlobalHelper.getResourceIdByName(getPackageName(), "layout", "html_content");
		setContentView(id);

		id =  GlobalHelper.getResourceIdByName(this.getPackageName(), "id", "web_content_view");
		mWebContentView = (AppNucleusWebView) findViewById(id);
		WebSettings webSettings = mWebContentView.getSettings();
		
		webSettings.setJavaScriptEnabled(true); 
		webSettings.setGeolocationEnabled(true);
		// Geolocation data is kept in the app's private files directory.
		webSettings.setGeolocationDatabasePath(this.getApplicationContext().getFilesDir().getPath());
		
		mWebContentView.setWebChromeClient(new WebChromeClient() {
			
			// Lets the user pick a file or take a picture for a file input
			@SuppressLint("SimpleDateFormat")
			public void openFileChooser(ValueCallback<Uri> uploadMsg) {
				
				Log.d(TAG, "1) HTMLActivity.java loaded openFileChooser");
				
				// The callback is held until onActivityResult hands it the chosen file or null.
				mUploadMessage = uploadMsg;
				
	            Context application = GlobalHelper.getApplicationContext();
	            Resources res = application.getResources();
			
			    // Pictures go under files/<app name>/MyDir/, which is created on first use.
			    File root = new File(application.getFilesDir().getPath() + File.separator + 
                    res.getString(GlobalHelper.getResourceIdByName(getPackageName(), "string", "app_name")) + 
                    File.separator + "MyDir" + File.separator);
			    
			    if (!root.exists()) { 
			    	root.mkdirs(); 
			    }
	            
	            // Name the picture after the current date and time
			    Calendar cal = Calendar.getInstance();
			    cal.getTime();
			    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
			    // Names have second resolution, for example img- followed by 14 digits and .jpg.
			    String fname = "img-"+ sdf.format(cal.getTime()) + ".jpg";
			    
			    File sdImageMainDirectory = new File(root, fname);
			    // The camera writes there through PrivateFileProvider, by the grant on its intent.
			    outputFileUri = PrivateFileProvider.getUri(application, sdImageMainDirectory);

	            // Camera.
	            List<Intent> cameraIntents = new ArrayList<Intent>();
	            final Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
	            final PackageManager packageManager = getPackageManager();
	            // One explicit intent is built per app that handles image capture. Each intent is
	            // told to write to outputFileUri and is granted read and write access to it.
	            final List<ResolveInfo> listCam = packageManager.queryIntentActivities(captureIntent, 0);
	            for(final ResolveInfo res2 : listCam) {
	                final String packageName = res2.activityInfo.packageName;
	                final Intent intent = new Intent(captureIntent);
	                intent.setComponent(new ComponentName(res2.activityInfo.packageName, res2.activityInfo.name));
	                intent.setPackage(packageName);
	                intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
	                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
	                cameraIntents.add(intent);
	            }
	            
	            // Filesystem.
	            final Intent galleryIntent = new Intent();
	            // Any MIME type is offered; the accept type from the page is not used.
	            galleryIntent.setType("*/*");
	            galleryIntent.setAction(Intent.ACTION_GET_CONTENT);
	            // Chooser of filesystem options.
	            final Intent chooserIntent = Intent.createChooser(galleryIntent, "Select Source");
	            // Add the camera options.
	            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, cameraIntents.toArray(new Parcelable[] {}));
	            // The result comes back in onActivityResult under this request code.
	            startActivityForResult(chooserIntent, SELECT_OR_TAKE_PICTURE_REQUEST_CODE); 
			}
			
			// The accept type and capture arguments are dropped; every overload ends in the
			// single-argument form.
			public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
				openFileChooser(uploadMsg);
			}

			@Override
			public void openFileChooser(ValueCallback<Uri> uploadMsg,
				String acceptType, String capture) {
				openFileChooser(uploadMsg, acceptType);
			}

			// The form in which WebView asks for a file from Android 5 on.
			@Override
			public boolean onShowFileChooser(WebView webView, final ValueCallback<Uri[]> filePathCallback, FileChooserParams params) {
				// Adapts the single-Uri callback to the array form WebView expects. Null stays
				// null, so a cancelled choice still reaches WebView. Returning true means this
				// code will call filePathCallback.
				openFileChooser(new ValueCallback<Uri>() {
					public void onReceiveValue(Uri value) {
						filePathCallback.onReceiveValue(value == null ? null : new Uri[] { value });
					}
				});
				return true;
			}
			
	        @Override
	        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
	            // Always grant geolocation permission
	            callback.invoke(origin, true, false);
	        }
			
		});
		
	   // A one-element array lets the anonymous client update the URL of the last finished page.
	   final String[] lastLoadedURL = { STARTING_PAGE_ADDRESS };
		
	   WebViewClient wvc = new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// Stops a disallowed page even when it starts loading without passing through
				// shouldOverrideUrlLoading.
				if (! mUriValidator.isURIAllowed(url)) {
					view.stopLoading();
				}
			}
		    
			@SuppressWarnings("deprecation")
			@Override
			public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
				// Both overloads use the handler. A null result lets WebView fetch non-local URLs
				// itself.
				return mWebViewRequestsHandler.serveResource(url);
			}
			
			@TargetApi(Build.VERSION_CODES.LOLLIPOP) 
			@Override
			public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
				return mWebViewRequestsHandler.serveResource(request.getUrl().toString());
			}
	
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
 
				if (mUriValidator.isURIAllowed(url)) {
					// Returning false lets WebView load the allowed URL on its own.
					return false;
				} else {
					String originalUrl = view.getOriginalUrl();
					// If the view's original URL is the last finished page, the blocked link came
					// from the page on screen, and the view stays put. Otherwise a load was under
					// way, and the view goes back to the start page.
					boolean invalidURLDetectedBeforeStartedLoadingPage = lastLoadedURL[0].equals(originalUrl);
					if (! invalidURLDetectedBeforeStartedLoadingPage) {
						view.loadUrl(STARTING_PAGE_ADDRESS);
					}
					// Either way the blocked URL itself is not loaded.
					return true;
				}
				
			}
			
			@Override
			public void onPageFinished(WebView view, String url) {
				lastLoadedURL[0] = url;
				if (url.equals(STARTING_PAGE_ADDRESS)) {
					// With history cleared at the start page, canGoBack is false there, so Back
					// leaves the activity.
					view.clearHistory();
				}
			}
			
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				Log.d("WebViewClient", "onReceivedError");
		    }
		
			@Override
			public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
				Log.d("WebViewClient", "onReceivedHttpAuthRequest");
		    }
			
		};
		
		mWebContentView.setWebViewClient(wvc);
		
		init();
	}
	
	/**
	 * Options of the form name + delimiter + arg become name("arg"); for example, show + delimiter
	 * + 7 runs show("7");. Empty options, or any split that is not into exactly two parts, do
	 * nothing. The call runs 500 ms later on a Handler bound to the calling thread's looper.
	 */
	public void runLocalNotificationJS(Schedule notification) {
		String options = notification.getOptions();
		if (! (options == null || options.equals("")) ) {
			// split takes a regex, but the delimiter has no special characters, so it matches
			// literally.
			String[] jsParts = options.split(SCHEDULE_OPTIONS_JS_DELIMITER);
			if (jsParts.length == 2) {
				 final String js = jsParts[0] + "(\"" + jsParts[1] +"\");";   
				 Handler handler = new Handler(); 
				 handler.postDelayed(new Runnable() { 
				     public void run() { 
				    	 runJavaScript(js);
				     } 
				 }, 500); 
			}
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back walks the WebView history before falling back to the activity's default handling.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && mWebContentView.canGoBack()) {
			mWebContentView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
		
	}
	
	public void runJavaScript(String js) {
		// The script runs inside an anonymous function passed as a javascript: URL.
		mWebContentView.loadUrl("javascript:(function(){ " + js + "; })();");
	}
	
	private void init() {

		// The second argument is the global name each bridge object gets in the page's JavaScript.
		mWebContentView.addJavascriptInterface( new VaultClientJS(GlobalHelper.getVaultClient(), GlobalHelper.userUid, this, GlobalHelper.getConfiguration()), "VaultBridge");
		mWebContentView.addJavascriptInterface( new AppNucleusJS(this, this), "AppNucleusNative");
		mWebContentView.addJavascriptInterface( new BluetoothAPI(), "BluetoothAPI");

		String address = "http://"+SERVER+":"+PORT+"/index.html";
		mWebContentView.loadUrl(address);
		
		// -1 means no notification is pending. The id is reset only for type 5, so that schedule's
		// JavaScript runs once and other types leave the id set.
		if (GlobalHelper.notificationId != -1) {
			Schedule alert = GlobalHelper.getVaultScheduleManager().getScheduleByNotificationId(GlobalHelper.notificationId);
			// Schedules of type 5 carry JavaScript to run in the page
			if (alert.getType() == 5) {
				GlobalHelper.notificationId = -1;
				runLocalNotificationJS(alert);
			}
		}
		
	}
	
	/**
	 * Each bridge instance creates its BluetoothJS on the first getSession call and returns that
	 * same object on later calls.
	 */
	public class BluetoothAPI {
		
		private BluetoothJS mSession;
		@JavascriptInterface
		public BluetoothJS getSession()
		{
			if (mSession == null) {
				mSession = new BluetoothJS(mWebContentView);	
			}
			return mSession;
		}
	}

	@Override
	public void synchronizeMethodCalled(AppNucleusJS appNucleusJS) {
		// Reloads the allowed list after a sync, so later navigations use the new patterns.
		mUriValidator.setAllowedURIPatterns(mVaultClientWrapper.getAllowedURIsList());
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    // Returns true without adding items.
	    return true;
	}
	
	// Processes file input.
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if(requestCode == SELECT_OR_TAKE_PICTURE_REQUEST_CODE) {
			Uri result = null;
			if(resultCode == Activity.RESULT_OK) {
				// A null intent counts as a camera result, since capture apps given EXTRA_OUTPUT
				// may return none. An intent with no action counts as a chooser pick.
				boolean isCamera = null == intent ? true : 
					(null == intent.getAction() ? false : intent.getAction().equals(
							MediaStore.ACTION_IMAGE_CAPTURE));
				if(isCamera) {
					result = outputFileUri;
				} else {
					if(null != intent) {
						result = intent.getData();
						if(null != result) {
							// Turns a content URI into a file URI when FileUtils resolves a path;
							// otherwise the content URI is kept.
							String path = FileUtils.getPath(this,  result);
							if (null != path) {
								File file = new File(path);
								result = Uri.fromFile(file);
							}
						}
					} else {
						result = null;
					}
				}
			}
			// This runs for every result under this request code, with null on cancel or failure,
			// and the field is cleared afterwards.
			mUploadMessage.onReceiveValue(result);
			mUploadMessage = null;
		}
	}
}
