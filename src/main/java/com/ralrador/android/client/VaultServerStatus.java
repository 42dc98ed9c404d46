/*
 * Tracks whether the vault server is reachable by combining device network coverage with an HTTP
 * ping, and tells registered observers when the connected flag flips. pingServer records the time
 * and checks the active network, and only if one is available sends the request, whose outcome
 * sets mServerConnected. isServerConnected reports that flag unless setCoverage has cleared
 * coverage.
 */
package com.ralrador.android.client;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.ralrador.android.client.interfaces.IServerStatus;
import com.ralrador.android.client.interfaces.IVaultConnectionObserver;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;

/**
 * Implementor of IServerStatus that checks the server's responding for http connectivity
 */
public class VaultServerStatus implements IServerStatus{

	/** Milliseconds that a ping waits to connect, and then for each read. */
	private static final int PING_TIMEOUT = 20000;

	private String 		mUrl;
	/**
	 * Both flags start true, so a first ping that fails notifies observers of a disconnect, while
	 * a first ping that succeeds notifies nobody.
	 */
	private boolean 	mServerConnected = true, mCoverage = true;
	private long		mLastPingTime;
	private List<IVaultConnectionObserver> mConnObservers;
	private Context 	mContext;
	
	public VaultServerStatus( Context pContext, String url) {
		mConnObservers = new ArrayList<IVaultConnectionObserver>();
		mUrl = url;
		mContext = pContext;
	}
	
	@Override
	public boolean isServerConnected() {

		if( mCoverage == false )
			return false;
		return mServerConnected;
	}
	
	@Override
	public synchronized void pingServer() throws DvException {
		
		mLastPingTime = System.currentTimeMillis();
		
		// The prior value is kept so observers hear only of changes; true before and a 503 reply
		// afterwards gives one notification with false.
		boolean connected = mServerConnected;
		
		// Check network availability
		boolean coverage = true;
		ConnectivityManager conMgr = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netStat = conMgr.getActiveNetworkInfo();
		if( netStat == null || !netStat.isAvailable()) {
			mServerConnected = false;
			coverage = false;
		}
		
		// Check the server
		if( coverage ) {
			HttpResponse httpResponse;
			HttpClient httpclient = null;
			try {

				// Make the URL pingable.
				String urlToConnect = mUrl.substring(0, mUrl.length()-1) + "?test";
				// The URL's last character is dropped before "?test" is added, so a base URL
				// ending in "/" such as ".../vault/" becomes ".../vault?test".
				HttpGet httpget = new HttpGet(urlToConnect);
				
				httpclient = new DefaultHttpClient();
				// A server that accepts and never answers counts as down after the timeouts.
				HttpConnectionParams.setConnectionTimeout(httpclient.getParams(), PING_TIMEOUT);
				HttpConnectionParams.setSoTimeout(httpclient.getParams(), PING_TIMEOUT);
						
				httpResponse = httpclient.execute(httpget);
				
				// Any status other than 200 counts as down, as do the exceptions caught below,
				// such as a timeout or an unreachable host.
				if( httpResponse.getStatusLine().getStatusCode() != 200 ) {
					mServerConnected = false;
				} else mServerConnected = true;

				
			} catch (Exception ex) {
				mServerConnected = false;
			} finally {
				// The client's connections are shut down whether execute returned or threw.
				if( httpclient != null ) {
					httpclient.getConnectionManager().shutdown();
				}
					
			}

		}
		
		if( mServerConnected != connected ) notifyAllObservers(mServerConnected);
	

		
		if( mServerConnected == false ) {
		}


	}
	
	@Override
	public void setCoverage(boolean pStatus) {

		mCoverage = pStatus;
	}

	@Override
	public long getLastPingTime() {

		return mLastPingTime;
	}

	@Override
	public void addVaultConnObserver(IVaultConnectionObserver observer) {

		mConnObservers.add(observer);
	}

	@Override
	public void removeVaultConnectionObserver(IVaultConnectionObserver observer) {

		mConnObservers.remove(observer);
	}

	/**
	 * Notifies all that are observing changes in connection status.
	 * @param pNewStatus The new status (TRUE: Connected, FALSE: Disconnected)
	 */
	private void notifyAllObservers( boolean pNewStatus ) {
		// Observers run on the pinging thread while this object's lock is held, because pingServer
		// is synchronized.
		for(IVaultConnectionObserver observer : mConnObservers) {
			observer.connectionStatusChanged(pNewStatus);
		}
	}

	@Override
	public void setUrl(String Url) {
		mUrl=Url;
	}
}
