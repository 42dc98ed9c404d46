package com.ralrador.android.client;

import com.ralrador.android.client.model.Card;
import com.ralrador.android.client.model.CardElement;
import com.ralrador.android.client.model.Dataset;
import com.ralrador.android.client.model.DatasetElement;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bouncycastle.util.encoders.Base64;

/**
 * Helper class to base64 encode and decode the values of Card elements
 */

class CardContentEncoder {
    /**
     * May be null. Encoding info then comes only from explicit loadEncodingInfo calls.
     */
    private final CardContentEncoderDataSource dataSource;
    private final String BASE_64_ENCODING_KEY = "base64";
    /**
     * Dataset uid to the uids of its elements with base64 encoding. Values are always true as
     * filled here. Datasets without such elements get no entry.
     */
    private final Map<String, Map<String, Boolean>> encodingInfo = new HashMap<String, Map<String, Boolean>>();


    /**
     * Constructor, requires a data source containing all the desired DataSets
     *
     * @param ds the ds source
     */
    CardContentEncoder(CardContentEncoderDataSource ds) {
        dataSource = ds;
    }

    /**
     * Based on the specified collection of datasets, load the base64 encoding information
     * contained in the prototypes of those DataSets.
     * @param datasets the datasets used for loading
     */
    public void loadEncodingInfo(Collection<Dataset> datasets) {
        // Cleared so the map reflects only the datasets passed in this call.
        encodingInfo.clear();
        // for each dataset, iterate through the dataset elements,
        // if an element has encoding of "base64", add it to a map
        for (Dataset dataset : datasets) {
            List<DatasetElement> datasetElements = dataset.getElements();
            Map<String, Boolean> datasetElementsMap = new HashMap<String, Boolean>();
            for (DatasetElement element : datasetElements) {
                // Exact, case-sensitive match on "base64". Every element needs a non-null encoding
                // for this call.
                if (element.getEncoding().equals(BASE_64_ENCODING_KEY)) {
                    datasetElementsMap.put(element.getUid(), true);
                }
            }
            // now add this map of information to the encoding info member if not empty
            if (!datasetElementsMap.isEmpty()) {
                encodingInfo.put(dataset.getUid(), datasetElementsMap);
            }
        }
    }

    /**
     * Takes the card's prototype and assigns the encodings of each element
     * using the base64 encodings defined in the datasets.
     *
     * @param dvCard the card
     */
    public void inheritEncodingFromPrototype(Card dvCard) {
        // load the encoding information lazily if it is not loaded yet
        if (encodingInfo.isEmpty() && dataSource != null) {
            // Lazy load happens only while the map is empty. If no dataset has a base64 element,
            // the map stays empty and the data source is queried again on every call.
            loadEncodingInfo(dataSource.getAllDataSets());
        }

        // get all the card elements out
        List<CardElement> cardElements = dvCard.getAllElements();

        // now get the prototype uid
        String prototypeUid = dvCard.getPrototypeUid();

        // now find the elements and indicate any base64 encoding
        Map<String, Boolean> encodedPrototypeElements = encodingInfo.get(prototypeUid);
        // A card whose prototype has no base64 elements keeps its element encodings untouched.
        if (encodedPrototypeElements != null) {
            // for each card element, look up the prototype
            // in the datasetEncodedElements map and if the
            // prototype is found, set the card element encoding to base64
            for (CardElement cardElement : cardElements) {
                String cardElementPrototypeUid = cardElement.getPrototypeElementUid();
                // Elements not listed for the prototype keep whatever encoding they already had.
                if (encodedPrototypeElements.containsKey(cardElementPrototypeUid)) {
                    // yes, set the encoding on the card element
                    cardElement.setEncoding(encodedPrototypeElements.get(cardElementPrototypeUid) ? BASE_64_ENCODING_KEY : "");
                }
            }
        }
    }

    /**
     * Create an array of new DocumentCards whose content is decoded based on the
     * incoming DVCards.
     *
     * @param dvCards the cards
     * @return the list of decoded cards
     * @throws DvException on errors
     */
    public List<Card> createDecodedDocumentCards(List<Card> dvCards) throws DvException {
        // Output order matches input order. One card failing to decode throws and discards the
        // whole list.
        List<Card> decodedDvCards = new ArrayList<Card>();
        for (Card dvCard : dvCards) {
            Card decodedDvCard = createDecodedDocumentCard(dvCard);
            decodedDvCards.add(decodedDvCard);
        }
        return decodedDvCards;
    }

    public Card createDecodedDocumentCard(Card dvCard) throws DvException {
        // Works on a deep clone so the caller's card keeps its encoded values.
        Card clonedDVCard = dvCard.deepClone();

        // now iterate through the elements and
        // if the elements have base64 encoding, base 64 decode
        List<CardElement> cardElements = clonedDVCard.getAllElements();
        for (CardElement cardElement : cardElements) {
            if (cardElement.getEncoding().equals(BASE_64_ENCODING_KEY)) {
                // for base64 encoded elements, decode the value,
                // mirror of createEncodedDocumentCard()
                String value = cardElement.getValue();
                // Empty values are skipped and stay empty.
                if (!value.equals("")) {
                    String encoding = "UTF-8";
                    try {
                        byte[] incomingValue = value.getBytes(encoding);
                        byte[] encodedValue = null;
                        try {
                            encodedValue = Base64.decode(incomingValue);
                        } catch (Exception e) {
                            // Any decode failure becomes DvException 37122 and stops processing of
                            // this card.
                            throw new DvException(37122, 
                                "Encoding error, can't decode card: " + dvCard.getUid()
                                + " value: " + dvCard.getElementValue());
                        }
                        if (encodedValue != null) {
                            // now re-create the document card from this
                            String newValue = new String(encodedValue, encoding);
                            cardElement.setValue(newValue);
                        }
                    } catch (UnsupportedEncodingException e) {

                    }
                }
            }
        }

        return clonedDVCard;
    }

    /**
     * Create a array of clone document cards which are base64 encoded.
     * @param dvCards the cards
     * @return the list of cards encoded
     */
    public List<Card> createEncodedDocumentCards(List<Card> dvCards) {
        List<Card> encodedDvCards = new ArrayList<Card>();
        for (Card dvCard : dvCards) {
            Card encodedDvCard = createEncodedDocumentCard(dvCard);
            encodedDvCards.add(encodedDvCard);
        }
        return encodedDvCards;
    }

    /**
     * Create a clone document card which is base64 encoded.
     *
     * @param dvCard the card
     * @return the card which was encoded
     */
    public Card createEncodedDocumentCard(Card dvCard) {
        // Works on a deep clone so the caller's card keeps its plain values.
        Card clonedDVCard = dvCard.deepClone();

        // now iterate through the elements and
        // if the elements have base64 encoding, base 64 encode
        List<CardElement> cardElements = clonedDVCard.getAllElements();
        for (CardElement cardElement : cardElements) {
            if (cardElement.getEncoding().equals(BASE_64_ENCODING_KEY)) {
                // for base64 encoded elements,
                // get the value, encode it and redefine the value
                String value = cardElement.getValue();
                // UTF-8 on both sides mirrors decoding. For example, "é" becomes the two bytes C3
                // A9, which encode to "w6k=". The value must be non-null, and an empty value
                // encodes to empty.
                String encoding = "UTF-8";
                try {
                    byte[] incomingValue = value.getBytes(encoding);
                    byte[] encodedValue = Base64.encode(incomingValue);
                    if (encodedValue != null) {
                        String newValue = new String(encodedValue, encoding);
                        cardElement.setValue(newValue);
                    }
                } catch (UnsupportedEncodingException e) {
                    // This should not be possible
                }
            }
        }
        return clonedDVCard;
    }

}
