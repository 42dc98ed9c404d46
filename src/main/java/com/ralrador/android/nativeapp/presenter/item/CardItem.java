/*
 * Represents one card in a list and, when tapped, decides which screen opens for it. nextIntent
 * marks the card read, then picks a target from the card's kind: question or form cards go to the
 * question list or form screen, messages to the message viewer with their position among plain
 * messages, link cards open their URL directly, HTML cards go to web content and the rest to the
 * card screen. Drafts are then sent to the card editor instead, unless a link has already been
 * opened. The chosen card, prototype and category are passed on through static GlobalHelper fields
 * rather than intent extras.
 */
package com.ralrador.android.nativeapp.presenter.item;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.ralrador.android.client.DateUtil;
import com.ralrador.android.client.DvException;
import com.ralrador.android.client.GlobalHelper;
import com.ralrador.android.client.LogHelper;
import com.ralrador.android.client.UtilityHelper;
import com.ralrador.android.client.cardhelper.CardHelper;
import com.ralrador.android.client.model.Card;
import com.ralrador.android.client.model.CardElement;
import com.ralrador.android.client.model.Datagroup;
import com.ralrador.android.client.model.Dataset;
import com.ralrador.android.common.business.helper.UIHelper;
import com.ralrador.android.common.ui.interfaces.IClickableListCallback;
import com.ralrador.android.common.ui.interfaces.IListItem;
import com.ralrador.android.containerapp.WebContentActivity;
import com.ralrador.android.nativeapp.CardActivity;
import com.ralrador.android.nativeapp.CreateCardActivity;
import com.ralrador.android.nativeapp.FormActivity;
import com.ralrador.android.nativeapp.MsgActivity;
import com.ralrador.android.nativeapp.QuestionListActivity;
import com.ralrador.android.nativeapp.ui.component.CardItemView;

import java.util.ArrayList;
import java.util.List;

public class CardItem extends ClickableMenuListItem implements IListItem {
	
    private Card      mCard;
    private Dataset   mPrototype;    
    private Datagroup mCategory;
    private String      mCategoryUid;
    /**
     * Full list the card was shown in; it is copied globally and scanned to build the message
     * sequence.
     */
    private List<Card> mCardList;
    
    public CardItem(IClickableListCallback pClickableListCallback,
    				Card pCard, List<Card> pCardList) {
    	super(pClickableListCallback);
        mCard = pCard;
        mCardList = pCardList;
    }

    public CardItem(IClickableListCallback pClickableListCallback,
    				Card pCard, List<Card> pCardList,
                    Dataset pPrototype,   Datagroup pCategory) {
    	super(pClickableListCallback);
        mCard      = pCard;
        mCardList  = pCardList;
        mPrototype = pPrototype;
        mCategory  = pCategory;
    }

    public CardItem(IClickableListCallback pClickableListCallback,
    				Card pCard, List<Card> pCardList,
                    Dataset pPrototype,   String pCategoryUid) {
    	super(pClickableListCallback);
        mCard      = pCard;
        mCardList  = pCardList;
        mPrototype = pPrototype;
        mCategoryUid  = pCategoryUid;
    }    
    

	@Override
	public View draw(Context context) {
		// The view is built once and reused across draws.
		if (mView == null) {
			mView = new CardItemView(context, this);
		}
		return mView;
	}
	
	
	public void setCard(Card card) {
		this.mCard = card;
	}


	public Card getCard() {
		return mCard;
	}


	@Override
	public Intent nextIntent() {
        // Done before the branches below; for messages deepCopy is called again with only the
        // plain messages.
        GlobalHelper.deepCopy(mCardList);

        // A failed read update is ignored: the card then stays unread locally and the click still
        // goes ahead.
        if (!mCard.isRead()) {
            try {
                GlobalHelper.getVaultClient().setDocumentRead(mCard.getUid(), true);
                mCard.setRead(true);
            } catch (DvException dve) {
            }
        }
        
        Intent     intent = null;
		Class<?> 	nextClass = null;
		
        // Question and form cards are checked first, so a message that also has a question or form
        // goes here, not to the message viewer.
        if (CardHelper.hasQuestion(mCard) || 
            CardHelper.hasForm(mCard)) {
            // One-by-one cards that are not yet answered start at their first element, opening the
            // form screen if that element is a form; this assumes the element list is not empty.
            if (mCard.isOneByOne()) {
                if (CardHelper.isCardAnswered(mCard)) {
                    intent = new Intent((Context) mClickableListCallback, QuestionListActivity.class);
                } else {
                		CardElement first = mCard.getAllElements().get(0);
                		nextClass = first.isForm() ? FormActivity.class : QuestionListActivity.class;
                		intent = new Intent((Context) mClickableListCallback, nextClass);
                		intent.putExtra("element uid", first.getUid());
                }
            } else {
                intent = new Intent((Context) mClickableListCallback, 
                                    QuestionListActivity.class);
            }
        }
        else if (mCard.isMessage()) {
            intent = new Intent((Context) mClickableListCallback, MsgActivity.class);
            intent.putExtra("card", mCard.getUid());
            List<Card> pureMsgs = new ArrayList<Card>();
            int pos = 0;
            // pos counts only plain messages, so the index is a position in pureMsgs. Example: for
            // the list [message A, question card B, message C], a tap on C gives pureMsgs [A, C]
            // and index 1.
            for (Card c : mCardList) {
            	if (c.isMessage() && 
            		!CardHelper.hasQuestion(c) &&
            		!CardHelper.hasForm(c)) {
            			pureMsgs.add(c);
            			if (c == mCard) {
            				MsgActivity.setMsgIndex(pos);
            			}
            			pos++;
            	}
            }
            GlobalHelper.deepCopy(pureMsgs);
        }
        else if (CardHelper.isLinkCard(mCard)) {
        	CardElement urlElement = null;
        	for (CardElement card_element : mCard.getAllElements()) {
        		if (card_element.isUrl()) {
        			urlElement = card_element;
        			break;
        		}
        	}
        	
        	// a link card without a URL element falls through with no intent
        	if (urlElement != null) {
        		String url = urlElement.getValue();
        		// Placeholders are filled only when the OTP marker is present; if any call throws,
        		// the error is logged and the URL is opened with whatever replacements were
        		// already done.
        		if (url != null && url.contains("%replace-otp%")) {
        			String tokenId, otp, timestamp;
        			try {
        				tokenId = GlobalHelper.getVaultClient().getTokenId();
        				otp = GlobalHelper.getVaultClient().generateOtp(tokenId);
        				timestamp = DateUtil.GetUTCdatetimeAsString();
        				url = url.replace("%replace-tokenid%", tokenId);
        				url = url.replace("%replace-otp%", otp);
        				url = url.replace("%replace-timestamp%", timestamp);
        				url = url.replace("%replace-platformtype%", "ANDROID");
        			} catch (Exception e) {
        				LogHelper.addErrorLog("", e);
        			}
        		}
        		// The link is opened here and null is returned, so no activity is started and the
        		// global card, prototype and category fields are left unchanged.
        		UtilityHelper.openUrl((Activity)mClickableListCallback, url);
        		return null;
        	}
        } else if (CardHelper.isHTML(mCard)) {
			intent = new Intent((Context) mClickableListCallback, WebContentActivity.class);
			intent.putExtra("card", mCard.getUid());
			GlobalHelper.card = mCard;
		}          
        else {
        	intent = new Intent((Context) mClickableListCallback, CardActivity.class);
        }

        // Drafts override whichever target was chosen above.
        if (mCard.isDraft()) {
            intent = new Intent((Context) mClickableListCallback, CreateCardActivity.class);
        }
        
        GlobalHelper.card = mCard;
        
        if (mPrototype != null) {
        	// The extra is added only for prototypes that don't list cards.
        	if (!mPrototype.isListCards()){
        		intent.putExtra("show proto", true);
        	}
            GlobalHelper.prototypeUid  = mPrototype.getUid();                              
            GlobalHelper.protoIcon=UIHelper.get_proto_icon(mPrototype, mClickableListCallback.getResources());
            // Falls back to the internal name when the display name is empty.
            GlobalHelper.protoName = mPrototype.getDisplayName().length() > 0 ?
                                                 mPrototype.getDisplayName() :
                                                 mPrototype.getName();
        }        
        if (mCategory != null) {
            GlobalHelper.categoryUid = mCategory.getUid();
        }
        // Checked after mCategory, so a uid string would win; each constructor sets at most one of
        // the two.
        if (mCategoryUid != null) {
            GlobalHelper.categoryUid = mCategoryUid;
        }        
        
        return intent;
	}
}
