/*
 * Parses a credential XML document held as bytes into fields, then decrypts the secret it carries.
 * The caller builds the object with the raw bytes and calls parse. Parse fills the client id,
 * service, token id, salt, iteration count, cipher bytes and optional metadata. Only after that
 * should getSecret be called with a pass; it picks a cipher implementation through makeCrypto from
 * the parsed encryption method. The getters return what parse stored, so before parse they give
 * null, false or zero.
 */
package com.ralrador.android.client;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.bouncycastle.util.encoders.Base64;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

// parse the credential xml and extract pieces of data
class XmlP5Obj
{
	/**
	 * Raw document bytes passed to the constructor; parse reads them.
	 */
	byte[] xml;
	String clientId;
	String service;
	String user;
	String tokenId;
	boolean accessCode;
	String encryptionMethod;
	/**
	 * Passed with the salt and IV to crypto.init in getSecret; parse rejects a zero count.
	 */
	int iter;
	byte[] salt;
	/**
	 * IV followed by the encrypted secret, decoded from Base64; getSecret splits it.
	 */
	byte[] cipher;
	String signatureMethod;
	byte[] signature;
	String url;
	String credentialType;
	int timeStep;

	XmlP5Obj(byte[] xml)
	{
		this.xml = xml;
	}

	// get document for the xml
	private Document getDocument(byte[] xml)
	{
		// Stays null when parsing fails, which parse turns into error 20737.
		Document doc = null;
		try
		{
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// If the factory does not support this feature, parsing continues without it.
			try
			{
				// refuse DOCTYPE declarations so no external entities get resolved
				dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			}
			catch (ParserConfigurationException ignored)
			{
			}
			dbf.setExpandEntityReferences(false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			doc = db.parse(new ByteArrayInputStream(xml));
		}
		catch (IOException | ParserConfigurationException | SAXException e)
		{
		}
		return doc;
	}

	// parse the credential xml
	void parse() throws DvException
	{
		// Base error code; each failure below ORs its own low value into it, so a missing clientId
		// throws the base ORed with 0x5201.
		int errorcode = 150994944;
		// Defaults to true, so only an accessCode attribute whose text is not exactly "true"
		// clears it.
		accessCode = true;
		Document doc = getDocument(xml);
		if (doc == null)
		{
			throw new DvException(20737);
		}
		Element root = doc.getDocumentElement();
		if (!("Credential".equals(root.getTagName())))
		{
			throw new DvException(20737);
		}
		NodeList list = root.getChildNodes();
		// Only direct element children of the root are examined; text and comment nodes are
		// skipped.
		for (int i = 0; i < list.getLength(); i++)
		{
			Node n = list.item(i);
			if (n.getNodeType() == Node.ELEMENT_NODE)
			{
				Element e = (Element) n;
				if ("MetaData".equals(e.getTagName()))
				{
					NodeList attrs = doc.getElementsByTagName("Attribute");
					for (int j = 0; j < attrs.getLength(); j++)
					{
						Element attribute = (Element) attrs.item(j);
						String name = attribute.getAttribute("name");
						// The value is the first child's text, so an empty Attribute element
						// yields null.
						Node valueNode = attribute.getChildNodes().item(0);
						String value = valueNode == null ? null : valueNode.getNodeValue();
						// For clientID, service and csn a null value overwrites an earlier one,
						// while the later names keep their previous value when empty.
						if ("clientID".equals(name))
						{
							clientId = value;
						}
						else if ("service".equals(name))
						{
							service = value;
						}
						else if ("csn".equals(name))
						{
							tokenId = value;
						}
						else if ("accessCode".equals(name))
						{
							accessCode = "true".equals(value);
						}
						else if ("userName".equals(name))
						{
							if (value != null)
							{
								user = value;
							}
						}
						else if ("activationURL".equals(name))
						{
							if (value != null)
							{
								url = value;
							}
						}
						else if ("credentialType".equals(name))
						{
							if (value != null)
							{
								credentialType = value;
							}
						}
						else if ("timeStep".equals(name))
						{
							if (value != null)
							{
								// A non-numeric value makes Integer.parseInt throw
								// NumberFormatException out of parse.
								timeStep = Integer.parseInt(value);
							}
						}
					}
				}
				else if ("EncryptionMethod".equals(e.getTagName()))
				{
					encryptionMethod = e.getChildNodes().item(0).getNodeValue();
				}
				else if ("IterationCount".equals(e.getTagName()))
				{
					iter = Integer.parseInt(e.getChildNodes().item(0)
							.getNodeValue());
				}
				else if ("SaltValue".equals(e.getTagName()))
				{
					salt = Base64.decode(e.getChildNodes().item(0)
							.getNodeValue());
				}
				else if ("CipherData".equals(e.getTagName()))
				{
					NodeList data = doc.getElementsByTagName("CipherValue");
					// With no match parse fails; with several, the first CipherValue is used.
					if (data.getLength() != 1)
					{
						errorcode |= 0x520a;
						if (data.getLength() == 0)
							throw new DvException(errorcode);
					}
					Element cipherValue = (Element) data.item(0);
					cipher = Base64.decode(cipherValue.getChildNodes().item(0)
							.getNodeValue());
				}
				else if ("Signature".equals(e.getTagName()))
				{
					NodeList data = doc.getElementsByTagName("SignatureMethod");
					if (data.getLength() != 1)
					{
						errorcode |= 0x520b;
						if (data.getLength() == 0)
							throw new DvException(errorcode);
					}
					Element signatureMethodElement = (Element) data.item(0);
					signatureMethod = signatureMethodElement.getChildNodes()
							.item(0).getNodeValue();

					data = doc.getElementsByTagName("SignatureValue");
					if (data.getLength() != 1)
					{
						errorcode |= 0x520b;
						if (data.getLength() == 0)
							throw new DvException(errorcode);
					}
					Element signatureValueElement = (Element) data.item(0);
					signature = Base64.decode(signatureValueElement
							.getChildNodes().item(0).getNodeValue());
				}
			}
		}
		// Required fields are checked in this order, so the first missing one decides the code;
		// encryptionMethod, the signature and the optional metadata are not checked here.
		if (clientId == null)
		{
			errorcode |= 0x5201;
			throw new DvException(errorcode);
		}
		if (service == null)
		{
			errorcode |= 0x5203;
			throw new DvException(errorcode);
		}
		if (tokenId == null)
		{
			errorcode |= 0x5204;
			throw new DvException(errorcode);
		}
		if (iter == 0)
		{
			errorcode |= 0x5208;
			throw new DvException(errorcode);
		}
		if (salt == null)
		{
			errorcode |= 0x5209;
			throw new DvException(errorcode);
		}
		if (cipher == null)
		{
			errorcode |= 0x520a;
			throw new DvException(errorcode);
		}

	}

	String getClientId()
	{
		return clientId;
	}

	String getTokenId()
	{
		return tokenId;
	}

	/**
	 * Maps the method string, compared case-sensitively, to an implementation; any other string
	 * throws 20999.
	 */
	static Pkcs5Crypto makeCrypto(String cryptoMethod) throws DvException
	{
		Pkcs5Crypto crypto;
		if (cryptoMethod.equals("3des-cbc"))
		{
			crypto = new DesPkcs5Crypto();
		}
		else if (cryptoMethod.equals("aes128-cbc"))
		{
			crypto = new AesPkcs5Crypto();
		}
		else
		{
			throw new DvException(20999);
		}
		return crypto;
	}

	// extract the secret decrypted with the given pass
	byte[] getSecret(String pass) throws DvException
	{
		// Needs parse to have filled encryptionMethod, salt, iter and cipher first.
		Pkcs5Crypto crypto = makeCrypto(encryptionMethod);
		int IV_LEN = crypto.getIvLen();
		byte[] iv;
		byte[] enc;
		byte[] secret = null;
		if (cipher != null)
		{
			// the cipher data starts with the IV
			iv = new byte[IV_LEN];
			// With an IV length of 8 and a 48-byte cipher, iv gets bytes 0 to 7 and enc the
			// remaining 40.
			System.arraycopy(cipher, 0, iv, 0, IV_LEN);
			enc = new byte[cipher.length - IV_LEN];
			System.arraycopy(cipher, IV_LEN, enc, 0, enc.length);

			crypto.init(salt, iter, iv, pass);
			secret = crypto.decrypt(enc);
			// The plaintext must be a whole multiple of 20 bytes: 20 or 40 pass, 32 throws.
			if (secret.length % 20 != 0)
			{
				int errorcode = 151015948;
				throw new DvException(errorcode);
			}
		}
		return secret;
	}

	String getService()
	{
		return service;
	}

	String getUser()
	{
		return user;
	}

	String getUrl()
	{
		return url;
	}

	String getCredentialType()
	{
		return credentialType;
	}

	int getTimeStep()
	{
		return timeStep;
	}

	boolean getPassFlag()
	{
		return accessCode;
	}
}
