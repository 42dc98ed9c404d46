/*
 * Obtains and verifies an OTP credential by exchanging XML requests with a provisioning server.
 * prov_cred first tries to parse a supplied backup buffer into a Token. If there is no backup or
 * it fails, it sends an INITIALIZATION request carrying a hashed client identifier, then a
 * DOWNLOAD request that proves knowledge of the tag, parses the returned buffer into a Token and
 * validates it. The inner GetURLThread posts each request and writes the reply into the shared
 * httpResponse field, which the process* methods then parse, so every parse must directly follow
 * its send. processInitResponse sets sessionId and serverNonce, which later request builders read,
 * so an init exchange must come before a download or a TOTP validation.
 */
package com.ralrador.android.client;

import android.util.Log;

import com.ralrador.android.client.model.OtaConfigInfo;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;


import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.ConnectionPoolTimeoutException;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.bouncycastle.util.encoders.Hex;
import org.w3c.dom.Document;

/**
 * Provisions and validates OTP credentials over the CPP protocol.
 */
class ProvisionAgent {
	/**
	 * Appears in every request both in the namespace URN, giving "urn:dvnet:v3.0:cpp", and in the
	 * version attribute.
	 */
	static final String CPP_VERSION = "3.0";

    private String provisionUrl;
    /**
     * Session and nonce from the latest init response; they stay null or stale until
     * processInitResponse runs for the current exchange.
     */
    private String sessionId;
    private String serverNonce;
    
    /**
     * Construct function.
     * @param url Website for App to download OTP.
     * @throws DvException 
     */
    ProvisionAgent(String url) throws DvException {
        // Rejecting a null or empty url here lets later code call provisionUrl.length() without a
        // null check.
        if (null == url || 0 == url.length()) {
            throw new DvException(151048449);
        }
        this.provisionUrl = url;
	}

    /**
     * Restores a token from a backup PKCS5 or downloads and validates a new one.
     * @param backupXmlP5 Backup xml/P5 buffer, may be null.
     * @param tag Activation code used to download and decrypt the credential.
     * @param deviceId Access code.
     * @return Token object and configuration info returned by validation.
     * @throws DvException 
     */
	ProvResult prov_cred(byte[] backupXmlP5, String tag, String deviceId) throws DvException 
	{
		if (this.provisionUrl.length() == 0) {
			throw new DvException(53505);
		}
		
		Token token = null;
		OtaConfigInfo otaConfigInfo = null;

        //validate backup file.
		if (null != backupXmlP5) {
			// Any failure while restoring the backup, including a wrong tag, is swallowed and the
			// token reset to null, so a bad backup falls through to a fresh download instead of
			// ending the call.
			try {
				token = processPKCS5(backupXmlP5,tag,deviceId);
			} catch (Exception e) {
				token = null;
			}
		}

		//download and validate PKCS5
        if (null == token) {
        	// Only this download path validates with the server; a token restored from backup is
        	// returned with a null configInfo.
        	byte [] xmlP5 = downloadCredential(tag);
        	token = processPKCS5(xmlP5,tag,deviceId);
        	
        	// A null tag here means the validation request carries no lastAppConfigUpdate element.
        	otaConfigInfo = validateCredential(token,null);
        }
		return new ProvResult(token, otaConfigInfo);
	}

    /**
     * Written by GetURLThread.sendRequest through ProvisionAgent.this and read by the process*
     * methods; callers set it to null before each send so that a null afterwards means no body was
     * stored.
     */
    byte[] httpResponse;

    /**
     * Download PKCS5 from server.
     * @param tag Activation code to download from server.
     * @return xml/P5 buffer for downloaded OTP token.
     * @throws DvException
     */
    private byte[] downloadCredential(String tag) throws DvException {
    	// The last two characters are stripped to form the client identifier, so at least three
    	// are needed: "ABCDEF12" gives pid "ABCDEF".
    	if (tag.length() <= 2) {
    		throw new DvException(21004);
    	}
    	
        int errorCode = 0;
        byte[] downResp = null;
        
        // One client serves both requests of the exchange and is shut down in the finally block
        // even when a request throws.
        GetURLThread getURLThread = new GetURLThread(provisionUrl);
        String strPid = tag.substring(0, tag.length()-2);
        try {
	        String strInit = createInitRequest(strPid);
	        httpResponse = null;
	        getURLThread.sendRequest(strInit);
	        // A send that returns without storing a body is turned into an error code, which is
	        // thrown only after the client has been closed.
	        if(httpResponse == null) {
	        	errorCode = 151016192;
	        } else {
	        	// passed first level response, parsing response to get nonce and sessionId.
	        	processInitResponse();
	        	// Create second request to fetch P5.
	        	strInit = createDownloadRequest(tag);
	        	httpResponse = null;
	        	getURLThread.sendRequest(strInit);	 
	        	if (httpResponse == null) {
	        		errorCode = 151016199;
	        	} else {
	        		downResp = processDownloadResponse();
	        	}
	        }
        } finally {
        // Runs even when an exception is thrown above.
        getURLThread.close();
        }
        if (errorCode != 0) {
            throw new DvException(errorCode);
        }
        return downResp;
	}

    private Document getDocument(byte[] xml){
        // The same DOCTYPE-refusing parse as the raw config's: null on any error.
        return UtilityHelper.getDocument(new ByteArrayInputStream(xml));
    }
    
    /**
     * Must run right after an init send, since it parses whatever httpResponse holds and
     * overwrites sessionId and serverNonce that the next request depends on.
     */
    private void processInitResponse() throws DvException {
    	Document doc = getDocument(httpResponse);
    	
    	InitRespParser initRespParser = new InitRespParser(doc);

    	initRespParser.parse();
    	
    	this.sessionId = initRespParser.getSessionId();
    	this.serverNonce = initRespParser.getServerNonce();
	}

	private byte[] processDownloadResponse() throws DvException {
    	Document doc = getDocument(httpResponse);
    	
    	DownloadRespParser downloadRespParser = new DownloadRespParser(doc);
    	downloadRespParser.parse();
    	
    	byte[] p5 = downloadRespParser.getXmlP5();
    	return p5;
	}

	/**
	 * Builds a one-time password from the token and posts a VALIDATE request, returning the
	 * configuration parsed from the reply. TOTP tokens first run an init exchange to get a fresh
	 * nonce and cookie, while HOTP tokens send two consecutive codes with no init step.
	 */
	OtaConfigInfo validateCredential(Token token, String tag) throws DvException
	{
		String strInit;
		boolean isTotp = token.isTotp();
		GetURLThread getURLThread = new GetURLThread(this.provisionUrl);
		try {
		long count = token.getCount();
		
		if (isTotp) {
	        String tokenId = token.getTokenId();
	        strInit = createInitValidationRequest(tokenId);
	        httpResponse = null;
	        getURLThread.sendRequest(strInit);
	        if(httpResponse == null) {
	        	throw new DvException(151016192);
	        }
	        // passed first level validation.
	        processInitResponse();

	        // The time-step counter is whole seconds divided by the step: at 1,000,000 s with a 30
	        // s step it is 33,333.
	        long currSec = System.currentTimeMillis()/1000;
	        long counter = currSec / token.getTimestep();
	        // Packed big-endian, most significant byte first: 33,333 is 0x8235, so cc[6] is 0x82,
	        // cc[7] is 0x35 and the rest are zero.
	        byte [] cc = new byte [8];
	        cc[0] = (byte)(counter >> 56);
	        cc[1] = (byte)(counter >> 48);
	        cc[2] = (byte)(counter >> 40);
	        cc[3] = (byte)(counter >> 32);
	        cc[4] = (byte)(counter >> 24);
	        cc[5] = (byte)(counter >> 16);
	        cc[6] = (byte)(counter >> 8);
	        cc[7] = (byte)counter;
	        
	        // With a 30 s step the suite reads "OCRA-0:HOTP-SHA1-6:QA16-T30S", 28 characters long.
	        String ocraSuite = "OCRA-0:HOTP-SHA1-6:QA16-T" + token.getTimestep() + "S";
	        int left = 0;
			// Layout is suite bytes, one zero separator byte left at its default value, nonce
			// bytes, then the 8 counter bytes; a 28-character suite with a 16-character nonce
			// gives 28+1+16+8 = 53 bytes.
			byte[] message = new byte[ocraSuite.length()+serverNonce.length()+cc.length+1];
	        System.arraycopy(ocraSuite.getBytes(),0,message,left,ocraSuite.length());
	        left += ocraSuite.length()+1; // leave a 0x00 separator byte after the suite.
	        System.arraycopy(serverNonce.getBytes(),0,message,left,serverNonce.length());
	        left += serverNonce.length();
	        System.arraycopy(cc,0,message,left,cc.length);
	        
	        byte [] originalKey = token.getSecret();
	        byte [] key = token.getSecret();
	        // A 40-byte secret is cut to its first 20 bytes to form the OTP key; secrets of any
	        // other length are used whole.
	        if (originalKey.length == 40) {
	        	key = new byte [20];
	        	System.arraycopy(originalKey, 0, key, 0, 20);
	        }
	        String strOTP = MascClientApi.genotp2(message, key);
	        strInit = createValidationRequest(token.getTokenId(),ocraSuite,currSec,strOTP,
	        		isTotp,
	        		count,
	        		tag);
		} else {
	        byte[] originalKey = token.getSecret();
	        byte[] key = token.getSecret();
	        if (originalKey.length == 40) {
	        	key = new byte [20];
	        	System.arraycopy(originalKey, 0, key, 0, 20);
	        }
	        // Codes for two consecutive counters are concatenated and the token counter advances
	        // after each: starting at 5, codes for 5 and 6 are sent and the token ends at 7.
	        String strOTP = MascClientApi.genotp1(token.getCount(), key);
	        token.increaseCount();
	        strOTP += MascClientApi.genotp1(token.getCount(), key);
	        token.increaseCount();
	        // The empty suite and zero time are placeholders, because createValidationRequest
	        // writes the dataInput block only for TOTP.
	        strInit = createValidationRequest(token.getTokenId(), "",0,strOTP,
	        		isTotp,
	        		 count,
	        		tag);
		}
		{
	        httpResponse = null;
	        String cookie = null;
	        // For TOTP the Set-Cookie value kept from the init response is sent with the
	        // validation request; for HOTP the cookie is cleared so no Cookie header goes out.
	        if (isTotp) {
	        	if (getURLThread != null) {
	        		cookie = getURLThread.getCookie();
	        	}
	        }
	        getURLThread.cookie = cookie;
	        getURLThread.sendRequest(strInit);
		}
		} finally {
        getURLThread.close();
		}
        
        // Checked after close so the client is released before a missing reply is reported.
        if(httpResponse == null) {
        	throw new DvException(151016206);
        }
        
        return this.processValidateResponse();
	}

	/**
	 * Parses the stored validation reply; the parser is expected to throw on a non-success status,
	 * otherwise its configInfo is returned.
	 */
	private OtaConfigInfo processValidateResponse() throws DvException 
	{
    	Document doc = getDocument(httpResponse);
    	
    	ValidationRespParser validationRespParser = new ValidationRespParser(doc);
    	validationRespParser.parse();
    	return validationRespParser.configInfo;
	}

	/**
	 * The identifier is the uppercase hex SHA-1 of pid, always 40 characters, so the raw
	 * activation code is not sent.
	 */
	private String createInitRequest(String pid)
	{
	    StringBuffer result = new StringBuffer("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
	    String version = CPP_VERSION;
	    result.append("<cpp:Request xmlns:cpp=\"urn:dvnet:v");
	    result.append(version);
	    result.append(":cpp\" ");
	    result.append("xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" ");
	    result.append("type=\"INITIALIZATION\">\n");
	    result.append("  <cpp:initRequest version=\"");
	    result.append(version);
	    result.append("\">\n");
	    result.append("    <clientIdentifier>");
	    String hash = getHash(pid);
	    result.append(hash);
	    result.append("</clientIdentifier>\n");
	    result.append("  </cpp:initRequest>\n");
	    result.append("</cpp:Request>\n");
	    return result.toString();
	}

	private String createDownloadRequest(String credentialId)
	{
	    String version = CPP_VERSION;
	    
        SHA1Crypto sha1 = new SHA1Crypto();
        byte[] credId = credentialId.getBytes();
        byte[] nonce = serverNonce.getBytes();
        // The authentication token is SHA-1 over SHA-1(full tag) followed by the nonce bytes; 20
        // is the SHA-1 digest length, which the first hash fills exactly.
        byte[] another = new byte[20 + nonce.length];
        
        byte[] credHash = sha1.getHash(credId);
        
        System.arraycopy(credHash, 0, another, 0, credHash.length);
        System.arraycopy(nonce, 0, another, 20, nonce.length);
        
        byte[] anotherHash = sha1.getHash(another);
        
        // Despite the variable name, the value is 40 uppercase hex characters.
        String b64HashString = new String(Hex.encode(anotherHash)).toUpperCase();
        
	    StringBuffer result = new StringBuffer("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
	    result.append("<cpp:Request xmlns:cpp=\"urn:dvnet:v");
	    result.append(version);
	    result.append(":cpp\" ");
	    result.append("xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" ");
	    result.append("type=\"DOWNLOAD\">\n");
	    result.append("  <cpp:downloadRequest ");
	    result.append("sessionID=\"");
	    result.append(sessionId);
	    result.append("\" version=\"");
	    result.append(version);
	    result.append("\">\n");
	    result.append("    <authenticationToken format=\"HPASS_SHA1\">");
	    result.append(b64HashString);
	    result.append("</authenticationToken>\n");	    
	    result.append("  </cpp:downloadRequest>\n");
	    result.append("</cpp:Request>\n");
	    return result.toString();
	}

	/**
	 * Unlike createInitRequest, the credential ID goes in unhashed and is marked with
	 * idType="CredentialID".
	 */
	private String createInitValidationRequest(String credentialId)
	{
	    StringBuffer result = new StringBuffer("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
	    String version = CPP_VERSION;
	    result.append("<cpp:Request xmlns:cpp=\"urn:dvnet:v");
	    result.append(version);
	    result.append(":cpp\" ");
	    result.append("xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" ");
	    result.append("type=\"INITIALIZATION\">\n");
	    result.append("  <cpp:initRequest version=\"");
	    result.append(version);
	    result.append("\">\n");
	    result.append("    <clientIdentifier idType=\"CredentialID\">");
	    result.append(credentialId);
	    result.append("</clientIdentifier>\n");
	    result.append("  </cpp:initRequest>\n");
	    result.append("</cpp:Request>\n");
	    return result.toString();
	}

    /**
     * The token format is TOTP or HOTP_PAIR; the OCRA suite, nonce challenge, time and counter are
     * written only for TOTP, and lastAppConfigUpdate only when it is non-empty.
     */
    private String createValidationRequest(
    		String credentialId,
    		String strOCRA,
    		long currSec,
    		String otp,
    		boolean isTotp,
    		long count,
    		String lastAppConfigUpdate) {
	    StringBuffer result = new StringBuffer("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
	    String version = CPP_VERSION;
	    result.append("<cpp:Request xmlns:cpp=\"urn:dvnet:v");
	    result.append(version);
	    result.append(":cpp\" ");
	    result.append("xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" ");
	    result.append("type=\"VALIDATE\">\n");
	    result.append("  <cpp:validateRequest version=\"");
	    result.append(version);
	    result.append("\">\n");

        result.append("    <validationData>\n");
        result.append("      <credentialID>"+ credentialId +"</credentialID>\n");
        result.append("      <validationToken format=\"");
        if (isTotp) {
        	result.append("TOTP");
        } else {
        	result.append("HOTP_PAIR");
        }
        
        result.append("\">");
        result.append(otp);
        result.append("</validationToken>\n");
        result.append("      <errorReport>100</errorReport>\n");
        if (isTotp) {
	        result.append("      <dataInput>\n");
	        result.append("        <OCRASuite>"+ strOCRA +"</OCRASuite>\n");
	        result.append("        <challenge>"+ serverNonce +"</challenge>\n");
	        result.append("        <time>"+ currSec +"</time>\n");
	        result.append("        <counter>"+ count +"</counter>\n");
	        result.append("      </dataInput>\n");
        }
        if ((lastAppConfigUpdate != null) && (!lastAppConfigUpdate.equals(""))) {
        	result.append("<lastAppConfigUpdate>"+lastAppConfigUpdate+"</lastAppConfigUpdate>");
        }
        result.append("    </validationData>\n");
	    
	    result.append("  </cpp:validateRequest>\n");
	    result.append("</cpp:Request>\n");
	    return result.toString();
	}

	/**
	 * Hashes the platform-default encoding of the string and returns the digest as uppercase hex.
	 */
	private String getHash(String string) {
        SHA1Crypto sha1 = new SHA1Crypto();
        byte[] credId = string.getBytes();
        byte[] credHash = sha1.getHash(credId);
        String b64HashString = new String(Hex.encode(credHash)).toUpperCase();
        return b64HashString;
    }

	/**
	 * Process downloaded xml/P5 to get OTP token.
	 * @param xmlStr xml/P5 buffer
	 * @param credentialId Activation code used to read the secret.
	 * @param userID Access code.
	 * @return Token object with contains all data needed for token hold.
	 * @throws DvException
	 */
    private Token processPKCS5(byte[] xmlStr, String credentialId, String userID) throws DvException {
		// The secret is recovered with credentialId, so a wrong code fails here; the counter
		// always starts at 1 and the user is copied only when the buffer names one.
		XmlP5Obj xmlP5 = new XmlP5Obj(xmlStr);
		xmlP5.parse();
        Token token = new Token(xmlP5.getTokenId(), 1L, 
        		xmlP5.getSecret(credentialId), 
        		xmlP5.getService(),
        		xmlP5.getPassFlag(),
        		xmlP5.getCredentialType(),
        		xmlP5.getTimeStep());
        if (xmlP5.getUser() != null) {
        	token.user = xmlP5.getUser();
        }
        
        return token;
    }
    
	/**
	 * Parsing error code for cpp response message in user defined type.
	 * @param statusCode Status code in cpp response message
	 * @param strStatusText Status message with detail description.
	 * @throws DvException for every status code other than 100.
	 */
	static void statusCodeParser(int statusCode, String strStatusText) throws DvException {
		// Status 100 returns normally; every other code ORs a value into the base and throws, with
		// the decimal status reused as hex digits: 201 becomes base | 0x8201. Status 404 also
		// passes its text as a wait time in minutes, and unknown codes map to 0x8800.
		int error = 150994944;
		switch (statusCode) {
		case 100: 		return;
	    case 200:
	    	error |= 0x8200;				break;
	    case 201:	
	    	error |= 0x8201;				break;
	    case 202:	
	    	error |= 0x8202;				break;
	    case 203:	
	    	error |= 0x8203;				break;
	    case 300:
	    	error |= 0x8300;				break;	
	    case 301:
	    	error |= 0x8301;				break;
	    case 302:
	    	error |= 0x8302;				break;
	    case 400:
	    	error |= 0x8400;				break;
	    case 401:
	    	error |= 0x8401;				break;
	    case 402:
	    	error |= 0x8402;				break;
	    case 403:
	    	error |= 0x8403;				break;
	    case 404:
	    	error |= 0x8404;
	    	throw new DvException(error,"Please wait "+strStatusText+" minutes and try again.");
	    case 500:
	    	error |= 0x8500;				break;
	    case 600:
	    	error |= 0x8600;				break;
	    case 601:
	    	error |= 0x8601;				break;
	    case 602:
	    	error |= 0x8602;				break;
	    case 603:
	    	error |= 0x8603;				break;
	    case 604:
	    	error |= 0x8604;				break;
	    case 611:
	    	error |= 0x8611;				break;
	    case 612:
	    	error |= 0x8612;				break;
	    case 613:
	    	error |= 0x8613;				break;
	    case 614:
	    	error |= 0x8614;				break;
	    case 700:
	    	error |= 0x8700;				break;
	    default:
	    	error |= 0x8800;					
	    	break;
	    }
		throw new DvException(error);
	}
	
	/**
	 * HTTP helper that posts requests to a URL and stores the response.
	 */
	private class GetURLThread {
		private String url;
		DefaultHttpClient client;
		/**
		 * Updated after every successful reply from its Set-Cookie header and sent as the Cookie
		 * header on the next request through this instance.
		 */
		String cookie;
		
        public GetURLThread (String url) {
        	client = new DefaultHttpClient();
        	this.url = url;
        }
 	    
	    /**
	     * Call this function to get response data from a URL. 
	     * @param cppMsg Request body to send to the server.
	     * @throws DvException
	     */
	    public void sendRequest(String cppMsg) throws DvException {
	    	// Clears the outer buffer so a failed call cannot leave the previous reply in place.
	    	httpResponse = null;
	        int status = 150994944;
	        { 
	            Log.d(mClassName, "URL:\n" + this.url);
	            Log.d(mClassName, "Sending request");
	            try {
	            	URI uri = new URI(url); 
	            	HttpPost httppost = new HttpPost(uri);
	
	            	httppost.addHeader("User-Agent","Mozilla/5.0 (Linux; U; Android 1.5; en-us; generic) " +
	            			"AppleWebKit/525.10+ (KHTML, like Gecko) Version/3.0.4 Mobile Safari/523.12.2");
	
	            	if (cookie != null) {
	            		 httppost.addHeader(httpCookieName, cookie);
	            	}
	            	
	            	StringEntity strEntity = new StringEntity(cppMsg);
		            strEntity.setContentType("text/xml");
		            
		            httppost.setEntity(strEntity);
	            	
	            	HttpResponse httpResponse = client.execute(httppost);
	                
	                // check if any general server error
	                if (httpResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK)
	                {
	                    Log.e(mClassName, "Get status code failed: " + httpResponse.getStatusLine());
	                    status |= 0x7110;
	                    throw new DvException(status, Integer.toString(httpResponse.getStatusLine().getStatusCode()));
	                }
	            	
	                  // Process cookies.
	                Header header = httpResponse.getFirstHeader(httpSetCookieName);
	                // Replaced on each successful reply, so a reply without Set-Cookie drops the
	                // previous cookie.
	                cookie = null;
	                if (header != null) {
	                	cookie = header.getValue();
	                }

	            	// Process data.
	            	HttpEntity entity = httpResponse.getEntity();
	                InputStream in = entity.getContent();
	                int length = (int)entity.getContentLength();
	                // The stream and its declared length go to Helper.getData, and the result
	                // becomes the outer httpResponse.
	                ProvisionAgent.this.httpResponse = Helper.getData(in, length);

		            Log.d(mClassName, "Response: " + ProvisionAgent.this.httpResponse.length + " bytes");
	            	   
	            }catch (DvException e) {
			    	throw e;
			    }  catch (ClientProtocolException e) {
	                Log.e(mClassName, "sendRequest", e);
	                status |= 0x710e;
	                throw new DvException(status);
	            } catch (IOException e) {
	                Log.e(mClassName, "sendRequest", e);
	                // Connection timeouts and other I/O failures are both logged and mapped to
	                // status with 0x7100 set.
	                if (e instanceof ConnectTimeoutException) {
  	                    status |= 0x7100;
		                throw new DvException(status);
	                } else if (e instanceof ConnectionPoolTimeoutException) {
		                // ignored, the response stays empty
	                } else {  		
  	                    status |= 0x7100;
		                throw new DvException(status);
	                }
	            } catch (URISyntaxException e) {
	                status |= 0x710e;
	                throw new DvException(status);
	            } catch(Exception e) {
	            	status |= 0x710d;
	                throw new DvException(status);
	            }
	        }
	    }    
	    
	    /**
	     * Call this function to finish using GetURLThread.
	     */
	    public void close() {
	    	// The instance cannot send again after this, since client is set to null.
	    	client.getConnectionManager().shutdown();
	    	client = null;
	    }  
	    
	    /**
	     * Destructor function
	     */
	    @Override
	    public void finalize() throws Throwable {
            // Shuts the client down only if close was never called, and logs that it was left
            // open.
            if (client != null) {
    	    	client.getConnectionManager().shutdown();
    	    	client = null;
    	    	Log.d(mClassName, "client is not released");
            }
            super.finalize();
	    }
	    
	    private final String httpCookieName = "Cookie";
	    private final String httpSetCookieName = "Set-Cookie";
	    /**
	     * Log tag from the runtime class name, used by every log call in this class.
	     */
	    private final String mClassName = getClass().getSimpleName();
	    
	    public String getCookie() {
	    	return this.cookie;
	    }
	};
	
	/**
	 * Pairs the token with the validation result; configInfo is null when the token was restored
	 * from a backup.
	 */
	class ProvResult {
		Token token;
		OtaConfigInfo configInfo;
		
		ProvResult(Token token, OtaConfigInfo configInfo) {
			this.token = token;
			this.configInfo = configInfo;
		}
	}
}
