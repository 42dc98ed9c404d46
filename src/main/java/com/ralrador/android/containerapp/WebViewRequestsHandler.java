/*
 * Answers WebView requests for the local address. Two script names come from raw resources. Other
 * paths are read from the user or system resources folder, decrypted through VaultClient and
 * returned. URIs outside the local address get null so WebView loads them itself. Missing files,
 * paths outside the folder and read failures get a response with no stream.
 */
package com.ralrador.android.containerapp;

import android.content.Context;
import android.webkit.WebResourceResponse;

import com.ralrador.android.client.DvException;
import com.ralrador.android.client.FileHelper;
import com.ralrador.android.client.GlobalHelper;
import com.ralrador.android.client.VaultClient;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class WebViewRequestsHandler {
	
	public static final String USER_DIR = "user";
	public static final String VAULT_JAVASCRIPT = "VaultClient.js";
	public static final String APP_NUCLEUS_JAVASCRIPT = "AppNucleus.js";

	private final String localHost;
	private final Context context;
	
	public WebViewRequestsHandler(Context context, String localHost) {
		this.localHost = localHost;
		this.context = context;
	}
	
	public WebResourceResponse serveResource(String uri) {
		WebResourceResponse response;
		if (uri.startsWith(localHost)) {
			final String fileName = getFileName(uri);
			// The whole path is compared case-insensitively, so only names at the root match.
			if (fileName.equalsIgnoreCase(VAULT_JAVASCRIPT)) {
				final int vaultClientAPIResId = GlobalHelper.getResourceIdByName(context.getPackageName(), "raw", "vaultclient");
				final InputStream inputStream = context.getResources().openRawResource(vaultClientAPIResId);
				// The MIME type is left null.
				response = new WebResourceResponse(null, "UTF-8", inputStream);
			} else if (fileName.equalsIgnoreCase(APP_NUCLEUS_JAVASCRIPT)){
				final int appNucleusAPIResId = GlobalHelper.getResourceIdByName(context.getPackageName(), "raw", "appnucleus");
				final InputStream inputStream = context.getResources().openRawResource(appNucleusAPIResId);
				response = new WebResourceResponse(null, "UTF-8", inputStream);
			} else {
				final File resourcesFolder;
				final File resourceFile;
				// A user/ prefix selects the user folder and is stripped, so user/a/b.html is read
				// as a/b.html inside that folder.
				if (fileName.startsWith(USER_DIR + "/")) {
					resourcesFolder = FileHelper.getUserResourcesFolder(context);
					resourceFile = new File(resourcesFolder.getAbsolutePath() + File.separator + 
							fileName.substring(USER_DIR.length() + 1));
				} else {
					resourcesFolder = FileHelper.getSystemResourcesFolder(context);
					resourceFile = new File(resourcesFolder.getAbsolutePath() + File.separator + 
								fileName);
				}
				// The canonical check keeps the resolved file under the folder, so a path whose ..
				// segments lead outside it is answered like a missing file.
				if (isInsideFolder(resourcesFolder, resourceFile) && resourceFile.exists()) {
					try {
						final byte[] encFileContents = FileHelper.readFile(resourceFile);
						final VaultClient vc = VaultClient.getSingleton(context);
						// Files are stored encrypted and decrypted with the vault client's current
						// token id.
						final byte[] decFileContents = vc.decryptLocalData(vc.getTokenId(), encFileContents);
						final InputStream is = new ByteArrayInputStream(decFileContents);
						response = new WebResourceResponse(null, "UTF-8", is);
					} catch (IOException | DvException e) {
						// A read or decrypt failure is answered like a missing file.
						response = new WebResourceResponse(null, "UTF-8", null);
					}
				} else {
					// A response with null InputStream will return 404 status code
					response = new WebResourceResponse(null, "UTF-8", null);
				}
			}
		} else {
			response = null;
		}
		return response;
	}
	
	private static boolean isInsideFolder(File folder, File file) {
		try {
			String folderPath = folder.getCanonicalPath();
			// The trailing separator stops a folder such as /data/res from accepting /data/resx/f.
			if (!folderPath.endsWith(File.separator)) {
				folderPath += File.separator;
			}
			return file.getCanonicalPath().startsWith(folderPath);
		} catch (IOException e) {
			return false;
		}
	}
	
	private String getFileName(String uri) {
		// replace removes every occurrence of the prefix plus slash; the text after ? is then cut
		// off.
		String uriPath = uri.replace(localHost + "/", "");
		String fileName;
		if (uriPath.contains("?")) {
			fileName = uriPath.substring(0, uriPath.indexOf("?"));
		} else {
			fileName = uriPath;
		}
		return fileName;
	}
}
