/*
 * Shows a stored document, or a prototype's blank web form, as an HTML page in a WebView and lets
 * the owner fill it in and save it. onCreate wires a JavaScript bridge, init reads the user,
 * prototype and card from GlobalHelper statics, and setActivityView loads the page and builds the
 * action bar. On load, each "data" element's text is spliced into a script that sets the form
 * controls by name once the page has finished. On save, a second script gathers the form into JSON
 * and calls back through the bridge; that JSON goes into the card's "data" element and a
 * CreateDocumentThread stores it. mRightActionImageId holds the state of the right action button
 * and decides whether a click edits, saves or deletes; the options menu offers fax, SMS, email,
 * delete, edit and help.
 */
package com.ralrador.android.containerapp;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralrador.android.client.ConfigHelper;
import com.ralrador.android.client.DvException;
import com.ralrador.android.client.GlobalHelper;
import com.ralrador.android.client.cardhelper.CardHelper;
import com.ralrador.android.client.model.Card;
import com.ralrador.android.client.model.CardElement;
import com.ralrador.android.client.model.Dataset;
import com.ralrador.android.client.model.DatasetElement;
import com.ralrador.android.client.model.User;
import com.ralrador.android.common.activities.WalletActivity;
import com.ralrador.android.common.business.helper.AlertDialogHelper;
import com.ralrador.android.common.business.helper.CardElementHelper;
import com.ralrador.android.common.business.helper.ColorHelper;
import com.ralrador.android.common.business.helper.UIHelper;
import com.ralrador.android.common.business.model.CardElementPlus;
import com.ralrador.android.common.business.thread.CreateDocumentThread;
import com.ralrador.android.common.business.thread.DelDocumentThread;
import com.ralrador.android.common.business.thread.ReportDocumentThread;
import com.ralrador.android.common.business.thread.SyncThread;
import com.ralrador.android.common.ui.interfaces.IWalletCallback;
import com.ralrador.android.nativeapp.CardActivity;
import com.ralrador.android.nativeapp.SendCardActivity;
import com.ralrador.android.nativeapp.presenter.CreateCardPresenter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Passes itself as the IWalletCallback to the delete prompt dialog, CreateDocumentThread and
 * SyncThread.
 */
public class WebContentActivity extends WalletActivity implements IWalletCallback
{
	/**
	 * Page view for the form; onCreate enables JavaScript on it and registers the bridge before
	 * any page is loaded.
	 */
	private WebView mWebContentView;
	/**
	 * Template whose "[value]" placeholder is replaced by a data element's text, so that text must
	 * be a JavaScript object literal keyed by field name. Checkboxes are checked when the value
	 * equals theirs or, for an array value, when the array contains theirs; radios are checked on
	 * equality; other inputs, selects and textareas take the value. Example: {"c":["a","b"]}
	 * checks the boxes named c whose values are a and b.
	 */
	private static String sJavascriptToLoad = "javascript:" +
												"(function() { " +
													"var nameValuePairs = [value];" + 
													"for(var name in nameValuePairs) { " +
														"var elements = document.getElementsByName(name); " +
														"for(var i=0; i<elements.length; i++) { " +
															"if(elements[i].tagName.toUpperCase()=='INPUT') { " +
																"if(elements[i].type.toUpperCase()=='CHECKBOX') { " +
																	"if((typeof(nameValuePairs[name])).toUpperCase() == 'OBJECT') " +
																		"elements[i].checked = (nameValuePairs[name].indexOf(elements[i].value) > -1);" +
																	"else " +
																		"elements[i].checked = (nameValuePairs[name] == elements[i].value); " +
																"} " +
																"else if(elements[i].type.toUpperCase()=='RADIO') " +
																	"elements[i].checked = (elements[i].value == nameValuePairs[name]); " +
																"else " +
																	"elements[i].value = nameValuePairs[name]; " +
															"} " +
															"else if(elements[i].tagName.toUpperCase()=='SELECT') " +
																"elements[i].value = nameValuePairs[name]; " +
															"else if(elements[i].tagName.toUpperCase()=='TEXTAREA') " +
																"elements[i].value = nameValuePairs[name]; " +
														"} " +
													"} " +
												"})()";
	/**
	 * Builds a name-to-value map from the form and hands its JSON to
	 * AndroidHandler.processReturnValue. Text inputs, textareas, selects and the checked radio
	 * give single strings; the first checked checkbox of a name gives a string and a second turns
	 * it into an array, so two checked boxes a and b named c give {"c":["a","b"]}. Inputs of any
	 * other type are not collected.
	 */
	private static String sJavascriptToReturn = "javascript:" +
												"(function() {" +
													"var nameValuePairs = {};" +
													"var allInputs = document.getElementsByTagName('input');" + 
													"for (var i = 0; i < allInputs.length; i++) { " +
														"var inputElement = allInputs[i];" + 
														"if (inputElement.type.toUpperCase() == 'TEXT') nameValuePairs[inputElement.name] = inputElement.value; " +
														"else if (inputElement.type.toUpperCase() == 'CHECKBOX') { " +
																"if (inputElement.checked) { " +
																	"if (nameValuePairs[inputElement.name]) { " +
																		"if ((typeof (nameValuePairs[inputElement.name])).toUpperCase() != 'OBJECT') " +
																			"nameValuePairs[inputElement.name] = [nameValuePairs[inputElement.name]]; " +
																		"nameValuePairs[inputElement.name].push(inputElement.value); " +
																	"} else " +
																		"nameValuePairs[inputElement.name] = inputElement.value; " +
																"} " +
														"} else if (inputElement.type.toUpperCase() == 'RADIO') { " +
																"if (inputElement.checked) " +
																	"nameValuePairs[inputElement.name] = inputElement.value; " +
														"} " +
													"} " +
													"var allTextAreas = document.getElementsByTagName('textarea'); " +
													"for (var i = 0; i < allTextAreas.length; i++) " +
														"nameValuePairs[allTextAreas[i].name] = allTextAreas[i].value; " +
														"var allSelects = document.getElementsByTagName('select'); " +
													"for (var i = 0; i < allSelects.length; i++) " +
														"nameValuePairs[allSelects[i].name] = allSelects[i].value; " +
													"AndroidHandler.processReturnValue(JSON.stringify(nameValuePairs));" +
												"})()";
	/**
	 * Document being shown or created: from GlobalHelper.card in init, from the html element's
	 * card in prototype mode, or built new in createByPrototype; setDataFromHtml writes the saved
	 * JSON into it.
	 */
	private Card mCard;
	/**
	 * Drawable id now shown on the right action button; onClick dispatches on it and
	 * createCustomMenu hides the menu entry that would duplicate it. Stays 0 when no button action
	 * was set.
	 */
	private int mRightActionImageId;
	/**
	 * When mElementUid is non-null, init looks up the matching element into mElement, and the
	 * action bar, menu and help then behave as for a single element.
	 */
	private String mUserUid, mCatUid, mProtoUid, mElementUid;
	private User mUser;
	/**
	 * True lists every document of GlobalHelper.prototypeUid instead of a single card.
	 */
	private boolean mIsShowProto = false;
	/**
	 * mIsCreating comes from the "creating card" extra and makes the page a new document built
	 * from GlobalHelper.proto4Create.
	 */
	private boolean mIsEditProto, mIsCreating;
	/**
	 * Set only in card mode by init; used by the delete confirmation to pick sync or finish, and
	 * passed to CreateDocumentThread.
	 */
	private Dataset mProto;
	/**
	 * False while editing or creating; the left button finishes the activity only in view mode or
	 * while creating.
	 */
	private boolean mViewMode = true;
	private CardElement mElement;
	private LinkedList<Card> sOldCardsList;
	/**
	 * Save thread started by receiveValueFromJs.
	 */
	private CreateDocumentThread mThread;
	
    /**
     * Absent extras leave both mode flags false, which means card mode.
     */
    @Override
    @SuppressLint("SetJavaScriptEnabled")
	protected void onCreate(Bundle icicle) 
	{
        super.onCreate(icicle);
        //set content view
        setContentView(GlobalHelper.getResourceIdByName(this.getPackageName(), "layout", "web_content"));
		// makeList turns this off again when creating.
		mViewMode = true;
		
        Bundle b = getIntent().getExtras();
		if(b != null) {
	        mIsShowProto = b.getBoolean("show proto");
	        mIsCreating = b.getBoolean("creating card");
		}
		mWebContentView = (WebView)findViewById(GlobalHelper.getResourceIdByName(this.getPackageName(), "id", "web_content_view"));
		// The bridge must be registered and JavaScript enabled before setActivityView loads the
		// page, because the return script calls the global AndroidHandler.
		mWebContentView.addJavascriptInterface(new JavaScriptInterface(this), "AndroidHandler");
		mWebContentView.getSettings().setJavaScriptEnabled(true);
		init();
	    setActivityView();
	}
	
	/**
	 * Reads the current user, prototype and card and fills the header. Returns early when the user
	 * is not in the vault's user map; the header then stays empty and mCard and mProto stay unset.
	 */
	private void init() {
		Bundle b = getIntent().getExtras();
		if(b != null) {
	        mIsShowProto = b.getBoolean("show proto");
		}
		mUserUid = GlobalHelper.userUid;
		Map<String,User> userMap;
		// A vault failure is treated as an empty user map, which leads to the early return below.
		try {
			userMap = GlobalHelper.getVaultClient().getAllUserMap();
		} catch(DvException ex) {
			userMap = new HashMap<String,User>();
		}
		mUser = userMap.get(mUserUid);
		if(mUser == null) return;
		
		mCatUid = GlobalHelper.categoryUid;
		String protoIcon="";
		String protoName = "";
		String userName = GlobalHelper.userName;
		
		// Prototype mode takes the header from GlobalHelper statics; card mode derives it from the
		// card's prototype, so GlobalHelper.card must be non-null there.
		if(mIsShowProto) {
			mProtoUid = GlobalHelper.prototypeUid;
			protoIcon = GlobalHelper.protoIcon;
			protoName = GlobalHelper.protoName;
			userName = GlobalHelper.userName;
		} else {
			mCard = GlobalHelper.card;
			mProtoUid = mCard.getPrototypeUid();
			Map<String,Dataset> protoMap;
			try {
				protoMap = GlobalHelper.getVaultClient().getAllDatasetsMap();
			} catch(DvException ex) {
				protoMap = new HashMap<String,Dataset>();
			}
			mProto = protoMap.get(mProtoUid);
			if(mProto != null) {
			    protoIcon = UIHelper.get_proto_icon(mProto, this.getResources());
			    // Display name is preferred when non-empty; otherwise the internal name is used.
			    if(mProto.getDisplayName().length() > 0)
			    	protoName = mProto.getDisplayName();
			    else
			    	protoName = mProto.getName();
			}
			userName = GlobalHelper.userName;

			// Searches each top-level element and its descendants through
			// CardActivity.findElement; the first match wins.
			if(mElementUid != null) {
				Iterator<CardElement> iter = mCard.getAllElements().iterator();
				while(iter.hasNext()) {
					CardElement chkElement = iter.next();
					CardElement tgtElement = CardActivity.findElement(chkElement, mElementUid);
					if(tgtElement != null) {
						mElement = tgtElement;
						break;
					}
				}
			}
		}

		ImageView img = (ImageView)findViewById(GlobalHelper.getResourceIdByName(this.getPackageName(), "id", "image"));
		UIHelper.setWalletImage(img, protoIcon, this.getResources());
		
		TextView protoNameView = (TextView)findViewById(GlobalHelper.getResourceIdByName(this.getPackageName(), "id", "proto_name"));
		protoNameView.setText(protoName);
		
		TextView userNameView = (TextView)findViewById(GlobalHelper.getResourceIdByName(this.getPackageName(), "id", "user_name"));
		userNameView.setText(userName);
		
		// set text color according color setting
		TextView protoNameColorView = (TextView)findViewById(GlobalHelper.getResourceIdByName(this.getPackageName(), "id", "proto_name"));
		protoNameColorView.setTextColor(ColorHelper.getTextColor());
		TextView userNameColorView = (TextView)findViewById(GlobalHelper.getResourceIdByName(this.getPackageName(), "id", "user_name"));
		userNameColorView.setTextColor(ColorHelper.getTextHighColor());
		
		// Title is the prototype name, empty when the prototype was not found.
		setTitle(protoName);
	}

	/**
	 * makeList must run before createActionBar because creating and prototype mode assign mCard
	 * inside makeList, and the action bar depends on it.
	 */
	@Override 
	protected void setActivityView()
	{
        makeList();
		
		setLayout(GlobalHelper.getResourceIdByName(this.getPackageName(), "id", "web_content_layout"));

		createActionBar();
	}

    /**
     * Creating takes precedence over prototype mode, which takes precedence over card mode; with
     * no card nothing is loaded.
     */
    void makeList() {
    	if(mIsCreating) {
    		createByPrototype(GlobalHelper.proto4Create);
    		mViewMode = false;
    	} else if(mIsShowProto)
    		loadDataByProto();
    	else if(mCard != null)
    		loadDataByCard();
    }
    
    /**
     * Every document of the prototype is reported and marked read, then the page is built from the
     * prototype's elements.
     */
    void loadDataByProto() {
        List<Card> cardList;
		try {
			cardList = GlobalHelper.getVaultClient().getDocuments(mUserUid, mCatUid, mProtoUid);
		} catch(DvException ex) {
			cardList = new ArrayList<Card>();
		}
    	
    	for(Card card : cardList) {
			reportCardStatus(card);
        	setCardReadFlag(card);
    	}

    	List<CardElementPlus> elemArray = CardElementHelper.getxElementsByPrototype(mUserUid, mCatUid, mProtoUid);

    	createListItem(elemArray);
    }
    
    /**
     * Reports and marks the single card, then builds the page from its elements including header
     * and footer.
     */
    void loadDataByCard() {
		reportCardStatus(mCard);
    	setCardReadFlag(mCard);
    	
    	List<CardElementPlus> elemArray = CardActivity.getElementsByCardWithHdrFtr(mUserUid, mCatUid, mCard.getUid());
    	
    	createListItem(elemArray);
    }
    
    /**
     * Shows the page only when the prototype in mProtoUid has info type 11; a null list, a vault
     * failure or any other type leaves the view empty. One fill script is prepared per "data"
     * element, then the first "html" element is loaded.
     */
    private void createListItem(List<CardElementPlus> pElmtArray) {
    	if(pElmtArray != null) {
			Dataset prorotype = null;
			try {
				prorotype = GlobalHelper.getVaultClient().getDatasetByUid(mProtoUid);
			} catch(DvException ex) {
			}
			// info type 11: web form prototype
			if(prorotype != null && prorotype.getInfoType() == 11) {
				final ArrayList<String> allScripts = new ArrayList<String>();
				for(CardElementPlus cardElementPlus : pElmtArray) {
					if(cardElementPlus.getBody().getName().equalsIgnoreCase("data")) {
						String data = cardElementPlus.getBody().getValue();
						// The data text is spliced in verbatim, so {"name":"x"} yields var
						// nameValuePairs = {"name":"x"}.
						String script = sJavascriptToLoad.replace("[value]", data);
						allScripts.add(script);
					}
				}
				for(CardElementPlus cardElementPlus : pElmtArray) {
					if(cardElementPlus.getBody().getName().equalsIgnoreCase("html")) {
						// Scripts run in onPageFinished so the form controls exist when they are
						// filled; each call replaces the previous client.
						mWebContentView.setWebViewClient(new WebViewClient() {
							@Override
						    public void onPageFinished(WebView view, String url)
							{
								// Scripts run in collection order, so a later data element
								// overrides earlier values for the same field.
								for(String script : allScripts)
									mWebContentView.loadUrl(script);
							}
						});
						mWebContentView.loadDataWithBaseURL(null, cardElementPlus.getBody().getValue(), "text/html", "UTF-8", null);
						// In prototype mode this gives the page a card to save and to base the
						// action bar on.
						if(mCard == null)
							mCard = cardElementPlus.getCard();
						// Only the first "html" element is loaded.
						break;
					}
				}
			}
		}
	}

    /**
     * Same page setup as createListItem but using the prototype's default values, then builds a
     * new Card with one element per prototype element. A null prototype or one not of type 11
     * leaves mCard as init set it.
     */
    private void createByPrototype(Dataset prorotype) {
    	// info type 11: web form prototype
    	if(prorotype != null && prorotype.getInfoType() == 11) {
			final ArrayList<String> allScripts = new ArrayList<String>();
			for(DatasetElement datasetElement : prorotype.getElements()) {
				if(datasetElement.getName().equalsIgnoreCase("data")) {
					String data = datasetElement.getDefaultValue();
					String script = sJavascriptToLoad.replace("[value]", data);
					allScripts.add(script);
				}
			}
			for(DatasetElement datasetElement : prorotype.getElements()) {
				if(datasetElement.getName().equalsIgnoreCase("html")) {
					mWebContentView.setWebViewClient(new WebViewClient() {
						@Override
					    public void onPageFinished(WebView view, String url)
						{
							for(String script : allScripts)
								mWebContentView.loadUrl(script);
						}
					});
					mWebContentView.loadDataWithBaseURL(null, datasetElement.getDefaultValue(), "text/html", "UTF-8", null);
					break;
				}
			}
    		mCard = new Card();

    		// Sequence is the current Unix time in seconds minus a fixed offset, cast to int.
    		mCard.setSequence((int)(System.currentTimeMillis() / 1000 - 1261440000));
    		mCard.setUserUid(GlobalHelper.userUid);
    		mCard.setCategoryUid(GlobalHelper.categoryUid);
    		mCard.setPrototypeUid(prorotype.getUid());
    		
			for(DatasetElement datasetElement : prorotype.getElements()) {
				CardElement collectorElement = new CardElement();
				collectorElement.setPrototypeElementUid(datasetElement.getUid());
				collectorElement.setDisplayName(datasetElement.getDisplayName());
				// Types missing from GlobalHelper.elementTypeMap are set as null.
				collectorElement.setType(GlobalHelper.elementTypeMap.get(datasetElement.getType()));
				collectorElement.setName(datasetElement.getName());
				collectorElement.setValue(datasetElement.getDefaultValue());
				// The copied "data" element is what setDataFromHtml later overwrites with the form
				// JSON.
				mCard.getAllElements().add(collectorElement);
			}
    	}
    }
    
    /**
     * Picks the right button: save while creating; otherwise edit for an owner with an editable
     * document, else delete for a deletable one, and neither while a single element is shown.
     * Example: an owner viewing an editable, deletable card gets edit here and delete in the menu.
     * If nothing applies, no listener is set here.
     */
    @Override 
    public void createActionBar()
    {
    	super.createActionBar();
		ImageButton ibr = (ImageButton)findViewById(GlobalHelper.getResourceIdByName(this.getPackageName(), "id", "action_bar_right_icon"));
		if(mIsCreating) {
        	ibr.setImageResource(GlobalHelper.getResourceIdByName(this.getPackageName(), "drawable", "img_btn_save"));
        	mRightActionImageId = GlobalHelper.getResourceIdByName(this.getPackageName(), "drawable", "img_btn_save");
        	ibr.setOnClickListener(this);
		}
    	else if(mCard != null) {
			boolean hasDelMenu = false;
			boolean hasEditableCard = false;
    		if(mIsShowProto) {
    	        List<Card> cardList;
    			try {
    				cardList = GlobalHelper.getVaultClient().getDocuments(mUserUid, mCatUid, mProtoUid);
    			} catch(DvException ex) {
    				cardList = new ArrayList<Card>();
    			}
    			// In prototype mode one editable document is enough to offer edit.
    			for (Card card : cardList)
					if(!card.isReadOnly() && card.isUpdatable() && !card.isBroadcast())
						hasEditableCard = true;
	    		hasDelMenu = CardHelper.isDeletable(cardList);
    		} else {
	    		hasDelMenu = CardHelper.isDeletable(mCard);
				if(!mCard.isReadOnly() && mCard.isUpdatable() && !mCard.isBroadcast())
					hasEditableCard = true;
    		}
    		
    		if(mUser.isOwner() && hasEditableCard && (mElementUid == null || mElement == null)) {	           	
 	    		ibr.setImageResource(  GlobalHelper.getResourceIdByName(this.getPackageName(), "drawable", "img_btn_edit"));
            	mRightActionImageId = GlobalHelper.getResourceIdByName(this.getPackageName(), "drawable", "img_btn_edit");
            	ibr.setOnClickListener(this);         		
        	}
    		// Delete is skipped when edit already took the button.
    		if(hasDelMenu && (mElementUid == null || mElement == null) && mRightActionImageId != GlobalHelper.getResourceIdByName(this.getPackageName(), "drawable", "img_btn_edit")) {
            	ibr.setImageResource(GlobalHelper.getResourceIdByName(this.getPackageName(), "drawable", "img_btn_delete"));
            	mRightActionImageId = GlobalHelper.getResourceIdByName(this.getPackageName(), "drawable", "img_btn_delete");
            	ibr.setOnClickListener(this);
            }
    	}
    }
    
    /**
     * Starts a ReportDocumentThread for every document not flagged as not mobile and does not wait
     * for it.
     */
    private void reportCardStatus(Card pCard) {
    	if(!pCard.isNotMobile()) {
            ReportDocumentThread mReportDocumentThread = new ReportDocumentThread(WebContentActivity.this, pCard, null);
            mReportDocumentThread.start();
    	}
    }
    
    /**
     * The local flag is set only after the vault call succeeds, so on failure the document stays
     * unread and is tried again on the next load.
     */
    private void setCardReadFlag(Card pCard) {
    	if(!pCard.isNotMobile() && !pCard.isRead()) {
	    	try {
	        	GlobalHelper.getVaultClient().setDocumentRead(pCard.getUid(), true);
	        	pCard.setRead(true);
	        } catch(DvException ex) {
	        }
    	}
    }

    /**
     * Reached through the bridge with the form JSON. Shows progress, rereads the creating flag
     * from the extras, stores the JSON in the card and starts saving the single card.
     */
    private void receiveValueFromJs(String pValue) {
    	UIHelper.showProgress(this, GlobalHelper.getResourceIdByName(this.getPackageName(), "string", "VaultLabel6"), 
				GlobalHelper.getResourceIdByName(this.getPackageName(), "string", "VaultLabel7"));
		
		ArrayList<Card> cardList = new ArrayList<Card>();
		cardList.add(mCard);
		
		Bundle b = getIntent().getExtras();
		if(b != null) {
	        mIsCreating = b.getBoolean("creating card");
		}
		
    	setDataFromHtml(pValue);
    	mThread = new CreateDocumentThread(this, mIsCreating, mProto, cardList, this.getApplicationContext());
		mThread.start();
    }
    
    /**
     * Returns at once; the result arrives later through processReturnValue.
     */
    private void submitCard() {
		mWebContentView.loadUrl(sJavascriptToReturn);
    }
    
    /**
     * Every top-level element named "data" in any case gets the same JSON; nothing happens without
     * a card.
     */
    private void setDataFromHtml(String pValue) {
		if(mCard != null) {
			for(CardElement cardElement : mCard.getAllElements()) {
				if(cardElement.getName().equalsIgnoreCase("data")) {
					cardElement.setValue(pValue);
				}
			}
		}
    }
    
    public class JavaScriptInterface {
        Context mContext;
        
        JavaScriptInterface(Context c) {
            mContext = c;
        }
       
        
        @JavascriptInterface
        public void processReturnValue(String pValue) {
        	receiveValueFromJs(pValue);
        }
    }

    /**
     * The right button acts on the icon it shows: edit switches to save, save switches back to
     * edit and collects the form, delete opens the prompt. The left button finishes when creating
     * or viewing; in edit mode it only returns to view mode and leaves the page as edited,
     * unsaved.
     */
    @Override
	public void onClick(View v) 
	{
    	if(v.getId() == GlobalHelper.getResourceIdByName(this.getPackageName(), "id", "action_bar_right_icon")) 
    	{
    		if(mRightActionImageId == GlobalHelper.getResourceIdByName(this.getPackageName(), "drawable", "img_btn_edit"))
    			onEdit();
    		else if(mRightActionImageId == GlobalHelper.getResourceIdByName(this.getPackageName(), "drawable", "img_btn_save"))
        	{
    			// Icon and mode are reset before the save, which completes asynchronously.
    			mRightActionImageId = GlobalHelper.getResourceIdByName(this.getPackageName(), "drawable", "img_btn_edit");
            	ImageButton ibr = (ImageButton)findViewById(GlobalHelper.getResourceIdByName(this.getPackageName(), "id", "action_bar_right_icon"));
            	ibr.setImageResource(mRightActionImageId);
            	mViewMode = true;
            	submitCard();
        	}
    		else if(mRightActionImageId == GlobalHelper.getResourceIdByName(this.getPackageName(), "drawable", "img_btn_delete"))
    		{
            	// dialog 1: delete card prompt
            	removeDialog(1);
            	showDialog(1);
    		}
    	}
    	else if(v.getId() == GlobalHelper.getResourceIdByName(this.getPackageName(), "id", "action_bar_left_icon")) 
    	{
            if(mIsCreating) finish();
    		else if(mViewMode) finish();
            else 
            {
            	mRightActionImageId = GlobalHelper.getResourceIdByName(this.getPackageName(), "drawable", "img_btn_edit");
            	ImageButton ibr = (ImageButton)findViewById(GlobalHelper.getResourceIdByName(this.getPackageName(), "id", "action_bar_right_icon"));
            	ibr.setImageResource(mRightActionImageId);
            	mViewMode = true;
            }
    	}
	}
    
    /**
     * Fills mProtoUid first if it is unset. For the whole prototype, each element with a
     * description becomes "name:\ndescription", blocks separated by a blank line, so A with "x"
     * and B with "y" give "A:\nx\n\nB:\ny". For a single element, its prototype element's children
     * become "name: description" lines. Returns null when the prototype or element is missing.
     */
    private Dialog makeHelpDialog()
    {
    	Dataset proto = null;
    	if (mProtoUid == null)
    	{
    		if(mIsShowProto)
    			mProtoUid = GlobalHelper.prototypeUid;
    		else
    			mProtoUid = mCard.getPrototypeUid();
    	}
    	Map<String,Dataset> datasetMap;
		try {
			datasetMap = GlobalHelper.getVaultClient().getAllDatasetsMap();
		} catch(DvException ex) {
			datasetMap = new HashMap<String,Dataset>();
		}
    	proto = datasetMap.get(mProtoUid);
    	if (proto == null) return null;
        String title = "";
        String txt = "";
        title = (proto.getDisplayName().equals(""))? proto.getName() : proto.getDisplayName() ;
        title += " ";
    	title += getResources().getString(GlobalHelper.getResourceIdByName(this.getPackageName(), "string", "LabelHelp"));
        if (mElement == null)
        {
        	title = (proto.getDisplayName().equals(""))? proto.getName() : proto.getDisplayName() ;
        	title += " ";
        	title += getString(GlobalHelper.getResourceIdByName(this.getPackageName(), "string", "LabelHelp"));
        	for (DatasetElement elmt : proto.getElements())
        	{
        		if (!elmt.getDescription().equals(""))
        		{
                	if (!txt.equals("")) txt += "\n\n";
            		txt += (elmt.getDisplayName().equals(""))? elmt.getName() : elmt.getDisplayName() ;
                	txt += ":\n";
                	txt += elmt.getDescription();
    			}
        	}
        }
        else if (mElement != null)
        {
    		DatasetElement protoElmt = CreateCardPresenter.findProtoElement(proto.getElements(), mElement.getPrototypeElementUid());
    		if (protoElmt == null) return null;
    		title = (protoElmt.getDisplayName().equals(""))? protoElmt.getName() : protoElmt.getDisplayName() ;
    		title += " ";
    		title += getString(GlobalHelper.getResourceIdByName(this.getPackageName(), "string", "LabelHelp"));
        	for (DatasetElement elmt : protoElmt.getElements())
        	{
        		if (!elmt.getDescription().equals(""))
        		{
                	if (!txt.equals("")) txt += "\n";
                	txt += (elmt.getDisplayName().equals(""))? elmt.getName() : elmt.getDisplayName() ;
                	txt += ": ";
                	txt += elmt.getDescription();
    			}
        	}
        }
        else
        {
        	return null;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title)
               .setMessage(txt);
        return builder.create();
    }
    
    /**
     * True when any description the help dialog would show is non-empty. With mElementUid set but
     * no matching mElement it returns false.
     */
    private boolean hasHelpInfo()
    {
    	Dataset proto = null;

    	Map<String,Dataset> datasetMap;
		try {
			datasetMap = GlobalHelper.getVaultClient().getAllDatasetsMap();
		} catch(DvException ex) {
			datasetMap = new HashMap<String,Dataset>();
		}
    	proto = datasetMap.get(mProtoUid);
    	if (proto == null) return false;
       
        if (mElementUid == null)
        {
        	for (DatasetElement elmt : proto.getElements())
        	{
        		if (!elmt.getDescription().equals(""))
        		{
        			return true;
        		}
        	}
        }	
		else if (mElement != null)
		{
			DatasetElement protoElmt = CreateCardPresenter.findProtoElement(proto.getElements(), mElement.getPrototypeElementUid());
			if (protoElmt == null) return false;
	    	for (DatasetElement elmt : protoElmt.getElements())
	    	{
	    		if (!elmt.getDescription().equals(""))
	    		{
	    			return true;
	    		}
	    	}
    	}

        return false;
    }

    /**
     * Unknown ids return null.
     */
    @Override
    protected Dialog onCreateDialog(int id) 
    {
        Dialog result = null;
        // Stays null and serves as the icon when icons are disabled.
        Drawable drawable = null;
    	
    	switch(id) {
			case 0: // progress
				mProgressDialog = AlertDialogHelper.makeProgressDlg(this);
		        result = mProgressDialog;
				break;
				
			case 1: // delete card prompt
		        List<Card> cardList;
				// In prototype mode the prompt covers all documents of the prototype; otherwise
				// only mCard.
				if(mIsShowProto) {
					try {
						cardList = GlobalHelper.getVaultClient().getDocuments(mUserUid, mCatUid, mProtoUid);
					} catch(DvException ex) {
						cardList = new ArrayList<Card>();
					}
				} else {
					cardList = new ArrayList<Card>();
					cardList.add(mCard);
				}
		        result = AlertDialogHelper.makeDelCardPromptDlg(this, cardList, this);
				break;
				
			case 2: // error message
	            AlertDialog.Builder builder = new AlertDialog.Builder(this);
	            builder.setIcon(ConfigHelper.disable_icon()? drawable : GlobalHelper.err_icon)
	                   .setTitle(GlobalHelper.err_title)
	                   .setMessage(GlobalHelper.err_msg)
	                   .setPositiveButton(GlobalHelper.getResourceIdByName(this.getPackageName(), "string", "ContinueCmd"), new DialogInterface.OnClickListener() {
		                    public void onClick(DialogInterface dialog, int whichButton) 
		                    {
		                    	// Continuing closes the activity only while creating; otherwise
		                    	// the page stays.
		                    	if(mIsCreating) finish();
		                    }
		                });
	            result = builder.create();
				break;
		
			case 4: // delete card confirmation
		        result  = AlertDialogHelper.makeDelConfirmDlg(this, new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int whichButton) 
		            {
		            	// Acts only when DelDocumentThread's alert title is not the ErrorTitle
		            	// resource. Prototypes with info type 5, 3, 7 or 1 are synced under a
		            	// progress dialog; otherwise, or without mProto, the activity finishes.
		            	if (GlobalHelper.getResourceIdByName(WebContentActivity.this.getPackageName(), "string", "ErrorTitle") != DelDocumentThread.getAlertTitle()) {
							if(mProto != null)
								if(mProto.getInfoType() == 5 || mProto.getInfoType() == 3 || mProto.getInfoType() == 7 || mProto.getInfoType() == 1) {
			    					UIHelper.showProgress(WebContentActivity.this, GlobalHelper.getResourceIdByName(WebContentActivity.this.getPackageName(), "string", "VaultLabel4"), 
			    							GlobalHelper.getResourceIdByName(WebContentActivity.this.getPackageName(), "string", "VaultLabel5"));
				                    SyncThread thread = new SyncThread(WebContentActivity.this, 
				                    								WebContentActivity.this,
				                    								GlobalHelper.getVaultClient(), GlobalHelper.getConfiguration());
				                    thread.start();
								} else
									finish();
							else
								finish();
		            	}
		            }
		        });
				break;
		    case 5: // sync prompt
		        result = AlertDialogHelper.makeSyncPromptDlg(this, new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int whichButton) {
		            	// Removed rather than dismissed so the next showDialog(5) builds it again.
		            	removeDialog(5);
		            }
		        });
		        break;
		    case 9: // help
		    	result = makeHelpDialog();
		    	break;
	    }
    	
    	return result;
    }
    
    /**
     * Builds the options menu; nothing is added while creating or without a user.
     */
    @Override
    public void createCustomMenu(Menu menu) 
    {
		if(mIsCreating || mUser == null) return;

		// Send options start hidden; in prototype mode one document allowing a channel shows it,
		// and an empty list shows none.
		boolean noFax = true, noSms = true, noEmail = true, hasEditableCard = false;
		boolean hasDelMenu = false;
		if(mIsShowProto) {
			List<Card> cardList;
			try {
				cardList = GlobalHelper.getVaultClient().getDocuments(mUserUid, mCatUid, mProtoUid);
			} catch(DvException ex) {
				cardList = new ArrayList<Card>();
			}
	        for (Card card : cardList) {
	            if (!card.isNoFax()) {
	                noFax = false;
	            }
	            if (!card.isNoSms()) {
	                noSms = false;
	            }
	            if (!card.isNoEmail()) {
	                noEmail = false;
	            }
				if(!card.isReadOnly() && card.isUpdatable() && !card.isBroadcast())
					hasEditableCard = true;
	        }
	        hasDelMenu = CardHelper.isDeletable(cardList);
		} else {
			noFax = mCard.isNoFax() ;
			noSms = mCard.isNoSms() ;
			noEmail = mCard.isNoEmail() ;
			hasDelMenu = CardHelper.isDeletable(mCard);
			if(!mCard.isReadOnly() && mCard.isUpdatable() && !mCard.isBroadcast())
				hasEditableCard = true;
		}
		
        // menu item ids: 1 fax, 2 sms, 3 email, 10 delete, 11 edit, 18 help
        if(!noFax) menu.add(0, 1, 0, GlobalHelper.getResourceIdByName(this.getPackageName(), "string", "FaxCmd")).setIcon(GlobalHelper.getResourceIdByName(this.getPackageName(), "drawable", "ic_menu_fax"));
        if(!noSms) menu.add(0, 2, 0, GlobalHelper.getResourceIdByName(this.getPackageName(), "string", "SmsCmd")).setIcon(GlobalHelper.getResourceIdByName(this.getPackageName(), "drawable", "ic_menu_sms"));
        if(!noEmail) menu.add(0, 3, 0, GlobalHelper.getResourceIdByName(this.getPackageName(), "string", "EmailCmd")).setIcon(GlobalHelper.getResourceIdByName(this.getPackageName(), "drawable", "ic_menu_email"));
        // Delete and edit are left out when the right button already offers them or a single
        // element is shown.
        if(hasDelMenu && (mElementUid == null || mElement == null) && mRightActionImageId != GlobalHelper.getResourceIdByName(this.getPackageName(), "drawable", "img_btn_delete"))
            menu.add(0, 10, 0, GlobalHelper.getResourceIdByName(this.getPackageName(), "string", "DelCmd")).setIcon(GlobalHelper.getResourceIdByName(this.getPackageName(), "drawable", "ic_menu_delete"));
        if(mUser.isOwner() && hasEditableCard && (mElementUid == null || mElement == null) && mRightActionImageId != GlobalHelper.getResourceIdByName(this.getPackageName(), "drawable", "img_btn_edit"))
            menu.add(0, 11, 0, GlobalHelper.getResourceIdByName(this.getPackageName(), "string", "EditCmd")).setIcon(GlobalHelper.getResourceIdByName(this.getPackageName(), "drawable", "ic_menu_edit"));
		if(hasHelpInfo()) {
            // Order 513 places help after the other entries.
            menu.add(0, 18, 513, GlobalHelper.getResourceIdByName(this.getPackageName(), "string", "HelpCmd")).setIcon(GlobalHelper.getResourceIdByName(this.getPackageName(), "drawable", "ic_menu_help"));
		}
    }
    
    /**
     * Gives the superclass the first chance; when it handles the item, true is returned. Fax, SMS
     * and email pick a checker and open SendCardActivity; delete, edit and help return directly.
     */
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item)
    {
    	boolean handled = true;
    	if(true != super.onMenuItemSelected(featureId, item)) 
    	{
			CardActivity.PropertyChecker checker;
	        switch(item.getItemId()) 
	        {
	            case 1:
	                checker = new CardActivity.FaxChecker();
	                break;
	            case 2:
	                checker = new CardActivity.SmsChecker();
	                break;
	            case 3:
	                checker = new CardActivity.EmailChecker();
	                break;
	            case 10:
	            	removeDialog(1);
	            	showDialog(1);
	                return handled;
	            case 11:
	            	onEdit();
	                return handled;
	            case 18:
	            	showDialog(9);
	                return handled;
	            // Unknown ids return false so other handlers can take them.
	            default:
	            	return false;
	        }
	    	
			Intent i = new Intent(this, SendCardActivity.class);
			List<Card> cardList = new ArrayList<Card>();
			// In prototype mode only documents the checker accepts for that channel are sent,
			// marked as not a single item.
			if(mIsShowProto) {
				List<Card> listTemp;
				try {
					listTemp = GlobalHelper.getVaultClient().getDocuments(mUserUid, mCatUid, mProtoUid);
				} catch(DvException ex) {
					listTemp = new ArrayList<Card>();
				}
		        for (Card card : listTemp) {
		            if (checker.isEnabled(card)) {
		            	cardList.add(card);
		            }
		        }
		        i.putExtra("single item", false);
			} else {
				cardList.add(mCard);
				i.putExtra("single item", true);
			}

	        i.putExtra("user id", mUserUid);
	        i.putExtra("category", mCatUid);
	        i.putExtra("prototype", mProtoUid);
	        i.putExtra("prototype name", GlobalHelper.protoName);
	        i.putExtra("delivery", checker.getDelivery());
	        // The cards are not put in the intent; the list is handed to GlobalHelper.deepCopy
	        // before the activity starts.
	        GlobalHelper.deepCopy(cardList);
	        myStartActivity(i, false);
    	}
    	
        return handled;
    }
    
    /**
     * Switches the right button to save and enters edit mode; the page itself is not reloaded.
     */
    private void onEdit()
    {
        mRightActionImageId = GlobalHelper.getResourceIdByName(this.getPackageName(), "drawable", "img_btn_save");
    	ImageButton ibr = (ImageButton)findViewById(GlobalHelper.getResourceIdByName(this.getPackageName(), "id", "action_bar_right_icon"));
    	ibr.setImageResource(mRightActionImageId);
    	mViewMode = false;
    }

}
