/*
 * Drives a screen that creates a new card from a dataset prototype, or edits one or more existing
 * cards, and turns the filled-in form into card objects to save. init() must run first: it picks
 * the create or edit path, fills the view with nickname views and element groups, and sets up the
 * shared NativeAppHelper.cardContext. While the user edits, processFrequencyChange,
 * processOccursChange and processRefillsNumber show or hide groups, and the same frequency and
 * occurs values later decide in skip() which groups submitCard ignores. submitCard validates every
 * group, collects card elements into the static CollectorCardsList, then saves a draft directly or
 * starts a CreateDocumentThread for a final save.
 */
package com.ralrador.android.nativeapp.presenter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.ralrador.android.client.DvException;
import com.ralrador.android.client.GlobalHelper;
import com.ralrador.android.client.OTAHelper;
import com.ralrador.android.client.cardhelper.CardHelper;
import com.ralrador.android.client.model.Card;
import com.ralrador.android.client.model.CardElement;
import com.ralrador.android.client.model.Dataset;
import com.ralrador.android.client.model.DatasetElement;
import com.ralrador.android.common.business.helper.UIHelper;
import com.ralrador.android.common.business.model.CardCreationContext;
import com.ralrador.android.common.business.thread.CreateDocumentThread;
import com.ralrador.android.common.ui.interfaces.IWalletCallback;
import com.ralrador.android.common.ui.view.interfaces.ICreateCardView;
import com.ralrador.android.nativeapp.NativeAppHelper;
import com.ralrador.android.nativeapp.ui.component.NewElementCardGroup;
import com.ralrador.android.nativeapp.ui.component.NewElementCardView;
import com.ralrador.android.nativeapp.ui.component.NicknameView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

public class CreateCardPresenter {

    /**
     * False after init(); set to true only when a non-draft submit passes validation, and copied
     * onto every card saved as a draft afterwards.
     */
    private boolean mIsValidated;
    private ICreateCardView mCreateCardView;
    /**
     * Static, so it is shared by all presenter instances; initEdit replaces it with the editable
     * cards it found, each of which gets its own nickname view and element groups.
     */
    private static List<Card> sOldCardsList = null;

    /**
     * Set by submitAllOther when the StartDate group is read during submitCard, then read by later
     * groups in the same pass for the start-time and end-date checks; it keeps its value between
     * submits.
     */
    private String mAapptStartDate   = "";
    private String mApptStartTime    = "";
    /**
     * Stays null until a StartDate group of a prototype with info type 1, 5 or 7 is read, and
     * while it is null the StartTime/Time check in submitCard is skipped.
     */
    private String mApptStartDatePattern = null;
    /**
     * Set only by processFrequencyChange and read by skip(); while it is still empty, a group
     * whose name ends in "Repeat" is skipped unless its name is exactly "Repeat", and so is
     * StartTime of an appointment (info type 5).
     */
    private String mSelectedFrequency = "";
    /**
     * Set by processOccursChange; at the default 0, skip() drops groups Time2 to Time6 of drug
     * prototypes (info types 3 and 7).
     */
    private int mSelectedOccurs = 0;
    private String mCatUid = null;
    private String mProtoUid = null;
    private String mUserUid = null;
    private String mUserName = null;
    private boolean mIsEditProto = false;
    private Dataset mProto = null;
    /**
     * Read from the "creating card" extra in init(); it picks initCreate or initEdit there and
     * decides in submitCard whether one new card or clones of existing cards are filled.
     */
    private boolean mIsCreating = false;
    private Card mOldCard = null;
    /**
     * Background save started by a non-draft submit; isRunning() checks it so the progress dialog
     * can be shown again while it works.
     */
    private CreateDocumentThread mThread;

    /**
     * Static and package-visible; replaced with an empty Card in initCreate and again at the start
     * of each create-mode submit, and then receives the nickname and every collected element.
     */
    static Card CollectorCard = null;
    /**
     * Rebuilt at the start of every submitCard and handed to CreateDocumentThread or to the draft
     * calls; in create mode it holds just CollectorCard.
     */
    private static List<Card> CollectorCardsList = null;

    public CreateCardPresenter( ICreateCardView pCreateCardView ) {
        this.mCreateCardView = pCreateCardView;
    }

    /**
     * Returns true, and shows the save progress dialog again, while the thread started by
     * submitCard is alive and not yet finished; returns false when no save has started.
     */
    public boolean isRunning() {
        boolean result = false;
        if( mThread != null && mThread.isAlive() && !mThread.isFinished() ) {
            UIHelper.showProgress( (Activity) this.mCreateCardView, GlobalHelper
                    .getResourceIdByName( "string" , "VaultLabel6" ), GlobalHelper
                    .getResourceIdByName( "string" , "VaultLabel7" ) );
            result = true;
        }
        return result;
    }

    /**
     * Must run before any other method that reads mProto, since both init paths set it and the
     * title is taken from its display name, or from its name when the display name is empty.
     */
    public void init() {
        mIsValidated = false;
        Bundle b = mCreateCardView.getIntent().getExtras();
        if ( b!= null ) {
            mIsCreating = b.getBoolean( "creating card" );
        }

        mUserUid = GlobalHelper.userUid;
        mCatUid = GlobalHelper.categoryUid;

        if ( mIsCreating == true ) {
            initCreate();
        } else {
            initEdit();
        }


        if ( mProto.getDisplayName().length() > 0 ) {
            mCreateCardView.setTitle( mProto.getDisplayName() );
        } else {
            mCreateCardView.setTitle( mProto.getName() );
        }

        // The shared creation context is reset and refilled with this screen's user, category,
        // prototype and mode, so values from an earlier screen do not carry over.
        CardCreationContext ccContext = NativeAppHelper.cardContext;
        ccContext.init();

        // setup context common properties
        ccContext.setCatUid(this.mCatUid);
        ccContext.setUserUid(this.mUserUid);
        ccContext.setUserName(this.mUserName);
        ccContext.setCatUid(this.mCatUid);
        ccContext.setProtoUid(this.mProtoUid);
        ccContext.setProto(this.mProto);
        ccContext.setCreating(this.mIsCreating);
        ccContext.setShowProto(this.mIsEditProto);
        ccContext.setFirstPeriodOption(true);

    }

    /**
     * Edit mode has two sources: with the "show proto" extra, every document of the current
     * prototype for this user and category is loaded; without it, only a deep copy of
     * GlobalHelper.card is edited.
     */
    private void initEdit() {
        Bundle b = mCreateCardView.getIntent().getExtras();
        if ( b!= null ) {
            mIsEditProto = b.getBoolean( "show proto" );
        }

        if ( mIsEditProto == true ) {
            mProtoUid = GlobalHelper.prototypeUid;
        } else {
            mOldCard = GlobalHelper.card.deepClone();
            mProtoUid = mOldCard.getPrototypeUid();
        }

        // When fetching the datasets fails the map is empty, so the lookup by uid gives null.
        Map<String,Dataset> allProtos;
        try {
            allProtos = GlobalHelper.getVaultClient().getAllDatasetsMap();
        } catch (DvException e) {
            allProtos = new HashMap<String,Dataset>();
        }
        mProto = allProtos.get( mProtoUid );

        sOldCardsList = new LinkedList<Card>();
        List<Card> cardList;
        // When listing all documents, a card is kept only if it is not read-only, is updatable and
        // is not broadcast; a fetch error leaves the list empty.
        if ( mIsEditProto == true ) {
            try {
                cardList = GlobalHelper.getVaultClient().getDocuments( mUserUid , mCatUid , mProtoUid );
            } catch (DvException e) {
                cardList = new ArrayList<Card>();
            }
            for( Card eachCard : cardList ) {
                if ( eachCard.isReadOnly() == false &&
                     eachCard.isUpdatable() == true &&
                     eachCard.isBroadcast() == false ) {
                    sOldCardsList.add( eachCard );
                }
            }
        } else {
            // The single-card path checks updatable and not broadcast, but not the read-only flag.
            if ( mOldCard.isUpdatable() == true &&
                 mOldCard.isBroadcast() == false ) {
                sOldCardsList.add( mOldCard );
            }
        }

        for ( Card eachCard : sOldCardsList ) {
            mCreateCardView.addNickNameView( eachCard , !mProto.isNoNicknameDisplay() );
            // Prototype elements flagged not-mobile get no group; for the rest, the card elements
            // of that prototype element that are flagged not-mobile are counted, and a group is
            // added only while that count is below the element's maxOccurs, so with maxOccurs 1
            // and one such element no group is added.
            for ( DatasetElement eachProtoElement : mProto.getElements() ) {
                if ( !eachProtoElement.isNotMobile() ) {
                    int count = 0;
                    for( CardElement eachCardElement : eachCard.getAllElements() ) {
                        if ( eachCardElement.getPrototypeElementUid().equals( eachProtoElement.getUid() ) &&
                                eachCardElement.isNotMobile() ) {
                            count++;
                        }
                    }
                    if ( count < eachProtoElement.getMaxOccurs() ) {
                        mCreateCardView.addNewElementCardGroup( eachProtoElement , eachCard );
                    }
                }
            }
        }
    }

    /**
     * Builds the form of a message prototype; the "message forward" and "message reply" extras are
     * checked only for presence, and with neither the form starts empty.
     */
    private void initCreateMessage() {
        boolean forward = false;
        boolean reply = false;
        Bundle b = mCreateCardView.getIntent().getExtras();
        if ( b!= null ) {
            forward = b.containsKey( "message forward" );
            reply = b.containsKey( "message reply" );
        }

        for ( DatasetElement eachProtoElement : mProto.getElements() ) {
            // The Date element gets a hidden group holding the current time, formatted with the
            // element's pattern, or with the default date format when the pattern is null or
            // empty.
            if( eachProtoElement.getName().equals("Date") ) {
                String pattern = eachProtoElement.getPattern();
                if(null ==  pattern || pattern.length() == 0) {
                    pattern = OTAHelper.getDefaultDateFormatText(mCreateCardView.getViewResources());
                }

                SimpleDateFormat formatter = new SimpleDateFormat(pattern);
                String strDate = formatter.format(Calendar.getInstance().getTime());
                mCreateCardView.addNonVisibleNewElementCardGroup( eachProtoElement , strDate );
            }
            else
            if( eachProtoElement.getName().equals("From") ) {
                // The From element gets a hidden group with the current user's login name; if the
                // lookup throws DvException the value passed on is null.
                String from = null;
                try {
                    from = GlobalHelper.getVaultClient().getUserLoginNameById(this.mUserUid);
                } catch(DvException e) {}
                mCreateCardView.addNonVisibleNewElementCardGroup( eachProtoElement , from );
            }
            else {
                boolean isFileElement = false;
                // Field type 6 marks a file element here; file elements and messages that are
                // neither replies nor forwards get an empty group.
                if ( eachProtoElement.getFieldType() == 6 ) {
                    isFileElement = true;
                }

                if ( ( ( forward == false && reply == false ) || isFileElement ) ) {
                    mCreateCardView.addNewElementCardGroup( eachProtoElement );
                } else {
                    boolean added = false;
                    String value = "";
                    // For a reply or forward, the first element of GlobalHelper.card whose
                    // prototype element uid matches (ignoring case) fills the new group, and the
                    // loop stops after it.
                    for ( CardElement eachCardElement : GlobalHelper.card.getAllElements() ) {
                        if ( eachProtoElement.getUid().equalsIgnoreCase( eachCardElement.getPrototypeElementUid() ) == true ) {
                            if ( isFileElement == false ) {
                                value = "";
                                // The title is prefixed with "Re:" for a reply and "Fw:"
                                // otherwise, so an original title "Hello" becomes "Re:Hello", with
                                // no space.
                                if ( eachCardElement.getName().equalsIgnoreCase( "Title" ) ) {
                                    if ( reply == true ) {
                                        value = "Re:";
                                    } else {
                                        value = "Fw:";
                                    }
                                    value = value + eachCardElement.getValue();
                                } else if( eachCardElement.getName().equalsIgnoreCase( "To" ) == true ) {
                                    if( reply == true ) {
                                        for ( CardElement eachCardElement2 : GlobalHelper.card.getAllElements() ) {
                                            if ( eachCardElement2.getName().equalsIgnoreCase( "From" ) == true ) {
                                                value = eachCardElement2.getValue();
                                                break;
                                            }
                                        }
                                    }
                                }else {
                                    value = eachCardElement.getValue();
                                }
                                mCreateCardView.addNewElementCardGroup( eachProtoElement , value );
                            } else {
                                // file
                                value = "";
                                for ( CardElement eachCardElement2 : GlobalHelper.card.getAllElements() ) {
                                    if ( eachProtoElement.getUid().equalsIgnoreCase( eachCardElement2.getPrototypeElementUid() ) == true ) {
                                        value = value + eachCardElement2.getUid() + "_" + eachCardElement2.getFileName() + ";";
                                    }
                                }
                                mCreateCardView.addNewElementCardGroup( eachProtoElement , value );
                            }
                            added = true;
                            break;
                        }
                    }
                    // When the original card has no element for this prototype element, an empty
                    // group is added instead.
                    if ( added == false ) {
                        mCreateCardView.addNewElementCardGroup( eachProtoElement );
                    }
                }
            }
        }
    }


    /**
     * Creation always starts from a deep copy of GlobalHelper.proto4Create, so changes made while
     * filling the form do not reach the shared prototype.
     */
    private void initCreate() {
        boolean isDefaultValue = false;
        Bundle bundle = mCreateCardView.getIntent().getExtras();

        if (bundle != null) {
            isDefaultValue = bundle.containsKey("appointment date");
        }

        mProto =  GlobalHelper.proto4Create.deepClone();
        mProtoUid = mProto.getUid();
        mCreateCardView.addNickNameView( !mProto.isNoNicknameDisplay() );
        CollectorCard = new Card();

        // Message prototypes take the message path; for all others every prototype element gets a
        // group, and StartDate is prefilled when the "appointment date" extra is present.
        if ( mProto.isMessage() ) {
            initCreateMessage();
        } else {
            for ( DatasetElement eachProtoElement : mProto.getElements() ) {
                if(isDefaultValue && eachProtoElement.getName().equals("StartDate")) {
                    String value;
                    // The extra holds epoch milliseconds, formatted with the element's pattern;
                    // any exception, for example from a null or bad pattern, falls back to an
                    // empty group.
                    SimpleDateFormat formatter = new SimpleDateFormat(eachProtoElement.getPattern());
                    formatter.setLenient(false);
                    try {
                        Date date = new Date(bundle.getLong("appointment date"));
                        value = formatter.format(date);
                        mCreateCardView.addNewElementCardGroup( eachProtoElement , value );
                    } catch(Exception e) {
                        mCreateCardView.addNewElementCardGroup(eachProtoElement);
                    }
                } else {
                    mCreateCardView.addNewElementCardGroup(eachProtoElement);
                }
            }
        }
    }


    /**
     * Validates the form and collects its values; for a draft, validation messages are ignored and
     * the cards are saved straight away, otherwise any message is shown and nothing is saved. A
     * missing or pattern-failing nickname returns at once, before any element is read.
     */
    public void submitCard(boolean pIsDraft , Context context ) {
        String errorMsg = "";
        CollectorCardsList = new LinkedList<Card>();

        if ( mIsCreating == true ) {
            CollectorCard = new Card();
            // The sequence is the current time in seconds minus a fixed offset, cast to int.
            CollectorCard.setSequence( (int)(System.currentTimeMillis() / 1000L - 1261440000L) );
            CollectorCard.setUserUid( GlobalHelper.userUid );
            CollectorCard.setCategoryUid( GlobalHelper.categoryUid );
            CollectorCard.setPrototypeUid( this.mProtoUid );
            CollectorCardsList.add( CollectorCard );
        }
        Card descCard;
        // In edit mode each nickname view belongs to an old card; a card is cloned into the list
        // the first time it is met and found again by uid afterwards, so each edited card appears
        // once however many views refer to it.
        if ( mIsCreating == false ) {
            for ( NicknameView eachNicknameView : mCreateCardView.getNicknameViewList() ) {
                descCard = null;
                for ( Card eachCard : CollectorCardsList ) {
                    if( eachCard.getUid().equals( eachNicknameView.getOldCard().getUid() ) ) {
                        descCard = eachCard;
                        break;
                    }
                }
                if ( descCard == null ) {
                    descCard = eachNicknameView.getOldCard().clone();
                    CollectorCardsList.add( descCard );
                }

                // checking NICKNAME
                if ( !mProto.isNoNicknameDisplay() ) {
                    String _tmp = eachNicknameView.getEditText().getText().toString();

                    // An empty nickname is an error only for a final save; a draft may be saved
                    // with an empty nickname.
                    if (!pIsDraft && (_tmp == null || _tmp.equals(""))) {
                        String err = mCreateCardView.getViewResources().getString( GlobalHelper.getResourceIdByName( "string" , "ERROR_EMPTY_CARD_NICKNAME" ) );
                        mCreateCardView.showError( err );
                        return;
                    }
                    descCard.setNickname( _tmp );
                }
            }
        } else {
            // checking NICKNAME
            if ( !mProto.isNoNicknameDisplay() ) {
                String tempNickname = mCreateCardView.getNickNameText().toString();

                if (!pIsDraft && (tempNickname == null || tempNickname.equals(""))) {
                    String err = mCreateCardView.getViewResources().getString( GlobalHelper.getResourceIdByName( "string" , "ERROR_EMPTY_CARD_NICKNAME" ) );
                    mCreateCardView.showError( err );
                    return;
                }
                // Only create mode checks the nickname against the configured pattern; an empty or
                // null pattern skips the check.
                String pattern = OTAHelper.getCardNicknamePattern();
                if ( !(pattern == null || pattern.equals("") ) ) {
                    String value = tempNickname;
                    if (!pIsDraft &&
                            !CardHelper.is_valid_value( value ,
                                                        pattern ,
                                                        0 )) {
                        String patternMismatch = mCreateCardView.getViewResources().getString( GlobalHelper.getResourceIdByName( "string" , "ERROR_PATTERN_MISMATCH" ) );
                        // quoteReplacement keeps characters such as '$' and '\' in the user's text
                        // from being read as regex replacement syntax.
                        String err = patternMismatch.replaceAll( "<element value>" , Matcher.quoteReplacement( value ) );
                        err = err.replaceFirst( "<element name>" , mCreateCardView.getViewResources().getString( GlobalHelper.getResourceIdByName( "string" , "nickname" ) ) );
                        mCreateCardView.showError( err );
                        return;
                    }
                }
                CollectorCard.setNickname( tempNickname );
            }
        }


        // Templates are loaded once here; each error fills in its "<element name>" and, for
        // pattern errors, "<element value>" placeholders.
        String errEmptyValue = mCreateCardView.getViewResources().getString( GlobalHelper.getResourceIdByName( "string" , "ERROR_EMPTY_ELEMENT_VALUE" ) );
        String errPatternMismatch = mCreateCardView.getViewResources().getString( GlobalHelper.getResourceIdByName( "string" , "ERROR_PATTERN_MISMATCH" ) );

        boolean mainCardSet = false;
        // checking other
        CardElement newCardElement;
        // Each group is resolved to its target card the same way as the nickname views: in edit
        // mode its old card, cloned into the list on first use; in create mode CollectorCard.
        for ( NewElementCardGroup eachNewElementCardGroup : mCreateCardView.getNewElementCardGroupList() ) {
            DatasetElement protoElement = eachNewElementCardGroup.getProtoElement();
            String protoElementUid = protoElement.getUid();
            descCard = null;
            if ( mIsCreating == false ) {
                for ( Card eachCard : CollectorCardsList ) {
                    if( eachCard.getUid().equals( eachNewElementCardGroup.getOldCard().getUid() ) ) {
                        descCard = eachCard;
                        break;
                    }
                }
                if ( descCard == null ) {
                    descCard = eachNewElementCardGroup.getOldCard().clone();
                    CollectorCardsList.add( descCard );
                }
            } else {
                descCard = CollectorCard;
                if ( mainCardSet == false ) {
                    mainCardSet = true;
                }
            }

            for( NewElementCardView eachNewElementCardView : eachNewElementCardGroup.getNewElementViewList() ) {
                // A view whose existing element is flagged not-mobile is left untouched; otherwise
                // the existing element is refilled, or a new one is made for the group's prototype
                // element.
                if ( eachNewElementCardView.getCollectorElement() == null ||
                     eachNewElementCardView.getCollectorElement().isNotMobile() == false ) {

                    newCardElement = eachNewElementCardView.getCollectorElement();
                    if ( newCardElement == null ) {
                        newCardElement = new CardElement();
                        newCardElement.setPrototypeElementUid( protoElementUid );
                    }
                    // Skipped groups, such as hidden frequency or occurrence fields, are checked
                    // before the element is added to the card, so they add nothing and are not
                    // validated.
                    if( skip( protoElement ) ) {
                        continue;
                    }
                    newCardElement.setDisplayName( protoElement.getDisplayName() );
                    newCardElement.setType( GlobalHelper.elementTypeMap.get( protoElement.getType() ) );
                    descCard.getAllElements().add( newCardElement );


                    // isNameDrugName is true only for an element named "Name" in a prototype of
                    // info type 7, which isPrescription() also reports.
                    boolean isNameDrugName = mProto.getInfoType() == 7 ?
                                             ( protoElement.getName().equals( "Name" ) == true ? true : false ) :
                                               false;

                    boolean isList          = protoElement.getFieldType() == 2;
                    boolean isLink          = protoElement.getType() == 5;
                    boolean isRadiobox      = protoElement.getFieldType() == 16 ? true : false;
                    boolean isMultiList     = protoElement.getFieldType() == 8 && protoElement.getType() == 4;
                    boolean isFileElemen    = protoElement.getFieldType() == 6 ? true : false;

                    // Only elements with no child elements, or of one of the listed kinds, get a
                    // value and are validated; others are added to the card as they are.
                    if ( protoElement.getElements().isEmpty() ||
                         isList == true ||
                         isLink == true ||
                         isNameDrugName == true ||
                         isRadiobox == true ||
                         isMultiList == true ) {
                        newCardElement.setPrototypeElementUid( protoElementUid );
                        // A list or link named "Name" in a prescription uses submitDrugList; a
                        // link maps the spinner's selected text through the group's name-to-value
                        // map, and a link with nothing selected keeps its value.
                        if( isList == true || isLink == true) {
                            if( isNameDrugName == true ) {
                                submitDrugList(newCardElement, descCard, eachNewElementCardView, protoElement);
                            } else if( isLink == true ) {
                                Spinner spinner = (Spinner) eachNewElementCardView.getNewValue();
                                Object selItem = spinner.getSelectedItem();
                                if( selItem != null ) {
                                    String value = eachNewElementCardGroup.getLinkNameValueMap().
                                            get(selItem.toString());
                                    newCardElement.setValue(value);
                                }
                            } else {
                                submitList( newCardElement , descCard , eachNewElementCardView , protoElement );
                            }
                        } else if ( isRadiobox == true ) {
                            submitRadiobox( newCardElement , descCard , eachNewElementCardView , protoElement );
                        } else if ( isMultiList == true ) {
                            submitMultiChoice( newCardElement , descCard , eachNewElementCardView , protoElement );
                        } else if ( isFileElemen ) {
                            submitFile( newCardElement , descCard , eachNewElementCardView , protoElement );
                        } else {
                            submitAllOther( newCardElement , descCard , eachNewElementCardView , protoElement, eachNewElementCardGroup );
                        }
                        // When the view edits an existing element, that element's uid is copied
                        // onto the one being submitted.
                        if( eachNewElementCardView.getCollectorElement() != null ) {
                            newCardElement.setUid( eachNewElementCardView.getCollectorElement().getUid() );
                        }

                        // Prototypes that hide the nickname take it from the Name element:
                        // processDrugName cuts the value, and only after that is the element value
                        // trimmed.
                        if (mProto.isNoNicknameDisplay() && eachNewElementCardGroup.getProtoElement().getName().equals("Name")) {
                            if (mIsCreating) {
                                CollectorCard.setNickname(processDrugName(newCardElement.getValue()));
                            } else {
                                descCard.setNickname(processDrugName(newCardElement.getValue()));
                            }
                            String cutVal = newCardElement.getValue().trim();
                            newCardElement.setValue(cutVal);
                        }

                        // checking pattern mismatch
                        String pattern = eachNewElementCardGroup.getProtoElement().getPattern();
                        String value   = newCardElement.getValue();

                        // A prototype element whose value is 3 must not be empty; an empty one
                        // adds a line naming the element by display name, or by name when that is
                        // empty, and the rest of its checks are skipped.
                        if ( "".equals( value ) && eachNewElementCardGroup.getProtoElement().getValue() == 3 ) {
                            // empty required value
                            String elementName = "";
                            if( !"".equals( eachNewElementCardGroup.getProtoElement().getDisplayName() ) ) {
                                elementName = eachNewElementCardGroup.getProtoElement().getDisplayName();
                            } else {
                                elementName = eachNewElementCardGroup.getProtoElement().getName();
                            }
                            if ( errorMsg != "" ) {
                                errorMsg += "\n";
                            }
                            String err = errEmptyValue;
                            err = err.replaceFirst( "<element name>" , Matcher.quoteReplacement( elementName ) );
                            errorMsg += err;
                            continue;
                        }
                        // Non-empty values are checked against the prototype pattern for their
                        // field type; a mismatch adds a message with the element name and value
                        // and skips the date checks.
                        if ( value.length() > 0 && CardHelper.is_valid_value( value , pattern , eachNewElementCardGroup.getProtoElement().getFieldType() ) == false ) {
                            // pattern mismatch
                            String elementName = "";
                            if( !"".equals( eachNewElementCardGroup.getProtoElement().getDisplayName() ) ) {
                                elementName = eachNewElementCardGroup.getProtoElement().getDisplayName();
                            } else {
                                elementName = eachNewElementCardGroup.getProtoElement().getName();
                            }
                            if ( errorMsg != "" ) {
                                errorMsg += "\n";
                            }
                            String err;
                            if( "".equals(value) ) {
                                err = errEmptyValue;
                            }else{
                                err = errPatternMismatch;
                                err = err.replaceAll( "<element value>" , Matcher.quoteReplacement( value ) );
                            }
                            err = err.replaceFirst( "<element name>" , Matcher.quoteReplacement( elementName ) );
                            errorMsg += err;
                            continue;
                        }
                        // check appointment date
                        if ( eachNewElementCardGroup.getProtoElement().getName().equals("StartDate") ||
                             eachNewElementCardGroup.getProtoElement().getName().equals("EndDate")   ) {
                            SimpleDateFormat formatter = new SimpleDateFormat( pattern );
                            formatter.setLenient(false);
                            boolean valid = true;
                            String err = "";
                            if ( pattern != null && pattern.length() > 0 && ( value == null || value.length() == 0 ) ) {
                                valid = false;
                                err = mCreateCardView.getViewResources().getString( GlobalHelper.getResourceIdByName( "string" , "ApptDateErrMsg4" ) );
                                err = err.replace("[value]", eachNewElementCardGroup.getProtoElement().getDisplayName() );
                            }

                            if ( valid ) {
                                try {
                                    Date date = formatter.parse( value );
                                    // Rounds down to local midnight of the current day, so any
                                    // date from today on passes.
                                    Calendar today = Calendar.getInstance();
                                    today.set( Calendar.HOUR_OF_DAY, 0 );
                                    today.set( Calendar.MINUTE, 0 );
                                    today.set( Calendar.SECOND, 0 );
                                    today.set( Calendar.MILLISECOND, 0 );
                                    long currentTime = today.getTimeInMillis();
                                    if ( date.getTime() >= currentTime ) {
                                        valid = true;
                                    } else {
                                        valid = false;
                                        err = mCreateCardView.getViewResources().getString(GlobalHelper.getResourceIdByName("string", "ApptDateErrMsg2"));
                                        err = err.replace("[value]" , eachNewElementCardGroup.getProtoElement().getDisplayName() );
                                    }
                                } catch (Exception e) {
                                    valid = false;
                                    err = mCreateCardView.getViewResources().getString( GlobalHelper.getResourceIdByName( "string" , "ApptDateErrMsg3" ) );
                                    err = err.replace("[value]" , eachNewElementCardGroup.getProtoElement().getDisplayName() );
                                }
                            }
                            // A message whose exact text is already in the list is not added
                            // again.
                            if ( valid == false && errorMsg.indexOf( err ) == -1 ) {
                                if ( errorMsg.length() > 0 ) {
                                    errorMsg += "\n";
                                }
                                errorMsg += err;
                            }
                        }

                        // The start time is joined with the remembered start date and parsed with
                        // both patterns together, separated by a space; the result must not be
                        // earlier than the current moment, so a time earlier today fails even when
                        // the date is today.
                        if ( ( eachNewElementCardGroup.getProtoElement().getName().equals("StartTime")
                                || eachNewElementCardGroup.getProtoElement().getName().equals( "Time" )) && mApptStartDatePattern != null ) {
                            SimpleDateFormat formatter = new SimpleDateFormat( mApptStartDatePattern + " " + pattern );
                            formatter.setLenient(false);
                            boolean valid = true;
                            try {
                                Date date = formatter.parse( mAapptStartDate + " " + value );
                                if ( date.getTime() >= System.currentTimeMillis() ) {
                                    valid = true;
                                } else {
                                    valid = false;
                                }
                            } catch (Exception e) {
                                valid = false;
                            }
                            if ( valid == false ) {
                                String err = mCreateCardView.getViewResources().getString( GlobalHelper.getResourceIdByName( "string" , "ApptDateErrMsg" ) );
                                if ( errorMsg.indexOf( err ) == -1 ) {
                                    if ( errorMsg.length() > 0 ) {
                                        errorMsg += "\n";
                                    }
                                    errorMsg += err;
                                }
                            }
                        }
                        // EndDate is compared with the remembered start date and EndTime with the
                        // remembered start time, both parsed with the end element's pattern; a
                        // start after the end adds a message, while a parse error is only logged.
                        if ( eachNewElementCardGroup.getProtoElement().getName().equals("EndDate")
                                || eachNewElementCardGroup.getProtoElement().getName().equals( "EndTime" ) ) {
                            SimpleDateFormat formatter = new SimpleDateFormat( eachNewElementCardGroup.getProtoElement().getPattern() );
                            Date enddate = null;
                            Date startdate = null;
                            try {
                                boolean isDate = eachNewElementCardGroup.getProtoElement().getName().equals("EndDate");
                                enddate = formatter.parse( newCardElement.getValue() );
                                startdate = formatter.parse( isDate ? mAapptStartDate : mApptStartTime );
                                if( startdate.after( enddate ) ) {
                                    if( errorMsg.length() > 0 ) {
                                        errorMsg += "\n";
                                    }
                                    if(isDate) {
                                        errorMsg += mCreateCardView.getViewResources().getString( GlobalHelper.getResourceIdByName( "string" , "StartDateApptErrMsg" ) );
                                    } else {
                                        errorMsg += mCreateCardView.getViewResources().getString( GlobalHelper.getResourceIdByName( "string" , "StartTimeApptErrMsg" ) );
                                    }
                                }
                            } catch (ParseException e) {
                                Log.e(getClass().getSimpleName(), "Error parsing Appointment date or time:" + startdate + "/" + enddate, e);
                            }
                        }
                    }
                }
            }
        }

        // Without a draft flag, any collected message stops the save.
        if ( !pIsDraft && !errorMsg.equals("") ) {
            mCreateCardView.showError(errorMsg);
        } else if (pIsDraft) {
            try {
                // A new draft is the single card in the list and gets these delivery and update
                // flags before it is stored; in edit mode every collected card is stored as a
                // draft update.
                if (mIsCreating) {
                    Card cd = CollectorCardsList.get(0);
                    cd.setNoEmail(true);
                    cd.setNoFax(true);
                    cd.setNoSms(true);
                    cd.setUpdatable(true);
                    cd.setMobileRemove(true);
                    cd.setValidated(mIsValidated);
                    GlobalHelper.getVaultClient().createDraftDocument(cd);
                } else {
                    for (Card c : CollectorCardsList) {
                        c.setValidated(mIsValidated);
                        GlobalHelper.getVaultClient().updateDraftDocument(c);
                    }
                }

            } catch (Exception e) {
                Log.e( getClass().getSimpleName(), "Error saving draft: " , e );
                mCreateCardView.showError( e.toString() );
            }
        } else {
            // A final save marks the form validated, shows progress and hands the collected cards
            // to a background thread; isRunning() reports on that thread.
            mIsValidated = true;
            UIHelper.showProgress( (Activity) mCreateCardView, GlobalHelper.getResourceIdByName( "string" , "VaultLabel6" ), GlobalHelper.getResourceIdByName( "string" , "VaultLabel7" ));
            mThread = new CreateDocumentThread( (IWalletCallback) mCreateCardView , mIsCreating , mProto , CollectorCardsList , context );
            mThread.start();
        }
    }

    /**
     * Sets only the MIME type, encoding and file name, taken from the view's tag; the value of the
     * file element is not set here.
     */
    private void submitFile(CardElement pCollectorElement,
                            Card pCollectorCard,
                            NewElementCardView pEachNewElementCardView,
                            DatasetElement pPrototypeElement) {
        pCollectorElement.setMimeType("image-jpeg");
        pCollectorElement.setFileName(pEachNewElementCardView.getTag());
        pCollectorElement.setEncoding("base64");
    }


    /**
     * Copies the EditText text; for prototypes of info type 1, 5 or 7 it also remembers StartDate
     * with its pattern and StartTime/Time for the cross-field checks that follow in submitCard.
     */
    private void submitAllOther(CardElement pCollectorElement,
                                Card pCollectorCard,
                                NewElementCardView pEachNewElementCardView,
                                DatasetElement pPrototypeElement, NewElementCardGroup pEachNewElementCardGroup) {
        pCollectorElement
                .setValue( ( (EditText) pEachNewElementCardView.getNewValue() )
                        .getText()
                        .toString() );
        if ( mProto.getInfoType() == 1 || mProto.getInfoType() == 7 || mProto.getInfoType() == 5) {
            if (pPrototypeElement.getName().equals( "StartDate" ) ) {
                mAapptStartDate = pCollectorElement.getValue();
                mApptStartDatePattern = pEachNewElementCardGroup.getProtoElement().getPattern();
            } else if ( pPrototypeElement.getName().equals( "StartTime" ) ||
                        pPrototypeElement.getName().equals( "Time" ) ) {
                mApptStartTime = pCollectorElement.getValue();
            }
        }
    }

    // Multi-choice values are not collected.
    private void submitMultiChoice(CardElement pCollectorElement,
                                   Card pCollectorCard,
                                   NewElementCardView pEachNewElementCardView,
                                   DatasetElement pPrototypeElement) {
    }

    /**
     * Finds the sub-view whose id equals the group's checked id; when nothing is checked no button
     * matches and the value stays as it was.
     */
    private void submitRadiobox(CardElement pCollectorElement,
                                Card pCollectorCard,
                                NewElementCardView pEachNewElementCardView,
                                DatasetElement pPrototypeElement) {
        // Type 0 is treated as a simple list, whose value is the button text; any other type
        // stores the default value of the child whose display name matches that text, plus one
        // child element for it.
        boolean isDataListSimple = pPrototypeElement.getType() == 0;

        RadioButton selectedRadioButton;
        RadioGroup selectedRadioGroup = ((RadioGroup)pEachNewElementCardView.getNewValue());
        for ( int index=0 ; index<pEachNewElementCardView.getSubViews().length ; index++ ) {
            selectedRadioButton = (RadioButton) pEachNewElementCardView.getSubViews()[ index ];
            if ( selectedRadioButton.getId() == selectedRadioGroup.getCheckedRadioButtonId() ) {
                if ( isDataListSimple ) {
                    pCollectorElement.setValue( selectedRadioButton.getText().toString() );
                } else {
                    DatasetElement elm = getComplexListValueByDisplayName( pPrototypeElement , selectedRadioButton.getText().toString() );
                    if ( elm != null ) {
                        pCollectorElement.setValue(elm.getDefaultValue());
                        CardElement cardElement = new CardElement();
                        cardElement.setPrototypeElementUid( elm.getUid() );
                        cardElement.setDisplayName( elm.getDisplayName() );
                        cardElement.setValue( elm.getDefaultValue() );
                        pCollectorElement.getElements().clear();
                        pCollectorElement.getElements().add( cardElement );
                    }
                }
                break;
            }
        }
    }


    /**
     * Free lists let the user type: a simple one takes the EditText text, while a complex one
     * picks the child at the extra spinner's position and uses typed text when that child is free
     * text, or its default value when not.
     */
    private void submitList(CardElement pCollectorElement,
                            Card pCollectorCard,
                            NewElementCardView pEachNewElementCardView,
                            DatasetElement pPrototypeElement) {
        boolean isFreeList = pPrototypeElement.isFreeList();
        boolean isDataListSimple = pPrototypeElement.getType() == 0;
        if ( isFreeList ) {
            if ( isDataListSimple ) {
                pCollectorElement
                        .setValue( ( (EditText) pEachNewElementCardView.getNewValue() ).getText().toString() );
            } else {
                Spinner spinner = (Spinner) pEachNewElementCardView.getExtraNewValue();
                int position = spinner.getSelectedItemPosition();
                // Positions outside the child list, including -1 for no selection, leave the
                // element unchanged.
                if ( position >= 0 && position < pPrototypeElement.getElements().size() ) {
                    DatasetElement elemet = pPrototypeElement.getElements().get( position );
                    if ( elemet != null ) {
                        String elementValue;
                        if ( elemet.isFreeText() ) {
                            elementValue = ( (EditText) pEachNewElementCardView.getNewValue() ).getText().toString();
                        } else {
                            elementValue = elemet.getDefaultValue();
                        }

                        pCollectorElement.setValue( elementValue );
                        CardElement cardElement = new CardElement();
                        cardElement.setPrototypeElementUid( elemet.getUid() );
                        // In this branch the child's display name is set to the chosen value, not
                        // to the child's own display name.
                        cardElement.setDisplayName( elementValue );
                        cardElement.setValue( elementValue );
                        pCollectorElement.getElements().clear();
                        pCollectorElement.getElements().add( cardElement );
                    }
                }
            }
        } else {
            // Fixed lists take the spinner's selected text; complex ones swap it for the default
            // value of the child with that display name and keep a single child element.
            Spinner spinner = (Spinner) pEachNewElementCardView.getNewValue();
            pCollectorElement.setValue( spinner.getSelectedItem().toString() );
            if ( !isDataListSimple ) {
                DatasetElement elemet = getComplexListValueByDisplayName( pPrototypeElement , pCollectorElement.getValue() );
                if ( elemet != null ) {
                    pCollectorElement.setValue(elemet.getDefaultValue());
                    CardElement cardElement = new CardElement();
                    cardElement.setPrototypeElementUid( elemet.getUid() );
                    cardElement.setDisplayName( elemet.getDisplayName() );
                    cardElement.setValue( elemet.getDefaultValue() );
                    pCollectorElement.getElements().clear();
                    pCollectorElement.getElements().add( cardElement );
                }
            }
        }
    }

    /**
     * Takes the TextView text as the value and, for info type 3 or 7 with element "Name", also
     * sets it as the nickname of CollectorCard in create mode or of the target card in edit mode.
     */
    private void submitDrugList(CardElement pCollectorElement,
                                Card pCollectorCard,
                                NewElementCardView pEachNewElementCardView,
                                DatasetElement pPrototypeElement) {

        pCollectorElement.setValue(((TextView) pEachNewElementCardView.getNewValue()).getText().toString());

        if((mProto.getInfoType() == 3 ||
            mProto.getInfoType() == 7)
                && pPrototypeElement.getName().equals("Name")) {
            if(mIsCreating) {
                CollectorCard.setNickname( processStringToNickname(pCollectorElement.getValue()) );
            }
            else {
                pCollectorCard.setNickname( processStringToNickname(pCollectorElement.getValue()) );
            }
        }
    }

    /**
     * Applies the same frequency and occurs rules the visibility handlers use, so skipped groups
     * are left out of the saved card; field type 7 is always skipped, whatever the other rules
     * said.
     */
    private boolean skip( DatasetElement pProtoElement ) {
        boolean result = false;
        // Only the "<frequency>Repeat" group is kept, so with "Weekly" selected "WeeklyRepeat"
        // stays and "DailyRepeat" is skipped.
        if ( pProtoElement.getName().endsWith( "Repeat" ) ) {
            if ( (mSelectedFrequency + "Repeat").equals( pProtoElement.getName() ) == false ) {
                result = true;
            }
        } else if ( pProtoElement.getName().equals( "DaysInWeek" ) ) {
            if ( "Once".equals( mSelectedFrequency ) ||
                 "Hourly".equals( mSelectedFrequency ) ||
                 "Daily".equals( mSelectedFrequency ) ||
                 "Monthly".equals( mSelectedFrequency ) ||
                 "Annually".equals( mSelectedFrequency ) ) {
                result = true;
            }
        } else if ( pProtoElement.getName().equals( "DaysInMonth" ) ) {
            if ( "Once".equals( mSelectedFrequency ) ||
                 "Hourly".equals( mSelectedFrequency ) ||
                 "Daily".equals( mSelectedFrequency ) ||
                 "Weekly".equals( mSelectedFrequency ) ) {
                result = true;
            }
        } else if ( pProtoElement.getName().equals( "WeeksInMonth" ) ) {
            if ( "Once".equals( mSelectedFrequency ) ||
                 "Hourly".equals( mSelectedFrequency ) ||
                 "Daily".equals( mSelectedFrequency ) ||
                 "Weekly".equals( mSelectedFrequency ) ) {
                result = true;
            }
        } else if ( pProtoElement.getName().equals( "MonthsInYear" ) ) {
            if ( "Once".equals( mSelectedFrequency ) ||
                 "Hourly".equals( mSelectedFrequency ) ||
                 "Daily".equals( mSelectedFrequency ) ||
                 "Weekly".equals( mSelectedFrequency ) ||
                 "BiWeekly".equals( mSelectedFrequency ) ) {
                result = true;
            }
        } else if ( pProtoElement.getName().equals( "EndDate" ) ) {
            if ( "Once".equals( mSelectedFrequency ) ) {
                result = true;
            }
        }

        // Appointment
        if ( mProto.getInfoType() == 5 ) {
            if ( pProtoElement.getName().equals( "StartTime" ) ) {
                if ( !"Hourly".equals( mSelectedFrequency ) ) {
                    result = true;
                }
            } else if ( pProtoElement.getName().equals( "TimeInDay" ) ) {
                if ( "Hourly".equals( mSelectedFrequency ) ) {
                    result = true;
                }
            }
        }

        // Drug Refills
        if ( mProto.getInfoType() == 3 ||
             mProto.getInfoType() == 7 ) {
            if ( pProtoElement.getName().equals( "Time2" ) ) {
                if ( mSelectedOccurs < 1 ) {
                    result = true;
                }
            } else if ( pProtoElement.getName().equals( "Time3" ) ) {
                if ( mSelectedOccurs < 2 ) {
                    result = true;
                }
            } else if ( pProtoElement.getName().equals( "Time4" ) ) {
                if ( mSelectedOccurs < 3 ) {
                    result = true;
                }
            } else if ( pProtoElement.getName().equals( "Time5" ) ) {
                if ( mSelectedOccurs < 4 ) {
                    result = true;
                }
            } else if ( pProtoElement.getName().equals( "Time6" ) ) {
                if ( mSelectedOccurs < 5 ) {
                    result = true;
                }
            }
        }

        if(pProtoElement.getFieldType() == 7) {
            result = true;
        }

        return result;
    }

    /**
     * True as soon as one top-level prototype element has a non-empty description, which is what
     * makeHelpDialog lists.
     */
    public boolean hasHelpInfo() {
        boolean result = false;
        for ( DatasetElement elmt : mProto.getElements() ) {
            if ( !elmt.getDescription().equals( "" ) ) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Records the frequency for skip() and shows or hides the dependent groups; field type 7
     * groups are always hidden, and groups not named by a rule keep their visibility.
     */
    public void processFrequencyChange( String pFrequency ) {
        mSelectedFrequency = pFrequency;
        for ( NewElementCardGroup eachNewElementCardGroup : mCreateCardView.getNewElementCardGroupList() ) {
            DatasetElement protoElement = eachNewElementCardGroup.getProtoElement();
            if ( protoElement.getFieldType() == 7 ) {
                eachNewElementCardGroup.setVisibility( View.GONE );
                continue;
            }
            if ( protoElement.getName().endsWith( "Repeat" ) ) {
                if ( (pFrequency + "Repeat").equals( protoElement.getName() ) ) {
                    eachNewElementCardGroup.setVisibility( View.VISIBLE );
                } else {
                    eachNewElementCardGroup.setVisibility( View.GONE );
                }
            } else if ( protoElement.getName().equals( "DaysInWeek" ) ) {
                // Unlike skip(), visibility shows DaysInWeek only for "Weekly".
                if ( "Weekly".equals( pFrequency ) ) {
                    eachNewElementCardGroup.setVisibility( View.VISIBLE );
                } else {
                    eachNewElementCardGroup.setVisibility( View.GONE );
                }
            } else if ( protoElement.getName().equals( "DaysInMonth" ) ) {
                if ( "Once".equals( pFrequency ) ||
                     "Hourly".equals( pFrequency ) ||
                     "Daily".equals( pFrequency ) ||
                     "Weekly".equals( pFrequency ) ) {
                    eachNewElementCardGroup.setVisibility( View.GONE );
                } else {
                    eachNewElementCardGroup.setVisibility( View.VISIBLE );
                }
            } else if ( protoElement.getName().equals( "WeeksInMonth" ) ) {
                if ( "Once".equals( pFrequency ) ||
                     "Hourly".equals( pFrequency ) ||
                     "Daily".equals( pFrequency ) ||
                     "Weekly".equals( pFrequency ) ) {
                    eachNewElementCardGroup.setVisibility( View.GONE );
                } else {
                    eachNewElementCardGroup.setVisibility( View.VISIBLE );
                }
            } else if ( protoElement.getName().equals( "MonthsInYear" ) ) {
                if ( "Once".equals( pFrequency ) ||
                     "Hourly".equals( pFrequency ) ||
                     "Daily".equals( pFrequency ) ||
                     "Weekly".equals( pFrequency ) ||
                     "BiWeekly".equals( pFrequency ) ) {
                    eachNewElementCardGroup.setVisibility( View.GONE );
                } else {
                    eachNewElementCardGroup.setVisibility( View.VISIBLE );
                }
            } else if ( protoElement.getName().equals( "EndDate" ) ) {
                if ( "Once".equals( pFrequency ) ) {
                    eachNewElementCardGroup.setVisibility( View.GONE );
                } else {
                    eachNewElementCardGroup.setVisibility( View.VISIBLE );
                }
            }

            // Appointment
            if(mProto.getInfoType() == 5) {
                if ( protoElement.getName().equals( "StartTime" ) ) {
                    if ( "Hourly".equals( mSelectedFrequency ) ) {
                        eachNewElementCardGroup.setVisibility( View.VISIBLE );
                    } else {
                        eachNewElementCardGroup.setVisibility( View.GONE );
                    }
                } else if ( protoElement.getName().equals( "TimeInDay" ) ) {
                    if ( "Hourly".equals( mSelectedFrequency ) ) {
                        eachNewElementCardGroup.setVisibility( View.GONE );
                    } else {
                        eachNewElementCardGroup.setVisibility( View.VISIBLE );
                    }
                }
            }
        }
    }

    /**
     * Records the occurs count for skip() and shows TimeN only when the count is at least N-1, and
     * only for prototypes of info type 3 or 7.
     */
    public void processOccursChange( int pOccurs ) {
        mSelectedOccurs = pOccurs;
        for ( NewElementCardGroup eachNewElementCardGroup : mCreateCardView.getNewElementCardGroupList() ) {
            DatasetElement protoElement = eachNewElementCardGroup.getProtoElement();
            // Drug Refills
            if( mProto.getInfoType() == 3 ||
                mProto.getInfoType() == 7 ) {
                if ( protoElement.getName().equals( "Time2" ) ) {
                    if ( mSelectedOccurs < 1 ) {
                        eachNewElementCardGroup.setVisibility( View.GONE );
                    } else {
                        eachNewElementCardGroup.setVisibility( View.VISIBLE );
                    }
                } else if ( protoElement.getName().equals( "Time3" ) ) {
                    if ( mSelectedOccurs < 2 ) {
                        eachNewElementCardGroup.setVisibility( View.GONE );
                    } else {
                        eachNewElementCardGroup.setVisibility( View.VISIBLE );
                    }
                } else if ( protoElement.getName().equals( "Time4" ) ) {
                    if ( mSelectedOccurs < 3 ) {
                        eachNewElementCardGroup.setVisibility( View.GONE );
                    } else {
                        eachNewElementCardGroup.setVisibility( View.VISIBLE );
                    }
                } else if ( protoElement.getName().equals( "Time5" ) ) {
                    if ( mSelectedOccurs < 4 ) {
                        eachNewElementCardGroup.setVisibility( View.GONE );
                    } else {
                        eachNewElementCardGroup.setVisibility( View.VISIBLE );
                    }
                } else if ( protoElement.getName().equals( "Time6" ) ) {
                    if ( mSelectedOccurs < 5 ) {
                        eachNewElementCardGroup.setVisibility( View.GONE );
                    } else {
                        eachNewElementCardGroup.setVisibility( View.VISIBLE );
                    }
                }
            }
        }
    }

    /**
     * DaysBetweenRefills and RefillNotification are shown only for a positive refill count; zero
     * or a negative count hides both.
     */
    public void processRefillsNumber(int pRefillsNumber) {
        for ( NewElementCardGroup eachNewElementCardGroup : mCreateCardView.getNewElementCardGroupList() ) {
            if ( eachNewElementCardGroup.getProtoElement().getName().equals("DaysBetweenRefills") ) {
                if ( pRefillsNumber > 0 ) {
                    eachNewElementCardGroup.setVisibility( View.VISIBLE );
                } else {
                    eachNewElementCardGroup.setVisibility( View.GONE );
                }
            } else if ( eachNewElementCardGroup.getProtoElement().getName().equals("RefillNotification") ) {
                if ( pRefillsNumber > 0 ) {
                    eachNewElementCardGroup.setVisibility( View.VISIBLE );
                } else {
                    eachNewElementCardGroup.setVisibility( View.GONE );
                }
            }
        }
    }

    /**
     * The title is the prototype's display name, or its name when empty, followed by the help
     * label; the message lists each described element as "Name:\ndescription", with entries
     * separated by a blank line.
     */
    public Dialog makeHelpDialog() {
        String title;
        title = ( mProto.getDisplayName().equals( "" ) ? mProto.getName() : mProto.getDisplayName() ) ;
        title += " " +
        mCreateCardView.getViewResources().getString( GlobalHelper.getResourceIdByName( "string" , "LabelHelp" ) );

        String errMsg = "";
        for ( DatasetElement elmt : mProto.getElements() ) {
            if ( !elmt.getDescription().equals( "" ) ) {
                if ( !errMsg.equals( "" ) ) errMsg += "\n\n";
                errMsg += ( elmt.getDisplayName().equals( "" ) ? elmt.getName() : elmt.getDisplayName() );
                errMsg += ":\n";
                errMsg += elmt.getDescription();
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder( (Context) mCreateCardView );
        builder.setTitle( title ).setMessage( errMsg );
        return builder.create();
    }

    /**
     * Searches depth first, checking each element before its children, and returns the first
     * element with the given uid, or null when there is none or the list is null.
     */
    public static DatasetElement findProtoElement( List<DatasetElement> pList , String pProtoElementUid ) {
        if ( pList != null ) {
            DatasetElement elmt;
            for ( DatasetElement eachProtoElement : pList ) {
                if ( eachProtoElement.getUid().equals( pProtoElementUid ) ) {
                    elmt = eachProtoElement;
                    return elmt;
                }
                elmt = findProtoElement( eachProtoElement.getElements() , pProtoElementUid );
                if ( elmt != null ) {
                    return elmt;
                }
            }
        }
        return null;
    }

    /**
     * Without a tab the name is returned unchanged; with one it is cut before the last '(' or,
     * when there is none, before the last tab, so "Aspirin (100mg)" followed by a tab gives
     * "Aspirin " with its trailing space kept.
     */
    private String processDrugName( String pName ) {
        String name;
        int idx;

        int i = pName.lastIndexOf(9); // 9 - tab
        if(i == -1) {
            name = pName;
        }
        else {
            int j = pName.lastIndexOf(40); // '('
            idx = j;
            if(idx == -1) {
                idx = i;
            }
            name = pName.substring(0, idx);
        }

        return name;
    }

    /**
     * Returns the first direct child whose display name equals the given text, or null; nested
     * children are not searched.
     */
    private DatasetElement getComplexListValueByDisplayName( DatasetElement pProto , String pDisplayName ) {
        DatasetElement result = null;
        for (DatasetElement ce : pProto.getElements()) {
            if ( pDisplayName.equals( ce.getDisplayName() ) ) {
                result = ce;
                break;
            }
        }

        return result;
    }

    private String processStringToNickname( String pData ) {
        return pData;
    }

    /**
     * True for info types 1, 3, 5 and 7, the same types whose date, time or occurrence rules are
     * used in this presenter.
     */
    public boolean isShowProgress() {
        return mProto.getInfoType() == 5 ||
               mProto.getInfoType() == 3 ||
               mProto.getInfoType() == 7 ||
               mProto.getInfoType() == 1;
    }

    public boolean isPrescription() {
        return mProto.getInfoType() == 7;
    }

    public boolean isP2PMessage() {
        return mProto.getInfoType() == 10;
    }

    public boolean isMessage() {
        return mProto.getInfoType() == 4;
    }

}
