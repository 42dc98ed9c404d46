/*
 * Acts as the client-side entry point for a local encrypted token store: it provisions and syncs
 * OTP tokens, computes counter- and time-based codes and raw HMACs, and uses them to authenticate
 * downloads and uploads of icons, text files and encrypted files. Token, icon, file and config
 * storage go through one MascDbHelper, which also holds the cached password that most public
 * methods read via getPasswordCache, so the cache must be set (provisionToken does this on
 * success) before token reads. Each counter-based code or HMAC advances the token's counter and
 * writes the token back, so network requests consume counter values. Instances come only from
 * getSingleton, which first tries to bring up a FIPS-mode crypto library and ends the process if
 * that fails.
 */
package com.ralrador.android.client;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Build;
import android.util.Log;

import com.ralrador.android.client.method.EncryptMethod;
import com.ralrador.android.client.method.V3EncryptMethod;
import com.ralrador.android.client.model.IconStruct;
import com.ralrador.android.client.model.OtaConfigInfo;
import com.ralrador.android.client.model.OtaConfigItem;
import com.ralrador.android.client.model.TokenInfo;
import com.ralrador.android.client.model.TokenStoreStatus;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.http.util.ByteArrayBuffer;
import org.bouncycastle.util.encoders.Hex;
import org.evbebex.LibCrypto;

class MascClientApi
{
    /**
     * Sent as the v query parameter by getEncryptedResourceData.
     */
    private static final String SYNC_FILE_VERSION = "3";

    /**
     * Sent as resp-max in every icon request, as a byte count (500 KiB).
     */
    static final int ICON_PKG_SIZE = 512000;

    /**
     * Length of one OTP secret; a stored secret of OTP_DUAL_SECRET_SIZE bytes is treated as two
     * such secrets back to back, and only the first half feeds the six-digit codes.
     */
    static final int OTP_SECRET_SIZE = 20;

    /**
     * A secret of exactly this length is split at byte 20; generateHmac rejects any other length
     * above OTP_SECRET_SIZE.
     */
    static final int OTP_DUAL_SECRET_SIZE = 40;
	
     private static final String    TAG           = "MascClientApi";

    /**
     * Created once by getSingleton; later calls ignore their Context argument, so refreshContext
     * is the way to rebind it.
     */
    private static MascClientApi   singleton     = null;

    /**
     * Starts true and is cleared by getSingleton when isOpenSSLRequired is false; getSingleton
     * checks it only before the first instance exists.
     */
    static boolean                 FIPS_MODE     = true;

    private Context                mContext      = null;

    /**
     * Replaced by refreshContext with a helper built on the new Context.
     */
    private MascDbHelper           mHelper       = null;
    /**
     * Private so that instances are created only through getSingleton.
     */
    private MascClientApi(Context pContext)
    {
        mContext = pContext;
        mHelper = new MascDbHelper(mContext);
    }

    /**
     * Returns the process-wide instance, creating it on the first call. Before creating it, a
     * FIPS-enabled build loads the native crypto library and asks it to enter FIPS mode; a load
     * failure or a zero return from FIPSModeSet ends the process through System.exit(0). On
     * platforms where isOpenSSLRequired is false, FIPS_MODE is turned off instead.
     */
    public static MascClientApi getSingleton(Context pContext)
    {
        final MascClientApi resultLocal;
        if (singleton == null)
        {
            if (FIPS_MODE)
            {
                if (isOpenSSLRequired())
                {
                    Log.i("OpenSSL", "FIPS has to be loaded...");
                    if (initOpenSSL(pContext))
                    {
                        // A return of 0 from FIPSModeSet is treated here as a failed self test.
                        final  int err = new LibCrypto().FIPSModeSet(1);
                        if (err == 0)
                        {
                            Log.e("OpenSSL", "FIPS self test failed");
                            // Exits the process rather than continue without a working FIPS mode.
                            System.exit(0);
                        }
                        else
                            Log.i("OpenSSL", "****** IN FIPS MODE ******");
                    }
                    else
                    {
                        Log.e("OpenSSL", "Not able to load library");
                        System.exit(0);
                    }
                }
                else
                {
                    // This branch runs at most once, before the singleton exists, so FIPS_MODE
                    // stays false afterwards.
                    FIPS_MODE = false;
                    Log.i("OpenSSL", "Switch to native encryption  mode");
                }
            }

            singleton = resultLocal = new MascClientApi(pContext);

        }
        else
            resultLocal = singleton;

        return(resultLocal);
    }

    /**
     * Rebinds the existing singleton to another Context and builds a fresh database helper on it.
     */
    public void refreshContext(Context pContext)
    {
        mContext = pContext;
        mHelper = new MascDbHelper(mContext);
    }

    /**
     * Turns any failure into a DvException: an existing DvException is passed through after its
     * module is set to 65536, while any other exception is replaced by DvException(65535, 65536),
     * so its own type and message are not carried along.
     */
    private static DvException make_exception(Exception e)
    {
        DvException result = null;

        if( e instanceof DvException )
        {
            result = (DvException)e;
            result.setModule(65536);
        }
        else
            result = new DvException( 65535, 65536 );

        return result;
    }

    /**
     * Ready mirrors the helper's initialized() flag; __prov_cred calls createHeader when that flag
     * is false.
     */
    public TokenStoreStatus getTokenStoreStatus()
    {
        TokenStoreStatus result = new TokenStoreStatus();
        result.setReady( mHelper.initialized() );
        return result;
    }

    public TokenInfo[] getTokenInfoList()
    {
        return mHelper.getServiceList();
    }

    /**
     * The cached password is the only password handed to the helper here, so the cache must be set
     * first.
     */
    public Token[] getTokenList() throws DvException
    {
        return mHelper.fetchAllCredentials( getPasswordCache() );
    }

    public boolean checkPassword(String password) throws DvException
    {
        return checkPassword(password, mContext);
    }

    /**
     * Returns false on a wrong password unless the helper's failure count then reads exactly 6, in
     * which case both the token store and the wallet store are deleted and DvException 24845 is
     * thrown. Every error, that one included, leaves through make_exception, which keeps
     * DvExceptions but stamps module 65536.
     */
    public boolean checkPassword(String password, Context pContext)throws DvException
    {
        boolean result = false;
        try
        {
            result = mHelper.testPassword(password);
            if (!result)
            {
                int count = mHelper.getPasswordCount();

                // The wipe fires only when the count equals 6: a count of 5 just returns false, a
                // count of 6 deletes both stores.
                if (count == 6)
                {
                    // Both stores are removed before the exception is thrown, so the caller cannot
                    // retry against the old data.
                    VaultClient.deleteTokenStore(pContext);
                    VaultClient.deleteWalletStore(pContext);
                    throw (new DvException(24845));
                }
            }
        }
        catch (Exception e )
        {
            throw make_exception(e);
        }
        return result;
    }

    /**
     * Provisions one credential and, only if it was stored, caches the password so later token
     * calls can decrypt it.
     */
    public boolean provisionToken(String pProvisionUrl, String pProvisionReq, String pPassword)throws DvException
    {
        boolean result = false;
        try
        {
            result = __prov_cred(pProvisionUrl, null, pProvisionReq, pPassword);
            if( result )
                setPasswordCache( pPassword );
        }
        catch (Exception e)
        {
            throw make_exception(e);
        }
        return result;
    }

    /**
     * Runs the provisioning exchange and stores the returned credential under pPassword, creating
     * the store header with that password first if the helper is not yet initialized. The OTA
     * configuration from the same response is saved only when a token came back; with no token the
     * method returns false and writes nothing.
     */
    private boolean __prov_cred(String pProvisionUrl, String pExtraKey, String pProvisionUri, String pPassword) throws DvException
    {
        boolean result = false;

        ProvisionAgent agent = new ProvisionAgent( pProvisionUrl);
        ProvisionAgent.ProvResult provResult = agent.prov_cred(null, pProvisionUri, pPassword );

        Token credential = provResult.token;
        if( credential == null )
            result = false;
        else
        {
            if( !mHelper.initialized() )
                mHelper.createHeader( pPassword );
            mHelper.createCredential(credential, pPassword);

            OtaConfigInfo configInfo = provResult.configInfo;
            saveOtaConfig(configInfo);

            result = true;
        }
        return result;
    }

    /**
     * Adds each config item through the helper, then advances the stored last-update marker. The
     * marker moves only when the incoming value is non-empty and either nothing is stored yet or
     * the new string sorts after the old one; the comparison is String.compareTo, so "B" replaces
     * "A" but "A" never replaces "B".
     */
    public void saveOtaConfig(OtaConfigInfo plistOtaConfigInfo)
    {
        List<OtaConfigItem> alistOtaConfigInfo = plistOtaConfigInfo.getConfigItems();

        if (alistOtaConfigInfo != null)
        {
            for ( final OtaConfigItem aOtaConfigInfo : alistOtaConfigInfo)
                mHelper.addAppConfigPara( aOtaConfigInfo );
        }

        String last_xml_ver_date  = mHelper.getOtaConfigLastUpdate();
        if (!plistOtaConfigInfo.getLastupdate().equals(""))
        {
            if ((last_xml_ver_date == null) || last_xml_ver_date.equals("") ||
               (plistOtaConfigInfo.getLastupdate().compareTo(last_xml_ver_date) > 0))
            {
                mHelper.updateOtaConfigLastUpdate(plistOtaConfigInfo.getLastupdate());
            }
        }
    }

    /**
     * Reads with the cached password; DvExceptions pass through unchanged, while other exceptions
     * become DvException(65535, 65536).
     */
    public Token getToken( String pTokenId ) throws DvException
    {
        final String password = getPasswordCache();
        try
        {
            Token result = mHelper.getToken(pTokenId, password);

            return result;
        }
        catch (DvException e )
        {
            throw e;
        }
        catch (Exception e)
        {
            throw make_exception(e);
        }
    }

    /**
     * Stores pCredential under the password passed in, not the cached one.
     */
    void updateToken( Token pCredential, String pPassword) throws DvException
    {
        try
        {
            mHelper.updateToken(pCredential, pPassword);
        }
        catch (Exception e)
        {
            throw make_exception(e);
        }
    }

    //Delete token base
    public void deleteToken(String pTokenId)
    {
        mHelper.deleteToken(pTokenId);
    }

    /**
     * Verifies the old password, decrypts every credential with it, then rewrites each under the
     * new password before saving the new password. If rewriting fails part way, the credentials
     * already rewritten are written again under the old password and the error is rethrown, so the
     * credentials and the stored password stay on the old password. A wrong old password throws
     * DvException 24843, and a failed check can also wipe the stores through checkPassword.
     */
    public void changePassword(String pOldPassword, String pNewPassword) throws DvException
    {
        try
        {
            //Check whether old password is correct
            if (checkPassword(pOldPassword))
            {
                TokenInfo[] tokenInfoList = mHelper.getServiceList();
                if (tokenInfoList != null)
                {
                    // All credentials are decrypted before any is rewritten, so a failure while
                    // reading leaves the store untouched.
                    Token[] credentials = new Token[tokenInfoList.length];
                    for (int i = 0; i < tokenInfoList.length; i++)
                    {
                        String tokenId = tokenInfoList[i].getTokenId();
                        credentials[i] = mHelper.getToken(tokenId, pOldPassword);
                    }
                    // done counts the credentials already rewritten, and only those are rolled
                    // back: with 3 tokens and a failure on the third, done is 2 and indices 0 and
                    // 1 are restored.
                    int done = 0;
                    try
                    {
                        for (; done < credentials.length; done++)
                            mHelper.updateToken(credentials[done], pNewPassword);
                    }
                    catch (Exception e)
                    {
                        for (int k = 0; k < done; k++)
                            mHelper.updateToken(credentials[k], pOldPassword);
                        throw e;
                    }
                }

                // Reached only after every credential is rewritten, or when the helper returns no
                // list at all.
                mHelper.savePassword(pNewPassword);
            }
            else
                throw new DvException(24843);
        }
        catch (Exception e)
        {
            throw make_exception(e);
        }
    }

    /**
     * Uses the time-based code for TOTP tokens and the counter-based code otherwise; the counter
     * path advances and saves the token counter, while the time path changes nothing.
     */
    public String generateOtp(String pTokenId) throws DvException
    {
        String otp = null;
        final String password = getPasswordCache();
        Token credential = null;

        try
        {
            credential = mHelper.getToken(pTokenId, password);
            // The token is read here only to pick the mode; generate_totp and generate_cotp each
            // read it again.
            if (credential.isTotp())
                otp = generate_totp(pTokenId, password);
            else
                otp = generate_cotp(pTokenId, password);

            return otp;
        }
        catch (Exception e)
        {
            throw make_exception(e);
        }
    }

    /**
     * Same as generateOtp(String), but forceUseCOTP makes even a TOTP token use its counter, which
     * then advances.
     */
    String generateOtp(String pTokenId, boolean forceUseCOTP) throws DvException
    {
        String otp = null;
        final String password = getPasswordCache();
        Token credential = null;

        try
        {
            credential = mHelper.getToken(pTokenId, password);
            if (credential.isTotp() && !forceUseCOTP)
                otp = generate_totp(pTokenId, password);
            else
                otp = generate_cotp(pTokenId, password);

            return otp;
        }
        catch (Exception e)
        {
            throw make_exception(e);
        }
    }

    /**
     * Time-based code: seconds since the epoch divided by the token's time step gives the moving
     * counter, e.g. 95 seconds with a step of 30 gives clock 3. A non-TOTP token yields an empty
     * string rather than an error.
     */
    private String generate_totp(String pTokenId, String pPassword) throws DvException
    {
        String result = null;
        Token credential = mHelper.getToken(pTokenId, pPassword);
        if (!credential.isTotp()) {
            result = "";
        } else {
            final long timenow = System.currentTimeMillis() / 1000;
            final long clock = timenow / credential.getTimestep();
            byte[] otp_secret = credential.secret;
            // A 40-byte dual secret contributes only its first 20 bytes to the code.
            if (MascClientApi.OTP_DUAL_SECRET_SIZE == credential.secret.length) {
                otp_secret = new byte[MascClientApi.OTP_SECRET_SIZE];
                System.arraycopy(credential.secret, 0, otp_secret, 0, MascClientApi.OTP_SECRET_SIZE);
            }
            result = genotp1(clock, otp_secret);
        }
        return result;
    }

    /**
     * Counter-based code from the token's current count; the count is then incremented and the
     * token rewritten, so the next call uses count + 1. If the rewrite throws, the computed code
     * is not returned.
     */
    private String generate_cotp(String pTokenId, String pPassword) throws DvException
    {
        Token credential = mHelper.getToken(pTokenId, pPassword);

        byte[] otp_secret = credential.secret;
        if (MascClientApi.OTP_DUAL_SECRET_SIZE == credential.secret.length) {
            otp_secret = new byte[MascClientApi.OTP_SECRET_SIZE];
            System.arraycopy(credential.secret, 0, otp_secret, 0, MascClientApi.OTP_SECRET_SIZE);
        }
        String result = genotp1(credential.count, otp_secret);
        credential.increaseCount();
        mHelper.updateToken(credential, pPassword);

        return result;
    }

    /**
     * Looks up the token and the stored OTA last-update marker, lets the agent validate the token
     * against the server, then writes the token back so any changes made to it during validation
     * persist. New OTA config, when the agent returns any, is merged through saveOtaConfig.
     */
    public void syncToken( String pSyncUrl, String pTokenId ) throws DvException
    {
        final String password = getPasswordCache();
        try
        {
            OtaConfigInfo otaConfigInfo = null;
            ProvisionAgent agent = new ProvisionAgent(pSyncUrl);


            //Get OTA config file's last update date
            String xmlConfigLastUpdate = getOtaConfigLastUpdate();

            //Get current selected Token
            Token currentToken = mHelper.getToken(pTokenId, password);

            otaConfigInfo = agent.validateCredential(currentToken, xmlConfigLastUpdate);

            mHelper.updateToken(currentToken, password);

            if (otaConfigInfo != null)
                saveOtaConfig(otaConfigInfo);
        }
        catch (Exception e )
        {
            throw make_exception(e);
        }
    }

    /**
     * True whenever the helper returns a list, even an empty one; only a null list counts as no
     * store.
     */
    public boolean isTokenStoreExist()
    {
        boolean result = false;
        TokenInfo[] tlist = mHelper.getServiceList();

        if (tlist != null)
            result = true;

        return result;
    }

    // Routine
    static String genotp1(long pCounter, byte[] pSecret)
    {
        // Encodes the counter as 8 bytes, most significant first, e.g. 1 becomes 00 00 00 00 00 00
        // 00 01 and 256 ends in 01 00, then hands it to genotp2 as the HMAC message.
        final String result;
        final byte[] counter = new byte[8];
        counter[0] = (byte) ((pCounter >> 56) & 0xff);
        counter[1] = (byte) ((pCounter >> 48) & 0xff);
        counter[2] = (byte) ((pCounter >> 40) & 0xff);
        counter[3] = (byte) ((pCounter >> 32) & 0xff);
        counter[4] = (byte) ((pCounter >> 24) & 0xff);
        counter[5] = (byte) ((pCounter >> 16) & 0xff);
        counter[6] = (byte) ((pCounter >> 8) & 0xff);
        counter[7] = (byte) (pCounter & 0xff);
        result = genotp2(counter, pSecret);

        return(result);
    }

    /**
     * Turns an HMAC of the counter into a six-digit code. The low 4 bits of byte 19 pick an
     * offset, the 4 bytes from there form a big-endian int with the top bit cleared so it is never
     * negative, and its last six decimal digits are kept, left-padded with zeros. Example: code
     * 1357872921 gives "872921" and code 4321 gives "004321". The offset is at most 15, so bytes
     * up to index 19 are read and the digest must be at least 20 bytes.
     */
    static String genotp2(byte[] pCounter, byte[] pSecret)
    {
        String result = null;
        final int MAXOTPSIZE = 6;
        HMacWithSHA1Crypto hmac = new HMacWithSHA1Crypto(pCounter, pSecret);
        byte[] hmac_result = hmac.generate();
        int offset = hmac_result[19] & 0xf;
        int code = (int) ((hmac_result[offset] & 0x7f) << 24)
                | (int) ((hmac_result[offset + 1] & 0xff) << 16)
                | (int) ((hmac_result[offset + 2] & 0xff) << 8)
                | (int) (hmac_result[offset + 3] & 0xff);
        result = String.valueOf(code);

        if (result.length() > MAXOTPSIZE)
            result = result.substring(result.length() - MAXOTPSIZE, result.length());

        while (result.length() < MAXOTPSIZE)
            result = "0" + result;

        return result;
    }

    /**
     * Returns the raw HMAC of the token's current count, then advances and saves the count.
     * Secrets of up to 20 bytes give one digest; a 40-byte secret is split into two 20-byte halves
     * whose digests are concatenated, first half first. Any other length throws 4357, which
     * make_exception then tags with module 65536, and in that case the count is not advanced.
     */
    public byte[] generateHmac(String pTokenId) throws DvException
    {
        byte[] hmacRaw = null;
        try
        {
            final String password = getPasswordCache();
            Token credential = mHelper.getToken(pTokenId, password);
            final byte[] secret = credential.getSecret();
            if( secret.length <= OTP_SECRET_SIZE )
                hmacRaw = genhmac1(credential.getCount(), secret);
            else if( OTP_DUAL_SECRET_SIZE != secret.length )
                throw new DvException(4357);
            else {
                byte[] secret1 = new byte[OTP_SECRET_SIZE];
                byte[] secret2 = new byte[OTP_SECRET_SIZE];
                System.arraycopy(secret, 0, secret1, 0, OTP_SECRET_SIZE);
                System.arraycopy(secret, OTP_SECRET_SIZE, secret2, 0, OTP_SECRET_SIZE);
                byte[] hmacRaw1 = genhmac1(credential.getCount(), secret1);
                byte[] hmacRaw2 = genhmac1(credential.getCount(), secret2);
                hmacRaw = new byte[hmacRaw1.length+hmacRaw2.length];
                System.arraycopy(hmacRaw1, 0, hmacRaw, 0, hmacRaw1.length);
                System.arraycopy(hmacRaw2, 0, hmacRaw, hmacRaw1.length, hmacRaw2.length);
            }
            // Advanced once per call, in the dual case too, even though two digests were produced.
            credential.increaseCount();
            mHelper.updateToken(credential, password);
        }
        catch (Exception e)
        {
            throw make_exception(e);
        }

        return hmacRaw;
    }

    /**
     * Same big-endian counter encoding as genotp1, but returns the digest itself instead of a
     * code.
     */
    static byte[] genhmac1(long pCounter, byte[] pSecret)
    {
        byte[] result;
        final byte[] counter = new byte[8];
        counter[0] = (byte) ((pCounter >> 56) & 0xff);
        counter[1] = (byte) ((pCounter >> 48) & 0xff);
        counter[2] = (byte) ((pCounter >> 40) & 0xff);
        counter[3] = (byte) ((pCounter >> 32) & 0xff);
        counter[4] = (byte) ((pCounter >> 24) & 0xff);
        counter[5] = (byte) ((pCounter >> 16) & 0xff);
        counter[6] = (byte) ((pCounter >> 8) & 0xff);
        counter[7] = (byte) (pCounter & 0xff);
        result = genhmac2(counter, pSecret);

        return(result);
    }

    private static byte[] genhmac2(byte[] pCounter, byte[] pSecret)
    {
        HMacWithSHA1Crypto hmac = new HMacWithSHA1Crypto(pCounter, pSecret);
        return hmac.generate();
    }

    /**
     * Applies the same truncation as genotp2 to a digest computed elsewhere, such as a result of
     * generateHmac; only bytes 0 to 19 are read, so a longer array yields the code of its first
     * digest.
     */
    public static String getOtpfromHmac(byte[] hmac)
    {
        final int MAXOTPSIZE = 6;
        int offset = hmac[19] & 0xf;
        int code = (int) ((hmac[offset] & 0x7f) << 24)
                | (int) ((hmac[offset + 1] & 0xff) << 16)
                | (int) ((hmac[offset + 2] & 0xff) << 8)
                | (int) (hmac[offset + 3] & 0xff);
        String result = String.valueOf(code);
        if (result.length() > MAXOTPSIZE)
            result = result.substring(result.length() - MAXOTPSIZE, result.length());
        while (result.length() < MAXOTPSIZE)
            result = "0" + result;
        return result;
    }

    /**
     * Static, so it works without an instance, by deleting the database through the helper class.
     */
    public static boolean deleteTokenStore( Context pContext )
    {
        return( MascDbHelper.deleteDatabase(pContext ) );
    }

    public void closeTokenStore()
    {
        mHelper.close();
    }

    /**
     * Moves the token's counter back through Token.subCount by pRollbackCount and saves the token;
     * the cached password must be set.
     */
    public void rollbackToken(String pTokenId, int pRollbackCount) throws DvException
    {
        final String password = getPasswordCache();
        try
        {
            Token credential = mHelper.getToken(pTokenId, password);
            credential.subCount(pRollbackCount);
            mHelper.updateToken(credential, password);
        }
        catch (Exception e)
        {
            throw make_exception(e);
        }
    }

    @SuppressWarnings("unused")
    private static void destroyFile(String pPathName)
    {
    }

    /**
     * Opens the named database, creating it if absent, only to learn its file path, then closes it
     * and asks the Context to delete it. If opening fails with SQLiteException, nothing is deleted
     * and false is returned.
     */
    @SuppressWarnings("unused")
    public static boolean deleteDatabase(Context pContext, String pDatabaseName)
    {
        boolean result = false;
        SQLiteDatabase temp = null;
        try
        {
            temp = pContext.openOrCreateDatabase(pDatabaseName,
                Context.MODE_PRIVATE, null);
        }
        catch (SQLiteException e)
        {

        }
        if (temp != null)
        {
            String fileName = temp.getPath();
            temp.close();
            destroyFile(fileName);
            result = pContext.deleteDatabase(pDatabaseName);
        }

        return result;

    }

    //Delete OTA config related tables, create new xml tables
    void recreateOtaConfig()
    {
        mHelper.recreateOtaConfig();
    }

    void updateOtaConfigLastUpdate(String pLastUpdateTime)
    {
        mHelper.updateOtaConfigLastUpdate(pLastUpdateTime);
    }

    /**
     * This is the marker that saveOtaConfig advances and that syncToken sends to the server.
     */
    public String getOtaConfigLastUpdate()
    {
        return mHelper.getOtaConfigLastUpdate();
    }

    /**
     * Any helper failure is swallowed and reported as a missing icon (null).
     */
    public byte[] getIcon(String pName)
    {
        byte[] img = null;
        try
        {
            img = mHelper.getIcon(pName);
        }
        catch (Exception e)
        {

            img = null;
        }

        return img;
    }

    public byte[] getFile(String pName)
    {
        return mHelper.getFile(pName);
    }

    public ArrayList<String> getAllIconNames()
    {
        return mHelper.getAllIconNames();
    }

    /**
     * Reads the variant that the download paths store for wide background icons under the name
     * plus "landscape", e.g. "bg" becomes "bglandscape".
     */
    public byte[] getLandscapeIcon(String pName)
    {

        byte[] img = null;
        try
        {
            img = mHelper.getIcon(pName + "landscape");
        }
        catch (Exception e)
        {

            img = null;
        }

        return img;
    }

    void addIcon(String pName, byte[] pValue)
    {

        mHelper.addIcon(pName, pValue);
    }

    void addFile(String pName, byte[] pValue)
    {

        mHelper.addFile(pName, pValue);
    }

    /**
     * Fetches one icon with an optional size; every exception, including network and OTP errors,
     * is swallowed, so callers can only tell the outcome by reading the icon afterwards.
     */
    public void downloadIcon(String pName, String pUrl, String pTokenId, int pWidth, int pHeight, boolean pIsBackground)
    {
        try
        {
            final String password = getPasswordCache();
            __down_icon(pName, pUrl, pTokenId, password, pWidth, pHeight, pIsBackground);
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Does nothing unless name, URL and token id are all non-empty; otherwise wraps the single
     * request in a one-element list for __down_icons.
     */
    void __down_icon(String pName, String pUrl, String pTokenId, String pPassword, int pWidth, int pHeight, boolean pIsBackground) throws Exception
    {
        if (pName != null && !pName.equals("")
                && pUrl != null && !pUrl.equals("")
                && pTokenId != null && !pTokenId.equals(""))
        {
            List<IconStruct> missIconList = new LinkedList<IconStruct>();
            IconStruct iconStruct = new IconStruct(pName);
            iconStruct.height = pHeight;
            iconStruct.width = pWidth;
            iconStruct.isBackground = pIsBackground;
            missIconList.add(iconStruct);
            __down_icons(missIconList, pUrl, pTokenId, pPassword);
        }
    }
    /**
     * Requests one image and stores the first matching entry from the response. A counter-based
     * OTP is generated, and the token counter saved, before the request, so a failed download
     * still uses up a counter value.
     */
    private void __down_one_image(IconStruct pIconStructItem, String pUrl, String pTokenId, String pPassword) throws Exception
    {
        if (pIconStructItem != null)
        {
            String otp = "";

            try
            {
                otp = generate_cotp(pTokenId, pPassword);
            }
            catch (Exception e)
            {
                throw e;
            }

           StringBuffer buff = new StringBuffer();

           int i = 0;

           buff.append(pIconStructItem.name);

           // The size is sent only when both dimensions are positive, giving e.g. "logo:64:32";
           // otherwise just "logo".
           if (pIconStructItem.width > 0 && pIconStructItem.height > 0 )
           {
                 // append the size of the image
                   buff.append(":");
                   buff.append(pIconStructItem.width);
                   buff.append(":");
                   buff.append(pIconStructItem.height);
           }

            String names = buff.toString();

            String mimeType = pIconStructItem.mimetype;
            // Falls back to image-png when the icon carries no MIME type.
            if (mimeType == null || mimeType.length() == 0)
                mimeType = "image-png";

            String url = pUrl + "?token=" + pTokenId + "&otp=" + otp
                    + "&name=" + names + "&mime-type=" + mimeType + "&no-disp";

            url = url + "&resp-max=" + MascClientApi.ICON_PKG_SIZE;
            url = url + "&sotlv=true";

            Log.i(TAG, pUrl);

            // A null result means nothing was downloaded, and that case only logs.
            byte[] data = (byte[]) Helper.downloadFile(url);

            if (data == null)
            {
                Log.i(TAG, "DATA = null");
            }
            else
            {
                Log.i(TAG, "DATA size = " + data.length);

                // Lookup is by exact name, with a retry under the app_ prefix below.
                Map<String, IconStruct> searchList = new TreeMap<String, IconStruct>();
                searchList.put(pIconStructItem.name, pIconStructItem);

                List<Tlv> tmpList = null;
                try
                {
                    tmpList = Tlv.parse(data);
                }
                catch( Exception e)
                {
                    Log.e(TAG, "__down_one_image", e);
                    throw( e );
                }
                List<Tlv> tlvList = tmpList;
                // Each top-level entry must carry tag 3 and hold a nested list whose first child
                // (tag 1) is the icon name and whose second child (tag 2) is the image bytes; the
                // first entry that breaks this shape stops the scan.
                if (tlvList != null && !tlvList.isEmpty())
                {
                    Tlv tmpIndef = null;
                    String iconName = "";
                    int size = tlvList.size();
                    for (int j = 0; j < size; j++)
                    {
                        tmpIndef = tlvList.get(j);
                        if (tmpIndef != null && tmpIndef.getTag() == 3)
                        {
                            List<Tlv> valueList = (List<Tlv>) tmpIndef.getValue();
                            if (valueList != null && !valueList.isEmpty())
                            {
                                tmpIndef = valueList.get(0);
                                if (tmpIndef == null || 1 != tmpIndef.getTag())
                                {
                                    break;
                                }
                                else
                                {
                                    iconName = new String((byte[]) tmpIndef.getValue());
                                    if (iconName == null || iconName.equals(""))
                                    {
                                        break;
                                    }
                                    IconStruct currentIcon = searchList.get(iconName);
                                    if (currentIcon == null)
                                    {
                                        // A name the server returns without the app_ prefix still
                                        // matches a request for the prefixed name, e.g. "mail"
                                        // finds "app_mail", and the icon is stored under the
                                        // prefixed name.
                                        iconName = "app_" + iconName;
                                        currentIcon = searchList.get(iconName);
                                        if (currentIcon == null)
                                        {
                                            continue;
                                        }
                                    }
                                    if (valueList.size() >= 2)
                                    {
                                        tmpIndef = valueList.get(1);
                                        if (tmpIndef != null && 2 == tmpIndef.getTag())
                                        {
                                            byte[] tmpV = (byte[]) tmpIndef.getValue();
                                            if (tmpV != null)
                                            {
                                                // Background icons wider than tall, e.g. 800 by 480,
                                                // are stored under a landscape key, so portrait and
                                                // landscape variants can coexist.
                                                if (currentIcon.isBackground && currentIcon.width > currentIcon.height)
                                                {
                                                    iconName += "landscape";
                                                }
                                                addIcon(iconName, tmpV);
                                                // Only one image is wanted, so the first stored
                                                // match ends the method.
                                                return;
                                            }
                                            else
                                            {
                                                break;
                                            }
                                        }
                                        else
                                        {
                                            break;
                                        }
                                    }
                                    else
                                    {
                                        // An entry with a name but no data marks the icon as
                                        // unavailable, which keeps downloadIcon(List, ...) from
                                        // requesting it in its next pass.
                                        currentIcon.isAvailOnServer = false;
                                        continue;
                                    }
                                }
                            }
                            else
                            {
                                break;
                            }
                        }
                        else
                        {
                            break;
                        }

                    }
                    // no icon was stored from the response
                    if (i < size)
                    {
                        throw new DvException( 28932 );
                    }

                }

            }
        }
    }

    /**
     * Batch form of __down_one_image: one OTP and one request cover all listed icons, and every
     * matching entry in the response is stored rather than just the first.
     */
    private void __down_icons(List<IconStruct> pMissIconList, String pUrl, String pTokenId, String pPassword) throws Exception
    {
        if (!pMissIconList.isEmpty())
        {
            String otp = "";

            try
            {
                otp = generate_cotp(pTokenId, pPassword);
            }
            catch (Exception e)
            {
                throw e;
            }

           StringBuffer buff = new StringBuffer();

            int size = pMissIconList.size();

            int i = 0;
            for(; i<size; ++i )
            {
                IconStruct iconStruct = pMissIconList.get(i);
                buff.append(iconStruct.name);
                if (iconStruct.width > 0 && iconStruct.height > 0)
                {
                    // append the size of the image
                    buff.append(":");
                    buff.append(iconStruct.width);
                    buff.append(":");
                    buff.append(iconStruct.height);
               }

                // Names are comma-separated with no trailing comma, e.g. "a:10:20,b".
                if(i < (size - 1))
                {
                    buff.append(",");
                }
            }

            String names = buff.toString();

            // The MIME type is fixed to image-png here; IconStruct.mimetype is not read.
            String url = pUrl + "?token=" + pTokenId + "&otp=" + otp
                    + "&name=" + names + "&mime-type=" + "image-png" + "&no-disp";
            url = url + "&resp-max=" + MascClientApi.ICON_PKG_SIZE;
            url = url + "&sotlv=true";

            Log.i(TAG, pUrl);

            byte[] data = (byte[]) Helper.downloadFile(url);

            if (data != null)
            {
                // Built from the request list, so response entries for names that were not asked
                // for are skipped.
                Map<String, IconStruct> searchList = new TreeMap<String, IconStruct>();
                for (IconStruct iconStructItem : pMissIconList)
                {
                    searchList.put(iconStructItem.name, iconStructItem);
                }

                List<Tlv> tmpList = null;
                try
                {
                    tmpList = Tlv.parse(data);
                }
                catch( Exception e)
                {
                    Log.e(TAG, "__down_icons", e);
                    throw( e );
                }
    
                List<Tlv> tlvList = tmpList;
                if (tlvList != null && !tlvList.isEmpty())
                {
                    Tlv tmpIndef = null;
                    String iconName = "";
                    int tlvListSize = tlvList.size();
                    for (int j = 0; j < tlvListSize; j++)
                    {
                        tmpIndef = tlvList.get(j);
                        if (tmpIndef != null && tmpIndef.getTag() == 3)
                        {
                            List<Tlv> valueList = (List<Tlv>) tmpIndef.getValue();
                            if (valueList != null && !valueList.isEmpty())
                            {
                                tmpIndef = valueList.get(0);
                                if (tmpIndef == null || 1 != tmpIndef.getTag())
                                {
                                    break;
                                }
                                else
                                {
                                    iconName = new String((byte[]) tmpIndef.getValue());
                                    if (iconName == null || iconName.equals(""))
                                    {
                                        break;
                                    }
                                    IconStruct currentIcon = searchList.get(iconName);
                                    if (currentIcon == null) {
                                        iconName = "app_" + iconName;
                                        currentIcon = searchList.get(iconName);
                                        if (currentIcon == null) {
                                            continue;
                                        }
                                    }
                                    if (valueList.size() >= 2) {
                                        tmpIndef = valueList.get(1);
                                        if (tmpIndef != null && 2 == tmpIndef.getTag()) {
                                            byte[] tmpV = (byte[]) tmpIndef.getValue();
                                            if (tmpV != null) {
                                                if (currentIcon.isBackground && currentIcon.width > currentIcon.height) {
                                                    iconName += "landscape";
                                                }
                                                addIcon(iconName, tmpV);
                                            } else {
                                                break;
                                            }
                                        } else {
                                            break;
                                        }
                                    } else {
                                        currentIcon.isAvailOnServer = false;
                                        continue;
                                    }
                                }
                            }
                            else {
                                break;
                            }
                        }
                        else {
                            break;
                        }

                    }
                        // more entries returned than icons requested
                        if (i < tlvListSize) {
                            throw new DvException(28932);
                        }
                }

            }
        }
    }

    /**
     * Encrypts a file or byte array and uploads it with an OTP in the query. The two generateHmac
     * calls consume two counter values: with a 40-byte result (two 20-byte digests), the first
     * digest of the first call supplies the OTP, its second digest is the first key, and the
     * second digest of the second call is the second key. Otherwise the first result is both the
     * OTP source and the first key, and the second result is the second key. Returns the upload
     * response, or "" when reading or encrypting fails.
     */
    public String uploadEncryptedFile(String pFilePath, String name, byte[] pData,
            String pUrl, String pDomainName, String pLoginName, String pMimeType, String pTokenId)
    throws Exception
    {
        byte[] secret = null;
        byte[] otphmac = null;
        // Both HMACs are taken before the file is read, so the counter advances by two even when
        // reading or encrypting fails later.
        otphmac  = secret = generateHmac(pTokenId);
        byte[] secret2 = generateHmac(pTokenId);
        byte[] secret21 = secret2;
        if (secret.length == OTP_DUAL_SECRET_SIZE) {
            byte[] otphmac1 = new byte[OTP_SECRET_SIZE];
            byte[] otphmac2 = new byte[OTP_SECRET_SIZE];
            byte[] otphmac3 = new byte[OTP_SECRET_SIZE];
            System.arraycopy(secret, 0, otphmac1, 0, OTP_SECRET_SIZE);
            System.arraycopy(secret, OTP_SECRET_SIZE, otphmac2, 0, OTP_SECRET_SIZE);
            System.arraycopy(secret2, OTP_SECRET_SIZE, otphmac3, 0, OTP_SECRET_SIZE);
            otphmac = otphmac1;
            secret = otphmac2;
            secret21 = otphmac3;
        }
        EncryptMethod _encryptMethod = new V3EncryptMethod();

        String filepath = pFilePath;
        String filename = name;
        String otp = "";

        String url = pUrl;
        String domain_name = pDomainName;
        String login_name = pLoginName;
        String mime_type = pMimeType;

        byte[] data = null;
        byte[] data_enc = pData;
        // pData takes precedence; pFilePath is read only when pData is null.
        if (data_enc == null) {
            try {
                FileInputStream fin = new FileInputStream(new File(filepath));
                data = new byte[fin.available()];
                fin.read(data, 0, data.length);
                fin.close();
            }
            catch (Exception e)
            {
                Log.e(TAG, "uploadEncryptedFile", e);
                return ("");
            }
        } else
            data = data_enc;

        // The digest is taken of the plaintext before encryption and sent hex-encoded with the
        // upload.
        SHA256Crypto md = new SHA256Crypto();
        byte[] digest = md.getHash(data);
        String sha2 = new String(Hex.encode(digest));

        try
        {
            data = _encryptMethod.encrypt(secret, secret21, data);
        }
        catch (Exception e)
        {
            Log.e(TAG, "uploadEncryptedFile", e);
            return("");
        }

        // The OTP comes from otphmac, which in the dual case is only the first digest of the first
        // call.
        otp = MascClientApi.getOtpfromHmac(otphmac);

        // cuid and euid are added only when both the domain and the login name are given.
        if (domain_name == null || login_name == null)
            url = pUrl + "?token=" + pTokenId + "&otp=" + otp;
        else
            url = pUrl + "?token=" + pTokenId + "&otp=" + otp
                    + "&cuid=" + domain_name + "&euid=" + login_name;

        return (Helper.uploadFile(url, data, filename, sha2, mime_type));
    }

    /**
     * Encrypts with AesPkcs5Crypto keyed by the token's own secret; returns null when the cached
     * password or the token is null.
     */
    public byte[] encryptLocalData(String pTokenId, byte[] pData) throws DvException {
        final String password = getPasswordCache();
        final Token token = mHelper.getToken(pTokenId, password);
        byte[] result = null;
        if (password != null && token != null) {
            AesPkcs5Crypto aes = new AesPkcs5Crypto(token.getSecret());
            result = aes.encrypt(pData);
        }
        return result;
    }

    /**
     * Inverse of encryptLocalData, keyed by the same token secret.
     */
    public byte[] decryptLocalData(String pTokenId, byte[] pData) throws DvException {
        final String password = getPasswordCache();
        final Token token = mHelper.getToken(pTokenId, password);
        byte[] result = null;
        if (password != null && token != null) {
            AesPkcs5Crypto aes = new AesPkcs5Crypto(token.getSecret());
            result = aes.decrypt(pData);
        }
        return result;
    }


    /**
     * Downloads a named resource authenticated by an OTP and decrypts it with two keys taken from
     * two consecutive HMACs, split the same way as in uploadEncryptedFile, so each call consumes
     * two counter values.
     */
    public byte[] getEncryptedHTMLResourceData(String pUrl, String name, String pTokenId)
    throws DvException, IOException
    {
        byte[] secret = null;
        byte[] otphmac = null;

        otphmac  = secret = generateHmac(pTokenId);
        byte[] secret2 = generateHmac(pTokenId);
        byte[] secret21 = secret2;
        if (secret.length == OTP_DUAL_SECRET_SIZE) {
            byte[] otphmac1 = new byte[OTP_SECRET_SIZE];
            byte[] otphmac2 = new byte[OTP_SECRET_SIZE];
            byte[] otphmac3 = new byte[OTP_SECRET_SIZE];
            System.arraycopy(secret, 0, otphmac1, 0, OTP_SECRET_SIZE);
            System.arraycopy(secret, OTP_SECRET_SIZE, otphmac2, 0, OTP_SECRET_SIZE);
            System.arraycopy(secret2, OTP_SECRET_SIZE, otphmac3, 0, OTP_SECRET_SIZE);
            otphmac = otphmac1;
            secret = otphmac2;
            secret21 = otphmac3;
            }
        EncryptMethod _encryptMethod = new V3EncryptMethod();

        String filename = name;
        String otp = "";

        String url = pUrl;

        byte[] data = null;

        otp = MascClientApi.getOtpfromHmac(otphmac);
        url = pUrl + "?token=" + pTokenId + "&otp=" + otp + "&name="
                + filename + "&no-disp";

        Log.d(TAG, "download HTML file from: " + pUrl);
        /* Get a URLConnection to the URL and start up the input stream. */
        InputStream is = new URL(url).openConnection().getInputStream();

        final int READ_BUFFER_SIZE = 8192;

        // Reads in 8 KB chunks through a 16 KB buffered stream until read reports no more bytes,
        // collecting the whole body in memory before decryption.
        byte[] bab0 = new byte[READ_BUFFER_SIZE];
        BufferedInputStream bis0 = new BufferedInputStream(is, READ_BUFFER_SIZE*2);
        ByteArrayOutputStream bao0 = new ByteArrayOutputStream();
        int countb = 0;
        try {
        for (;;) {
            countb = bis0.read(bab0, 0, READ_BUFFER_SIZE);
            if (countb <= 0)
                break;
            bao0.write(bab0, 0, countb);
        }
        } finally {
            bis0.close();
        }
        bao0.flush();
        data = bao0.toByteArray();
        bao0.close();
        // Decryption runs on the complete body; I/O errors while reading propagate as IOException.
        data = _encryptMethod.decrypt(secret, secret21, data);

       return data;
    }

    /**
     * Like getEncryptedHTMLResourceData, but identifies the resource by ruid and sends
     * SYNC_FILE_VERSION as v.
     */
    public byte[] getEncryptedResourceData(String pUrl, String pUid, String pTokenId)
    throws DvException, IOException
    {
        byte[] secret = null;
        byte[] otphmac = null;
        otphmac  = secret = generateHmac(pTokenId);
        byte[] secret2 = generateHmac(pTokenId);
        byte[] secret21 = secret2;
        if (secret.length == OTP_DUAL_SECRET_SIZE) {
            byte[] otphmac1 = new byte[OTP_SECRET_SIZE];
            byte[] otphmac2 = new byte[OTP_SECRET_SIZE];
            byte[] otphmac3 = new byte[OTP_SECRET_SIZE];
            System.arraycopy(secret, 0, otphmac1, 0, OTP_SECRET_SIZE);
            System.arraycopy(secret, OTP_SECRET_SIZE, otphmac2, 0, OTP_SECRET_SIZE);
            System.arraycopy(secret2, OTP_SECRET_SIZE, otphmac3, 0, OTP_SECRET_SIZE);
            otphmac = otphmac1;
            secret = otphmac2;
            secret21 = otphmac3;
            }
        EncryptMethod _encryptMethod = new V3EncryptMethod();

        String otp = "";
        String url = pUrl;

        byte[] data = null;

        otp = MascClientApi.getOtpfromHmac(otphmac);
        url = pUrl + "?token=" + pTokenId + "&otp=" + otp + "&ruid="
            + pUid + "&v=" + SYNC_FILE_VERSION + "&no-disp";

        Log.d(TAG, "download Resource file from: " + pUrl);
        /* Get a URLConnection to the URL and start up the input stream. */
        InputStream is = new URL(url).openConnection().getInputStream();

        final int READ_BUFFER_SIZE = 8192;

        byte[] bab0 = new byte[READ_BUFFER_SIZE];
        BufferedInputStream bis0 = new BufferedInputStream(is, READ_BUFFER_SIZE*2);
        ByteArrayOutputStream bao0 = new ByteArrayOutputStream();
        int countb = 0;
        try {
        for (;;) {
            countb = bis0.read(bab0, 0, READ_BUFFER_SIZE);
            if (countb <= 0)
                break;
            bao0.write(bab0, 0, countb);
        }
        } finally {
            bis0.close();
        }
        bao0.flush();
        data = bao0.toByteArray();
        bao0.close();
        data = _encryptMethod.decrypt(secret, secret21, data);

       return data;
    }

    /**
     * Same key and OTP derivation as the other encrypted downloads; the file is identified by uid
     * and read byte by byte into a buffer sized from the Content-Length.
     */
    public byte[] getEncryptedFileData(String pUrl, String pUid, String pTokenId)
    throws DvException, IOException
    {
        byte[] secret = null;

        byte[] otphmac = null;

        otphmac  = secret = generateHmac(pTokenId);
        byte[] secret2 = generateHmac(pTokenId);

        byte[] secret21 = secret2;
        if (secret.length == OTP_DUAL_SECRET_SIZE) {
            byte[] otphmac1 = new byte[OTP_SECRET_SIZE];
            byte[] otphmac2 = new byte[OTP_SECRET_SIZE];
            byte[] otphmac3 = new byte[OTP_SECRET_SIZE];
            System.arraycopy(secret, 0, otphmac1, 0, OTP_SECRET_SIZE);
            System.arraycopy(secret, OTP_SECRET_SIZE, otphmac2, 0, OTP_SECRET_SIZE);
            System.arraycopy(secret2, OTP_SECRET_SIZE, otphmac3, 0, OTP_SECRET_SIZE);
            otphmac = otphmac1;
            secret = otphmac2;
            secret21 = otphmac3;
            }

        EncryptMethod _encryptMethod = new V3EncryptMethod();

        String otp = "";

        String url = pUrl;


        byte[] data = null;

        otp = MascClientApi.getOtpfromHmac(otphmac);
        url = pUrl + "?token=" + pTokenId + "&otp=" + otp + "&uid="
            + pUid + "&no-disp";

        /* Open a connection to that URL. */
        URLConnection ucon = new URL(url).openConnection();
        /*
         * Define InputStreams to read from the URLConnection.
         */
        InputStream is = ucon.getInputStream();
        // The header value only sizes the initial buffer: it is clamped to 0..1048576, so 5000000
        // gives 1048576, and the buffer still grows to hold the full body.
        int contentLen = ucon.getContentLength();
        BufferedInputStream bis = new BufferedInputStream(is);
        // content length is -1 when the server does not send it
        ByteArrayBuffer baf = new ByteArrayBuffer(Math.max(0, Math.min(contentLen,
            1024 * 1024)));
        int current = 0;
        try {
        while ((current = bis.read()) != -1) {
            baf.append((byte) current);

        }
        } finally {
            bis.close();
        }
        data = baf.toByteArray();

        data = _encryptMethod.decrypt(secret, secret21, data);

       return data;
    }

    /**
     * Writes the decrypted file to pFileName, passing pLoginName as the uid. Any failure is logged
     * and replaced by DvException 36885, so the original cause is not rethrown.
     */
    public void downloadEncryptedFile(String pFileName, String pUrl, String pLoginName,
            String pTokenId)
    throws DvException
    {
        byte[] data = null;
        try {

 
            data = getEncryptedFileData(pUrl, pLoginName, pTokenId);

            FileOutputStream fos = new FileOutputStream(new File(pFileName));
            try {
                fos.write(data, 0, data.length);
            } finally {
                fos.close();
            }

        } catch (Exception e) {
            // Logged and reported, so the caller does not take the file as written.
            Log.e(TAG, "downloadEncryptedFile", e);
            throw new DvException(36885);
        }
    }

    /**
     * Downloads each listed name in its own request, each with a fresh counter-based OTP, so n
     * names use n counter values; null responses are skipped and the rest are stored by name.
     */
    private void __down_text_file(List<String> pMissHtmlList, String pUrl, String pTokenId, String pPassword) throws Exception
    {
        if( pMissHtmlList != null && pMissHtmlList.size() != 0 )
        {
            Iterator<String> it = pMissHtmlList.iterator();
            String name = null;
            String otp = "";

            while(it.hasNext()) {
                name = it.next();

                try
                {
                    otp = generate_cotp(pTokenId, pPassword);
                }
                catch (Exception e)
                {
                    throw e;
                }

                String url = pUrl + "?token=" + pTokenId + "&otp=" + otp
                        + "&name=" + name;

                Log.i(TAG, pUrl);

                byte[] data = (byte[]) Helper.downloadFile(url);

                if (data != null)
                    addFile(name,data);
            }
        }
    }

    /**
     * Each list entry serves both as the URL to fetch and as the key the result is stored under,
     * and no OTP is sent.
     */
    private void __down_url_file(List<String> pMissHtmlList) throws Exception
    {
        if( pMissHtmlList != null && pMissHtmlList.size() != 0 )
        {
            Iterator<String> it = pMissHtmlList.iterator();
            String name = null;

            while(it.hasNext()) {
                name = it.next();

                Log.i(TAG, name);

                byte[] data = (byte[]) Helper.downloadFile(name);

                if (data != null)
                    addFile(name, data);
            }
        }
    }

    /**
     * Makes up to two passes. Each pass gathers the icons not yet stored and still marked
     * available on the server, then downloads them in one batch, so the second pass retries what
     * the first did not store and skips icons the first response marked unavailable. It stops
     * early when nothing is missing, and on any error it logs and returns.
     */
    public void downloadIcon(List<IconStruct> pIconList, String pUrl, String pTokenId)
    {
        if (!pIconList.isEmpty())
        {
            final String password = getPasswordCache();

            List<IconStruct> missIconList = new LinkedList<IconStruct>();
            for (int j = 0; j < 2; j++)
            {
                missIconList.clear();

                for( final IconStruct iconStruct : pIconList )
                {
                    boolean missed = true;
                    // Presence is checked by name alone, without the size or the landscape suffix.
                    if(mHelper.isIconExists(iconStruct.name))
                    {
                            missed = false;
                    }
                    if (missed && iconStruct.isAvailOnServer)
                    {
                        // Duplicates with the same name (ignoring case) and size are requested
                        // only once.
                        if(!isIconInList(missIconList, iconStruct))
                            missIconList.add(iconStruct);
                    }
                }

                if (missIconList.isEmpty())
                {
                    return;
                }
                else
                {
                    try
                    {
                        __down_icons(missIconList, pUrl, pTokenId, password);

                    }
                    catch(Exception e)
                    {
                        Log.e(TAG, "downloadIcon", e);
                        return;
                    }
                }
            }
        }
    }

    /**
     * Skips the request if an icon with that name is already stored; failures are logged, not
     * thrown.
     */
    public void downloadOneImage(IconStruct pIconStructItem, String pUrl, String pTokenId)
    {
        if (pIconStructItem != null)
        {
            final String password = getPasswordCache();

            if (!mHelper.isIconExists(pIconStructItem.name))
            {
                try
                {
                    __down_one_image(pIconStructItem, pUrl, pTokenId, password);
                }
                catch (Exception e)
                {
                    Log.e(TAG, "downloadOneImage", e);
                }
            }
        }
    }

    /**
     * A match needs names equal ignoring case and identical width and height, e.g. "Logo" 64x32
     * matches "logo" 64x32 but not "logo" 32x32.
     */
    private boolean isIconInList(List<IconStruct> pMissIconList,
                                 IconStruct pIconStruct) {
        boolean found = false;
        for (final IconStruct eachIconStruct : pMissIconList)
        {
            if (pIconStruct.name.equalsIgnoreCase(eachIconStruct.name)
                    && pIconStruct.width == eachIconStruct.width
                    && pIconStruct.height == eachIconStruct.height)
            {
                found = true;
                break;
            }
        }
        return found;
    }

    /**
     * Two-pass fetch like downloadIcon: a file counts as missing when getFile returns null, each
     * pass downloads all missing names, and any error is logged and ends the method.
     */
    public void downloadTextFile(List<String> pHtmlList, String pUrl, String pTokenId)
    {
        if( pHtmlList != null && pHtmlList.size() != 0 )
        {
            final String password = getPasswordCache();

            List<String> missedFileList = new LinkedList<String>();
            for (int j = 0; j < 2; j++)
            {
                missedFileList.clear();

                for( final String name : pHtmlList )
                {
                    byte[] data = null;
                    // Missing files are found by reading the store, so files stored by the first
                    // pass drop out of the second.
                    data = getFile(name);
                    if (data == null)
                        missedFileList.add(name);
                }

                if (missedFileList.isEmpty())
                {
                    return;
                }
                else
                {
                    try
                    {
                        __down_text_file(missedFileList, pUrl, pTokenId, password);
                    }
                    catch(Exception e)
                    {
                        Log.e(TAG, "downloadTextFile", e);
                        return;
                    }
                }
            }
        }
    }

    /**
     * Same two-pass pattern, keyed by full URL and fetched without an OTP.
     */
    public void downloadUrlFile(List<String> pHtmlList)
    {
        if( pHtmlList != null && pHtmlList.size() != 0 )
        {
            List<String> missedUrlList = new LinkedList<String>();
            for (int j = 0; j < 2; j++)
            {
                missedUrlList.clear();

                for( final String url : pHtmlList )
                {
                    byte[] data = null;
                    data = getFile(url);
                    if (data == null)
                        missedUrlList.add(url);
                }

                if (missedUrlList.isEmpty())
                {
                    return;
                }
                else
                {
                    try
                    {
                        __down_url_file(missedUrlList);
                    }
                    catch(Exception e)
                    {
                        Log.e(TAG, "downloadUrlFile", e);
                        return;
                    }
                }
            }
        }
    }

    /**
     * Writes raw bytes to a fixed path under the app's databases directory; errors are logged and
     * swallowed.
     */
    @SuppressWarnings("unused")
    static void save_file(String pFileName, byte[] pData)
    {
        try {
            DataOutputStream fos = new DataOutputStream(new BufferedOutputStream(
                    new FileOutputStream("data/data/com.ralrador.android.appnucleus/databases/"
                            + pFileName)));
            fos.write(pData);
            fos.close();
        } catch (Exception e) {
            Log.e(TAG, "save_file", e);
        }
    }

    public OtaConfigItem getOtaConfigItem(String pName)
    {
        return mHelper.getAppConfigPara(pName);
    }

    public List<OtaConfigItem> getAllOtaConfigItem()
    {
        return mHelper.getAllAppConfigPara();
    }

    public Context getContext()
    {
        return mContext;
    }

    public void setPasswordCache(String pPassword)
    {
        mHelper.setPasswd(pPassword);
    }

    public String getPasswordCache()
    {
        return( mHelper.getPasswd() );
    }

    public void clearPasswordCache()
    {
        mHelper.resetPasswd();
    }

    /**
     * Keys must be non-null and at most 256 characters, so a 257-character key fails; these checks
     * throw DvException(65536, ...) directly, outside make_exception. The value is read with the
     * cached password, and null is returned when no entry exists.
     */
    public byte[] getCustomerData(String pKey) throws DvException
    {
        final String password = getPasswordCache();

        if (pKey == null) throw new DvException(65536, "Key can't be null");

        if (pKey.length() > 256) throw new DvException(65536, "Key length is too big");

        try {
            MascDbHelper.CustomerData data = mHelper.getCustomerData(pKey, password);
            return data != null ? data.data : null;
        } catch (Exception e) {
            throw make_exception(e);
        }
    }

    /**
     * Reads with a password derived from the token: the hex encoding of its secret, so a 20-byte
     * secret gives a 40-character password, matching what setCustomerData(key, data, tokenId)
     * writes with.
     */
    public byte[] getCustomerData(String pKey, String pTokenId) throws DvException
    {
        getPasswordCache();

        if (pKey == null) throw new DvException(65536, "Key can't be null");

        if (pKey.length() > 256) throw new DvException(65536, "Key length is too big");

        try {
            final Token lToken = getToken(pTokenId);
            final String lPassword =  new String(Hex.encode(lToken.getSecret()), "UTF-8");
            MascDbHelper.CustomerData data = mHelper.getCustomerData(pKey, lPassword);
            return data != null ? data.data : null;
        } catch (Exception e) {
            throw make_exception(e);
        }
    }

    /**
     * Creates or replaces an entry under the cached password. All three timestamps are set to now
     * from separate clock reads, so they can differ by a few milliseconds.
     */
    public void setCustomerData(String pKey, byte[] pData) throws DvException {
        final String password = getPasswordCache();

        if (pKey == null) throw new DvException(65536, "Key can't be null");

        if (pKey.length() > 256) throw new DvException(65536, "Key length is too big");

        try {
            MascDbHelper.CustomerData data = new MascDbHelper.CustomerData();
            data.key = pKey;
            data.data = pData;
            data.created  = System.currentTimeMillis();
            data.modified = System.currentTimeMillis();
            data.accessed = System.currentTimeMillis();
            if (mHelper.isCustomerDataExists(pKey)) {
                mHelper.updateCustomerData(data, password);
            } else {
                mHelper.insertCustomerData(data, password);
            }
        } catch (Exception e) {
            throw make_exception(e);
        }
    }

    /**
     * Token-keyed form of setCustomerData, using the hex-encoded token secret as the password,
     * just as getCustomerData(key, tokenId) does.
     */
    public void setCustomerData(String pKey, byte[] pData, String pTokenId) throws DvException
    {
        getPasswordCache();

        if (pKey == null) throw new DvException(65536, "Key can't be null");

        if (pKey.length() > 256) throw new DvException(65536, "Key length is too big");

        try {
            MascDbHelper.CustomerData data = new MascDbHelper.CustomerData();
            data.key = pKey;
            data.data = pData;
            data.created  = System.currentTimeMillis();
            data.modified = System.currentTimeMillis();
            data.accessed = System.currentTimeMillis();
            final Token lToken = getToken(pTokenId);
            final String lPassword =  new String(Hex.encode(lToken.getSecret()), "UTF-8");
            if (mHelper.isCustomerDataExists(pKey)) {
                mHelper.updateCustomerData(data, lPassword);
            } else {
                mHelper.insertCustomerData(data, lPassword);
            }
        } catch (Exception e) {
            throw make_exception(e);
        }
    }

    /**
     * Needs no password; only the key rules are checked before deletion.
     */
    public void removeCustomerData(String pKey) throws DvException {
        if (pKey == null) throw new DvException(65536, "Key can't be null");

        if (pKey.length() > 256) throw new DvException(65536, "Key length is too big");

        mHelper.deleteCustomerData(pKey);
    }

    /**
     * Decides whether the FIPS library must be loaded: API level 8 or below needs none, and
     * neither does any 2.3 release other than 2.3.6. For example "2.3.4" gives false, while
     * "2.3.6" and "4.0" give true.
     */
    private static boolean isOpenSSLRequired()
    {
        boolean result = true;
        if (Build.VERSION.SDK_INT <= 8 )
            result = false;
        else
        {
            String version = Build.VERSION.RELEASE;
            if (version.startsWith("2.3"))
            {
                if( !version.startsWith("2.3.6"))
                    result = false;
            }
        }
        return result;
    }
    /**
     * Copies src to dst in 1 KB blocks.
     */
    private static void copy( final File src, final File dst )
    throws IOException
    {
        InputStream in = new FileInputStream(src);
        OutputStream out = new FileOutputStream(dst);
        byte[] buf = new byte[1024];
        int len;
        while ((len = in.read(buf)) > 0) {
            out.write(buf, 0, len);
        }
        in.close();
        out.close();
    }
    /**
     * Prepares the native crypto libraries and returns true only if all loads succeed. The
     * packaged libcrypto.so is copied into the files directory as libcrypto.so.1.0.0 when that
     * copy is absent, then loaded from there unless a line of /proc/<pid>/maps already ends with
     * that name; the JNI bridge crypto-jni is loaded last. Any exception is logged and gives
     * false, which makes getSingleton exit.
     */
    private static boolean initOpenSSL(Context pContext)
    {
        boolean result = false;
        try
        {
            Context context = pContext; 

            // Check for libcrypto.so.1.0.0
            final String libcryptoFIPSSoName = "libcrypto.so.1.0.0";
            final String libcryptoFIPSSoPath = context.getFilesDir()+ "/" + libcryptoFIPSSoName;

            final String libcryptoSoName = "libcrypto.so";
            final String libcryptoSoPath = context.getApplicationInfo().dataDir + "/lib/" +libcryptoSoName;

            // Check if we already have libcrypto.so.1.0.0 in the application's files directory
            if (!new File(libcryptoFIPSSoPath).exists())
            {
                Log.i("OpenSSL", libcryptoFIPSSoName+" not exist.");
                copy( new File(libcryptoSoPath), new File(libcryptoFIPSSoPath) );
                Log.i("OpenSSL", "copy "+libcryptoSoName+ " to "+libcryptoFIPSSoName+".");
            }

            // Check if the library is already loaded into this process
            if (new File(libcryptoFIPSSoPath).exists())
            {
                Log.i("OpenSSL", "load "+libcryptoFIPSSoName);
                boolean found = false;
                final String currentPid = "" + android.os.Process.myPid();
                findloop:
                {
                    // A failure to open or read this file leaves found false, so the library is
                    // loaded anyway.
                    final String mapStr = "/proc/"+currentPid+"/maps";
                    BufferedReader stream = null;
                    try
                    {
                        stream = new BufferedReader(new FileReader(mapStr));
                        while (true)
                        {
                            final String line = stream.readLine();
                            if (line == null)
                                break;
                            // Matching on the line ending works because the mapped path is the
                            // last field of each maps line.
                            if (line.endsWith(libcryptoFIPSSoName))
                            {
                                found = true;
                                Log.i("OpenSSL", libcryptoFIPSSoName + " already loaded");
                            }
                        }
                    }
                    catch (FileNotFoundException fnfe)
                    {
                    }
                    catch (IOException ioe)
                    {
                    }
                    try
                    {
                        if (stream != null) stream.close();
                    }
                    catch (IOException ioe)
                    {
                    }
                    finally
                    {
                        // Leaves the labelled block after the close attempt, whether or not
                        // closing worked.
                        break findloop;
                    }
                }

                if (!found)
                    System.load(libcryptoFIPSSoPath);

            }
            else
            {
                Log.d("OpenSSL", "loadLibrary " + libcryptoSoName);
                System.loadLibrary(libcryptoSoName);
            }

            System.loadLibrary("crypto-jni");

            result = true;

        }
        catch(FileNotFoundException fnfe )
        {
            Log.e("OpenSSL", "localLoadLibrary", fnfe );
        }
        catch( IOException ioe )
        {
            Log.e("OpenSSL", "localLoadLibrary", ioe );
        }
        catch( Exception e )
        {
            Log.e("OpenSSL", "localLoadLibrary", e );
        }

        return( result );
    }
}
