package com.ralrador.android.client;

import android.content.Context;
import android.util.Log;

import com.ralrador.android.client.model.IconStruct;
import com.ralrador.android.client.model.OtaConfigItem;
import com.ralrador.android.client.model.TokenInfo;

import java.util.List;

/**
 * This class handle the information retrieval from the application configuration.
 * It deals with Image, Text and Configuration item.
 *
 */
public class Configuration {

    // variables
    private String mClassName = getClass().getSimpleName();
    /**
     * Every operation delegates to this client. Configuration adds only error mapping and token
     * selection.
     */
    private MascClientApi mascApi;
    private static Configuration pInstance;

    /**
     * Basic Constructor that extracts instance of configuration to work on
     *
     * @param pContext the application context
     */
    private Configuration(Context pContext) {
        mascApi = MascClientApi.getSingleton(pContext);
    }

    /**
     * Singleton method that retrieve the Configuration instance
     *
     * @param pContext the application context
     * @return the resulting configuration
     */
    public static Configuration getInstance(Context pContext) {
        // Lazy singleton. Only the context from the first call is used, and later contexts are
        // ignored.
        if (pInstance == null) {
            pInstance = new Configuration(pContext);
        }
        return pInstance;
    }

    /**
     * download multiple icons
     *
     * @param iconList the icons list
     * @param url      the url
     * @param token    the token for authentication
     */
    public void downloadIcon(List<IconStruct> iconList, String url, String token) {
        mascApi.downloadIcon(iconList, url, token);
    }

    /**
     * Downloads one image
     *
     * @param icon  the image to download
     * @param url   the url
     * @param token the authentication token
     */
    public void downloadOneImage(IconStruct icon, String url, String token) {
        mascApi.downloadOneImage(icon, url, token);
    }

    /**
     * batched mode for url file download
     *
     * @param urlFiles the urls
     */
    public void downloadUrlFile(List<String> urlFiles) {
        mascApi.downloadUrlFile(urlFiles);
    }

    /**
     * Downloads text files
     *
     * @param names list of text file names
     * @param url   base url for the files
     * @param token authentication token
     */
    public void downloadTextFile(List<String> names, String url, String token) {
        mascApi.downloadTextFile(names, url, token);
    }

    /**
     * Uploads an encrypted file
     *
     * @param fileUrl   the file url
     * @param name      encrypted file name
     * @param data      encrypted data
     * @param serverUrl the server URL
     * @param cuid      the card uid
     * @param euid      the element uid
     * @param mimeType  the mime type of the file
     * @param tokenId   the authentication token
     * @return {@link String} resulting Uid
     * @throws DvException       on upload failures
     */
    public String uploadEncryptedFile(String fileUrl, String name, byte[] data, String serverUrl, String cuid,
                                      String euid, String mimeType, String tokenId) throws DvException {
        String uid = null;
        try {
            // Any failure, DvException or otherwise, is logged and replaced by DvException 36884.
            // Callers see only the code, and the original exception appears only in the log.
            uid = mascApi.uploadEncryptedFile(fileUrl, name, data, serverUrl, cuid, euid, mimeType, tokenId);
        } catch (DvException e) {
            Log.e(mClassName, "uploadEncryptedFile", e);
            throw new DvException(36884);
        } catch (Exception e) {
            Log.e(mClassName, "uploadEncryptedFile", e);
            throw new DvException(36884);
        }
        return uid;
    }

    /**
     * Downloads an encrypted file to the device
     *
     * @param fileDestUrl destination of the file
     * @param serverUrl   the server URL
     * @param uid         the uid of the file
     * @param tokenId     Authentication token
     * @throws DvException on any exception during the process
     */
    public void downloadEncryptedFile(String fileDestUrl, String serverUrl, String uid, String tokenId) throws DvException {
        try {
            // Only DvException is mapped to 36885. Other exceptions from the client propagate
            // unchanged.
            mascApi.downloadEncryptedFile(fileDestUrl, serverUrl, uid, tokenId);
        } catch (DvException e) {
            Log.e(mClassName, "downloadEncryptedFile", e);
            // Unable to download data encryption file.
            throw new DvException(36885);
        }
    }

    /**
     * Download an icon
     *
     * @param name         the icon name
     * @param url          the url
     * @param token        the authentication token
     * @param maxwidth     the max width wanted
     * @param maxheight    the maximum height wanted
     * @param isBackground whether the image is a background image
     */
    public void downloadIcon(String name, String url, String token, int maxwidth, int maxheight, boolean isBackground) {
        mascApi.downloadIcon(name, url, token, maxwidth, maxheight, isBackground);
    }

    /**
     * Get the bytes associated to an icon
     *
     * @param name the icon name
     * @return the byte array
     */
    public byte[] getIcon(String name) {
        return mascApi.getIcon(name);
    }

    /**
     * Retrieve bytes associated to a file
     *
     * @param urlPath name of the target file
     * @return byte array of the file
     */
    public byte[] getFile(String urlPath) {
        return mascApi.getFile(urlPath);
    }

    /**
     * Get configuration for an OTA configuration parameter
     *
     * @param name the OTA configuration parameter name
     * @return the configuration item for this request
     */
    public OtaConfigItem getOtaConfigItem(String name) {
        return mascApi.getOtaConfigItem(name);
    }

    /**
     * get a list of all OTA configuration item
     *
     * @return the full list for all the OTA configuration item
     */
    public List<OtaConfigItem> getAllOtaConfigItem() {
        return mascApi.getAllOtaConfigItem();
    }

    /**
     * Download an icon using the first token
     *
     * @param name         the icon name
     * @param url          the url
     * @param maxwidth     the max width wanted
     * @param maxheight    the maximum height wanted
     * @param isBackground whether the image is a background image
     */
    public void downloadIcon(String name, String url, int maxwidth, int maxheight, boolean isBackground) {
        // With no token list this silently downloads nothing. Otherwise it always authenticates
        // with the first token.
        TokenInfo[] list = mascApi.getTokenInfoList();
        if (list != null) {
            String token = list[0].getTokenId();
            mascApi.downloadIcon(name, url, token, maxwidth, maxheight, isBackground);
        }
    }

    /**
     * Download an icon using the first token
     *
     * @param name      the icon name
     * @param url       the url
     * @param maxwidth  the max width wanted
     * @param maxheight the maximum height wanted
     */
    public void downloadIcon(String name, String url, int maxwidth, int maxheight) {
        // Same as the overload above, with isBackground fixed to false.
        TokenInfo[] list = mascApi.getTokenInfoList();
        if (list != null) {
            String token = list[0].getTokenId();
            mascApi.downloadIcon(name, url, token, maxwidth, maxheight, false);
        }
    }

    /**
     * download multiple icons using the first token
     *
     * @param iconList the icons list
     * @param url      the url
     */
    public void downloadIcon(List<IconStruct> iconList, String url) {
        // With no token list this silently downloads nothing. Otherwise the whole batch uses the
        // first token.
        TokenInfo[] list = mascApi.getTokenInfoList();
        if (list != null) {
            String token = list[0].getTokenId();
            mascApi.downloadIcon(iconList, url, token);
        }
    }
}
