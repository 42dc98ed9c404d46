/*
 * Builds AppNucleusException objects from AppNucleusError values, carrying each error's
 * description as the message and its code as the error code. The two validation methods throw such
 * an exception when a required object is null or when the caller is not both authenticated and
 * verified. translateDvException checks a DvException for known reason codes in a fixed order,
 * maps the first match to an error, and falls back to an unknown-error exception that includes the
 * original message. The class has no fields, so one instance can serve any number of callers.
 */
package com.ralrador.android.sdk;

import com.ralrador.android.client.DvException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Helper class for AppNucleus native error handling
 *
 */
class ErrorHelper {

    /**
     * Only null fails this check; an empty string or an empty list passes.
     */
    public void performNullValidation(Object anObject, AppNucleusError anError) throws AppNucleusException {
        if (anObject == null) {
            throw getExceptionFromError(anError);
        }
    }
    
    public void performAuthorizationVerification(boolean isAuthenticated, boolean isVerified) throws AppNucleusException {
        // Both flags must be true, so authenticated but unverified (true, false) still throws the
        // not-authorized error.
        if ( !isAuthenticated || !isVerified) {
            throw getExceptionFromError(AppNucleusError.ERR_SECURITY_ACCESS_NOT_AUTHORIZED);
        }
    }
    
    public AppNucleusException getExceptionFromError(AppNucleusError anError) {
        // A new exception is built on every call and returned without being thrown, so the caller
        // decides whether to throw it.
        final AppNucleusException exception = new AppNucleusException(anError.getDescription());
        exception.setErrorCode(anError.getErrorCode());
        return exception;
    }
    
    /**
     * Maps the reason codes of a DvException to the matching AppNucleus error.
     */
    public AppNucleusException translateDvException(DvException aDvException) {
        final Map<String,String> moreInfo = new HashMap<String,String>();
        AppNucleusException aenException;
        
        // The branches are tried top to bottom, so if a DvException matches more than one listed
        // reason, the earliest branch decides the error.
        if ( aDvException.errorCodeContainsReason(49153) ) {
            aenException = getExceptionFromError(AppNucleusError.ERR_PROV_URL_INVALID);
        }
        else if ( aDvException.errorCodeContainsReason(28942) ) {
            aenException = getExceptionFromError(AppNucleusError.ERR_PROV_NETWORK_FAILURE);
        }
        else if ( aDvException.errorCodeContainsReason(28928) ) {
            aenException = getExceptionFromError(AppNucleusError.ERR_NETWORK_CONNECTION);
        }
        else if ( aDvException.errorCodeContainsReason(28941) ) {
            aenException = getExceptionFromError(AppNucleusError.ERR_NETWORK_CLIENT_FAILURE);
        }
        else if ( aDvException.errorCodeContainsReason(21004) ) {
            aenException = getExceptionFromError(AppNucleusError.ERR_SECURITY_WRONG_ACTIVATION_CODE);
        }
        else if ( aDvException.errorCodeContainsReason(28944) ) {
            aenException = getExceptionFromError(AppNucleusError.ERR_INTERNAL_BAD_HTTP_STATUS);
        }
        else if ((aDvException.errorCodeContainsReason(21248)) ||
                 (aDvException.errorCodeContainsReason(21255)) ||  
                 (aDvException.errorCodeContainsReason(21262)) ){
            // Three separate reasons all collapse to the same handshake error, so callers cannot
            // tell them apart afterwards.
            aenException = getExceptionFromError(AppNucleusError.ERR_INTERNAL_HANDSHAKE_FAILED);
        }
        else if ( aDvException.errorCodeContainsReason(24845) ) {
            aenException = getExceptionFromError(AppNucleusError.ERR_SECURITY_KEYSTORE_DELETED);
        }
        else if ( aDvException.errorCodeContainsReason(24843) ) {
            aenException = getExceptionFromError(AppNucleusError.ERR_SECURITY_WRONG_PIN);
        }
        else if ( aDvException.errorCodeContainsReason(45057) ) {
            aenException = getExceptionFromError(AppNucleusError.ERR_PUSH_PERMISSIONS_NOT_SET);
        }
        else if ( aDvException.errorCodeContainsReason(37376) ) {
            aenException = getExceptionFromError(AppNucleusError.ERR_INTERNAL_SYNC_FAILED);
        }
        else if ( aDvException.errorCodeContainsReason(33792) ) {
            aenException = getExceptionFromError(AppNucleusError.ERR_INTERNAL_ACCESS_DENIED);
        }
        else if ( aDvException.errorCodeContainsReason(8456) ) {
            aenException = getExceptionFromError(AppNucleusError.ERR_INTERNAL_SHA_VALIDATION_FAILED);
            // Only the first extra-info entry is used for the card uid; an empty list adds no
            // card-uid key.
            final List<DvException.ExtraInfo> extraInfos = aDvException.getExtraInfo();
            if ( extraInfos.size() > 0 ) {
                moreInfo.put("card-uid", extraInfos.get(0).uid);
            }
        }
        else if ( aDvException.errorCodeContainsReason(38919) ) {
            aenException = getExceptionFromError(AppNucleusError.ERR_INTERNAL_MISSING_ELEMENT_VALUE);
        }
        else if ( aDvException.errorCodeContainsReason(37122) ) {
            aenException = getExceptionFromError(AppNucleusError.ERR_INTERNAL_CARD_ENCODING);
        }
        else {
            // A non-empty message is appended after a space, so a description "X" with message
            // "timeout" gives "X timeout", while the code stays the unknown-error code.
            if ( !aDvException.getMessage().equals("") ) {
                aenException = new AppNucleusException(AppNucleusError.ERR_INTERNAL_UNKNOWN.getDescription()+" "+aDvException.getMessage());
                aenException.setErrorCode(AppNucleusError.ERR_INTERNAL_UNKNOWN.getErrorCode());
            } else {
                aenException = getExceptionFromError(AppNucleusError.ERR_INTERNAL_UNKNOWN);
            }
        }
        
        // This runs after every branch, so each translated exception carries detailed-message, and
        // card-uid as well for the SHA branch.
        moreInfo.put("detailed-message", aDvException.getMessage());
        aenException.setAdditionalInfo(moreInfo);
        return aenException;
    }
}
