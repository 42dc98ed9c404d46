/*
 * Builds XML requests for a vault server, gzips and encrypts them, posts them over HTTP, and turns
 * the decrypted XML replies into model objects such as cards, prototypes and users. Each operation
 * runs a generate method, then sendRequestListAndGetResponse, which posts with the token and a
 * one-time password in the query, then a parse method that runs parseResponseHead before reading
 * the body. The version and cipher are static state set by init, to version 3 when the class
 * loads. httpResponse and mSyncContext are per-agent state rewritten on each request or sync.
 * Failures surface as DvException, some only after a token rollback or a wallet deletion.
 */
package com.ralrador.android.client;

import android.util.Log;

import com.ralrador.android.client.method.EncryptMethod;
import com.ralrador.android.client.method.V2EncryptMethod;
import com.ralrador.android.client.method.V3EncryptMethod;
import com.ralrador.android.client.model.AppUpdateInfo;
import com.ralrador.android.client.model.Card;
import com.ralrador.android.client.model.CardElement;
import com.ralrador.android.client.model.Datagroup;
import com.ralrador.android.client.model.Dataset;
import com.ralrador.android.client.model.DatasetElement;
import com.ralrador.android.client.model.GuestUser;
import com.ralrador.android.client.model.OtaConfigInfo;
import com.ralrador.android.client.model.OtaConfigItem;
import com.ralrador.android.client.model.PushInfo;
import com.ralrador.android.client.model.Recipient;
import com.ralrador.android.client.model.Resource;
import com.ralrador.android.client.model.User;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;


import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.ConnectionPoolTimeoutException;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.bouncycastle.util.encoders.Base64;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/* package */class VaultAgent {
    /* package */final static String TAG = "VaultAgent";

    /**
     * Written into the response-size-max attribute of every request envelope, so each request asks
     * the server for replies of at most 5 * 1024 * 1024 = 5,242,880 bytes.
     */
    private static final int MAX_RESP_SIZE = 5 * 1024 * 1024;


    /**
     * Status codes the server replies with, several of them outside the standard HTTP meanings.
     * sendRequest accepts only SC_OK and treats every other status as a failure, SC_NO_CONTENT
     * included. Only some of these constants have their own case in its switch; the rest fall to
     * the generic detail code.
     */
    private static class HttpStatusCode {
        public static final int SC_OK = 200;

        public static final int SC_NO_CONTENT = 204;

        public static final int SC_BAD_REQUEST = 400;

        public static final int SC_WALLET_DELETE = 421;

        public static final int SC_UNAUTHORIZED = 461;

        public static final int SC_NOT_FOUND = 464;

        public static final int SC_NOT_ACCEPTABLE = 466;

        public static final int SC_CONFLICT = 469;

        public static final int SC_PRECONDITION_FAILED = 472;

        public static final int SC_UNSUPPORTED_MEDIA_TYPE = 475;

        public static final int SC_INTERNAL_SERVER_ERROR = 500;
    }


    /**
     * Written into the version attribute of every outgoing vault-message. parseResponseHead also
     * requires the reply's version attribute to equal it exactly, so changing it changes both
     * sides of that check: a server still answering with the old value makes every reply fail with
     * 37376.
     */
    public static final String VAULT_MSG_VERSION = "7";
    /**
     * Sent as the version query parameter of every request URL. init rewrites it together with
     * _encryptMethod, so the version named in the URL and the cipher used for the body stay
     * paired.
     */
    public static String SYNC_VERSION = "3";   //default is 3
    /**
     * Selects the sync protocol. 2 and 3 each replace both SYNC_VERSION and _encryptMethod with a
     * matching pair; any other value falls into the default branch and leaves the current pair
     * untouched. Both fields are static, so one call affects every VaultAgent in the process and
     * every request made after it.
     */
    static void init(int syncVer){
        switch(syncVer){
            case 2: {
                SYNC_VERSION = "2";
                _encryptMethod = new V2EncryptMethod();
                break;
            }
            case 3: {
                SYNC_VERSION = "3";
                _encryptMethod = new V3EncryptMethod();
                break;
            }
            default:break;
        }
    }

    /**
     * Static initializers run in source order, so this null assignment runs before the static
     * block further down calls init(3). That call is what gives the field its V3EncryptMethod. If
     * the block were moved above this declaration, the null would overwrite the cipher and the
     * first encrypt would fail.
     */
    static EncryptMethod _encryptMethod = null;


    /**
     * gzip-compresses the given bytes
     *
     * @param jsonEntity data to compress
     * @return compressed data, or null on failure
     */
    public static byte[] zip(byte[] jsonEntity) {
        // Stays null if anything in the try block throws, for example when the input itself is
        // null. The exception is dropped, and the null is returned to
        // sendRequestListAndGetResponse, which hands it straight to the cipher.
        byte[] compressed = null;
        try {
            ByteArrayOutputStream bs = new ByteArrayOutputStream();
            OutputStream os = new GZIPOutputStream(bs);
            os.write(jsonEntity);
            // Closing the GZIPOutputStream finishes the deflate data and writes the gzip trailer
            // into bs. toByteArray must come after the close, or the returned bytes would be an
            // incomplete gzip stream.
            os.close();

            compressed = bs.toByteArray();
        } catch (Exception e) {
        }
        return compressed;
    }

    /**
     * gunzips the given bytes; the output buffer grows with the data
     * actually read from the gzip stream
     *
     * @param stringBytes compressed byte data
     * @return uncompressed data
     */
    public static byte[] unzip(byte[] stringBytes) {
        // Errors never reach the caller. A bad gzip header, a truncated body or a null input
        // prints the stack trace, and the method returns whatever was inflated before the failure,
        // which may be an empty array.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            InputStream in = new GZIPInputStream(new ByteArrayInputStream(
                    stringBytes));
            try {
                byte[] buf = new byte[1024];
                int n;
                while (-1 != (n = in.read(buf, 0, buf.length))) {
                    out.write(buf, 0, n);
                }
            } finally {
                in.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return out.toByteArray();
    }

    /**
     * Fills the caller's array from the stream in reads of up to 1024 bytes and stops at end of
     * stream or once the array is full. Positions past the end of the stream keep what the array
     * already held: for a 3000-byte array and a 2500-byte stream, positions 2500 to 2999 are
     * untouched. The stream is closed in every case and the same array is returned.
     */
    public static byte[] getData(byte[] data, InputStream in_stream) {
        DataInputStream in = new DataInputStream(in_stream);
        byte[] buf = new byte[1024];
        int i, n;
        n = 0;
        try {
            while (-1 != (i = in.read(buf, 0, buf.length))) {
                // Limits the copy to the space left, so a read that overshoots cannot write past
                // the end of the array. With 100 bytes of room left and 1024 bytes read, only 100
                // are copied, n reaches data.length and the loop breaks.
                int count = Math.min(i, data.length - n);
                System.arraycopy(buf, 0, data, n, count);
                n += count;
                if (n >= data.length) {
                    break;
                }
            }
        } catch (IOException e2) {
            e2.printStackTrace();
        }
        try {
            in_stream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return data;
    }

    /**
     * Turns a timestamp of the shape noted below into a compact form by cutting fixed character
     * positions. It keeps the date and time digits and the zone sign and digits, and drops every
     * separator. For example, 1111-22-33T44:55:66.777+88:99 becomes 11112233445566+8899. Null and
     * empty input come back unchanged. A non-empty string shorter than 29 characters throws
     * StringIndexOutOfBoundsException.
     */
    static String convertDate(String ymd) {
        if (ymd != null && !ymd.equals("")) {
            // yyyy-MM-ddTHH:mm:ss.SSS+hh:mm
            String y = ymd.substring(0, 4);
            String m = ymd.substring(5, 7);
            String d = ymd.substring(8, 10);
            String hh = ymd.substring(11, 13);
            String mm = ymd.substring(14, 16);
            String ss = ymd.substring(17, 19);

            // Position 23 holds the zone sign. Positions 19 to 22, the dot and the milliseconds,
            // are skipped, and so is the colon at position 26 inside the offset.
            String c = ymd.substring(23, 24);
            String ph = ymd.substring(24, 26);
            String pm = ymd.substring(27, 29);

            ymd = y + m + d + hh + mm + ss + c + ph + pm;
        }
        return ymd;
    }

    /**
     * Used in three places: the token-id attribute of every request, the token query parameter,
     * and the check in parseResponseHead that rejects any reply whose token-id differs. It is also
     * the token passed to rollbackToken after a connection failure.
     */
    private String tokenId;

    /**
     * Base address for every request. The query string is appended after a literal '?', so a base
     * that already held a query would end up with a second '?'.
     */
    private String url;

    private String iconUrl;
    /**
     * mascApi supplies the stored OTA config timestamp for the appConfig parameter and rolls the
     * token back after transport failures. vaultApi supplies the context used to delete the wallet
     * store and the helper that getLanguage reads the language from.
     */
    MascClientApi mascApi;
    VaultClient vaultApi;

    /**
     * Replaced with a fresh SyncContext at the start of every sync. parseSyncResponse and the
     * parse helpers write into whatever object is current, so sync results must be read before the
     * next sync replaces it.
     */
    SyncContext mSyncContext = new SyncContext();


    /* package */VaultAgent(String tokenid, String url, VaultClient vaultApi, MascClientApi mascApi) {
        this.tokenId = tokenid;
        this.url = url;
        this.vaultApi = vaultApi;
        this.mascApi = mascApi;
    }

    /**
     * Written by HttpPostThread.sendRequest and read right afterwards by
     * sendRequestListAndGetResponse. It is an instance field rather than a return value, so it
     * holds the body of whichever request last ran on this agent, or null when that request failed
     * or returned no body.
     */
    private byte[] httpResponse;

    /**
     * Wraps one DefaultHttpClient for a single POST. sendRequest shuts the client's connection
     * manager down in its finally block, so an instance cannot send a second time;
     * sendRequestListAndGetResponse creates a new one for each call. The response body goes into
     * the outer httpResponse field.
     */
    private class HttpPostThread {
        DefaultHttpClient client;

        public HttpPostThread() {
            client = new DefaultHttpClient();
        }

        public void sendRequest(String url, byte[] post) throws DvException {
            // Every failure thrown here starts from this base with a 16-bit detail ORed in; status
            // 461, for example, gives 0x09007461. The caller switches on code & 0xFFFF, so only
            // the detail part decides what cleanup it does.
            int code = 0x09000000;

            // Cleared first so that a failed request, or one that returns no body, never leaves
            // the previous call's bytes for the caller to decrypt.
            httpResponse = null;
            HttpPost method;
            method = new HttpPost(url);
            method.addHeader("User-Agent",
                    "Mozilla/5.0 (Linux; U; Android 1.1; en-us; generic) AppleWebKit/525.10+ (KHTML, like Gecko) Version/3.0.4 Mobile Safari/523.12.2");

            try {
                // ByteArrayEntity rejects a null array, and that exception is swallowed here, so a
                // null post goes out as a POST with no body instead of failing at this point.
                ByteArrayEntity entity = new ByteArrayEntity(post);
                entity.setContentType("application/octet-stream");
                method.setEntity(entity);
            } catch (Exception e) {
            }

            try {
                HttpResponse rsp = client.execute(method);
                int ret = rsp.getStatusLine().getStatusCode();
                // Any status other than 200 is a failure, 204 included, so a reply body is read
                // only from a 200 response.
                if (ret != HttpStatusCode.SC_OK) {
                    System.err.println("Method failed: " + rsp.getStatusLine());
                    String desc = "HTTP error status code";
                    // 403 has no constant in HttpStatusCode but still gets its own detail, 0x7403.
                    // Statuses without a case, such as 404, 464 or 500, get detail 0x7110 and the
                    // generic description.
                    switch (ret) {
                        case HttpStatusCode.SC_BAD_REQUEST:
                            code |= 0x7400;
                            desc = "HTTP status code 400";
                            break;
                        case 403:
                            code |= 0x7403;
                            desc = "HTTP status code 403";
                            break;
                        case HttpStatusCode.SC_WALLET_DELETE:
                            code |= 0x7421;
                            desc = "HTTP status code 421";
                            break;
                        case HttpStatusCode.SC_UNAUTHORIZED:
                            code |= 0x7461;
                            desc = "HTTP status code 461";
                            break;
                        case HttpStatusCode.SC_NOT_ACCEPTABLE:
                            code |= 0x7466;
                            desc = "HTTP status code 466";
                            break;
                        case HttpStatusCode.SC_CONFLICT:
                            code |= 0x7469;
                            desc = "HTTP status code 469";
                            break;
                        case HttpStatusCode.SC_PRECONDITION_FAILED:
                            code |= 0x7472;
                            desc = "HTTP status code 472";
                            break;
                        default:
                            code |= 0x7110;
                            break;
                    }
                    throw new DvException(code, desc);
                } else {
                    HttpEntity en = rsp.getEntity();
                    InputStream in = en.getContent();
                    // getContentLength returns -1 when the server gives no length. Only a length
                    // of exactly zero skips the read, which leaves httpResponse null, and the
                    // caller then returns null as the reply.
                    int conLen = (int) en.getContentLength();
                    Log.i(TAG, "content length:" + conLen);
                    if (0 != conLen) {
                        httpResponse = Helper.getData(in, conLen);

                    }
                }
            } catch (DvException e) {
                // Rethrown unchanged so that the status-code exception built above is not caught
                // by the generic Exception handler below and replaced with detail 0x710d.
                throw e;
            } catch (ClientProtocolException e) {
                Log.e(TAG, "Fatal protocol violation: " + e.getMessage());

                // Protocol violations share detail 0x710e with other transport errors, and that
                // detail makes the caller roll the token back.
                code |= 0x710e;
                throw new DvException(code);
            } catch (IOException e) {
                Log.e(TAG, "Fatal transport error: " + e.getMessage());

                // Connect timeouts and refused connections both get detail 0x7100. Like 0x710e and
                // 0x7110, it leads the caller to roll the token back with rollbackToken before
                // rethrowing.
                if (e instanceof ConnectTimeoutException) {
                    code |= 0x7100;
                    throw new DvException(code);
                }
                if (e instanceof ConnectException) {
                    code |= 0x7100;
                    throw new DvException(code);
                }
                // a connection pool timeout is silently ignored
                if (!(e instanceof ConnectionPoolTimeoutException)) {
                    code |= 0x710e;
                    throw new DvException(code);
                }
            } catch (Exception e) {
                // Any other exception, for example a runtime error while executing the request or
                // reading the body, becomes detail 0x710d. The caller rethrows that detail without
                // any token or wallet cleanup.
                code |= 0x710d;
                throw new DvException(code);
            } finally {
                // Runs on success and failure alike, so the client's connections are released
                // after every call and this HttpPostThread cannot be used again.
                client.getConnectionManager().shutdown();
            }
        }
    }

    /**
     * Single-command form: wraps the one command in a list so that every operation goes through
     * the same envelope, encryption and transport code in sendRequestListAndGetResponse.
     */
    private byte[] sendRequestAndGetResponse(byte[] otp_hmac,
                                             byte[] crypto_hmac, String cmd, AppUpdateInfo appInfo, String lang,
                                             PushInfo pushInfo) throws DvException {
        List<String> cmdList = new ArrayList<String>();
        cmdList.add(cmd);

        return (sendRequestListAndGetResponse(otp_hmac, crypto_hmac, cmdList,
                appInfo, lang, pushInfo));
    }

    /**
     * Carries one request from XML to decoded reply. It wraps each command in an action element,
     * encodes the text as UTF-8, gzips and encrypts it, builds the URL with the token, the OTP and
     * the optional app details, and posts it. On success it decrypts and then gunzips the body. It
     * returns the reply as raw XML bytes, or null when the server sent an empty body.
     */
    private byte[] sendRequestListAndGetResponse(byte[] otp_hmac,
                                                 byte[] crypto_hmac, List<String> cmdList, AppUpdateInfo appInfo,
                                                 String lang, PushInfo pushInfo) throws DvException {
        StringBuffer buf = new StringBuffer();
        buf.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        // The token-id and version written here are the same values parseResponseHead later
        // requires on the reply's root element.
        buf.append("<vault-message version=\"" + VAULT_MSG_VERSION + "\" token-id=\""
                + tokenId + "\">\n");
        buf.append("<request response-size-max=\"" + MAX_RESP_SIZE + "\">\n");
        String thumbnail_size;
        // Every action asks for 32-pixel PNG thumbnails. These values are fixed here and not taken
        // from any parameter.
        thumbnail_size = "32";
        String thumbnai_type;
        thumbnai_type = "image-png";

        for (String cmd : cmdList) {
            buf.append("<action lang=\"" + lang + "\"" + " thumbnail-size=\""
                    + thumbnail_size + "\" thumbnail-mime-type=\""
                    + thumbnai_type + "\">\n");
            buf.append(cmd);
            buf.append("</action>\n");

            // The push-info block is appended after every action rather than once per request, so
            // a list of three commands with a push token carries three copies of it.
            if (pushInfo != null) {
                buf.append("<push-info>\n");
                buf.append("<app-push-token>" + pushInfo.getAppPushToken()
                        + "</app-push-token>\n");
                buf.append("</push-info>\n");
            }
        }

        buf.append("</request>\n");
        buf.append("</vault-message>\n");

        // a 40 byte hmac holds the otp key followed by the crypto key
        byte[] otp_key = otp_hmac;
        // With any length other than 40, the whole otp_hmac serves as both the OTP key and the
        // cipher key, and crypto_hmac is used whole as the IV.
        byte[] crypto_key = otp_hmac;
        byte[] crypto_iv = crypto_hmac;
        // With 40 bytes, bytes 0-19 of otp_hmac become the OTP key and bytes 20-39 the cipher key,
        // while the IV comes from bytes 20-39 of crypto_hmac. crypto_hmac must then hold at least
        // 40 bytes, or arraycopy throws.
        if (otp_hmac.length == 40) {
            otp_key = new byte[20];
            crypto_key = new byte[20];
            crypto_iv = new byte[20];
            System.arraycopy(otp_hmac, 0, otp_key, 0, 20);
            System.arraycopy(otp_hmac, 20, crypto_key, 0, 20);
            System.arraycopy(crypto_hmac, 20, crypto_iv, 0, 20);
        }
        String req = buf.toString();
        //call encryptAlg to encrypt
        byte[] encryptedReq = null;
        try {
            // The request is encoded, compressed and then encrypted, and the reply below is undone
            // in the reverse order, decrypt and then unzip, so both directions depend on this
            // order.
            byte[] request = req.getBytes("UTF-8");
            encryptedReq = _encryptMethod.encrypt(crypto_key, crypto_iv, zip(request));
        } catch (Exception e) {
            // Any exception while encoding or encrypting becomes error 4362 before anything is
            // sent, so none of the token or wallet cleanup below runs for it.
            throw new DvException(4362);
        }
        //add the tokenid and otpcode to url
        String otp = MascClientApi.getOtpfromHmac(otp_key);
        // With SYNC_VERSION 3 the query begins ?version=3&token=, followed by the token and then
        // &otp= and the password. The values are appended exactly as given.
        String reqUrl = url + "?version=" + SYNC_VERSION + "&token=" + tokenId + "&otp=" + otp;
        if (appInfo != null) {
            // The app version is sent as major.minor.revision-build; major 2, minor 10, revision 3
            // and build 45 give 2.10.3-45. parseAppUpdateInfo reads the same layout back from the
            // server's app-info.
            reqUrl = reqUrl + "&appName=" + appInfo.getName() + "&appDevice="
                    + appInfo.getDevice() + "&appVersion=" + appInfo.getMajor()
                    + "." + appInfo.getMinor() + "."
                    + appInfo.getRevision() + "-" + appInfo.getBuild();
        }

        String xmlConfigLastUpdate = mascApi.getOtaConfigLastUpdate();
        String configLastUpdate = convertDate(xmlConfigLastUpdate);
        // The appConfig key is sent in both cases: with no value when no OTA config timestamp is
        // stored, otherwise with the compact form produced by convertDate.
        if (configLastUpdate == null || configLastUpdate.equals(""))
            reqUrl = reqUrl + "&appConfig=";
        else
            reqUrl = reqUrl + "&appConfig=" + configLastUpdate;

        // Only the base address is logged; the query carrying the token and OTP is not.
        Log.d(TAG, url);

        byte[] rsp = null;
        //connect to server and send the request
        httpResponse = null;
        // A new HttpPostThread is created for every call because sendRequest shuts its client down
        // when it finishes.
        HttpPostThread thread = new HttpPostThread();
        try {
            thread.sendRequest(reqUrl, encryptedReq);
        } catch (DvException e) {
            int detailCode = e.getErrorCode();
            // Only the low 16 bits are compared, so the 0x09000000 base set in sendRequest does
            // not matter here. Connection failures, protocol errors and unmapped HTTP statuses
            // roll the token back with argument 2. Status 421 deletes both the token store and the
            // wallet store. Every other detail, 0x710d and the listed statuses included, passes
            // straight through. In all cases the same exception is rethrown.
            switch (0xFFFF & detailCode) {
                case 0x7100:
                case 0x710e:
                case 0x7110:
                    mascApi.rollbackToken(tokenId, 2);
                    break;
                case 0x7421:
                    //wallet is deleted
                    MascClientApi.deleteTokenStore(vaultApi.mContext);
                    VaultClient.deleteWalletStore(vaultApi.mContext);
                    break;
                default:
                    break;
            }
            throw e;
        }
        // A null body, which comes from a zero Content-Length, skips decryption and is returned as
        // null. parseSyncResponse treats that as nothing to apply.
        if (httpResponse == null)
            rsp = null;
        else {
            // Decrypts with the same key and IV that encrypted the request, then gunzips. Because
            // unzip swallows its errors, a body that decrypts to data that is not gzip gives a
            // short or empty array instead of an exception.
            rsp = unzip(_encryptMethod.decrypt(crypto_key, crypto_iv,
                    httpResponse));
        }

        return rsp;
    }

    /**
     * Resets mSyncContext before anything else, so each call starts from a fresh SyncResponse that
     * parseSyncResponse fills in, and returns that response. If the server replied with an empty
     * body, parsing is skipped and the fresh response comes back unfilled. All six lists must be
     * non-null because generateSyncRequest iterates each of them.
     */
    SyncResponse sync(byte[] otp_hmac, byte[] crypto_hmac,
                      List<Card> ucards, List<User> cusers, List<Datagroup> ccats,
                      List<Dataset> cprotos, List<GuestUser> all_guests,
                      List<Resource> rcs, AppUpdateInfo appUpdateInfo, String lang, VaultDbHelper helper, PushInfo pushInfo)
            throws DvException {
        mSyncContext = new SyncContext();

        String req = generateSyncRequest(ucards, cusers, ccats, cprotos,
                all_guests, rcs);
        byte[] rsp = sendRequestAndGetResponse(otp_hmac, crypto_hmac, req,
                appUpdateInfo, lang, pushInfo);
        parseSyncResponse(rsp, helper);

        return (mSyncContext.getSyncResponse());
    }

    /**
     * Posts a send action and returns the text of the reply's password element, or null when the
     * send element has none. generateSendRequest validates the recipients first, so a bad
     * recipient fails with 4352 before any network call.
     */
    String send(byte[] otp_hmac,
                byte[] crypto_hmac, List<Card> cards, List<Recipient> recipients)
            throws DvException {
        String req = generateSendRequest(cards, recipients);
        byte[] rsp = sendRequestAndGetResponse(otp_hmac, crypto_hmac, req,
                null, getLanguage(), null);
        String passwd = parseSendResponse(rsp);

        return (passwd);
    }

    /**
     * Creates a guest account. type picks the guest flags and which cards are listed, as
     * generateGuestRequest shows. The returned GuestUser carries the name passed in, plus the uid,
     * login name, password and expiration read from the reply.
     */
    GuestUser guest(byte[] otp_hmac,
                    byte[] crypto_hmac, String name, List<Card> cards, int type)
            throws DvException {
        String req = generateGuestRequest(name, cards, type);
        byte[] rsp = sendRequestAndGetResponse(otp_hmac, crypto_hmac, req,
                null, getLanguage(), null);
        GuestUser guest = parseGuestResponse(name, rsp);

        return (guest);
    }

    /**
     * Holds the cards listed in an answer reply. Each one carries only the uid, last-update and
     * delete flag that parseAnswerResponse reads, not a full card.
     */
    class AnswerResponse {
        List<Card> cards;

        AnswerResponse() {
            cards = new ArrayList<Card>();
        }
    }

    /**
     * Sends the answers held in the question and form elements of each card and returns the
     * server's card list from the reply.
     */
    AnswerResponse answer(byte[] otp_hmac,
                          byte[] crypto_hmac, List<Card> qcards)
            throws DvException {
        String req = generateAnswerRequest(qcards);
        byte[] rsp = sendRequestAndGetResponse(otp_hmac, crypto_hmac, req,
                null, getLanguage(), null);
        AnswerResponse resp = parseAnswerResponse(rsp);

        return (resp);
    }

    /**
     * isDelFromAccount chooses delete-card over remove-card-from-wallet. The reply is checked only
     * by parseResponseHead, for its envelope and any error element.
     */
    void remove(byte[] otp_hmac,
                byte[] crypto_hmac, List<Card> cards, boolean isDelFromAccount)
            throws DvException {
        String req = generateRemoveRequest(cards, isDelFromAccount);
        byte[] rsp = sendRequestAndGetResponse(otp_hmac, crypto_hmac, req,
                null, getLanguage(), null);
        parseRemoveResponse(rsp);
    }

    /**
     * Sends all the new values in a single update-card-element action, each as an element uid plus
     * its escaped new value.
     */
    void updateElement(byte[] otp_hmac,
                       byte[] crypto_hmac, List<DocumentElementPlus> xelements)
            throws DvException {
        String req = generateUpdateElementRequest(xelements);
        byte[] rsp = sendRequestAndGetResponse(otp_hmac, crypto_hmac, req,
                null, getLanguage(), null);
        parseUpdateElementResponse(rsp);
    }

    /**
     * Sends one element's current value. The reply goes through the same envelope-only check that
     * parseUpdateElementResponse applies to all element updates.
     */
    void updateElementValue(byte[] otp_hmac,
                            byte[] crypto_hmac, CardElement elm) throws DvException {
        String req = generateUpdateElementValueRequest(elm);
        byte[] rsp = sendRequestAndGetResponse(otp_hmac, crypto_hmac, req,
                null, getLanguage(), null);
        parseUpdateElementResponse(rsp);
    }

    /**
     * Unlike updateElement, each element gets its own update-card-element action, and all the
     * actions travel in one HTTP request. An empty list still sends a request, one with no
     * actions. The single reply is checked once, so the first error element anywhere in it fails
     * the whole call.
     */
    void updateElementList(byte[] otp_hmac,
                           byte[] crypto_hmac, List<CardElement> elmList) throws DvException {
        List<String> cmdList = new ArrayList<String>();

        for (CardElement elm : elmList) {
            String req = generateUpdateElementValueRequest(elm);
            cmdList.add(req);
        }

        byte[] rsp = sendRequestListAndGetResponse(otp_hmac, crypto_hmac,
                cmdList, null, getLanguage(), null);
        parseUpdateElementResponse(rsp);
    }

    /**
     * Replaces the sub-values of one composite element, each identified by its prototype-element
     * uid.
     */
    void updateComplexElement(byte[] otp_hmac,
                              byte[] crypto_hmac, DocumentElementComplex xelement) throws DvException {
        String req = generateUpdateComplexElementRequest(xelement);
        byte[] rsp = sendRequestAndGetResponse(otp_hmac, crypto_hmac, req,
                null, getLanguage(), null);
        parseUpdateElementResponse(rsp);
    }

    /**
     * Returns a new Card parsed from the server's create-card reply; the argument itself is not
     * updated.
     */
    Card createCard(byte[] otp_hmac,
                    byte[] crypto_hmac, Card card) throws DvException {
        String req = generateCreateCardRequest(card);
        byte[] rsp = sendRequestAndGetResponse(otp_hmac, crypto_hmac, req,
                null, getLanguage(), null);
        return parseCreateCardResponse(rsp);
    }

    /**
     * Returns a new Card parsed from the update-card reply; the argument itself is not updated.
     */
    Card updateCard(byte[] otp_hmac,
                    byte[] crypto_hmac, Card card) throws DvException {
        String req = generateUpdateCardRequest(card);
        byte[] rsp = sendRequestAndGetResponse(otp_hmac, crypto_hmac, req,
                null, getLanguage(), null);
        return parseUpdateCardResponse(rsp);
    }

    /**
     * Status fields read from a report-status reply. Each starts as an empty string, and
     * reportStatus treats an empty lastUpdate or accessDate as no value.
     */
    private class ObjectStatusType {
        ObjectStatusType() {
        }

        String uid = "";
        String lastUpdate = "";
        String accessDate = "";
        String displayDate = "";
    }

    void reportStatus(byte[] otp_hmac,
                      byte[] crypto_hmac, Card card) throws DvException {
        String req = generateReportStatusRequest(card);
        byte[] rsp = sendRequestAndGetResponse(otp_hmac, crypto_hmac, req,
                null, getLanguage(), null);
        ObjectStatusType sta = parseReportStatusResponse(rsp);
        // The display date is copied onto the card unconditionally, unlike the two dates below.
        // DOM getAttribute gives an empty string for a missing attribute, so a reply without
        // display-date clears it.
        card.setLastDisplay(sta.displayDate);
        if (sta.lastUpdate.length() > 0) {
            card.setLastUpdate(sta.lastUpdate);
        }
        if (sta.accessDate.length() > 0) {
            card.setLastAccess(sta.accessDate);
        }
    }

    /**
     * Returns the push-nonce from the reply. A missing response, action, register-push or
     * push-nonce element throws 37376, and null text comes back as an empty string.
     */
    String registerPush(byte[] otp_hmac, byte[] crypto_hmac, String pPushToken) throws DvException {
        String req = generateRegisterPush(pPushToken);
        byte[] rsp = sendRequestAndGetResponse(otp_hmac, crypto_hmac, req,
                null, getLanguage(), null);
        return parseRegisterPushResponse(rsp);
    }

    /**
     * Sends the user's uid and legal-version. The reply only needs an envelope without errors and
     * the response/action elements.
     */
    void updateUser(byte[] otp_hmac, byte[] crypto_hmac, User user) throws DvException {
        String req = generateUpdateUserRequest(user);
        byte[] rsp = sendRequestAndGetResponse(otp_hmac, crypto_hmac, req,
                null, getLanguage(), null);
        parseUpdateUserResponse(rsp);
    }

    /**
     * Lists every object the device already holds, each by uid and, for all but guests, by
     * last-update, in a fixed order: users, categories, prototypes, cards, guests, resources.
     * Every list must be non-null because each is iterated.
     */
    private String generateSyncRequest(List<Card> cards, List<User> cusers,
                                       List<Datagroup> ccats, List<Dataset> cprotos, List<GuestUser> all_guests,
                                       List<Resource> rcs) {
        StringBuffer buf = new StringBuffer();

        buf.append("<sync>\n");
        // user list
        for (User user : cusers) {
            buf.append("<user last-update=\"" + user.getLastUpdate()
                    + "\"><uid>" + user.getUid() + "</uid></user>\n");
        }

        // category list
        for (Datagroup cat : ccats) {
            buf.append("<category last-update=\"" + cat.getLastUpdate()
                    + "\"><uid>" + cat.getUid() + "</uid></category>\n");
        }

        // prototype list
        for (Dataset proto : cprotos) {
            buf.append("<prototype last-update=\"" + proto.getLastUpdate()
                    + "\"><uid>" + proto.getUid() + "</uid></prototype>\n");
        }

        // card list
        for (Card card : cards) {
            buf.append("<card last-update=\"" + card.getLastUpdate()
                    + "\"><uid>" + card.getUid() + "</uid></card>\n");
        }

        // guest list
        for (GuestUser guest : all_guests) {
            buf.append("<guest><uid>" + guest.getUid() + "</uid></guest>\n");
        }

        // resource list
        for (Resource resource : rcs) {
            buf.append("<resource last-update=\"" + resource.getLastUpdate()
                    + "\"><uid>" + resource.getUid() + "</uid></resource>\n");
        }

        buf.append("</sync>\n");

        return buf.toString();
    }

    private String generateSendRequest(List<Card> cards,
                                       List<Recipient> recipients) throws DvException {
        StringBuffer buf = new StringBuffer();

        buf.append("<send>\n");
        String subject = null;
        // Every recipient is validated while the XML is built, so one empty address or unknown
        // delivery type stops the whole send with 4352, and nothing has been posted yet.
        for (Recipient recipient : recipients) {
            if (recipient.getAddress() == null
                    || "".equals(recipient.getAddress())) {
                throw new DvException(4352);
            }
            // Delivery 1 is fax, 2 is SMS and 3 is email. Only email carries an encrypt attribute,
            // and it follows isSendEnc.
            if (recipient.getDelivery() == 1) {
                buf.append("<recipient delivery=\"fax\">\n");
            } else if (recipient.getDelivery() == 2) {
                buf.append("<recipient delivery=\"sms\">\n");
            } else if (recipient.getDelivery() == 3) {
                buf.append("<recipient delivery=\"email\" encrypt=\""
                        + (recipient.isSendEnc() ? "true" : "false") + "\">\n");
            } else {
                throw new DvException(4352);
            }

            buf.append("<address>" + parseXmlCharactor(recipient.getAddress())
                    + "</address>\n");
            if (recipient.getName() != null) {
                buf.append("<legal-name>"
                        + parseXmlCharactor(recipient.getName())
                        + "</legal-name>\n");
            }
            // A password goes out only for a recipient flagged for encrypted sending, which in
            // practice means email, the only delivery that writes an encrypt attribute.
            if (recipient.isSendEnc() && recipient.getPassword() != null) {
                buf.append("<password>" + parseXmlCharactor(recipient.getPassword())
                        + "</password>\n");
            }
            buf.append("</recipient>\n");

            // The subject is overwritten on each pass, so only the last recipient's subject is
            // sent. With subjects A and then null, subject ends up null and no subject element is
            // written.
            subject = recipient.getSubject();
        }

        if (subject != null && subject.length() > 0) {
            buf.append("<subject>");
            buf.append(parseXmlCharactor(subject));
            buf.append("</subject>\n");
        }
        for (Card card : cards) {
            // A card with an empty uid is sent as its element uids instead of a card reference, so
            // single elements can be sent without a whole card.
            if (!card.getUid().equals("")) {
                buf.append("<card><uid>" + card.getUid() + "</uid></card>\n");
            } else {
                for (CardElement element : card.getAllElements()) {
                    buf.append("<element><uid>" + element.getUid()
                            + "</uid></element>\n");
                }
            }
        }
        buf.append("</send>\n");

        return buf.toString();
    }

    private String generateGuestRequest(String name, List<Card> cards, int type) {
        StringBuffer buf = new StringBuffer();

        buf.append("<create-guest>\n");

        // type 1 marks the guest allow-import, type 2 allow-export, and any other type writes a
        // plain guest element.
        if (type == 1) {
            buf.append("<guest allow-import=\"true\">\n");
        } else if (type == 2) {
            buf.append("<guest allow-export=\"true\">\n");
        } else {
            buf.append("<guest>\n");
        }
        if ((name != null) && (name.length() > 0))
            buf.append("<legal-name>" + parseXmlCharactor(name)
                    + "</legal-name>\n");
        if (cards != null) {
            for (Card card : cards) {
                // Cards are listed only for types 0 and 2; with type 2 each card is also marked
                // allow-export. Type 1 and any other type send no cards at all.
                if (type == 0) {
                    buf.append("<card><uid>" + card.getUid() + "</uid></card>\n");
                } else if (type == 2) {
                    buf.append("<card allow-export=\"true\"><uid>" + card.getUid() + "</uid></card>\n");
                }
            }
        }
        buf.append("</guest>\n");
        buf.append("</create-guest>\n");

        return buf.toString();
    }

    private String generateAnswerRequest(List<Card> qcards) {
        StringBuffer buf = new StringBuffer();

        buf.append("<answer>\n");
        for (Card card : qcards) {
            buf.append("<card");
            buf.append(">\n");
            buf.append("<uid>" + card.getUid() + "</uid>\n");
            for (CardElement question : card.getAllElements()) {
                // Only question and form elements are sent; every other element of the card is
                // skipped.
                if (!question.isQuestion() && !question.isForm()) {
                    continue;
                }
                buf.append("<question-element>\n");
                buf.append("<uid>" + question.getUid() + "</uid>\n");
                for (CardElement answer : question.getElements()) {
                    // Among a question's child elements, only those marked as answers are sent. A
                    // free-text answer also carries its escaped value, so its value must be
                    // non-null, as parseXmlCharactor throws on null.
                    if (answer.isAnswer()) {
                        buf.append("<answer-element>\n");
                        buf.append("<uid>" + answer.getUid() + "</uid>\n");
                        if (answer.isFreeText()) {
                            buf.append("<text>"
                                    + parseXmlCharactor(answer.getValue())
                                    + "</text>\n");
                        }
                        buf.append("</answer-element>\n");
                    }
                }
                buf.append("</question-element>\n");
            }
            buf.append("</card>\n");
        }
        buf.append("</answer>\n");

        return buf.toString();
    }

    /**
     * Both request forms list cards by uid alone; only the wrapper tag differs.
     */
    private String generateRemoveRequest(List<Card> cards, boolean isDelFromAccount) {
        String tag;
        if (isDelFromAccount) {
            tag = "delete-card";
        } else {
            tag = "remove-card-from-wallet";
        }
        StringBuffer buf = new StringBuffer();
        buf.append("<" + tag + ">\n");
        for (Card card : cards) {
            buf.append("<card>\n");
            buf.append("<uid>" + card.getUid() + "</uid>\n");
            buf.append("</card>\n");
        }
        buf.append("</" + tag + ">\n");

        return buf.toString();
    }

    /**
     * Each DocumentElementPlus supplies the element uid through body and the new text through
     * newValue, which is escaped and must be non-null.
     */
    private String generateUpdateElementRequest(
            List<DocumentElementPlus> xelements) {
        StringBuffer buf = new StringBuffer();
        buf.append("<update-card-element>\n");

        for (DocumentElementPlus xelement : xelements) {
            buf.append("<element>\n");
            buf.append("<uid>" + xelement.body.getUid() + "</uid>\n");
            buf.append("<value>" + parseXmlCharactor(xelement.newValue)
                    + "</value>\n");
            buf.append("</element>\n");
        }
        buf.append("</update-card-element>\n");

        return buf.toString();
    }

    /**
     * The outer element names the card element by uid. Each inner element is identified only by
     * its prototype-element uid and carries no uid of its own.
     */
    private String generateUpdateComplexElementRequest(
            DocumentElementComplex xelement) {
        StringBuffer buf = new StringBuffer();
        buf.append("<update-card-element>\n");

        buf.append("<element>\n");
        buf.append("<uid>" + xelement.body.getUid() + "</uid>\n");

        for (CardElement subElement : xelement.newValue) {
            buf.append("<element>\n");
            buf.append("<prototype-element>");
            buf.append("<uid>" + subElement.getPrototypeElementUid()
                    + "</uid>\n");
            buf.append("</prototype-element>");
            buf.append("<value>" + parseXmlCharactor(subElement.getValue())
                    + "</value>\n");
            buf.append("</element>\n");
        }
        buf.append("</element>\n");

        buf.append("</update-card-element>\n");

        return buf.toString();
    }

    private String generateUpdateElementValueRequest(
            CardElement element) {
        StringBuffer buf = new StringBuffer();
        buf.append("<update-card-element>\n");

        buf.append("<element>\n");
        buf.append("<uid>" + element.getUid() + "</uid>\n");

        // A non-null value is escaped. A null value skips escaping and is concatenated by Java as
        // the four letters null.
        buf.append("<value>" + (element.getValue() != null
                ? parseXmlCharactor(element.getValue()) : element.getValue()) + "</value>\n");

        buf.append("</element>\n");

        buf.append("</update-card-element>\n");

        return buf.toString();
    }

    /**
     * Writes a new card with its user, category and prototype uids, sequence, escaped nickname and
     * semicolon-separated meta-info, followed by every element and its sub-elements. Element
     * values are escaped, so a non-null nickname is required.
     */
    private String generateCreateCardRequest(Card card) {
        StringBuffer buf = new StringBuffer();
        buf.append("<create-card with-content=\"true\"> \n");
        // The SHA2 attribute is written only when the card has a non-empty hash.
        if (card.getSHA2() != null && "".equals(card.getSHA2()) == false) {
            buf.append("<card SHA2=\"" + card.getSHA2() + "\">\n");
        } else {
            buf.append("<card>\n");
        }
        buf.append("<user><uid>" + card.getUserUid() + "</uid></user>\n");
        buf.append("<category><uid>" + card.getCategoryUid()
                + "</uid></category>\n");
        buf.append("<prototype><uid>" + card.getPrototypeUid()
                + "</uid></prototype>\n");
        buf.append("<sequence>" + card.getSequence() + "</sequence>\n");
        buf.append("<nickname>" + parseXmlCharactor(card.getNickname()) + "</nickname>\n");
        buf.append("<meta-info>"
                + GlobalHelper.getSemicolonSeparatedMetaInfoStringFromMap(card
                .getMetaInfo()) + "</meta-info>\n");

        // to create element
        for (CardElement welement : card.getAllElements()) {
            buf.append("<element>\n");
            buf.append("<prototype-element><uid>"
                    + welement.getPrototypeElementUid()
                    + "</uid></prototype-element>");
            // An element with a null value gets no value element at all. The encoding attribute is
            // independent of file, but mime-type is written only together with a non-empty file
            // name.
            if (welement.getValue() != null) {
                buf.append("<value");
                if (welement.getEncoding() != null && !welement.getEncoding().isEmpty()) {
                    buf.append(" encoding=\"" + welement.getEncoding() + "\"");
                }
                if (welement.getFileName() != null
                        && welement.getFileName().length() > 0) {
                    buf.append(" file=\"" + welement.getFileName() + "\"");

                    if (welement.getMimeType() != null
                            && welement.getMimeType().length() > 0) {
                        buf.append(" mime-type=\"" + welement.getMimeType()
                                + "\"");
                    }
                }

                buf.append(">");
                buf.append(parseXmlCharactor(welement.getValue()));
                buf.append("</value>\n");
            }

            // Each sub-element always writes a value element and never an encoding attribute. Its
            // value is escaped unconditionally, so every sub-element needs a non-null value.
            for (CardElement subElement : welement.getElements()) {
                buf.append("<element>\n");
                buf.append("<prototype-element><uid>"
                        + subElement.getPrototypeElementUid()
                        + "</uid></prototype-element>");
                buf.append("<value");
                if (subElement.getFileName() != null
                        && subElement.getFileName().length() > 0) {
                    buf.append(" file=\"" + subElement.getFileName() + "\"");

                    if (subElement.getMimeType() != null
                            && subElement.getMimeType().length() > 0) {
                        buf.append(" mime-type=\"" + subElement.getMimeType()
                                + "\"");
                    }
                }
                buf.append(">");
                buf.append(parseXmlCharactor(subElement.getValue()));
                buf.append("</value>\n");
                buf.append("</element>\n");
            }
            buf.append("</element>\n");
        }
        buf.append("</card>\n");
        buf.append("</create-card>\n");

        return buf.toString();
    }

    /**
     * Gives the literal true or false that the XML attributes expect.
     */
    static String toString(boolean b) {
        return b ? "true" : "false";
    }

    /**
     * Unlike create, every flag is written explicitly as true or false, and the dates are included
     * only when non-empty. The card and element uids tell the server which objects to change.
     */
    private String generateUpdateCardRequest(Card card) {
        StringBuffer buf = new StringBuffer();
        buf.append("<update-card with-content=\"true\"> \n");
        buf.append("<card ");
        if (card.getSHA2() != null && "".equals(card.getSHA2()) == false) {
            buf.append("SHA2=\"" + card.getSHA2() + "\" ");
        }
        if (card.getLastUpdate().length() > 0)
            buf.append("last-update=\"" + card.getLastUpdate() + "\" ");
        if (card.getLastAccess().length() > 0)
            buf.append("access-date=\"" + card.getLastAccess() + "\" ");
        if (card.getLastDisplay().length() > 0)
            buf.append("display-date=\"" + card.getLastDisplay() + "\" ");

        buf.append("read-only=\"" + toString(card.isReadOnly()) + "\" ");
        buf.append("private=\"" + toString(card.isPrivate()) + "\" ");
        buf.append("not-mobile=\"" + toString(card.isNotMobile()) + "\" ");
        buf.append("not-browser=\"" + toString(card.isNotBrowser()) + "\" ");
        buf.append("no-email=\"" + toString(card.isNoEmail()) + "\" ");
        buf.append("no-fax=\"" + toString(card.isNoFax()) + "\" ");
        buf.append("no-sms=\"" + toString(card.isNoSms()) + "\" ");
        buf.append("no-export=\"" + toString(card.isNoExport()) + "\" ");
        buf.append("notify=\"" + toString(card.isNotify()) + "\" ");
        buf.append("send-encrypted=\"" + toString(card.isSendEnc()) + "\" ");
        buf.append("message=\"" + toString(card.isMessage()) + "\" ");
        buf.append("mobile-update=\"" + toString(card.isUpdatable()) + "\" ");
        buf.append("mobile-delete=\"" + toString(card.isMobileDelete()) + "\" ");
        buf.append("mobile-remove=\"" + toString(card.isMobileRemove()) + "\" ");
        buf.append("one-by-one=\"" + toString(card.isOneByOne()) + "\" ");
        buf.append("ack-display=\"" + toString(card.isAckDisplay()) + "\" ");
        buf.append(">");

        buf.append("<uid>" + card.getUid() + "</uid>\n");
        buf.append("<user><uid>" + card.getUserUid() + "</uid></user>\n");
        buf.append("<category><uid>" + card.getCategoryUid()
                + "</uid></category>\n");
        buf.append("<prototype><uid>" + card.getPrototypeUid()
                + "</uid></prototype>\n");
        buf.append("<nickname>" + parseXmlCharactor(card.getNickname()) + "</nickname>\n");
        buf.append("<meta-info>"
                + GlobalHelper.getSemicolonSeparatedMetaInfoStringFromMap(card.getMetaInfo())
                + "</meta-info>\n");

        // to update element
        for (CardElement welement : card.getAllElements()) {
            buf.append("<element>\n");
            // An element with an empty uid is sent with only its prototype-element uid.
            if (!welement.getUid().equals("")) {
                buf.append("<uid>" + welement.getUid() + "</uid>\n");
            }
            buf.append("<prototype-element>");
            buf.append("<uid>" + welement.getPrototypeElementUid()
                    + "</uid>\n");
            buf.append("</prototype-element>");

            if (welement.getValue() != null) {
                buf.append("<value"
                        + (welement.getEncoding() != null && !welement.getEncoding().isEmpty() ? " encoding=\""
                        + welement.getEncoding() + "\"" : "")
                        + ">"
                        + parseXmlCharactor(welement.getValue()) + "</value>\n");
            }

            for (CardElement subCardElement : welement.getElements()) {
                buf.append("<element>\n");
                if (!subCardElement.getUid().equals("")) {
                    buf.append("<uid>" + subCardElement.getUid() + "</uid>\n");
                }
                buf.append("<prototype-element><uid>"
                        + subCardElement.getPrototypeElementUid()
                        + "</uid></prototype-element>");
                if (subCardElement.getValue() != null) {
                    // A sub-element's value carries the encoding attribute of its parent element,
                    // not one of its own.
                    buf.append("<value"
                            + (welement.getEncoding() != null && !welement.getEncoding().isEmpty() ? " encoding=\""
                            + welement.getEncoding() + "\""
                            : "")
                            + ">"
                            + parseXmlCharactor(subCardElement.getValue())
                            + "</value>\n");
                }
                buf.append("</element>\n");
            }
            buf.append("</element>\n");
        }
        buf.append("</card>\n");
        buf.append("</update-card>\n");

        return buf.toString();
    }

    /**
     * Reports that the card was displayed. last-update is included only when the card has one.
     */
    private String generateReportStatusRequest(Card card) {
        StringBuffer buf = new StringBuffer();
        buf.append("<report-status> \n");
        buf.append("<card status=\"display\" ");
        if (card.getLastUpdate().length() > 0)
            buf.append("last-update=\"" + card.getLastUpdate() + "\" ");
        buf.append(">\n");
        buf.append("<uid>" + card.getUid() + "</uid>\n");
        buf.append("</card>\n");
        buf.append("</report-status>\n");
        return buf.toString();
    }

    private String generateRegisterPush(String pPushToken) {
        StringBuffer buf = new StringBuffer();
        buf.append("<register-push> \n");
        buf.append("<push-token>" + pPushToken + "</push-token>\n");
        buf.append("</register-push>\n");
        return buf.toString();
    }

    /**
     * Sends only the uid and legal-version; no other user field is part of the request.
     */
    private String generateUpdateUserRequest(User user) {
        StringBuffer buf = new StringBuffer();
        buf.append("<update-user>\n");
        buf.append("<user-info>\n");
        buf.append("<uid>");
        buf.append(user.getUid());
        buf.append("</uid>\n");
        buf.append("<legal-version>");
        buf.append(user.getLegalVersion());
        buf.append("</legal-version>\n");
        buf.append("</user-info>\n");
        buf.append("</update-user>\n");

        return buf.toString();
    }

    /**
     * Validates the envelope of every reply before its body is read. The root must be
     * vault-message with this agent's token-id and the exact message version, or 37376 is thrown.
     * The first error element anywhere in the document then becomes a DvException; only a reply
     * without any error element returns normally. A null document, which getDocument gives for
     * unparsable XML, throws NullPointerException on the first line.
     */
    private void parseResponseHead(Document doc) throws DvException {
        Element node = doc.getDocumentElement();
        if (!"vault-message".equals(node.getTagName())) {
            throw new DvException(37376);
        }

        String s = node.getAttribute("token-id");
        if (!tokenId.equals(s)) {
            throw new DvException(37376);
        }

        s = node.getAttribute("version");
        if (!VAULT_MSG_VERSION.equals(s)) {
            throw new DvException(37376);
        }

        NodeList list = doc.getElementsByTagName("error");
        if (list.getLength() > 0) {
            Element e = (Element) list.item(0);
            s = e.getAttribute("code");
            int code = 36864;
            try {
                // Server codes are hexadecimal and added to 36864, so code 1A gives 36864 + 26 =
                // 36890. A missing or non-hex code leaves plain 36864, because the
                // NumberFormatException is swallowed.
                code += Integer.parseInt(s, 16);
            } catch (IllegalArgumentException ee) {
            }
            String msg = "";
            try {
                msg = Xml.getText(e);
            } catch (Exception ee) {
            }

            List<DvException.ExtraInfo> lstExtra = new LinkedList<DvException.ExtraInfo>();
            try {
                NodeList nodes = e.getChildNodes();
                Element extra, uid, errCode, invalidV, desc;
                // Extra info is collected best-effort. An exception in any entry, for example an
                // error-extra-info without a uid child or with a non-hex code, abandons the rest
                // of the loop but keeps the entries already collected. The main error is thrown
                // either way.
                for (int i = 0; i < nodes.getLength(); i++) {
                    Node n = nodes.item(i);
                    if (n.getNodeType() == Node.ELEMENT_NODE) {
                        extra = (Element) n;
                        // child elements
                        if (extra.getTagName().equals("error-extra-info")) {
                            uid = Xml.firstChildElement(extra, "uid");
                            errCode = Xml.firstChildElement(extra, "code");
                            invalidV = Xml.firstChildElement(extra,
                                    "invalid-value");
                            desc = Xml.firstChildElement(extra, "description");
                            DvException.ExtraInfo info = new DvException.ExtraInfo();
                            info.uid = Xml.getText(uid);
                            info.uidType = uid.getAttribute("uid-type");
                            if (errCode != null)
                                info.code = Integer.parseInt(Xml
                                        .getText(errCode), 16);
                            if (invalidV != null)
                                info.invalidValue = Xml.getText(invalidV);
                            if (desc != null)
                                info.description = Xml.getText(desc);
                            lstExtra.add(info);
                        }
                    }
                }
            } catch (Exception ee) {
            }

            throw new DvException(code, msg, lstExtra);
        }
    }

    private Document getDocument(byte[] xml) {
        // The same DOCTYPE-refusing parse as the raw config's: null on any error.
        return UtilityHelper.getDocument(new ByteArrayInputStream(xml));
    }

    /**
     * Fills the SyncResponse in mSyncContext from a sync reply, so it must run only after sync has
     * reset the context. parseResponseHead runs first and turns any server error into an
     * exception. Then app-info, config-info and push-info are read from under response, before the
     * sync element itself. A missing response, action or sync element throws 37376.
     */
    private void parseSyncResponse(byte[] xml, VaultDbHelper helper) throws DvException {
        if (xml == null) {
            return;
        }

        Document doc = getDocument(xml);
        parseResponseHead(doc);
        mSyncContext.getSyncResponse().setUpdateInfo(parseAppUpdateInfo(doc));
        mSyncContext.getSyncResponse().setConfigInfo(parseConfigInfo(doc));
        mSyncContext.getSyncResponse().setPushInfo(parsePushInfo(doc));


        Element root = doc.getDocumentElement();
        Element e = Xml.firstChildElement(root, "response");
        if (e == null) {
            throw new DvException(37376);
        }
        e = Xml.firstChildElement(e, "action");
        if (e == null) {
            throw new DvException(37376);
        }
        e = Xml.firstChildElement(e, "sync");
        if (e == null) {
            throw new DvException(37376);
        }

        String str = e.getAttribute("incomplete");
        // The incomplete flag is set only for the exact text true; anything else, a missing
        // attribute included, clears it.
        if (str != null && str.equals("true")) {
            mSyncContext.getSyncResponse().setIncomplete(true);
        } else {
            mSyncContext.getSyncResponse().setIncomplete(false);
        }

        // users, categories, prototypes, cards, guests and resources
        NodeList list = e.getChildNodes();
        // Each child of sync is dispatched by tag and stored by uid, so a later entry with the
        // same uid replaces an earlier one. Card, guest and resource entries that throw are
        // skipped with continue, and the rest of the reply is still applied. Exceptions from user,
        // category and prototype parsing are not caught here and end the whole parse. Unknown tags
        // are ignored.
        for (int j = 0; j < list.getLength(); j++) {
            Node n = list.item(j);
            if (n.getNodeType() == Node.ELEMENT_NODE) {
                // child elements
                Element el = (Element) n;
                String tag = el.getTagName();
                if ("user".equals(tag)) {
                    User user = new User();
                    parseUser(user, el);
                    mSyncContext.getSyncResponse().getUsers().put(user.getUid(), user);
                } else if ("category".equals(tag)) {
                    Datagroup cat = new Datagroup();
                    parseCat(cat, el, helper);
                    mSyncContext.getSyncResponse().getCats().put(cat.getUid(), cat);
                } else if ("prototype".equals(tag)) {
                    Dataset proto = new Dataset();
                    parseProto(proto, el, helper);
                    mSyncContext.getSyncResponse().getProtos().put(proto.getUid(), proto);
                } else if ("card".equals(tag)) {
                    Card card = new Card();
                    try {
                        parseCard(card, el);
                    } catch (Exception e1) {
                    	continue;
                    }
                    mSyncContext.getSyncResponse().getCards().put(card.getUid(), card);
                } else if ("guest".equals(tag)) {
                    String guest;
                    try {
                        guest = parse_del_guest(el);
                    } catch (Exception e1) {
                    	continue;
                    }
                    // Only guest entries flagged delete that carry a uid reach the deletion list;
                    // parse_del_guest returns null for every other guest.
                    if (guest != null)
                        mSyncContext.getSyncResponse().getDel_guests().add(guest);
                } else if ("resource".equals(tag)) {
                    Resource resource = new Resource();
                    try {
                        parseResource(resource, el);
                    } catch (Exception e1) {
                    	continue;
                    }
                    mSyncContext.getSyncResponse().getResources().put(resource.getUid(), resource);
                }
            }
        }
    }

    /**
     * Returns null when the reply has no response or app-info element, and the do-while(false)
     * lets each missing level break straight to the return. Inside app-info, the DvExceptions
     * thrown on purpose keep their own codes, while any other exception becomes 37376 and so ends
     * the whole sync.
     */
    private AppUpdateInfo parseAppUpdateInfo(Document doc) throws DvException {
        AppUpdateInfo info;

        do {
            Element xmlElement = doc.getDocumentElement();
            if (xmlElement == null) {
                info = null;
                break;
            }

            xmlElement = Xml.firstChildElement(xmlElement, "response");
            if (xmlElement == null) {
                info = null;
                break;
            }

            xmlElement = Xml.firstChildElement(xmlElement, "app-info");
            if (xmlElement == null) {
                info = null;
                break;
            }

            info = new AppUpdateInfo();
            try {

                Element xmlChild = Xml.firstChildElement(xmlElement, "name");
                info.setName(Xml.getText(xmlChild));

                xmlChild = Xml.firstChildElement(xmlElement, "device");
                info.setDevice(Xml.getText(xmlChild));

                xmlChild = Xml.firstChildElement(xmlElement, "version");
                String version = Xml.getText(xmlChild);
                // state counts separators: digits accumulate into major, minor, revision and build
                // in turn, and each dot or hyphen moves to the next field. Starting from zero
                // fields, 2.10.3-45 gives 2, 10, 3 and 45. Other characters are skipped, and
                // digits after a fourth separator are ignored.
                int state = 0;
                for (int i = 0; i < version.length(); i++) {
                    char c = version.charAt(i);
                    if (c >= '0' && c <= '9') {
                        c -= '0';
                        switch (state) {
                            case 0:
                                info.setMajor(info.getMajor() * 10);
                                info.setMajor(info.getMajor() + (int) c);
                                break;

                            case 1:
                                info.setMinor(info.getMinor() * 10);
                                info.setMinor(info.getMinor() + (int) c);
                                break;

                            case 2:
                                info.setRevision(info.getRevision() * 10);
                                info.setRevision(info.getRevision() + (int) c);
                                break;

                            case 3:
                                info.setBuild(info.getBuild() * 10);
                                info.setBuild(info.getBuild() + (int) c);
                                break;
                        }
                    } else if (c == '.' || c == '-') {
                        state++;
                    }
                }
                // A version whose major part is zero, including one with no digits at all, is
                // rejected with 4360.
                if (info.getMajor() == 0) {
                    throw new DvException(4360);
                }

                xmlChild = Xml.firstChildElement(xmlElement, "update-type");
                version = Xml.getText(xmlChild);
                // CRITICAL maps to 1, while RECOMMENDED and IMPORTANT both map to 2. Any other
                // text leaves the type unset, and the check below then rejects it with 37376,
                // provided a fresh AppUpdateInfo starts at 0.
                if ("CRITICAL".equals(version)) {
                    info.setUpdateType(1);
                } else if ("RECOMMENDED".equals(version)) {
                    info.setUpdateType(2);
                } else if ("IMPORTANT".equals(version)) {
                    info.setUpdateType(2);
                }
                if (info.getUpdateType() == 0) {
                    throw new DvException(37376);
                }

                xmlChild = Xml.firstChildElement(xmlElement,
                        "update-description");
                if (xmlChild != null) {
                    info.setDescription(Xml.getText(xmlChild));
                }

                xmlChild = Xml.firstChildElement(xmlElement, "download-url");
                if (xmlChild != null) {
                    info.setDownloadUrl(Xml.getText(xmlChild));
                }

                xmlChild = Xml.firstChildElement(xmlElement,
                        "update-expiration");
                if (xmlChild != null) {
                    // yyyy-MM-dd HH:mm:ss
                    version = Xml.getText(xmlChild);
                    try {
                        // The expiration is read from fixed positions of the layout noted above
                        // and taken as GMT. A string shorter than 19 characters throws inside the
                        // try block and is reported as 4361.
                        Calendar cal = Calendar.getInstance(TimeZone
                                .getTimeZone("GMT"));

                        int year = (version.charAt(0) - '0') * 1000
                                + (version.charAt(1) - '0') * 100
                                + (version.charAt(2) - '0') * 10
                                + (version.charAt(3) - '0');
                        int month = (version.charAt(5) - '0') * 10
                                + (version.charAt(6) - '0');
                        int day = (version.charAt(8) - '0') * 10
                                + (version.charAt(9) - '0');
                        int hour = (version.charAt(11) - '0') * 10
                                + (version.charAt(12) - '0');
                        int minute = (version.charAt(14) - '0') * 10
                                + (version.charAt(15) - '0');
                        int second = (version.charAt(17) - '0') * 10
                                + (version.charAt(18) - '0');

                        cal.set(Calendar.YEAR, year);
                        // Calendar months are zero-based, so the month text 01 is stored as 0.
                        cal.set(Calendar.MONTH, month - 1);
                        cal.set(Calendar.DATE, day);

                        cal.set(Calendar.HOUR_OF_DAY, hour);
                        cal.set(Calendar.MINUTE, minute);
                        cal.set(Calendar.SECOND, second);
                        cal.set(Calendar.MILLISECOND, 0);

                        info.setExpiration(cal.getTime().getTime());
                    } catch (Exception e) {
                        throw new DvException(4361);
                    }
                }

            } catch (DvException e) {
                throw e;
            } catch (Exception e) {
                throw new DvException(37376);
            }
        } while (false);

        return (info);
    }

    /**
     * Returns null unless response/config-info is present; otherwise parseAppConfigInfo builds the
     * result from that element.
     */
    private OtaConfigInfo parseConfigInfo(Document doc) throws DvException {
        OtaConfigInfo info = null;

        do {
            Element xmlElement = doc.getDocumentElement();
            if (xmlElement == null) {
                break;
            }

            xmlElement = Xml.firstChildElement(xmlElement, "response");
            if (xmlElement == null) {
                break;
            }

            xmlElement = Xml.firstChildElement(xmlElement, "config-info");
            if (xmlElement == null) {
                break;
            }

            info = parseAppConfigInfo(xmlElement);
        } while (false);

        return (info);
    }

    /**
     * Creates a PushInfo as soon as a push-info element exists, even one with no children, so a
     * non-null result does not guarantee that a token or nonce is set.
     */
    private PushInfo parsePushInfo(Document doc) throws DvException {
        PushInfo result = null;

        do {
            Element xmlElement = doc.getDocumentElement();
            if (xmlElement == null) {
                break;
            }

            xmlElement = Xml.firstChildElement(xmlElement, "response");
            if (xmlElement == null) {
                break;
            }

            xmlElement = Xml.firstChildElement(xmlElement, "push-info");
            if (xmlElement == null) {
                break;
            }

            result = new PushInfo();
            Element xmlChild = Xml.firstChildElement(xmlElement, "app-push-token");
            if (xmlChild != null) {
                result.setAppPushToken(Xml.getText(xmlChild));
            }

            xmlChild = Xml.firstChildElement(xmlElement, "app-push-nonce");
            if (xmlChild != null) {
                result.setAppPushNonce(Xml.getText(xmlChild));
            }
        } while (false);

        return (result);
    }

    /**
     * Collects each config child into an OtaConfigItem in document order and skips every other
     * child. useDefault is true for a case-insensitive true, so TRUE counts and a missing
     * attribute counts as false. The config-last-update text, or an empty string when it is
     * absent, goes into the returned OtaConfigInfo.
     */
    public static OtaConfigInfo parseAppConfigInfo(Element parent) {
        List<OtaConfigItem> configs = new LinkedList<OtaConfigItem>();

        NodeList list = parent.getChildNodes();
        for (int j = 0; j < list.getLength(); j++) {
            Node n = list.item(j);
            if (n.getNodeType() == Node.ELEMENT_NODE) {

                // child elements
                Element e = (Element) n;
                String tag = e.getTagName();
                if ("config".equals(tag)) {
                    OtaConfigItem appConfig = new OtaConfigItem();
                    appConfig.setName(e.getAttribute("name"));
                    appConfig.setUseDefault(e.getAttribute("useDefault").compareToIgnoreCase("true") == 0 ? true : false);
                    appConfig.setValue(Xml.getText(e));
                    configs.add(appConfig);
                }
            }
        }

        Element e = Xml.firstChildElement(parent, "config-last-update");
        String s = e != null ? Xml.getText(e) : "";

        return new OtaConfigInfo(s, configs);
    }

    private void parseUser(User user, Element node) {
        // These flags are true only for the exact text true; every other value, a missing
        // attribute included, reads as false.
        user.setLastUpdate(node.getAttribute("last-update"));
        user.setOwner("true".equals(node.getAttribute("owner")));
        user.setDelete("true".equals(node.getAttribute("delete")));

        mSyncContext.getSyncResponse().getCats();

        String uid;
        NodeList list = node.getChildNodes();
        for (int j = 0; j < list.getLength(); j++) {
            Node n = list.item(j);
            if (n.getNodeType() == Node.ELEMENT_NODE) {
                // child elements
                Element e = (Element) n;
                String text = Xml.getText(e);
                String tag = e.getNodeName();
                if ("uid".equals(tag)) {
                    user.setUid(text);
                } else if ("login-name".equals(tag)) {
                    user.setLoginName(text);
                } else if ("legal-name".equals(tag)) {
                    user.setLegalName(text);
                } else if ("legal-version".equals(tag)) {
                    user.setLegalVersion(text);
                } else if ("category".equals(tag)) {
                    // Each category child adds its uid to the user's datagroups; a category
                    // without a uid child is skipped.
                    Element grandChild = Xml.firstChildElement(e, "uid");
                    if (grandChild != null) {
                        uid = Xml.getText(grandChild);
                        if (uid != null) {
                            user.getDatagroups().add(uid);
                        }
                    }
                }
            }
        }
    }

    private void parseCat(Datagroup cat, Element node, VaultDbHelper helper) {
        cat.setLastUpdate(node.getAttribute("last-update"));
        cat.setRevolve("true".equals(node.getAttribute("revolve")));
        cat.setExtData("true".equals(node.getAttribute("external-data")));

        String listProto = node.getAttribute("list-prototypes");
        // A missing list-prototypes attribute, which DOM gives as an empty string, defaults to
        // true. A present one is true only when it reads exactly true.
        if (!listProto.equals("")) // "list-prototypes" is optional
            cat.setListProto("true".equals(listProto));
        else
            cat.setListProto(true);
        // The stored flag is the inverse of not-visible, so a category is visible unless the
        // attribute says true.
        cat.setVisible(!"true".equals(node.getAttribute("not-visible")));
        cat.setDelete("true".equals(node.getAttribute("delete")));

        mSyncContext.getSyncResponse().getProtos();

        NodeList list = node.getChildNodes();
        for (int j = 0; j < list.getLength(); j++) {
            Node n = list.item(j);
            if (n.getNodeType() == Node.ELEMENT_NODE) {
                // child elements
                Element e = (Element) n;
                String text = Xml.getText(e);
                String tag = e.getNodeName();
                if ("uid".equals(tag)) {
                    cat.setUid(text);
                } else if ("name".equals(tag)) {
                    cat.setName(text);
                } else if ("display-name".equals(tag)) {
                    cat.setDisplayName(text);
                } else if ("icon".equals(tag)) {
                    String icon = text;
                    cat.setIconName(icon);
                } else if ("description".equals(tag)) {
                    if (text != null) {
                        cat.setDescription(text);
                    }
                } else if ("sequence".equals(tag)) {
                    String seq = text;
                    try {
                        // A non-numeric sequence throws NumberFormatException, a subclass of
                        // IllegalArgumentException, and is ignored, so the category keeps its
                        // previous sequence.
                        cat.setSequence(Integer.valueOf(seq));
                    } catch (IllegalArgumentException e1) {
                    	
                    }
                }
            }
        }
    }

    private void parseProto(Dataset proto, Element node, VaultDbHelper helper) {
        proto.setLastUpdate(node.getAttribute("last-update"));
        proto.setReadonly("true".equals(node.getAttribute("read-only")));
        proto.setPrivate("true".equals(node.getAttribute("private")));
        proto.setNotMobile("true".equals(node.getAttribute("not-mobile")));
        proto.setNotBrowser("true".equals(node.getAttribute("not-browser")));
        proto.setNoEmail("true".equals(node.getAttribute("no-email")));
        proto.setNoFax("true".equals(node.getAttribute("no-fax")));
        proto.setNoSms("true".equals(node.getAttribute("no-sms")));
        proto.setNoExport("true".equals(node.getAttribute("no-export")));
        proto.setNotify("true".equals(node.getAttribute("notify")));
        proto.setSendEnc("true".equals(node.getAttribute("send-encrypted")));
        proto.setMessage("true".equals(node.getAttribute("message")));
        proto.setMobileCreate("true".equals(node.getAttribute("mobile-create")));
        proto.setUpdatable("true".equals(node.getAttribute("mobile-update")));
        proto.setMobileDelete("true".equals(node.getAttribute("mobile-delete")));
        proto.setMobileRemove("true".equals(node.getAttribute("mobile-remove")));
        proto.setOneByOne("true".equals(node.getAttribute("one-by-one")));
        proto.setDelete("true".equals(node.getAttribute("delete")));
        proto.setAckDisplay("true".equals(node.getAttribute("ack-display")));
        proto.setNoNicknameDisplay("true".equals(node.getAttribute("no-nickname-display")));

        // As with categories, a missing list-cards attribute defaults to true.
        String listCards = node.getAttribute("list-cards");
        if (!listCards.equals("")) // "list-cards" is optional
            proto.setListCards("true".equals(listCards));
        else
            proto.setListCards(true);
        proto.setVisible(!"true".equals(node.getAttribute("not-visible")));

        String uid, icon;
        mSyncContext.getSyncResponse().getCards();

        NodeList list = node.getChildNodes();
        for (int j = 0; j < list.getLength(); j++) {
            Node n = list.item(j);
            if (n.getNodeType() == Node.ELEMENT_NODE) {
                // child elements
                Element domElement = (Element) n;
                String text = Xml.getText(domElement);
                String tag = domElement.getNodeName();
                if ("uid".equals(tag)) {
                    proto.setUid(text);
                } else if ("category".equals(tag)) {
                    Element grandChild = Xml
                            .firstChildElement(domElement, "uid");
                    if (grandChild != null) {
                        uid = Xml.getText(grandChild);
                        if (uid != null) {
                            proto.setCategoryUid(uid);
                        }
                    }
                } else if ("name".equals(tag)) {
                    proto.setName(text);
                } else if ("display-name".equals(tag)) {
                    proto.setDisplayName(text);
                } else if ("icon".equals(tag)) {
                    icon = text;
                    proto.setIcon(icon);
                } else if ("meta-info".equals(tag)) {
                    if (text != null) {
                        proto.setMetaInfo(text);
                    }
                } else if ("description".equals(tag)) {
                    if (text != null) {
                        proto.setDescription(text);
                    }
                } else if ("sequence".equals(tag)) {
                    try {
                        proto.setSequence(Integer.parseInt(text));
                    } catch (IllegalArgumentException e) {
                    	
                    }
                } else if ("infotype".equals(tag)) {
                    // An infotype name that info_type_map lacks stores -1. Cards handle the same
                    // case differently and fall back to 0.
                    Integer it = info_type_map.get(text);
                    proto.setInfoType(it == null ? -1 : it);
                } else if ("element".equals(domElement.getTagName())) {
                    // Any exception escaping parseProtoElement is swallowed, so a malformed
                    // element tree never fails the prototype; the element parsed up to that point
                    // stays in its list.
                    try {
                        parseProtoElement(proto.getElements(), domElement);
                    } catch (Exception e) {
                    	
                    }
                }
            }
        }
    }

    /**
     * Copies the flag attributes, dates and SHA2 onto the card, then walks its direct children.
     * Text-valued children such as uid and nickname are read from their first child node, so an
     * empty one throws NullPointerException. During sync that drops the card; in create and update
     * replies it becomes 37376.
     */
    private void parseCard(Card card, Element node) throws DvException {
        card.setLastUpdate(node.getAttribute("last-update"));
        card.setReadOnly("true".equals(node.getAttribute("read-only")));
        card.setPrivate("true".equals(node.getAttribute("private")));
        card.setNotMobile("true".equals(node.getAttribute("not-mobile")));
        card.setNotBrowser("true".equals(node.getAttribute("not-browser")));
        card.setNoEmail("true".equals(node.getAttribute("no-email")));
        card.setNoFax("true".equals(node.getAttribute("no-fax")));
        card.setNoSms("true".equals(node.getAttribute("no-sms")));
        card.setNoExport("true".equals(node.getAttribute("no-export")));
        card.setNotify("true".equals(node.getAttribute("notify")));
        card.setSendEnc("true".equals(node.getAttribute("send-encrypted")));
        card.setMessage("true".equals(node.getAttribute("message")));
        card.setUpdatable("true".equals(node.getAttribute("mobile-update")));
        card.setMobileDelete("true".equals(node.getAttribute("mobile-delete")));
        card.setMobileRemove("true".equals(node.getAttribute("mobile-remove")));
        card.setOneByOne("true".equals(node.getAttribute("one-by-one")));
        card.setBroadcast("true".equals(node.getAttribute("broadcast")));
        card.setDelete("true".equals(node.getAttribute("delete")));
        card.setAckDisplay("true".equals(node.getAttribute("ack-display")));

        card.setLastAccess(node.getAttribute("access-date"));
        card.setLastDisplay(node.getAttribute("display-date"));
        String SHA2 = node.getAttribute("SHA2");
        card.setSHA2(SHA2);
        // A card counts as read as soon as it has a non-empty display-date.
        if (card.getLastDisplay() != null && card.getLastDisplay().length() > 0) {
            card.setRead(true);
        }
        NodeList list = node.getChildNodes();
        for (int j = 0; j < list.getLength(); j++) {
            Node n = list.item(j);
            if (n.getNodeType() == Node.ELEMENT_NODE) {
                // child elements
                Element e = (Element) n;
                String tag = e.getTagName();
                if ("uid".equals(e.getTagName())) {
                    card.setUid(e.getChildNodes().item(0).getNodeValue());
                } else if ("nickname".equals(e.getTagName())) {
                    card.setNickname(e.getChildNodes().item(0).getNodeValue());
                } else if ("meta-info".equals(e.getTagName())) {
                    // meta-info arrives as one semicolon-separated string and is stored as a map,
                    // the reverse of the conversion the create and update requests perform.
                    card.setMetaInfo(GlobalHelper.getMapFromSemicolonSeparatedMetaInfo(e.getChildNodes().item(0).getNodeValue()));
                } else if ("infotype".equals(e.getTagName())) {
                    // Any exception while mapping the infotype text, for example an empty infotype
                    // element, sets 0.
                    try {
                        card.setInfotype(info_type_map.get(e.getChildNodes().item(0).getNodeValue()));
                    } catch (Exception e1) {
                        card.setInfotype(0);
                    }
                } else if ("sequence".equals(e.getTagName())) {
                    try {
                        card.setSequence(Integer.parseInt(e.getChildNodes().item(0).getNodeValue()));
                    } catch (IllegalArgumentException ex) {

                    }
                } else if ("expiration".equals(e.getTagName())) {
                    String expiration = e.getChildNodes().item(0).getNodeValue();
                    Date expirationDate = DateUtil.StringDateToDate(expiration);
                    card.setExpiration(expirationDate.getTime());
                } else if ("title".equals(e.getTagName())) {
                    card.setTitle(e.getChildNodes().item(0).getNodeValue());
                } else if ("user".equals(tag)) {
                    Element grandChild = Xml
                            .firstChildElement(e, "uid");
                    if (grandChild != null) {
                        String uid = Xml.getText(grandChild);
                        if (uid != null) {
                            card.setUserUid(uid);
                        }
                    }
                } else if ("category".equals(tag)) {
                    Element grandChild = Xml
                            .firstChildElement(e, "uid");
                    if (grandChild != null) {
                        String uid = Xml.getText(grandChild);
                        if (uid != null) {
                            card.setCategoryUid(uid);
                        }
                    }
                } else if ("prototype".equals(tag)) {
                    Element grandChild = Xml
                            .firstChildElement(e, "uid");
                    if (grandChild != null) {
                        String uid = Xml.getText(grandChild);
                        if (uid != null) {
                            card.setPrototypeUid(uid);
                        }
                    }
                } else if ("element".equals(e.getTagName())) {
                    // Exceptions from element parsing propagate, for example 37122 for an element
                    // without a name, so one bad element fails the whole card.
                    parseElement(card.getAllElements(), e, card);
                }
            }
        }

        // The card has a header or footer if any element in the list from getAllElements has a
        // header or footer value above zero.
        for (int j = 0; j < card.getAllElements().size(); j++)
        {
        	CardElement element = card.getAllElements().get(j);
        	if (element.getHeader() > 0)
        	{
        		card.setHasHeader(true);
        	}
        	
        	if (element.getFooter() > 0)
        	{
        		card.setHasFooter(true);
        	}
        }
        
        // Runs after the child loop because it needs the complete element list.
        setupCardAnsweredAttribute(card);
        card.validateIntegrity();
    }
    
    /**
     * A card is marked answered only if it has at least one question or form element and every one
     * of them is itself marked as an answer. With two question elements, one answered and one not,
     * the card stays unanswered. The method never clears the flag, it only sets it.
     */
    private void setupCardAnsweredAttribute(Card card)
    {
        boolean isQuestionCard = false;
    	boolean alreadyAnswered = true;
        for (CardElement element : card.getAllElements()) {
            if (!element.isQuestion() && !element.isForm()) {
                continue;
            }
            isQuestionCard = true;
            if (!element.isAnswer())
            {
            	// Any element which is not answered, means the card is not answered by far.
            	alreadyAnswered = false;
            }
        }
        
        if (isQuestionCard && alreadyAnswered)
        {
            card.setAnswered(true);
        }
    }

    /**
     * Adds the new DatasetElement to the list before filling it, and parse errors are swallowed,
     * so a failed element stays in the list with whatever fields were set. Child element tags are
     * then parsed recursively into that element's own list, one level per nesting depth.
     */
    private void parseProtoElement(List<DatasetElement> elements, Element pDomElement) throws DvException {
        if (pDomElement == null) {
            return;
        }
        DatasetElement element = new DatasetElement();
        elements.add(element);
        try {
            __parseProtoElement(element, pDomElement);
        } catch (Exception e) {
        }

        for (Node node = pDomElement.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            if (((Element) node).getTagName().equals("element")) {
                parseProtoElement(element.getElements(), (Element) node);
            }
        }
    }

    /**
     * Lookup tables from the server's type names to the integers stored in the models; get returns
     * null for a name that is not in a table. The static block below fills them.
     */
    static Map<String, Integer> element_type_map, efield_type_map, info_type_map;

    static {
        // Runs init(3) when the class loads, so requests use sync version 3 and V3EncryptMethod
        // until init is called with 2.
        init(3);

        element_type_map = new HashMap<String, Integer>();
        element_type_map.put("simple", 0);
        element_type_map.put("sequence", 1);
        element_type_map.put("choice", 2);
        element_type_map.put("set", 3);
        element_type_map.put("multi-choice", 4);
        element_type_map.put("link", 5);

        efield_type_map = new HashMap<String, Integer>();
        efield_type_map.put("text", 0);
        efield_type_map.put("text-area", 1);
        efield_type_map.put("list", 2);
        efield_type_map.put("date", 3);
        efield_type_map.put("time", 4);
        efield_type_map.put("image", 5);
        efield_type_map.put("file", 6);
        efield_type_map.put("hidden", 7);
        efield_type_map.put("checkbox", 8);
        efield_type_map.put("date-time", 9);
        efield_type_map.put("address", 10);

        efield_type_map.put("string", 11);
        efield_type_map.put("numeric", 12);
        efield_type_map.put("email", 13);
        efield_type_map.put("phone", 14);

        efield_type_map.put("free-list", 15);
        efield_type_map.put("radiobox", 16);

        info_type_map = new HashMap<String, Integer>();
        info_type_map.put("general", 0);
        info_type_map.put("appointment", 1);
        info_type_map.put("contact", 2);
        info_type_map.put("medication", 3);
        info_type_map.put("message", 4);
        info_type_map.put("reminder", 5);
        info_type_map.put("scheduler", 6);
        info_type_map.put("prescription", 7);
        info_type_map.put("question", 8);
        info_type_map.put("active_link", 9);
        info_type_map.put("p2p_message", 10);
        info_type_map.put("html", 11);
        info_type_map.put("document", 12);
        info_type_map.put("json_message", 13);
    }
    
    private void parseResource(Resource resource, Element node) {
        resource.setLastUpdate(node.getAttribute("last-update"));
        resource.setDelete("true".equals(node.getAttribute("delete")));
        resource.setMimeType(node.getAttribute("mime-type"));
        resource.setSHA2(node.getAttribute("SHA2"));

        NodeList list = node.getChildNodes();
        for (int j = 0; j < list.getLength(); j++) {
            Node n = list.item(j);
            if (n.getNodeType() == Node.ELEMENT_NODE) {
                // child elements
                Element e = (Element) n;
                String text = Xml.getText(e);
                String tag = e.getNodeName();
                if ("uid".equals(tag)) {
                    resource.setUid(text);
                } else if ("id".equals(tag)) {
                    resource.setId(text);
                } else if ("name".equals(tag)) {
                    resource.setName(text);
                } else if ("type".equals(tag)) {
                    // Only system_html and user are recognised. Any other type text leaves the
                    // resource's type as it was.
                    if("system_html".equals(text)){
                        resource.setType(Resource.Type.SYSTEM);
                    } else if("user".equals(text)){
                        resource.setType(Resource.Type.USER);
                    }
                }
            }
        }
        
        if(resource.getType() == Resource.Type.SYSTEM) {
            // strip the first two path segments of the name
            resource.setFilePath(resource.getName().replaceFirst("[^\\/]*\\/[^\\/]*\\/", ""));
        } else {
            resource.setFilePath(resource.getId());
        }
    }

    /**
     * DOM getAttribute gives an empty string, not null, for a missing attribute, so each s != null
     * test below passes. A missing flag then reads as false, and a missing value attribute maps to
     * 0. A missing numeric attribute such as header or answers-min makes parseInt throw; the
     * exception is caught and the element keeps its previous value.
     */
    private void __parseProtoElement(DatasetElement element, Element xmlElement) throws DvException {
        String s;

        s = xmlElement.getAttribute("no-value");
        if (s != null) {
            element.setNoValue("true".equals(s));
        }
        s = xmlElement.getAttribute("value");
        if (s != null) {
            // absent maps to 1, optional to 2 and required to 3; any other text, the empty string
            // included, maps to 0.
            if (s.equals("absent")) {
                element.setValue(1);
            } else if (s.equals("optional")) {
                element.setValue(2);
            } else if (s.equals("required")) {
                element.setValue(3);
            } else {
                element.setValue(0);
            }
        } else {
            element.setValue(0);
        }
        s = xmlElement.getAttribute("last-update");
        if (s != null) {
            element.setLastUpdateDate(s);
        }
        s = xmlElement.getAttribute("read-only");
        if (s != null) {
            element.setReadOnly("true".equals(s));
        }

        s = xmlElement.getAttribute("not-mobile");
        if (s != null) {
            element.setNotMobile("true".equals(s));
        }
        s = xmlElement.getAttribute("not-browser");
        if (s != null) {
            element.setNotBrowser("true".equals(s));
        }
        s = xmlElement.getAttribute("no-email");
        if (s != null) {
            element.setNoEmail("true".equals(s));
        }
        s = xmlElement.getAttribute("no-fax");
        if (s != null) {
            element.setNoFax("true".equals(s));
        }
        s = xmlElement.getAttribute("no-sms");
        if (s != null) {
            element.setNoSms("true".equals(s));
        }
        s = xmlElement.getAttribute("no-export");
        if (s != null) {
            element.setNoExport("true".equals(s));
        }
        s = xmlElement.getAttribute("header");
        if (s != null) {
            try {
                element.setHeader(Integer.parseInt(s));
            } catch (IllegalArgumentException e) {
            }
        }
        s = xmlElement.getAttribute("footer");
        if (s != null) {
            try {
                element.setFooter(Integer.parseInt(s));
            } catch (IllegalArgumentException e) {
            }
        }
        s = xmlElement.getAttribute("form");
        if (s != null) {
            element.setForm("true".equals(s));
        }
        s = xmlElement.getAttribute("question");
        if (s != null) {
            element.setQuestion("true".equals(s));
        }
        s = xmlElement.getAttribute("answers-min");
        if (s != null) {
            try {
                element.setAnswerMin(Integer.parseInt(s));
            } catch (IllegalArgumentException e) {
            }
        } else {
            element.setAnswerMin(1);
        }
        s = xmlElement.getAttribute("answers-max");
        if (s != null) {
            try {
                element.setAnswerMax(Integer.parseInt(s));
            } catch (IllegalArgumentException e) {
            }
        } else {
            element.setAnswerMax(1);
        }
        s = xmlElement.getAttribute("answer-text");
        if (s != null) {
            element.setFreeText("true".equals(s));
        }
        s = xmlElement.getAttribute("mobile-update");
        if (s != null) {
            element.setMobileUpdate("true".equals(s));
        }
        s = xmlElement.getAttribute("url");
        if (s != null) {
            element.setUrl("true".equals(s));
        }
        // Mandatory tag
        Element child;

        // uid, name, type, min-occurs, max-occurs and field-type are required, and each missing
        // one throws 37122. parseProtoElement swallows that, so the element keeps only the fields
        // set before the failure.
        child = Xml.firstChildElement(xmlElement, "uid");
        if (child == null) {
            throw new DvException(37122);
        }
        element.setUid(Xml.getText(child));

        child = Xml.firstChildElement(xmlElement, "name");
        if (child == null) {
            throw new DvException(37122);
        }
        element.setName(Xml.getText(child));

        child = Xml.firstChildElement(xmlElement, "display-name");
        if (child != null) {
            element.setDisplayName(Xml.getText(child));
        }

        child = Xml.firstChildElement(xmlElement, "description");
        if (child != null) {
            element.setDescription(Xml.getText(child));
        }

        child = Xml.firstChildElement(xmlElement, "type");
        if (child == null) {
            throw new DvException(37122);
        }
        element.setType(element_type_map.get(Xml.getText(child)));

        child = Xml.firstChildElement(xmlElement, "min-occurs");
        if (child == null) {
            throw new DvException(37122);
        }
        s = Xml.getText(child);
        // A non-numeric count throws NumberFormatException, which parseProtoElement swallows just
        // like a missing tag.
        element.setMinOccurs(Integer.valueOf(s));

        child = Xml.firstChildElement(xmlElement, "max-occurs");
        if (child == null) {
            throw new DvException(37122);
        }
        element.setMaxOccurs(Integer.valueOf(Xml.getText(child)));

        child = Xml.firstChildElement(xmlElement, "field-type");
        if (child == null) {
            throw new DvException(37122);
        }
        element.setFieldType(efield_type_map.get(Xml.getText(child)));

        child = Xml.firstChildElement(xmlElement, "pattern");
        if (child != null) {
            element.setPattern(Xml.getText(child));
        }
        child = Xml.firstChildElement(xmlElement, "default-value");
        String encoding = "";
        if (child != null) {
        		// A missing encoding attribute gives an empty string, so the equals test below
        		// needs no null check, and only the exact text base64 triggers decoding.
        		encoding = child.getAttribute("encoding");
        		if(encoding != null) {
        			element.setEncoding(encoding);
        		}
            String	value = Xml.getText(child);
            // base64 default values are decoded to bytes and read as UTF-8. A decode failure
            // throws 37122 with the element uid in the message.
            if(encoding.equals("base64")){
                try {
                    String charsetName = "UTF-8";
                    byte[] base64ValueBytes = value.getBytes(charsetName);
                    byte[] valueBytes = null;
                    try {
                        valueBytes = Base64.decode(base64ValueBytes);
                    } catch (Exception e) {
                        throw new DvException(37122, "Encoding error, can't decode prototype element: " + element.getUid());
                    }
                    if(valueBytes != null) {
                        value = new String(valueBytes, charsetName);
                    }
                    Log.d(TAG + "-decoder", "decoding prototype element base64 with uid: " + element.getUid() + ", value: " + value);
                } catch (UnsupportedEncodingException e) {
                }
            }
            element.setDefaultValue(value);
        }
        child = Xml.firstChildElement(xmlElement, "mime-type");
        if (child != null) {
            element.setMimeType(Xml.getText(child));
        }
        child = Xml.firstChildElement(xmlElement, "list");
        if (child != null) {
            element.setList(Xml.getText(child));
        }
        child = Xml.firstChildElement(xmlElement, "icon");
        if (child != null) {
            element.setIcon(Xml.getText(child));
        }
        child = Xml.firstChildElement(xmlElement, "icon-alt");
        if (child != null) {
            element.setIconAlt(Xml.getText(child));
        }
        child = Xml.firstChildElement(xmlElement, "color");
        if (child != null) {
            element.setColor(Xml.getText(child));
        }
        child = Xml.firstChildElement(xmlElement, "bg-color");
        if (child != null) {
            element.setBackgroundColor(Xml.getText(child));
        }
        child = Xml.firstChildElement(xmlElement, "next");
        if (child != null) {
            element.setNextUid(Xml.getText(child));
        }
    }

    /**
     * Adds the new CardElement to the list before filling it, then recurses into child element
     * tags. Unlike the prototype version, an exception from __parseElement is not caught here and
     * propagates up to parseCard.
     */
    private void parseElement(List<CardElement> elements, Element n, Card card) throws DvException {
        if (n == null) {
            return;
        }
        CardElement element = new CardElement();
        elements.add(element);

        __parseElement(element, n, card);

        NodeList nodeList = n.getChildNodes();
        for (int i = 0; i < nodeList.getLength(); i++) {
            Node node = nodeList.item(i);
            if (node.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            Element child = (Element) node;
            if ("element".equals(child.getTagName())) {
                parseElement(element.getElements(), child, card);
            }
        }
    }

    /**
     * A size that is missing or not numeric leaves the thumbnail's previous size. The mime type
     * and encoding become empty strings when their attributes are absent.
     */
    private void parseThumb(CardElement.ThumbNail thumb, Element xmlElement)
            throws DvException {
        if (thumb == null) { // silently ignored
            return;
        }
        String s = xmlElement.getAttribute("size");
        if (s != null) {
            try {
                thumb.size = Integer.parseInt(s);
            } catch (IllegalArgumentException e) {
            }
        }
        s = xmlElement.getAttribute("mime-type");
        if (s != null) {
            thumb.mimetype = s;
        }
        s = xmlElement.getAttribute("encoding");
        if (s != null) {
            thumb.encoding = s;
        }
        thumb.data = Xml.getText(xmlElement);
    }

    /**
     * Reads the attributes first and then the child tags. Only name is mandatory: it throws 37122
     * when missing, and the exception reaches parseCard.
     */
    private void __parseElement(CardElement element, Element xmlElement, Card card)
            throws DvException {
    	String s;
        Element child;
        
        element.setPrivate("true".equals(xmlElement.getAttribute("private")));
        
        s = xmlElement.getAttribute("header");
        if (s != null) {
            try {
                element.setHeader(Integer.parseInt(s));
            } catch (IllegalArgumentException e) {
            }
        }
        s = xmlElement.getAttribute("footer");
        if (s != null) {
            try {
                element.setFooter(Integer.parseInt(s));
            } catch (IllegalArgumentException e) {
            }
        }

        s = xmlElement.getAttribute("form");
        if (s != null) {
            element.setForm("true".equals(s));
        }
        s = xmlElement.getAttribute("question");
        if (s != null) {
            element.setQuestion("true".equals(s));
        }
        s = xmlElement.getAttribute("answers-min");
        if (s != null) {
            try {
                element.setAnswerMin(Integer.parseInt(s));
            } catch (IllegalArgumentException e) {
            }
        } else {
            element.setAnswerMin(1);
        }
        s = xmlElement.getAttribute("answers-max");
        if (s != null) {
            try {
                element.setAnswerMax(Integer.parseInt(s));
            } catch (IllegalArgumentException e) {
            }
        } else {
            element.setAnswerMax(1);
        }
        s = xmlElement.getAttribute("answer");
        if (s != null) {
            element.setAnswer("true".equals(s));
        }
        s = xmlElement.getAttribute("mobile-update");
        if (s != null) {
            element.setUpdatable("true".equals(s));
        }
        // Without a multi-choice attribute the choice is derived from the answer limits. Minimum 1
        // and maximum 1 give single selection; minimum 1 and maximum 3 give multi-selection.
        if (xmlElement.hasAttribute("multi-choice")) {
            s = xmlElement.getAttribute("multi-choice");
            element.setMultiSel("true".equals(s));
        } else {
            element.setMultiSel(!(1 == element.getAnswerMin() && 1 == element
                    .getAnswerMax()));
        }
        s = xmlElement.getAttribute("url");
        if (s != null) {
            element.setUrl("true".equals(s));
        }
        s = xmlElement.getAttribute("answer-text");
        if (s != null) {
            element.setFreeText("true".equals(s));
        }
        s = xmlElement.getAttribute("read-only");
        if (s != null) {
            element.setReadonly("true".equals(s));
        }
        s = xmlElement.getAttribute("not-mobile");
        if (s != null) {
            element.setNotMobile("true".equals(s));
        }
        s = xmlElement.getAttribute("no-fax");
        if (s != null) {
            element.setNoFax("true".equals(s));
        }
        s = xmlElement.getAttribute("no-email");
        if (s != null) {
            element.setNoEmail("true".equals(s));
        }
        s = xmlElement.getAttribute("no-sms");
        if (s != null) {
            element.setNoSms("true".equals(s));
        }
        s = xmlElement.getAttribute("no-export");
        if (s != null) {
            element.setNoExport("true".equals(s));
        }

        // Optional tag
        child = Xml.firstChildElement(xmlElement, "uid");
        if (child != null) {
            element.setUid(Xml.getText(child));
        }

        child = Xml.firstChildElement(xmlElement, "prototype-element");
        if (child != null) {
            Element grandchild = Xml.firstChildElement(child, "uid");
            if (grandchild != null) {
                element.setPrototypeElementUid(Xml.getText(grandchild));
            }
        }
        // Mandatory tag
        child = Xml.firstChildElement(xmlElement, "name");
        if (child == null) {
            throw new DvException(37122);
        }
        element.setName(Xml.getText(child));

        child = Xml.firstChildElement(xmlElement, "display-name");
        if (child != null) {
            element.setDisplayName(Xml.getText(child));
        }

        child = Xml.firstChildElement(xmlElement, "type");
        if (child != null) {
            element.setType(Xml.getText(child));
        }

        // Optional tag
        child = Xml.firstChildElement(xmlElement, "value");
        // The file name, mime type and encoding are copied from the value element's attributes,
        // becoming empty strings when those attributes are absent.
        if (child != null) {
        		String value = Xml.getText(child);
            element.setValue(value);
            
            s = child.getAttribute("file");
            if (s != null) {
                element.setFileName(s);
            }
            s = child.getAttribute("mime-type");
            if (s != null) {
                element.setMimeType(s);
            }
            
            s = child.getAttribute("encoding");
            if (s != null) {
            		element.setEncoding(s);
            }
        }

        child = Xml.firstChildElement(xmlElement, "meta-info");
        if (child != null) {
            element.setMetaInfo(Xml.getText(child));
        }

        child = Xml.firstChildElement(xmlElement, "thumbnail");
        if (child != null) {
            parseThumb(element.getThumbnail(), child);
        }

        child = Xml.firstChildElement(xmlElement, "color");
        if (child != null) {
            element.setColor(Xml.getText(child));
        }
        child = Xml.firstChildElement(xmlElement, "bg-color");
        if (child != null) {
            element.setBackgroundColor(Xml.getText(child));
        }

        child = Xml.firstChildElement(xmlElement, "next");
        if (child != null) {
            Element grandchild = Xml.firstChildElement(child, "uid");
            if (grandchild != null) {
                element.setNextUid(Xml.getText(grandchild));
            }
        }
    }

    /**
     * Returns the uid of a guest only when it is flagged delete="true", and null otherwise. An
     * empty uid element throws NullPointerException, which parseSyncResponse catches by skipping
     * that guest.
     */
    private String parse_del_guest(Element node) throws DvException {
        String s = null;
        boolean is_del = "true".equals(node.getAttribute("delete"));
        if (is_del) {
            NodeList list = node.getChildNodes();
            for (int j = 0; j < list.getLength(); j++) {
                Node n = list.item(j);
                if (n.getNodeType() == Node.ELEMENT_NODE) {
                    // child elements
                    Element e = (Element) n;
                    if ("uid".equals(e.getTagName())) {
                        return e.getChildNodes().item(0).getNodeValue();
                    }
                }
            }
        }
        return s;
    }

    private String parseSendResponse(byte[] xml) throws DvException {
        String pwd = null;

        Document doc = getDocument(xml);
        parseResponseHead(doc);

        // Takes the first send element anywhere in the document, whatever its depth, and throws
        // 37123 if there is none.
        NodeList list = doc.getElementsByTagName("send");
        if (list.getLength() == 0) {
            throw new DvException(37123);
        }

        Node node = list.item(0);
        if (node.getNodeType() == Node.ELEMENT_NODE) {
            Element e = Xml.firstChildElement((Element) node, "password");
            if (e != null) {
                pwd = Xml.getText(e);
            }
        }

        return pwd;
    }

    private GuestUser parseGuestResponse(String name, byte[] xml) throws DvException {
        GuestUser guest = new GuestUser();
        guest.setLegalName(name);
        Document doc = getDocument(xml);
        parseResponseHead(doc);

        // Exactly one guest element must appear anywhere in the document; zero or several throw
        // 37121.
        NodeList guests = doc.getElementsByTagName("guest");
        if (guests.getLength() != 1) {
            throw new DvException(37121);
        }

        Element doc_guest = (Element) guests.item(0);

        NodeList list = doc_guest.getChildNodes();
        for (int j = 0; j < list.getLength(); j++) {
            Node n = list.item(j);
            if (n.getNodeType() == Node.ELEMENT_NODE) {
                // child elements
                Element e = (Element) n;
                String tag_name = e.getTagName();
                String text = Xml.getText(e);
                if ("uid".equals(tag_name)) {
                    guest.setUid(text);
                } else if ("login-name".equals(tag_name)) {
                    guest.setLoginName(text);
                } else if ("password".equals(tag_name)) {
                    guest.setPassword(text);
                } else if ("expiration".equals(tag_name)) {
                    guest.setExpiration(text);
                }
            }
        }
        return guest;
    }

    private AnswerResponse parseAnswerResponse(byte[] xml)
            throws DvException {
        Document doc = getDocument(xml);
        parseResponseHead(doc);

        NodeList list = doc.getElementsByTagName("answer");
        if (list.getLength() == 0) {
            throw new DvException(37123);
        }

        AnswerResponse resp = new AnswerResponse();
        // Collects every card element in the whole document, not only those under answer, so each
        // card tag in the reply becomes an entry.
        NodeList domCards = doc.getElementsByTagName("card");
        for (int i = 0; i < domCards.getLength(); i++) {
            Element domCard = (Element) domCards.item(i);
            Card card = new Card();

            // Delete == true, set this flag to true
            card.setDelete("true".equals(domCard.getAttribute("delete")));
            String lastUpdate = domCard.getAttribute("last-update");
            if (lastUpdate != null && lastUpdate.equals("") != true) {
                card.setLastUpdate(lastUpdate);
            }
            Element domElement = Xml.firstChildElement(domCard, "uid");
            if (domElement != null) {
                card.setUid(Xml.getText(domElement));
            }
            resp.cards.add(card);
        }
        return resp;
    }

    private void parseRemoveResponse(byte[] xml)
            throws DvException {
        Document doc = getDocument(xml);
        // Only the envelope and any error element are checked; the body of a removal reply is not
        // read.
        parseResponseHead(doc);
    }

    private void parseUpdateElementResponse(byte[] xml)
            throws DvException {
        Document doc = getDocument(xml);
        // Shared by all element updates: the reply counts as success when parseResponseHead finds
        // no error.
        parseResponseHead(doc);

    }

    private Card parseCreateCardResponse(byte[] xml)
            throws DvException {
        Document doc = getDocument(xml);
        parseResponseHead(doc);

        // The reply must nest response, action, create-card and card, and each missing level
        // throws 37376.
        Element e = Xml.firstChildElement(doc.getDocumentElement(), "response");
        if (e == null) {
            throw new DvException(37376);
        }

        e = Xml.firstChildElement(e, "action");
        if (e == null) {
            throw new DvException(37376);
        }

        e = Xml.firstChildElement(e, "create-card");
        if (e == null) {
            throw new DvException(37376);
        }

        e = Xml.firstChildElement(e, "card");
        if (e == null) {
            throw new DvException(37376);
        }

        Card newCard = new Card();
        try {
            // Any exception while parsing the returned card, parseCard's own DvException codes
            // included, is reported as 37376.
            parseCard(newCard, e);
        } catch (Exception e1) {
            throw new DvException(37376);
        }
        return newCard;
    }

    private Card parseUpdateCardResponse(byte[] xml)
            throws DvException {
        Document doc = getDocument(xml);
        parseResponseHead(doc);

        Element e = Xml.firstChildElement(doc.getDocumentElement(), "response");
        if (e == null) {
            throw new DvException(37376);
        }

        e = Xml.firstChildElement(e, "action");
        if (e == null) {
            throw new DvException(37376);
        }

        // Same nesting check as for create-card, with update-card as the third level; a missing
        // level or a card parse failure both give 37376.
        e = Xml.firstChildElement(e, "update-card");
        if (e == null) {
            throw new DvException(37376);
        }

        e = Xml.firstChildElement(e, "card");
        if (e == null) {
            throw new DvException(37376);
        }

        Card newCard = new Card();
        try {
            parseCard(newCard, e);
        } catch (Exception e1) {
            throw new DvException(37376);
        }
        return newCard;
    }

    private ObjectStatusType parseReportStatusResponse(byte[] xml)
            throws DvException {
        Document doc = getDocument(xml);
        parseResponseHead(doc);

        Element e = Xml.firstChildElement(doc.getDocumentElement(), "response");
        if (e == null) {
            throw new DvException(37376);
        }

        e = Xml.firstChildElement(e, "action");
        if (e == null) {
            throw new DvException(37376);
        }

        e = Xml.firstChildElement(e, "report-status");
        if (e == null) {
            throw new DvException(37376);
        }

        e = Xml.firstChildElement(e, "card");
        if (e == null) {
            throw new DvException(37376);
        }

        ObjectStatusType sta = new ObjectStatusType();
        // Missing date attributes come back as empty strings, which reportStatus uses to skip
        // updating those dates.
        sta.lastUpdate = e.getAttribute("last-update");
        sta.accessDate = e.getAttribute("access-date");
        sta.displayDate = e.getAttribute("display-date");

        // The uid child is required; without it the reply is rejected with 37376 even though the
        // dates have been read.
        e = Xml.firstChildElement(e, "uid");
        if (e == null) {
            throw new DvException(37376);
        }
        sta.uid = Xml.getText(e);

        return sta;
    }

    private String parseRegisterPushResponse(byte[] xml)
            throws DvException {
        Document doc = getDocument(xml);
        parseResponseHead(doc);

        Element e = Xml.firstChildElement(doc.getDocumentElement(), "response");
        if (e == null) {
            throw new DvException(37376);
        }

        e = Xml.firstChildElement(e, "action");
        if (e == null) {
            throw new DvException(37376);
        }

        e = Xml.firstChildElement(e, "register-push");
        if (e == null) {
            throw new DvException(37376);
        }

        e = Xml.firstChildElement(e, "push-nonce");
        if (e == null) {
            throw new DvException(37376);
        }
        String nonce = Xml.getText(e);
        return nonce == null ? "" : nonce;
    }

    private void parseUpdateUserResponse(byte[] xml) throws DvException {
        Document doc = getDocument(xml);
        parseResponseHead(doc);

        // Only checks that response and action exist after the envelope passes; nothing inside
        // action is read.
        Element e = Xml.firstChildElement(doc.getDocumentElement(), "response");
        if (e == null) {
            throw new DvException(37376);
        }

        e = Xml.firstChildElement(e, "action");
        if (e == null) {
            throw new DvException(37376);
        }
    }

    /**
     * Escapes the five characters XML predefines as entities, one character at a time. Text that
     * already holds an entity, such as &lt;, becomes &amp;lt;. Null input throws
     * NullPointerException.
     */
    private String parseXmlCharactor(String s) {
        StringBuffer xml = new StringBuffer();

        char c;
        // Each character is checked on its own, so a<b & 'c' becomes a&lt;b &amp; &apos;c&apos;.
        for (int i = 0; i < s.length(); i++) {
            c = s.charAt(i);
            if (c == '<') { // &lt;
                xml.append("&lt;");
            } else if (c == '>') { // &gt;
                xml.append("&gt;");
            } else if (c == '\"') { // &quot;
                xml.append("&quot;");
            } else if (c == '\'') { // &apos;
                xml.append("&apos;");
            } else if (c == '&') { // &amp;
                xml.append("&amp;");
            } else {
                xml.append(c);
            }
        }
        return xml.toString();
    }

    /**
     * Uses the language stored in the vault helper, falling back to Constants.ISO.ISO6391_EN when
     * it is null or empty. Every operation except sync takes its action language from here.
     */
    private String getLanguage() {
        String lang = vaultApi.mHelper.getWdbLang();
        if (lang == null || lang.length() == 0) {
            lang = Constants.ISO.ISO6391_EN;
        }
        return lang;
    }
}
