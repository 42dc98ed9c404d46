package com.ralrador.android.common.business.helper;

import com.ralrador.android.client.DvException;
import com.ralrador.android.client.GlobalHelper;
import com.ralrador.android.client.cardhelper.CardHelper;
import com.ralrador.android.client.model.Card;
import com.ralrador.android.client.model.CardElement;
import com.ralrador.android.common.business.model.CardElementPlus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class CardElementHelper {
	/**
	 * This function generates the element list of the cards in category
	 * <b>catUid</b> with the <b>prototype</b> id <b>protoUid</b>. Elements of
	 * the other cards of the category with a header or footer sign are put
	 * before or after them, ordered by header/footer value.
	 * 
	 * @param userUid
	 * @param catUid
	 * @param protoUid
	 * @return if the category has no cards or no card with the prototype, it
	 *         returns a list of size zero. If loading the cards fails, it also
	 *         returns a list of size zero. It will not return NULL
	 */
	public static List<CardElementPlus> getxElementsByPrototype(String userUid, String catUid, String protoUid) {
		List<CardElementPlus> proto_elements = new ArrayList<CardElementPlus>();
		List<Card> cat_cards;

		try {
			// A vault failure is handled like an empty category, so callers get an empty list
			// instead of an exception.
			cat_cards = GlobalHelper.getVaultClient().getDocuments(userUid, catUid, null);
		} catch (DvException e) {
			cat_cards = new ArrayList<Card>();
		}

		if (cat_cards == null || cat_cards.isEmpty()) {
			return proto_elements;
		}

		List<Card> proto_cards = new ArrayList<Card>();
		for (Card tcard : cat_cards) {
			// protoUid must not be null. A card whose prototype uid is null simply does not match.
			if (protoUid.equals(tcard.getPrototypeUid())) {
				proto_cards.add(tcard);
			}
		}

		for (Card protoCard : proto_cards) {
			// Prototype cards leave cat_cards here, so the header/footer pass below only looks at
			// the other cards of the category.
			cat_cards.remove(protoCard);
		}

		if (proto_cards.isEmpty()) {
			return proto_elements;
		}

		Collections.sort(proto_cards, new CardBySeqComparator());

		List<CardElementPlus> headers = new ArrayList<CardElementPlus>();
		List<CardElementPlus> footers = new ArrayList<CardElementPlus>();

		for (Card tcard : cat_cards) {
			List<CardElement> telements = tcard.getAllElements();
			for (CardElement telement : telements) {
				// A negative header or footer value means the element is not a header or footer.
				// An element with both values set lands in both lists.
				if (telement.getHeader() >= 0 || telement.getFooter() >= 0) {
					if (telement.getHeader() >= 0) {
						headers.add(new CardElementPlus(telement, tcard));
					}
					if (telement.getFooter() >= 0) {
						footers.add(new CardElementPlus(telement, tcard));
					}
				}
			}
		}

		// Sorted ascending by value. Collections.sort is stable, so equal values keep their
		// card-then-element order.
		Collections.sort(headers, new Comparator<CardElementPlus>() {
			public int compare(CardElementPlus object1, CardElementPlus object2) {
				return object1.getBody().getHeader() - object2.getBody().getHeader();
			}
		});
		Collections.sort(footers, new Comparator<CardElementPlus>() {
			public int compare(CardElementPlus object1, CardElementPlus object2) {
				return object1.getBody().getFooter() - object2.getBody().getFooter();
			}
		});

		// Final order is headers, then the prototype cards' elements by card sequence, then
		// footers.
		List<CardElementPlus> result_proto_elements = new ArrayList<CardElementPlus>();
		result_proto_elements.addAll(headers);
		for (Card tcard : proto_cards) {
			List<CardElement> telements = tcard.getAllElements();
			for (CardElement telement : telements) {
				result_proto_elements.add(new CardElementPlus(telement, tcard));
			}
		}

		result_proto_elements.addAll(footers);
		return result_proto_elements;
	}

	/**
	 * Orders cards by ascending sequence. It compares instead of subtracting, so extreme sequence
	 * values cannot overflow.
	 */
	static class CardBySeqComparator implements Comparator<Card> {
		public int compare(Card object1, Card object2) {
			int seq0 = object1.getSequence();
			int seq1 = object2.getSequence();
			return (seq0 < seq1 ? -1 : (seq0 == seq1 ? 0 : 1));
		}
	}

	/**
	 * get next element's Uid
	 * 
	 */
	public static String getNextElementId(Card card, CardElement element) {
		// Check If begin one by one display card
		if (card == null || element == null || !card.isOneByOne() || CardHelper.isLeaf(card, element)) {
			// Null when either argument is missing, when the card is not shown one by one, or when
			// the element is a leaf.
			return null;
		}

		// If is question and single select, Get Answer.Next Id
		if (element.isQuestion() && !element.isMultiSel()) {
			// For a single-select question the next uid comes from the first sub-element marked as
			// answer. With no answer there is no next element.
			for (CardElement subElement : element.getElements()) {
				if (subElement.isAnswer()) {
					return subElement.getNextUid();
				}
			}
			return null;
		}

		// Get element.Next Id.
		return element.getNextUid();
	}
}
