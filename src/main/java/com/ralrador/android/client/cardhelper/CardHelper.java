/*
 * Static helpers that query and update cards held by the vault client. Several read the shared
 * client from GlobalHelper, while handleDraftCards takes it as a parameter; the rest inspect a
 * Card or its CardElement tree directly. The no-fax, no-SMS and no-email checks share one loop,
 * have_all_card_nofes, and differ only in the IPropertyChecker passed in. Other methods cover
 * reference names, deletability, answer flags, one-by-one navigation and checking field values
 * against a pattern.
 */
package com.ralrador.android.client.cardhelper;

import android.content.Context;
import android.util.Log;

import com.ralrador.android.client.Configuration;
import com.ralrador.android.client.DvException;
import com.ralrador.android.client.GlobalHelper;
import com.ralrador.android.client.NetHelper;
import com.ralrador.android.client.VaultClient;
import com.ralrador.android.client.model.Card;
import com.ralrador.android.client.model.CardElement;
import com.ralrador.android.client.model.Dataset;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

public class CardHelper
{
	private static final String TAG = "CardHelper";

	public static boolean have_all_card_nofax(String user, String organiz_uid,
			String proto_uid)
	{
		return (have_all_card_nofes(user, organiz_uid, proto_uid,
				new IsNoFax()));
	}

	public static boolean have_all_card_nosms(String user, String organiz_uid,
			String proto_uid)
	{
		return (have_all_card_nofes(user, organiz_uid, proto_uid,
				new IsNoSMS()));
	}

	public static boolean have_all_card_noemail(String user,
			String organiz_uid, String proto_uid)
	{
		return (have_all_card_nofes(user, organiz_uid, proto_uid,
				new IsNoEmail()));
	}

	/**
	 * Returns false at the first card the checker rejects; an empty card list gives true.
	 */
	static boolean have_all_card_nofes(String user, String organiz_uid,
			String proto_uid, IPropertyChecker checker)
	{
		try
		{
			List<Card> cards = GlobalHelper.getVaultClient().getDocuments(
					user, organiz_uid, proto_uid);
			for (Card c : cards)
			{
				if (!checker.operate(c))
				{
					return false;
				}
			}
		}
		catch (DvException e)
		{
		}

		return (true);
	}

	/**
	 * Package-private camelCase delegates to the public methods above.
	 */
	static boolean haveAllCardNofax(String user, String organiz_uid,
			String proto_uid)
	{
		return have_all_card_nofax(user, organiz_uid, proto_uid);
	}

	static boolean haveAllCardNosms(String user, String organiz_uid,
			String proto_uid)
	{
		return have_all_card_nosms(user, organiz_uid, proto_uid);

	}

	static boolean haveAllCardNoemail(String user, String organiz_uid,
			String proto_uid)
	{
		return have_all_card_noemail(user, organiz_uid, proto_uid);
	}

	/**
	 * Handle the draft cards including update or create card on server and
	 * delete from local
	 */
	public static void handleDraftCards(VaultClient vaultClient, Context context, Configuration configuration)
			throws DvException
	{
		// Both lists are fetched up front and a failure here propagates, while failures for single
		// cards below are logged and the loop moves on.
		List<Card> cardList = vaultClient.getAllDocuments();
		List<Card> trashList = vaultClient.getTrashDocuments();
		// Trashed cards flagged for deletion are sent one per request, so one failing card does
		// not stop the others.
		for (Card c : trashList)
		{
			if (c.getReqDeleteFromWallet() || c.getReqDeleteFromAccount())
			{
				try
				{
					List<Card> cList = new ArrayList<Card>();
					cList.add(c);
					vaultClient.requestDeleteDocuments(cList,
							c.getReqDeleteFromAccount());
				}
				catch (DvException e)
				{
					Log.e(TAG, "handleDraftCards", e);
				}
			}
		}
		for (Card c : cardList)
		{
			// Only validated drafts are sent, and their files are uploaded before the card is
			// created or updated.
			if (c.isDraft() && c.isValidated())
			{
				// A uid starting with DRAFT marks a card to be created, after which the local
				// draft is removed; other drafts are updated.
				boolean newDraft = c.getUid().startsWith("DRAFT");
				try
				{
					NetHelper.uploadFileByMetaInfo(c, context, vaultClient, configuration);
					if (newDraft)
					{
						vaultClient.requestCreateDocument(c);
						List<Card> cList = new ArrayList<Card>();
						cList.add(c);
						// remove draft from local
						vaultClient.requestDeleteDocuments(cList, false);
					}
					else
					{
						vaultClient.requestUpdateDocument(c);
					}
				}
				catch (DvException e)
				{
					Log.e(TAG, "handleDraftCards", e);
				}
			}
		}

	}

	/**
	 * Builds a display name from the first Reference element. The result is the referenced card's
	 * nickname, or, for MedAlert and RefillAlert cards, the comma-joined nicknames of the cards
	 * named by the referenced card's Medication elements, for example "A,B" for two resolved
	 * medications. Falls back to the reference nickname when none resolve, and returns an empty
	 * string when there is no reference or it cannot be loaded.
	 */
	public static String getRefCardName(Card card)
	{
		String result = "";
		Iterator<CardElement> iterator = card.getAllElements().iterator();

		while (iterator.hasNext())
		{
			CardElement ce = iterator.next();
			if (ce.getName().equals("Reference"))
			{
				String refCardUid = ce.getValue();
				if (refCardUid != null)
				{
					Card refCard = null;
					try
					{
						refCard = GlobalHelper.getVaultClient().getDocument(
								refCardUid);
					}
					catch (DvException e)
					{
					}
					if (refCard != null)
					{
						String refCardNickname = refCard.getNickname();

						if (card.getNickname().equals("MedAlert")
								|| card.getNickname().equals("RefillAlert"))
						{
							Iterator<CardElement> iterator2 = refCard
									.getAllElements().iterator();

							while (iterator2.hasNext())
							{
								CardElement ce2 = iterator2.next();
								if (ce2.getName().equals("Medication"))
								{
									String medCardUid = ce2.getValue();
									if (medCardUid != null)
									{
										Card medCard = null;
										try
										{
											medCard = GlobalHelper
													.getVaultClient()
													.getDocument(medCardUid);
										}
										catch (DvException e)
										{
										}
										if (medCard != null)
										{
											// The separator goes before every nickname but the
											// first.
											if (result.length() > 0)
												result = result + ",";
											result = result
													+ medCard.getNickname();
										}
									}
								}
							}

						}

						if (result.length() == 0)
							result = refCardNickname;
					}
				}
				// only the first reference element is used
				break;
			}
		}
		return result;
	}

	/**
	 * True only if every card is deletable, so an empty list gives true.
	 */
	public static boolean isDeletable(List<Card> cards)
	{
		for (Card c : cards)
		{
			if (!isDeletable(c))
				return false;
		}
		return true;
	}

	public static boolean isDeletable(Card c)
	{

		// A card counts as deletable if any of the three flags is set.
		return (c.isBroadcast() || c.isMobileDelete() || c.isMobileRemove());

	}

	public static void clearAnswer(Card crd)
	{
		// Clears answers on top-level elements and their direct sub-elements only, then the card's
		// own flag.
		Iterator<CardElement> it = crd.getAllElements().iterator();
		while (it.hasNext())
		{
			CardElement ce = it.next();
			ce.setAnswer(false);
            for(CardElement e : ce.getElements()){
            	e.setAnswer(false);
            }
		}
		crd.setAnswered(false);
	}

	/**
	 * Marks a card answered when it has at least one question or form element and every such
	 * element is answered; it never clears the flag.
	 */
	public static void setAnsweredCard()
	{
		try
		{
			List<Card> listCard = GlobalHelper.getVaultClient()
					.getAllDocuments();
			for (Card eachCard : listCard)
			{
				boolean isQuestionCard = false;
				boolean isAnsweredfinished = true;
				for (CardElement element :  eachCard.getAllElements())
				{
					if(element.isQuestion() || element.isForm()){
						isQuestionCard = true;
						if(!element.isAnswer()){
							isAnsweredfinished = false;
						}
					}
				}
               
				if (isQuestionCard && isAnsweredfinished)
					eachCard.setAnswered(true);
			}
		}
		catch (Exception e)
		{

		}
	}

	public static boolean isRoot(Card card, CardElement element)
	{
		// Compares by reference, so an equal but distinct element is not the root.
		return (element == card.getAllElements().get(0));
	}

	/**
	 * Cards that are not one-by-one treat every element as a leaf. In one-by-one cards a
	 * single-select question is a leaf only when none of its sub-elements has a next uid; other
	 * elements are leaves when their own next uid is empty.
	 */
	public static boolean isLeaf(Card card, CardElement element)
	{
		boolean result = true;
		if (card.isOneByOne())
		{
			if (element.isQuestion() && !element.isMultiSel())
			{
				Iterator<CardElement> iterator = element.getElements()
						.iterator();
				while (iterator.hasNext())
				{
					CardElement subElement = iterator.next();
					if (!subElement.getNextUid().equals(""))
					{
						result = false;
						break;
					}
				}
			}
			else
			{
				result = element.getNextUid().equals("");
			}
		}
		return result;
	}

	public static boolean isCardAnswered(Card card)
	{
		return card.isAnswered();
	}

	/**
	 * True when at least one card has neither the mobile-delete nor the mobile-remove flag; an
	 * empty list gives false.
	 */
	public static boolean hasNoDelNoRmCard(List<Card> cards)
	{
		Iterator<Card> it = cards.iterator();
		boolean result = false;
		while (it.hasNext())
		{
			Card card = it.next();
			if ((card.isMobileDelete() == false)
					&& (card.isMobileRemove() == false))
			{
				result = true;
			}
		}

		return result;
	}

	public static boolean hasBroadcastCard(List<Card> listCards)
	{
		// A null list is treated as having no broadcast card.
		if (listCards != null)
		{
			Iterator<Card> iterator = listCards.iterator();
			while (iterator.hasNext())
			{
				Card card = iterator.next();
				if (card.isBroadcast())
					return true;
			}
		}

		return false;
	}

	public static boolean isPureMsg(Card msg)
	{
		// A pure message is a message card with neither the question infotype nor any form
		// element.
		return msg.isMessage() && !hasQuestion(msg) && !hasForm(msg);
	}

	public static boolean isLinkCard(Card c)
	{
		boolean result = false;
		Iterator<CardElement> it = c.getAllElements().iterator();
		while (it.hasNext())
		{
			CardElement ce = it.next();
			if (ce.isUrl())
			{
				result = true;
				break;
			}
		}
		return result;
	}

	public static boolean hasForm(Card card)
	{
		Iterator<CardElement> it = card.getAllElements().iterator();
		while (it.hasNext())
		{
			CardElement ce = it.next();
			if (ce.isForm())
			{
				return true;
			}
		}
		return false;
	}

	public static boolean hasQuestion(Card card)
	{
		// Judged by the card's infotype alone, not by its elements.
		return (8 == card.getInfotype());
	}
    /**
     * An empty pattern means no constraint and field types 2 and 15 are never checked. Types 3, 4
     * and 9 treat the pattern as a SimpleDateFormat, and all others treat it as a regular
     * expression that must match the whole text.
     */
    public static boolean is_valid_value(String text, String pattern, int fieldType)
    {
        boolean isValid = true;
        if (!(pattern.equals("")))
        {
            switch (fieldType)
            {
                case 2:
                case 15:
                {
                    break;
                }
				case 3:
				case 4:
				case 9: {
					// the pattern is a date format here
					String dateFormate = pattern;
					SimpleDateFormat formatter=new SimpleDateFormat(dateFormate);
                    // Strict parsing, plus the check that pos reached the end, rejects
                    // out-of-range fields and trailing characters after a valid prefix.
                    formatter.setLenient(false);
                    ParsePosition pos=new ParsePosition(0);
					try {
						Date date = formatter.parse(text,pos);
                        if(null==date || pos.getIndex()!=text.length()){
                            isValid = false;
                        }
					}catch (java.lang.IllegalArgumentException e) {
						isValid = false;
					}catch (Exception e) {
						isValid = false;
					}
					break;
				}
                default:
                {
                    // a pattern starting with '|' accepts an empty value
                    if ('|' == pattern.charAt(0) && null != text && text.equals(""))
                    {
                        break;
                    }
                    try
                    {
                        isValid = Pattern.matches(pattern, text);
                    }
                    catch (java.lang.Exception e)
                    {
                    }
                    break;
                }
            }
        }
        return isValid;
    }

    public static boolean isHTML(Card pCard){
        boolean isHtml  = false;
        try {
            Dataset prototype = GlobalHelper.getVaultClient().getDatasetByUid(pCard.getPrototypeUid());
            // A lookup failure or a missing prototype both give false.
            if(prototype != null && prototype.getInfoType() == 11){
                isHtml = true;
            }
        } catch (DvException e) {
        }
        return isHtml;
    }

    /**
     * Returns the value of the first element named data, ignoring case, or null when there is
     * none.
     */
    public static String getCardData(Card pCard){
        String result = null;
        List<CardElement> elements = pCard.getAllElements();
        for (CardElement element : elements) {
            if(element.getName().equalsIgnoreCase("data")){
                result = element.getValue();
                break;
            }
        }
        return result;
    }
}
