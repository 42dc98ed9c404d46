package com.ralrador.android.client;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Reads the reply to an INITIALIZATION request:
 * {@code <initResponse statusCode="100" sessionID="..." serverNonce="..."/>}. The session id is
 * echoed in the download request, and the nonce goes into its authentication token and into the
 * TOTP challenge.
 */
class InitRespParser {

	Document doc;
	int statusCode;
	String sessionId;
	String serverNonce;

	InitRespParser(Document doc) {
		this.doc = doc;
	}

	/**
	 * A reply that is not XML (null document) or has another root gives 0x5300; a missing status
	 * code 0x5303, a status other than 100 its CPP error, a missing session id 0x5302 and a
	 * missing nonce 0x5304.
	 */
	void parse() throws DvException {
		if (doc == null) {
			throw new DvException(DvException.DVZ_REASON_CPP_RESP_BAD_INIT_RESPONSE);
		}
		Element root = doc.getDocumentElement();
		if (!"initResponse".equals(root.getTagName())) {
			throw new DvException(DvException.DVZ_REASON_CPP_RESP_BAD_INIT_RESPONSE);
		}
		String status = root.getAttribute("statusCode");
		if (status.length() == 0) {
			throw new DvException(DvException.DVZ_REASON_CPP_RESP_NOT_FOUND_INIT_STATUS_CODE);
		}
		try {
			statusCode = Integer.parseInt(status.trim());
		} catch (NumberFormatException e) {
			throw new DvException(DvException.DVZ_REASON_CPP_RESP_NOT_FOUND_INIT_STATUS_CODE);
		}
		ProvisionAgent.statusCodeParser(statusCode, null);

		sessionId = root.getAttribute("sessionID");
		if (sessionId.length() == 0) {
			throw new DvException(DvException.DVZ_REASON_CPP_RESP_NOT_FOUND_INIT_SESSION_ID);
		}
		serverNonce = root.getAttribute("serverNonce");
		if (serverNonce.length() == 0) {
			throw new DvException(DvException.DVZ_REASON_CPP_RESP_NOT_FOUND_INIT_SERVER_NONCE);
		}
	}

	String getSessionId() {
		return sessionId;
	}

	String getServerNonce() {
		return serverNonce;
	}
}
