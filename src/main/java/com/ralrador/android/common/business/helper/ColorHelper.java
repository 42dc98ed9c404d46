package com.ralrador.android.common.business.helper;

import com.ralrador.android.client.DvException;
import com.ralrador.android.client.GlobalHelper;
import com.ralrador.android.client.LogHelper;
import com.ralrador.android.client.OTAHelper;
import com.ralrador.android.client.model.Card;
import com.ralrador.android.client.model.CardElement;
import com.ralrador.android.client.model.Dataset;
import com.ralrador.android.client.model.DatasetElement;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Caches four theme colors in static Color holders and keeps uid-to-hex-color maps built from
 * prototype and card elements.
 */
public class ColorHelper {
	static Color textColor = new Color();
	static Color highLightColor = new Color();
	static Color text_fieldname_color = new Color();
	static Color background_color = new Color();

	/**
	 * Return text color.
	 * <p>
	 * If text color value has been retrieved and stored, return it directly.
	 * Otherwise, retrieve and assign, then return it.
	 * 
	 * @return text color.
	 */
	public static int getTextColor() {
		return getColor(textColor, "text.on.backgroundimage.color");
	}

	/**
	 * Return text high light color.
	 * <p>
	 * If text high light color value has been retrieved and stored, return it
	 * directly. Otherwise, retrieve and assign, then return it.
	 * 
	 * @return text high light color.
	 */
	public static int getTextHighColor() {
		return getColor(highLightColor, "text.on.backgroundimage.highlight.color");
	}

	/**
	 * Return field name color.
	 * <p>
	 * If field name color value has been retrieved and stored, return it
	 * directly. Otherwise, retrieve and assign, then return it.
	 * 
	 * @return field name color
	 */
	static int get_text_fieldname_color() {
		return getColor(text_fieldname_color, "text.fieldname.color");
	}

	/**
	 * Return background color.
	 * <p>
	 * If background color value has been retrieved and stored, return it
	 * directly. Otherwise, retrieve and assign, then return it.
	 * 
	 * @return background color
	 */
	public static int getBackgroundColor() {
		return getColor(background_color, "background.color");
	}

	/**
	 * Reset the text, highlight and fieldname colors and the info page state.
	 * <p>
	 * Assign value false to those [Color]s' *ready* member, false to
	 * *infoPageProcessed* and null to *infoPageUrl*.
	 */
	public static void resetColors() {
		if (textColor != null)
			textColor.ready = false;
		if (highLightColor != null)
			highLightColor.ready = false;
		if (text_fieldname_color != null)
			text_fieldname_color.ready = false;
		OTAHelper.infoPageProcessed = false;
		OTAHelper.infoPageUrl = null;
	}

	/**
	 * Return a specific color. If color value has been retrieved and stored,
	 * return it directly. Otherwise, retrieved and assign, then return it.
	 * 
	 * @param ocolor
	 *            a {@link Color} instance including color value etc.
	 * @param paraName
	 *            string value of color type(text/highlight/fieldname/background
	 *            etc.)
	 * @return color value.
	 */
	static int getColor(Color ocolor, String paraName) {
		// The first call fetches from OTAHelper and caches whatever it returns. Later calls return
		// the cached value until resetColors() clears ready.
		if (ocolor.ready) {
			return ocolor.value;
		} else {
			ocolor.value = OTAHelper.getColorByPara(paraName);
			ocolor.ready = true;
			return ocolor.value;
		}
	}

	/**
	 * Class Color. Describe a kind of color including color value, is ready.
	 * 
	 * 
	 */
	static class Color {
		/**
		 * If ready, return it directly
		 */
		boolean ready;
		/**
		 * color value
		 */
		int value; // actual (integer) value
	}

	/** Color Map */
	private static HashMap<String, String> colorMap = new HashMap<String, String>();

	/** Background Color Map */
	private static HashMap<String, String> backgroundColorMap = new HashMap<String, String>();

	private static void fillColorMap(DatasetElement protoElement) {
		fillMap(protoElement, colorMap);
	}

	private static void fillColorMap(CardElement cardElement) {
		fillMap(cardElement, colorMap);
	}

	private static void fillBackgroundColorMap(DatasetElement protoElement) {
		fillMapBackground(protoElement, backgroundColorMap);
	}

	private static void fillBackgroundColorMap(CardElement cardElement) {
		fillMapBackground(cardElement, backgroundColorMap);
	}

	private static void fillMap(DatasetElement pElement, HashMap<String, String> pHashMap) {
		if (pElement != null) {
			// Null or empty colors are skipped, so they never overwrite a color already stored for
			// the uid.
			if (pElement.getColor() != null && pElement.getColor().length() > 0) {
				if (pHashMap.containsKey(pElement.getUid())) {
					pHashMap.remove(pElement.getUid());
				}
				// A later element with the same uid replaces the earlier entry.
				pHashMap.put(pElement.getUid(), pElement.getColor());
			}
			// Recurses depth-first into child elements, so nested elements get their own entries.
			if (pElement.getElements() != null) {
				for (DatasetElement supProtoElement : pElement.getElements()) {
					fillMap(supProtoElement, pHashMap);
				}
			}
		}
	}

	/**
	 * Same walk as the DatasetElement overload, for card elements.
	 */
	private static void fillMap(CardElement pElement, HashMap<String, String> pHashMap) {
		if (pElement != null) {
			if (pElement.getColor() != null && pElement.getColor().length() > 0) {
				if (pHashMap.containsKey(pElement.getUid())) {
					pHashMap.remove(pElement.getUid());
				}
				pHashMap.put(pElement.getUid(), pElement.getColor());
			}
			if (pElement.getElements() != null) {
				for (CardElement supElement : pElement.getElements()) {
					fillMap(supElement, pHashMap);
				}
			}
		}
	}

	/**
	 * Like fillMap, but reads the background color into the given map.
	 */
	private static void fillMapBackground(DatasetElement pElement, HashMap<String, String> pHashMap) {
		if (pElement != null) {
			if (pElement.getBackgroundColor() != null && pElement.getBackgroundColor().length() > 0) {
				if (pHashMap.containsKey(pElement.getUid())) {
					pHashMap.remove(pElement.getUid());
				}
				pHashMap.put(pElement.getUid(), pElement.getBackgroundColor());
			}
			if (pElement.getElements() != null) {
				for (DatasetElement supProtoElement : pElement.getElements()) {
					fillMapBackground(supProtoElement, pHashMap);
				}
			}
		}
	}

	private static void fillMapBackground(CardElement pElement, HashMap<String, String> pHashMap) {
		if (pElement != null) {
			if (pElement.getBackgroundColor() != null && pElement.getBackgroundColor().length() > 0) {
				if (pHashMap.containsKey(pElement.getUid())) {
					pHashMap.remove(pElement.getUid());
				}
				pHashMap.put(pElement.getUid(), pElement.getBackgroundColor());
			}
			if (pElement.getElements() != null) {
				for (CardElement supElement : pElement.getElements()) {
					fillMapBackground(supElement, pHashMap);
				}
			}
		}
	}

	/**
	 * Prototype elements go in first, then card elements, so a card element's color wins over a
	 * prototype color with the same uid. Entries are only added or replaced, never removed.
	 */
	public static void fillColorMap() {
		Map<String, Dataset> protoMap = null;
		try {
			// A failed dataset read is ignored and the card pass still runs.
			protoMap = GlobalHelper.getVaultClient().getAllDatasetsMap();
		} catch (DvException e) {
		}

		if (protoMap != null) {
			Collection<Dataset> protos = protoMap.values();
			for (Dataset proto : protos) {
				List<DatasetElement> protoElemets = proto.getElements();

				for (DatasetElement eachProtoElement : protoElemets) {
					// Fill color map for Every Prototype Element
					fillColorMap(eachProtoElement);
					fillBackgroundColorMap(eachProtoElement);
				}
			}
		}

		try {
			// A DvException ends the card pass, and entries added before it stay.
			List<Card> cards = GlobalHelper.getVaultClient().getAllDocuments();
			for (Card card : cards) {
				List<CardElement> elements = card.getAllElements();
				if (elements != null) {
					for (CardElement eachElement : elements) {
						// Fill color map for Every Card Element
						fillColorMap(eachElement);
						fillBackgroundColorMap(eachElement);
					}
				}
			}
		} catch (DvException e) {
		}
	}

	// get color from map via uid
	public static String getColorFromMap(String pUid) {
		if (colorMap.containsKey(pUid)) {
			try {
				// Stored values are hex without '#', and the parse only validates them: "FF0000"
				// becomes "#FF0000". Missing or non-hex values give "".
				Long.parseLong(colorMap.get(pUid), 16);
				return "#" + colorMap.get(pUid);
			} catch (Exception ex) {
				LogHelper.addErrorLog("color parse error", ex);
			}
		}
		return "";
	}

	// get background color from background color map via uid
	public static String getBackgroundColorFromMap(String pUid) {
		// Same check as getColorFromMap, on the background map.
		if (backgroundColorMap.containsKey(pUid)) {
			try {
				Long.parseLong(backgroundColorMap.get(pUid), 16);
				return "#" + backgroundColorMap.get(pUid);
			} catch (Exception ex) {
				LogHelper.addErrorLog("backgroundColorMap parse error", ex);
			}
		}
		return "";
	}

	// verify color
	public static String getColorFromString(String pValue) {
		// Null or empty input gives "" without logging. Non-hex input is logged and also gives "".
		if (pValue != null && pValue.length() > 0) {
			try {
				Long.parseLong(pValue, 16);
				return "#" + pValue;
			} catch (Exception ex) {
				LogHelper.addErrorLog("color parse error", ex);
			}
		}
		return "";
	}
}
