/*
 * Reads a validateResponse XML document. parse checks the root element name and its statusCode
 * attribute, passes the number to ProvisionAgent.statusCodeParser, then turns an optional
 * configData child into an OtaConfigInfo. Callers build it with a Document, call parse, then read
 * the results. This class never assigns tokenId, sessionId or serverNonce, so their getters return
 * whatever other code in the package stored, or null.
 */
package com.ralrador.android.client;

import com.ralrador.android.client.model.OtaConfigInfo;
import com.ralrador.android.client.model.OtaConfigItem;

import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

class ValidationRespParser {

    Document doc;
    int statusCode;
    String tokenId;
    String sessionId;
    String serverNonce;
    OtaConfigInfo configInfo;

    ValidationRespParser(Document doc) {
        this.doc = doc;
    }

    void parse() throws DvException
    {
        Element root = doc.getDocumentElement();
        if (!"validateResponse".equals(root.getTagName())) {
            throw new DvException(21262);
        }
 
        String statusStr = root.getAttribute("statusCode");
        if (statusStr == null || statusStr.length() == 0) {
            throw new DvException(21265);
        }
        // Integer.parseInt throws NumberFormatException rather than DvException for text that is
        // not an integer.
        statusCode = Integer.parseInt(statusStr);
        // configData is read only after this call returns, so configInfo stays null if it throws,
        // and it also stays null when there is no configData.
        ProvisionAgent.statusCodeParser(statusCode, null);
 
        Element dataElement = Xml.firstChildElement(root, "configData");
        if (dataElement != null) {
            configInfo = parseAppConfigInfo(dataElement);
        }
    }

    String getTokenId() 
    {
        return tokenId;
    }
    
    int getStatus()
    {
        return statusCode;
    }

    String getSessionId() 
    {
        return sessionId;
    }
    
    String getServerNonce()
    {
        return serverNonce;
    }
    
    
    static OtaConfigInfo parseAppConfigInfo(Element tableData) 
    {
        List<OtaConfigItem> itemList = new LinkedList<OtaConfigItem>();
        NodeList children = tableData.getChildNodes();
        // Only direct child elements named appConfig become items, in document order; text nodes
        // and other elements are skipped.
        for (int i = 0; i < children.getLength(); i++) {
            Node n = children.item(i);
            if (n.getNodeType() == Node.ELEMENT_NODE) {
                Element e = (Element) n;
                String elemName = e.getTagName();
                if ("appConfig".equals(elemName)) {
                    OtaConfigItem item = new OtaConfigItem();
                    item.setName(e.getAttribute("name"));
                    // True only when the attribute equals "true" ignoring case, so "TRUE" gives
                    // true while "yes" or a missing attribute gives false.
                    item.setUseDefault(0 == e.getAttribute("useDefault").compareToIgnoreCase("true"));
                    item.setValue(Xml.getText(e));

                    itemList.add(item);
                }
            }
        }
        
        // The last update time is looked up but not parsed; an empty value is used
        Xml.firstChildElement(tableData, "appConfigLastUpdate");
        String updateTime = "";
        OtaConfigInfo configInfo = new OtaConfigInfo(updateTime, itemList);

        return configInfo;
    }
}
