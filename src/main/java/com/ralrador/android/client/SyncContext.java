/*
 * Holds one SyncResponse, created along with the context and returned by reference.
 */
package com.ralrador.android.client;

class SyncContext {

	
	private SyncResponse syncResponse = new SyncResponse();
	
	
	public SyncResponse getSyncResponse() {
		return syncResponse;
	}

	
	
}
