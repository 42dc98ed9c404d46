/*
 * Exposes the vault's categories, prototypes, cards, key-value storage, token and scheduled local
 * notifications to JavaScript in a WebView, and turns results into JSON strings. Vault access goes
 * through the VaultClient given to the constructor; getFileContents uses
 * GlobalHelper.getVaultClient() instead. Datagroup and dataset lookups are scoped to the stored
 * user uid. Results pass through getResponse or one of the getError overloads, which wrap them in
 * a ResponseModel and serialize it with the shared Gson instance. Many read paths swallow vault
 * failures and reply with null data, while write paths report DvException details as errors. Card
 * methods take uids; document methods resolve datagroups and datasets by exact name and accept
 * either a card uid or an id stored inside the card's data.
 */
package com.ralrador.android.vcapi;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.google.gson.Gson;
import com.ralrador.android.client.AppInfoHelper;
import com.ralrador.android.client.Configuration;
import com.ralrador.android.client.DvException;
import com.ralrador.android.client.GlobalHelper;
import com.ralrador.android.client.SecurityHelper;
import com.ralrador.android.client.VaultClient;
import com.ralrador.android.client.VaultScheduleManager;
import com.ralrador.android.client.cardhelper.CardHelper;
import com.ralrador.android.client.model.Card;
import com.ralrador.android.client.model.CardElement;
import com.ralrador.android.client.model.Datagroup;
import com.ralrador.android.client.model.Dataset;
import com.ralrador.android.client.model.DatasetElement;
import com.ralrador.android.client.model.Schedule;
import com.ralrador.android.client.model.User;
import com.ralrador.android.vcapi.model.CardModel;
import com.ralrador.android.vcapi.model.CategoryModel;
import com.ralrador.android.vcapi.model.DocumentModel;
import com.ralrador.android.vcapi.model.ErrorModel;
import com.ralrador.android.vcapi.model.LocalNotificationModel;
import com.ralrador.android.vcapi.model.PrototypeModel;
import com.ralrador.android.vcapi.model.ResponseModel;
import com.ralrador.android.vcapi.model.UserModel;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class VaultClientJS
{
  /**
   * Error codes passed to getError(int); getMessageForError supplies their text.
   */
  private static final int HTML_BRIDGE_ERR_WRONG_DATASET = 7;
  private static final int HTML_BRIDGE_ERR_WRONG_CONTEXT = 8;
  /**
   * Every vault read and write goes through this client, except in getFileContents.
   */
  private VaultClient mVaultClient = null;
  /**
   * The user whose datagroups and datasets are listed, and whose uid is stamped on newly created
   * cards.
   */
  private String mUserUid = null;
  /**
   * Used to build VaultScheduleManager instances and to read app info for synchronization.
   */
  private Context mContext = null;
  private final Configuration mConfiguration;
  /**
   * One Gson instance builds the JSON envelopes returned to the page. It also turns models into
   * JSON text that the criteria filters parse into trees.
   */
  private Gson mGson = null;
  public VaultClientJS(VaultClient pVaultClient, String pUserUid, Context pContext, Configuration pConfiguration)
  {
    mVaultClient = pVaultClient;
    mConfiguration = pConfiguration;
    mUserUid = pUserUid;
    mContext = pContext;
    mGson = new Gson();
  }

  /**
   * Returns the category whose uid matches case-insensitively. Only the first matching uid is
   * examined. An unknown uid, a failed datagroup fetch, or a match that holds any dataset of info
   * type 11 all give null data.
   */
  @JavascriptInterface
  public String getCategory(String CategoryUID)
  {
    String result = getResponse(null);
    List<Datagroup> categories = null;
    try 
    {
      categories = mVaultClient.getDatagroups(mUserUid);
    } 
    catch (DvException e) 
    {
      categories = new ArrayList<Datagroup>();
    }
    
    boolean skip = false;
    CategoryModel categoryJSON = null;
    for(Datagroup eachCategory : categories)
    {
      if(eachCategory.getUid().equalsIgnoreCase(CategoryUID))
      {
        List<Dataset> prototypes = null;
        try 
        {
          prototypes = mVaultClient.getDatasets(mUserUid, eachCategory.getUid());
        } 
        catch (DvException e)
        {
          prototypes = new ArrayList<Dataset>();
        }
        for(Dataset eachPrototype : prototypes)
        {
          // The categories hidden here are exactly the ones getApplicationConfigurations reports
          // as application names.
          if(eachPrototype.getInfoType() == 11)
          {
            skip = true;
            break;
          }
        }
        // Breaking here leaves categoryJSON null, so the reply carries null data, just as it does
        // for an unknown uid.
        if(skip == true)
          break;
        
        categoryJSON = new CategoryModel();
        categoryJSON.setDescription(eachCategory.getDescription());
        categoryJSON.setDisplayName(eachCategory.getDisplayName());
        categoryJSON.setId(eachCategory.getUid());
        categoryJSON.setName(eachCategory.getName());
        break;
      }
    }
    result = getResponse(categoryJSON);
    return result;
  }
  
  /**
   * Lists every category with no dataset of info type 11, fetching each category's datasets
   * separately. If that fetch fails, the category is treated as having no datasets and is still
   * listed.
   */
  @JavascriptInterface
  public String getCategories()
  {
    String result = getResponse(null);
    List<Datagroup> categories = null;
    try 
    {
      categories = mVaultClient.getDatagroups(mUserUid);
    } 
    catch (DvException e) 
    {
      categories = new ArrayList<Datagroup>();
    }
    
    List<CategoryModel> categoriesJSON = new ArrayList<CategoryModel>();
    boolean skip = false;
    for(Datagroup eachCategory : categories)
    {
      List<Dataset> prototypes = null;
      try 
      {
        prototypes = mVaultClient.getDatasets(mUserUid, eachCategory.getUid());
      } 
      catch (DvException e)
      {
        prototypes = new ArrayList<Dataset>();
      }
      for(Dataset eachPrototype : prototypes)
      {
        if(eachPrototype.getInfoType() == 11)
        {
          skip = true;
          break;
        }
      }
      if(skip == true)
      {
        // Reset so the flag found for one category does not hide the categories after it.
        skip = false;
        continue;
      }
      
      CategoryModel categoryJSON = new CategoryModel();
      categoryJSON.setDescription(eachCategory.getDescription());
      categoryJSON.setDisplayName(eachCategory.getDisplayName());
      categoryJSON.setId(eachCategory.getUid());
      categoryJSON.setName(eachCategory.getName());
      
      categoriesJSON.add(categoryJSON);
    }
    // An empty list is reported as null data, not as an empty array.
    if(categoriesJSON.size() > 0)
      result = getResponse(categoriesJSON);
    
    return result;
  }
  
  /**
   * Looks the dataset up directly by uid. A failed lookup, an unknown uid and a dataset of info
   * type 11 all produce null data.
   */
  @JavascriptInterface
  public String getPrototype(String PrototypeUID)
  {
    String result = getResponse(null);
    Dataset prototype = null;
    try 
    {
      prototype = mVaultClient.getDatasetByUid(PrototypeUID);
    } 
    catch (DvException e)
    {
          
    }
    if(prototype == null || prototype.getInfoType() == 11)
      return result;
    
    PrototypeModel prototypeModel = new PrototypeModel();
    prototypeModel.setCategoryId(prototype.getCategoryUid());
    prototypeModel.setDescription(prototype.getDescription());
    prototypeModel.setDisplayName(prototype.getDisplayName());
    prototypeModel.setId(prototype.getUid());
    prototypeModel.setName(prototype.getName());
    result = getResponse(prototypeModel);
    return result;
  }
  
  /**
   * Collects datasets across all of the user's categories and skips null entries. Unlike
   * getPrototype and getPrototypesOfCategory, no info-type filter is applied, so datasets of info
   * type 11 appear here too.
   */
  @JavascriptInterface
  public String getPrototypes()
  {
    String result = getResponse(null);
    List<PrototypeModel> prototypesJSON = new ArrayList<PrototypeModel>();
    List<Datagroup> categories = null;
    try 
    {
      categories = mVaultClient.getDatagroups(mUserUid);
    } 
    catch (DvException e) 
    {
      categories = new ArrayList<Datagroup>();
    }
      
    for(Datagroup eachCategory : categories)
    {
      List<Dataset> prototypes = null;
      try 
      {
        prototypes = mVaultClient.getDatasets(mUserUid, eachCategory.getUid());
      } 
      catch (DvException e)
      {
        prototypes = new ArrayList<Dataset>();
      }
      for(Dataset eachPrototype : prototypes)
      {
        if(eachPrototype == null)
          continue;
        PrototypeModel prototypeModel = new PrototypeModel();
        prototypeModel.setCategoryId(eachPrototype.getCategoryUid());
        prototypeModel.setDescription(eachPrototype.getDescription());
        prototypeModel.setDisplayName(eachPrototype.getDisplayName());
        prototypeModel.setId(eachPrototype.getUid());
        prototypeModel.setName(eachPrototype.getName());
        
        prototypesJSON.add(prototypeModel);
      }
    }
    
    if(prototypesJSON.size() > 0)
      result = getResponse(prototypesJSON);
    return result;
  }
  
  /**
   * Uses the same lookup as getCategory: the first category whose uid matches case-insensitively.
   * If any of its datasets has info type 11, the reply is null data instead of a list.
   */
  @JavascriptInterface
  public String getPrototypesOfCategory(String CategoryUID)
  {
    String result = getResponse(null);
    List<PrototypeModel> prototypesJSON = new ArrayList<PrototypeModel>();
    List<Datagroup> categories = null;
    try 
    {
      categories = mVaultClient.getDatagroups(mUserUid);
    } 
    catch (DvException e) 
    {
      categories = new ArrayList<Datagroup>();
    }
    boolean skip = false;
    for(Datagroup eachCategory : categories)
    {
      if(eachCategory.getUid().equalsIgnoreCase(CategoryUID))
      {
        List<Dataset> prototypes = null;
        try 
        {
          prototypes = mVaultClient.getDatasets(mUserUid, eachCategory.getUid());
        } 
        catch (DvException e)
        {
          prototypes = new ArrayList<Dataset>();
        }
        // This scan runs before any model is built, so a hidden category contributes nothing
        // rather than a partial list.
        for(Dataset eachPrototype : prototypes)
        {
          if(eachPrototype.getInfoType() == 11)
          {
            skip = true;
            break;
          }
        }
        if(skip == true)
          break;
        
        for(Dataset eachPrototype : prototypes)
        {
          if(eachPrototype == null)
            continue;
          
          PrototypeModel prototypeModel = new PrototypeModel();
          prototypeModel.setCategoryId(eachPrototype.getCategoryUid());
          prototypeModel.setDescription(eachPrototype.getDescription());
          prototypeModel.setDisplayName(eachPrototype.getDisplayName());
          prototypeModel.setId(eachPrototype.getUid());
          prototypeModel.setName(eachPrototype.getName());
          
          prototypesJSON.add(prototypeModel);
        }
        
        break;
      }
    }
    
    if(prototypesJSON.size() > 0)
      result = getResponse(prototypesJSON);
    
    return result;
  }
  
  /**
   * Fetches the card by uid through getDocument. A DvException and a missing card both yield null
   * data.
   */
  @JavascriptInterface
  public String getCard(String CardUID)
  {
    String result = getResponse(null);
    Card card = null;
    try 
    {
      card = mVaultClient.getDocument(CardUID);
    } 
    catch (DvException e)
    {
      
    }
    if(card != null)
    {
      CardModel cardModel = getCardJSON(card);
      result = getResponse(cardModel);
    }
    return result;
  }
  
  /**
   * Maps a Card to the CardModel sent to the page, taking the data field from
   * CardHelper.getCardData. getCardsByCriteria serializes this same model for matching, so the
   * JSON names Gson gives these fields decide which dotted paths can match.
   */
  private CardModel getCardJSON(Card card)
  {
    CardModel cardModel = new CardModel();
    cardModel.setCategoryId(card.getCategoryUid());
    cardModel.setData(CardHelper.getCardData(card));
    cardModel.setId(card.getUid());
    cardModel.setMetainfo(card.getMetaInfo());
    cardModel.setNickname(card.getNickname());
    cardModel.setPrototypeId(card.getPrototypeUid());
    cardModel.setLastAccessDate(card.getLastAccess());
    return cardModel;
  }
  
  /**
   * Returns every card from getAllDocuments and applies no filter of its own. The reply is null
   * data when there are no cards or the fetch fails.
   */
  @JavascriptInterface
  public String getCards()
  {
    String result = getResponse(null);
    List<Card> cards = null;
    try
    {
      cards = mVaultClient.getAllDocuments();
    } 
    catch (DvException e)
    {
      cards = new ArrayList<Card>();
    }
    List<CardModel> cardsJSON = new ArrayList<CardModel>(); 
    for(Card eachCard : cards)
    {
      cardsJSON.add(getCardJSON(eachCard));
    }
    
    if(cardsJSON.size() > 0)
      result = getResponse(cardsJSON);
    return result; 
  }
  
  /**
   * criteriaString is a JSON object. Its categoryId and prototypeId entries first filter cards by
   * exact uid. Every other key is a dotted path into the serialized CardModel; the keys are
   * applied in turn, so a card must match all of them. For example,
   * {"prototypeId":"P1","data.id":5} keeps cards of prototype P1 whose data, read as JSON, has id
   * 5 or "5". Criteria that fail to parse leave all cards unfiltered.
   */
  @JavascriptInterface
  public String getCardsByCriteria(String criteriaString)
  {
    String categoryUid = null;
    String prototypeUid = null;
    Log.d("VaultBridge", "criteria: " + criteriaString);
    JSONObject criteriaJSON = null;
    try
    {
      // A parse failure is swallowed here. So is a categoryId or prototypeId that is not a string,
      // since the cast throws. Any uid assigned before the failure still applies.
      criteriaJSON = new JSONObject(criteriaString);
      if(criteriaJSON.has("categoryId"))
        categoryUid = (String)criteriaJSON.get("categoryId");
      if(criteriaJSON.has("prototypeId"))
        prototypeUid = (String)criteriaJSON.get("prototypeId");
    }
    catch(Exception e)
    {
      
    }
    String result = getResponse(null);
    List<Card> cards = null;
    try
    {
      cards = mVaultClient.getAllDocuments();
    } 
    catch (DvException e)
    {
      cards = new ArrayList<Card>();
    }
    if(categoryUid != null)
    {
      List<Card> cardsNew = new ArrayList<Card>();
      for(Card eachCard : cards)
      {
        // Case-sensitive here, whereas getCardsOfCategory and getCardsOfPrototype compare with
        // equalsIgnoreCase.
        if(eachCard.getCategoryUid().equals(categoryUid))
          cardsNew.add(eachCard);
      }
      cards = cardsNew;
    }
    if(prototypeUid != null)
    {
      List<Card> cardsNew = new ArrayList<Card>();
      for(Card eachCard : cards)
      {
        if(eachCard.getPrototypeUid().equals(prototypeUid))
          cardsNew.add(eachCard);
      }
      cards = cardsNew;
    }
    
    List<CardModel> cardsJSON = new ArrayList<CardModel>(); 
    for(Card eachCard : cards)
    {
      cardsJSON.add(getCardJSON(eachCard));
    }
    
    // criteriaJSON is non-null whenever the string parsed, even if it held only uid keys. Those
    // keys are skipped below so they do not filter a second time.
    if((cardsJSON.size() > 0) && (criteriaJSON != null))
    {
      for(java.util.Iterator<?> i = criteriaJSON.keys(); i.hasNext();)
      {
        try
        {
          String key = (String)i.next();
          if(key.equals("categoryId") || key.equals("prototypeId"))
            continue;
          
          Object obj = criteriaJSON.get(key);
          // Only String and Integer criteria are compared. Booleans, nested objects, arrays, and
          // numbers that org.json parses as Long or Double are ignored; they exclude no cards.
          if(!(obj instanceof String) && !(obj instanceof Integer))
            continue;
        
          // Each key builds a fresh list from the cards that survived the previous keys. If none
          // match, cardsJSON becomes empty and later keys have nothing left to filter.
          List<CardModel> newCardsJSON = new ArrayList<CardModel>();
          String[] parts = key.split("\\.");
          for(CardModel eachCard : cardsJSON)
          {
            // Turning the model into a JSON tree lets a path such as data.id reach inside the data
            // field. At each step before the last, the walk descends into a nested object, or
            // parses a string value as a JSON object.
            String json = mGson.toJson(eachCard);
            Log.d("VaultBridge", "JSON: " + json);
            JSONObject cardJSONObject = new JSONObject(json);
            try
            {
              for(int k = 0; k < parts.length; k++)
              {
                String part = parts[k];
                // A missing path segment drops the card, because nothing is added for it.
                if(!cardJSONObject.has(part))
                  break;
              
                Object objNew = cardJSONObject.get(part);
                // Compares at the last segment. Mixed types are compared as numbers: criterion 5
                // against a stored "5" matches through Integer.valueOf. Criterion "abc" against a
                // stored 5 throws NumberFormatException, which is caught, and the card is dropped.
                if(k == (parts.length - 1))
                {
                  if((objNew instanceof String) && (obj instanceof String))
                  {
                    if(obj.equals((String)objNew))
                    {
                      newCardsJSON.add(eachCard);
                      break;
                    }
                  }
                  else if((objNew instanceof Integer) && (obj instanceof Integer))
                  {
                    if(((Integer)obj).compareTo((Integer)objNew) == 0)
                    {
                      newCardsJSON.add(eachCard);
                      break;
                    }
                  }
                  else if((objNew instanceof String) && (obj instanceof Integer))
                  {
                    try
                    {
                      if(((Integer)obj).compareTo(Integer.valueOf((String)objNew)) == 0)
                      {
                        newCardsJSON.add(eachCard);
                        break;
                      }
                    }
                    catch(NumberFormatException e)
                    {
                    }
                  }
                  else if((objNew instanceof Integer) && (obj instanceof String))
                  {
                    try
                    {
                      if(((Integer)objNew).compareTo(Integer.valueOf((String)obj)) == 0)
                      {
                        newCardsJSON.add(eachCard);
                        break;
                      }
                    }
                    catch(NumberFormatException e)
                    {
                    }
                  }
                }
                else
                {
                  // An intermediate value that is neither an object nor a string leaves
                  // cardJSONObject unchanged, so the next segment is looked up at the same level.
                  // A string that is not a JSON object throws here, and the catch below drops the
                  // card.
                  if(objNew instanceof JSONObject)
                    cardJSONObject = (JSONObject)objNew;
                  else if(objNew instanceof String)
                    cardJSONObject = new JSONObject((String)objNew);
                }
              }
            }
            catch(Exception e)
            {
            
            }
          }
          cardsJSON = newCardsJSON;
        }
        catch(Exception e)
        {
          
        }
      }
    }
    
    // As in the other list methods, an empty result gives null data.
    if(cardsJSON.size() > 0)
    {
      result = getResponse(cardsJSON);
      Log.d("VaultBridge", "result: " + result);
    }
    
    return result; 
  }
  
  /**
   * Filters all cards by case-insensitive category uid; the reply is null data when nothing
   * matches.
   */
  @JavascriptInterface
  public String getCardsOfCategory(String CategoryUID)
  {
    String result = getResponse(null);
    List<Card> cards = null;
    try
    {
      cards = mVaultClient.getAllDocuments();
    } 
    catch (DvException e)
    {
      cards = new ArrayList<Card>();
    }
    List<CardModel> cardsJSON = new ArrayList<CardModel>(); 
    for(Card eachCard : cards)
    {
      if(eachCard.getCategoryUid().equalsIgnoreCase(CategoryUID))
        cardsJSON.add(getCardJSON(eachCard));
    }
    
    if(cardsJSON.size() > 0)
      result = getResponse(cardsJSON);
    
    return result; 
  }
  
  /**
   * Filters all cards by case-insensitive prototype uid; the reply is null data when nothing
   * matches.
   */
  @JavascriptInterface
  public String getCardsOfPrototype(String PrototypeUID)
  {
    String result = getResponse(null);
    List<Card> cards = null;
    try
    {
      cards = mVaultClient.getAllDocuments();
    } 
    catch (DvException e)
    {
      cards = new ArrayList<Card>();
    }
    List<CardModel> cardsJSON = new ArrayList<CardModel>(); 
    for(Card eachCard : cards)
    {
      if(eachCard.getPrototypeUid().equalsIgnoreCase(PrototypeUID))
        cardsJSON.add(getCardJSON(eachCard));
    }
    
    if(cardsJSON.size() > 0)
      result = getResponse(cardsJSON);
    
    return result; 
  }
  
  /**
   * Builds a new draft card for the prototype. The prototype's first element named "data"
   * (case-insensitive) becomes a card element holding the caller's data string. If the prototype
   * cannot be loaded, nothing is created and null data is returned. If it has no "data" element,
   * the card is created with no elements.
   */
  @JavascriptInterface
  public String createCard(String PrototypeUID, String data)
  {
    String result = getResponse(null);
    Card card = null;
    List<CardElement> elements = new ArrayList<CardElement>();
    Dataset prototype = null;
    try 
    {
      prototype = mVaultClient.getDatasetByUid(PrototypeUID);
    } 
    catch(DvException e)
    {
      
    }
    card = new Card();
    // The sequence is the current time in seconds minus a fixed offset, narrowed to int. It grows
    // by one each second, so cards created within the same second share a sequence.
    card.setSequence((int)(System.currentTimeMillis() / 1000L - 1261440000L));
    card.setUserUid(mUserUid);
    // New cards are saved as validated drafts through createDraftDocument.
    card.setDraft(true);
    card.setValidated(true);
    if(prototype != null)
    {
      card.setCategoryUid(prototype.getCategoryUid());
      card.setPrototypeUid(PrototypeUID);
      List<DatasetElement> dsElements = prototype.getElements();
      for(DatasetElement eachElement : dsElements)
      {
        if(eachElement.getName().equalsIgnoreCase("data"))
        {
          CardElement collectorElement = new CardElement();
          collectorElement.setPrototypeElementUid(eachElement.getUid());
          collectorElement.setDisplayName(eachElement.getDisplayName());
          // The element type is translated from the dataset element's type through
          // GlobalHelper.elementTypeMap.
          collectorElement.setType(GlobalHelper.elementTypeMap.get(eachElement.getType()));
          collectorElement.setName(eachElement.getName());
          collectorElement.setValue(data);

          card.getAllElements().add(collectorElement);
          break;
        }
      }
      
      try 
      {
        mVaultClient.createDraftDocument(card);
        // The model is built from the card after createDraftDocument returns, so the page sees the
        // card as it stands once saved.
        CardModel cardModel = getCardJSON(card);
        result = getResponse(cardModel);
      }
      catch (DvException e)
      {
        result = getError(e);
      }
    }
    return result;
  }
  
  /**
   * Replaces the value of the card's first element named "data" and saves the card through
   * updateDraftDocument, marking it again as a validated draft. A card without such an element is
   * still saved. A missing card gives null data, and a save failure returns the DvException as an
   * error.
   */
  @JavascriptInterface
  public String updateCardsData(String CardUID, String newData)
  {
    String result = getResponse(null);
    Card card = null;
    try 
    {
      card = mVaultClient.getDocument(CardUID);
    } 
    catch(DvException e)
    {
      
    }
    if(card != null)
    {
      List<CardElement> elements = card.getAllElements();
      for(CardElement eachElement : elements)
      {
        if(eachElement.getName().equalsIgnoreCase("data"))
        {
          eachElement.setValue(newData);
          break;
        }
      }
      try
      {
        card.setValidated(true);
        card.setDraft(true);
        mVaultClient.updateDraftDocument(card);
        CardModel cardModel = getCardJSON(card);
        result = getResponse(cardModel);
      }
      catch(DvException e)
      {
        result = getError(e);
      }
    }
    return result;
  }
  
  /**
   * newMetaInfo is a string that GlobalHelper.getMapFromMetaInfo converts to a map, which replaces
   * the card's meta info. Unlike updateCardsData, this leaves the draft and validated flags as
   * they are.
   */
  @JavascriptInterface
  public String updateCardsMetaInfo(String CardUID, String newMetaInfo)
  {
    String result = getResponse(null);
    Card card = null;
    try 
    {
      card = mVaultClient.getDocument(CardUID);
    } 
    catch(DvException e)
    {
      
    }
    if(card != null)
    {
      try
      {
        card.setMetaInfo(GlobalHelper.getMapFromMetaInfo(newMetaInfo));
        mVaultClient.updateDraftDocument(card);
        CardModel cardModel = getCardJSON(card);
        result = getResponse(cardModel);
      }
      catch(DvException e)
      {
        result = getError(e);
      }
    }
    return result;
  }
  
  /**
   * Moves the card to the local trash. The reply is null data whether or not the card existed, and
   * lookup failures are not reported.
   */
  @JavascriptInterface
  public String deleteCard(String CardUID)
  {
    Card card = null;
    try
    {
      card = mVaultClient.getDocument(CardUID);
    } 
    catch (DvException e)
    {
      
    }
    if(card != null)
      mVaultClient.moveDocumentToTrashLocally(card);
    return getResponse(null);
  }
  
  private static final int HTML_BRIDGE_WRONG_DOCUMENT_SPECIFIED = 1;
  
  /**
   * Name-based counterpart of getCardsByCriteria. dataGroup must name an existing datagroup
   * exactly (case-sensitive), or error code 8 is returned. dataset is optional, but if given it
   * must name a dataset in that group, or code 7 is returned. Matching cards are wrapped in
   * DocumentModel and filtered by every key of criteriaString; categoryId and prototypeId get no
   * special handling here. An empty result is returned as an empty list, not as null data.
   */
  @JavascriptInterface
  public String getDocuments(String dataGroup, String dataset, String criteriaString)
  {
    Datagroup category;
    String result;
    if(dataGroup == null)
      result = getError(HTML_BRIDGE_ERR_WRONG_CONTEXT);
    else
    {
      category = getCategoryByName(dataGroup);
      if(category == null)
        result = getError(HTML_BRIDGE_ERR_WRONG_CONTEXT);
      else
      {
        Dataset prototype = null;
        if(dataset != null) 
        {
          prototype = getPrototypeByName(category, dataset);
          if(prototype == null)
          {
            result = getError(HTML_BRIDGE_ERR_WRONG_DATASET);
            return result;
          }
        }

        List<Card> cards = null;
        List<Card> finalCards = new ArrayList<Card>();
        
        try 
        {
          cards = mVaultClient.getAllDocuments();
        } 
        catch (DvException e)
        {
          cards = new ArrayList<Card>();
        }
        for(Card eachCard : cards) 
        {
          if(category.getUid().equals(eachCard.getCategoryUid())) 
          {
            if(prototype != null)
            {
              if(prototype.getUid().equals(eachCard.getPrototypeUid()))
                finalCards.add(eachCard);
            }
            else
              finalCards.add(eachCard);
          }
        }
        
        JSONObject criteriaJSON = null;
        try
        {
          // A null or malformed criteriaString leaves criteriaJSON null. That skips criteria
          // filtering and returns every card of the group or dataset.
          criteriaJSON = new JSONObject(criteriaString);
        }
        catch(Exception e)
        {
          
        }
        
        List<DocumentModel> cardsJSON = new ArrayList<DocumentModel>(); 
        for(Card eachCard : finalCards) 
        {
          cardsJSON.add(new DocumentModel(eachCard));
        }
        
        if((!cardsJSON.isEmpty()) && (criteriaJSON != null))
        {
          for(java.util.Iterator<?> i = criteriaJSON.keys(); i.hasNext();) 
          {
            try
            {
              String key = (String)i.next();
              Object obj = criteriaJSON.get(key);
              List<DocumentModel> newCardsJSON = new ArrayList<DocumentModel>();
              String[] parts = key.split("\\.");
              for(DocumentModel eachCard : cardsJSON) 
              {
                String json = mGson.toJson(eachCard);
                JSONObject cardJSONObject = new JSONObject(json);
                try
                {
                  for(int k = 0; k < parts.length; k++) 
                  {
                    String part = parts[k];
                    if(!cardJSONObject.has(part))
                      break;
                    
                    Object objNew = cardJSONObject.get(part);
                    if(k == (parts.length - 1)) 
                    {
                      // equals is tried first, which covers values of the same type such as two
                      // equal strings, Integers or Booleans. The branches below handle mixed
                      // String and Integer pairs in the same way as getCardsByCriteria.
                      if(obj.equals(objNew)) 
                      {
                        newCardsJSON.add(eachCard);
                        break;
                      }
                      else if((objNew instanceof String) && (obj instanceof String))
                      {
                        if(obj.equals((String)objNew))
                        {
                          newCardsJSON.add(eachCard);
                          break;
                        }
                      }
                      else if((objNew instanceof Integer) && (obj instanceof Integer))
                      {
                        if(((Integer)obj).compareTo((Integer)objNew) == 0)
                        {
                          newCardsJSON.add(eachCard);
                          break;
                        }
                      }
                      else if((objNew instanceof String) && (obj instanceof Integer))
                      {
                        try
                        {
                          if(((Integer)obj).compareTo(Integer.valueOf((String)objNew)) == 0)
                          {
                            newCardsJSON.add(eachCard);
                            break;
                          }
                        }
                        catch(NumberFormatException e)
                        {
                        }
                      }
                      else if((objNew instanceof Integer) && (obj instanceof String))
                      {
                        try
                        {
                          if(((Integer)objNew).compareTo(Integer.valueOf((String)obj)) == 0)
                          {
                            newCardsJSON.add(eachCard);
                            break;
                          }
                        }
                        catch(NumberFormatException e)
                        {
                        }
                      }
                    } 
                    else
                    {
                      if(objNew instanceof JSONObject)
                        cardJSONObject = (JSONObject)objNew;
                      else if(objNew instanceof String)
                        cardJSONObject = new JSONObject((String)objNew);
                    }
                  }
                } 
                catch(Exception e) 
                {
                  
                }
              }
              cardsJSON = newCardsJSON;
            }
            catch(Exception e) 
            {
              
            }
          }
        }
        // The list is returned even when empty, so the page always gets an array.
        result = getResponse(cardsJSON);
        Log.d("VaultBridge", "getDocumets result: " + result);
      } 
    }      
    return result; 
  }

  /**
   * Picks the current user from the full user map. If the map cannot be loaded or has no entry for
   * the uid, UserModel is built from null.
   */
  @JavascriptInterface
  public String getUser()
  {
    User currentUser = null;
    try
    {
      Map<String, User> users = mVaultClient.getAllUserMap();
      currentUser = users.get(mUserUid);
    }
    catch(DvException ex)
    {
      
    }
    UserModel user = new UserModel(currentUser);
    return getResponse(user);
  }
  
  /**
   * Builds the card the same way as createCard, but resolves the group and dataset by exact name
   * and reports error codes 8 and 7 when they are missing. A null dataset name always gives code
   * 7, because no name equals null. The reply wraps the saved card in a DocumentModel.
   */
  @JavascriptInterface
  public String createDocument(String dataGroup, String dataset, String content)
  {
    if(dataGroup == null)
      return getError(HTML_BRIDGE_ERR_WRONG_CONTEXT);
    else
    {
      Datagroup category = getCategoryByName(dataGroup);
      if(category == null)
        return getError(HTML_BRIDGE_ERR_WRONG_CONTEXT);
      else
      {
        Dataset prototype = getPrototypeByName(category, dataset);
        if(prototype == null)
          return getError(HTML_BRIDGE_ERR_WRONG_DATASET);
        else
        {
          Card card = new Card();
          card.setCategoryUid(category.getUid());
          card.setPrototypeUid(prototype.getUid());
          card.setSequence((int)(System.currentTimeMillis() / 1000L - 1261440000L));
          card.setUserUid(mUserUid);
          card.setDraft(true);
          card.setValidated(true);
          
          List<DatasetElement> dsElements = prototype.getElements();
          for(DatasetElement eachElement : dsElements) 
          {
            if(eachElement.getName().equalsIgnoreCase("data")) 
            {
              CardElement collectorElement = new CardElement();
              collectorElement.setPrototypeElementUid(eachElement.getUid());
              collectorElement.setDisplayName(eachElement.getDisplayName());
              collectorElement.setType(GlobalHelper.elementTypeMap.get(eachElement.getType()));
              collectorElement.setName(eachElement.getName());
              collectorElement.setValue(content);

              card.getAllElements().add(collectorElement);
              break;
            }
          }
        
          try 
          {
            mVaultClient.createDraftDocument(card);
            DocumentModel documentModel = new DocumentModel(card);
            return getResponse(documentModel);
          } 
          catch (DvException e) 
          {
            return getError(e);
          }
        }        
      }      
    }    
  }
  
  /**
   * Accepts either a card uid or a data id, resolved by getCardByUidOrId. A lookup failure is
   * returned as an error, and a card that is not found leaves the null-data default. Otherwise the
   * first "data" element gets the new content and the card is saved as a validated draft.
   */
  @JavascriptInterface
  public String updateDocumentsContent(String cardUidOrId, String content)
  {
    String result = getResponse(null);
    Card card = null;
    try 
    {
      card = getCardByUidOrId(cardUidOrId);
    } 
    catch(DvException e)
    {
      result = getError(e);
    }
    if(card != null)
    {
      List<CardElement> elements = card.getAllElements();
      for(CardElement eachElement : elements)
      {
        if(eachElement.getName().equalsIgnoreCase("data"))
        {
          eachElement.setValue(content);
          break;
        }
      }
      try
      {
        card.setValidated(true);
        card.setDraft(true);
        mVaultClient.updateDraftDocument(card);
        DocumentModel cardModel = new DocumentModel(card);
        result = getResponse(cardModel);
      }
      catch(DvException e)
      {
        result = getError(e);
      }
    }
    return result;
  }
  
  public String updateDocumentsMetaInfo(String cardUidOrId, Map<String, String> metaInfo)
  {
    String result = getResponse(null);
    try 
    {
      Card card = getCardByUidOrId(cardUidOrId);
      if(card != null)
      {
        card.setMetaInfo(metaInfo);
        mVaultClient.updateDraftDocument(card);
        DocumentModel cardModel = new DocumentModel(card);
        result = getResponse(cardModel);
      }
    }
    catch(DvException e)
    {
      result = getError(e);
    }
    return result;
  }
  
  /**
   * A fromServer of 0 moves the card to the local trash. Any other value asks for server deletion
   * through requestDeleteDocuments with a one-card list. A lookup failure is returned as an error,
   * and an unknown card gives null data.
   */
  @JavascriptInterface
  public String deleteDocument(String cardUidOrId, int fromServer)
  {
    String result = getResponse(null);
    Card card = null;
    try
    {
      card = getCardByUidOrId(cardUidOrId);
    } 
    catch (DvException e)
    {
      result = getError(e);
    }
    if(card != null)
    {
      if(fromServer == 0)
      {
        mVaultClient.moveDocumentToTrashLocally(card);
        result = getResponse(null);
      }
      else
      {
        ArrayList<Card> list = new ArrayList<Card>();
        list.add(card);
        try
        {
          mVaultClient.requestDeleteDocuments(list, true);
          result = getResponse(null);
        }
        catch(DvException e)
        {
          result = getError(e);
        }
      }
    }
    
    return result;
  }

  /**
   * Names each category that holds at least one dataset of info type 11; the break adds each name
   * only once. A DvException stops the scan, but the names gathered so far are still returned. The
   * list is sent even when empty.
   */
  @JavascriptInterface
  public String getApplicationConfigurations()
  {
    ArrayList<String> applications = new ArrayList<String>();
    try
    {
      List<Datagroup> categories = mVaultClient.getDatagroups(mUserUid);
      for(Datagroup eachCategory : categories)
      {
        List<Dataset> prototypes = mVaultClient.getDatasets(mUserUid, eachCategory.getUid());
        for(Dataset eachPrototype : prototypes)
        {
          if(eachPrototype.getInfoType() == 11)
          {
            applications.add(eachCategory.getName());
            break;
          }
        }
      }
    }
    catch(DvException e)
    {
      
    }
    return getResponse(applications);
  }

  /**
   * Searches datasets of info type 11 across all categories for the first element whose name
   * equals filename, ignoring case, and returns that element's default value. No match gives null
   * data.
   */
  @JavascriptInterface
  public String getFileContents(String filename)
  {
    String result = getResponse(null);
    List<Datagroup> categories = null;
    try
    {
      categories = GlobalHelper.getVaultClient().getDatagroups(mUserUid);
    }
    catch(DvException e)
    {
      categories = new ArrayList<Datagroup>();
    }
    for(Datagroup eachCategory : categories)
    {
      List<Dataset> prototypes = null;
      try
      {
      prototypes = GlobalHelper.getVaultClient().getDatasets(mUserUid, eachCategory.getUid());
      }
      catch(DvException e)
      {
        prototypes = new ArrayList<Dataset>();
      }
      for(Dataset eachPrototype : prototypes)
      {
        if(eachPrototype != null)
        {
          if(eachPrototype.getInfoType() == 11)
          {
            List<DatasetElement> elements = eachPrototype.getElements();
            for(DatasetElement eachElement : elements)
            {
              if(eachElement.getName().equalsIgnoreCase(filename))
              {
                result = getResponse(eachElement.getDefaultValue());
                return result;
              }
            }
          }
        }
      }
    }
    return result;
  }
  
  /**
   * CardHelper.handleDraftCards processes draft cards first, and then syncWithServer runs with the
   * app info and locale. An OutOfMemoryError from either step is caught and returned as an error
   * with code 0, with its toString text as the message.
   */
  @JavascriptInterface
  public String synchronize()
  {
    String result = getResponse(null);
    try 
    {
      CardHelper.handleDraftCards(mVaultClient, mContext, mConfiguration);
      mVaultClient.syncWithServer(AppInfoHelper.getAppInfo(mContext), GlobalHelper.getLocale(), null);
      result = getResponse(null);
    } 
    catch(OutOfMemoryError e)
    {
      result = getError(new Exception(e.toString()));
    } 
    catch (DvException e)
    {
      result = getError(e);
    }
    return result;
  }

  /**
   * If getLastUpdate fails, date stays 0. The reply is then the epoch instant in the device's
   * default time zone and locale, not an error. The pattern gives the day name, day, month
   * abbreviation, year, time, and a numeric zone offset such as +0000.
   */
  @SuppressLint("SimpleDateFormat")
  @JavascriptInterface
  public String getLastSyncDate()
  {
    String result = getResponse(null);
    long date = 0;
    try 
    {
      date = mVaultClient.getLastUpdate();
    } 
    catch (DvException e) 
    {
      
    }
    String pattern = "EEE, dd MMM yyyy HH:mm:ss Z";
    SimpleDateFormat format = new SimpleDateFormat(pattern);
    String last_update = format.format(date);
    result = getResponse(last_update);
    return result;
  }
  
  /**
   * Passes both PINs to changePassword. A DvException becomes an error reply, and success returns
   * null data.
   */
  @JavascriptInterface
  public String changePIN(String currentPIN, String newPIN)
  {
    String result = getResponse(null);
    try 
    {
      mVaultClient.changePassword(currentPIN, newPIN);
      result = getResponse(null);
    } 
    catch (DvException e) 
    {
      result = getError(e);
    }
    return result;
  }

  /**
   * The value is stored as bytes in the platform default charset, which is UTF-8 on Android. This
   * matches the UTF-8 decoding in storageGet.
   */
  @JavascriptInterface
  public String storageSet(String key, String value)
  {
    String result = getResponse(null);
    try 
    {
      mVaultClient.setCustomerData(key, value.getBytes());
      result = getResponse(null);
    } 
    catch (DvException e) 
    {
      result = getError(e);
    }
    return result;
  }

  /**
   * Decodes the stored bytes as UTF-8. A DvException or an encoding failure is returned as an
   * error. Any other exception gives null data, such as the NullPointerException that new String
   * throws if getCustomerData returns null.
   */
  @JavascriptInterface
  public String storageGet(String key)
  {
    String result = getResponse(null);
    try 
    {
      byte[] data = mVaultClient.getCustomerData(key);
      result = getResponse(new String(data, "UTF8"));
    } 
    catch (DvException e) 
    {
      result = getError(e);
    }
    catch (UnsupportedEncodingException e) 
    {
      result = getError(e);
    } 
    catch(Exception e)
    {
      result = getResponse(null);
    }
    return result;
  }

  /**
   * Removes the key through removeCustomerData; a DvException becomes an error reply.
   */
  @JavascriptInterface
  public String storageRemove(String key)
  {
    String result = getResponse(null);
    try 
    {
      mVaultClient.removeCustomerData(key);
      result = getResponse(null);
    } 
    catch (DvException e) 
    {
      result = getError(e);
    }
    return result;
  }

  @JavascriptInterface
  public String getApplicationVersion()
  {
    String result = getResponse(GlobalHelper.getApplicationVersion());
    return result;
  }

  /**
   * On failure the reply is an empty string rather than a JSON envelope, so callers must check for
   * it before parsing.
   */
  @JavascriptInterface
  public String getTokenId()
  {
    String result = "";
    try 
    {
      result = getResponse(mVaultClient.getTokenId());
    } 
    catch (DvException e) 
    {
      result = "";
    }
    return result;
  }

  /**
   * Delegates to SecurityHelper.syncToken with the shared client and configuration; success gives
   * null data.
   */
  @JavascriptInterface
  public String synchronizeToken()
  {
    String result = getResponse(null);
    try 
    {
      SecurityHelper.syncToken(mVaultClient, mConfiguration);
    }
    catch (DvException e) 
    {
      result = getError(e);
    }
    return result;
  }
  
  /**
   * The OTP is generated for the client's current token id, fetched in the same statement. A
   * failure in either call becomes an error reply.
   */
  @JavascriptInterface
  public String generateOTP()
  {
    String result = getResponse(null);
    try 
    {
      String otp = mVaultClient.generateOtp(mVaultClient.getTokenId());
      result = getResponse(otp);
    } 
    catch (DvException e) 
    {
      result = getError(e);
    }
    return result;
  }
  
  /**
   * Lists only schedules of type 5 whose time is still in the future. Each time is formatted as
   * local yyyy-MM-dd'T'HH:mm:ss, the same form that scheduleLocalNotification and
   * cancelLocalNotification parse.
   */
  @SuppressLint("SimpleDateFormat")
  @JavascriptInterface
  public String getLocalNotifications()
  {
    VaultScheduleManager scheduleManager = new VaultScheduleManager(mContext);
    
    List<LocalNotificationModel> notifications = new ArrayList<LocalNotificationModel>();
    
    long currentTime = System.currentTimeMillis();
    
    for(Schedule s : scheduleManager.getAllSchedules()) 
    {
      // type 5 marks local notifications
      if(s.getType() != 5)
        continue;
      if(s.getTime() > currentTime)
      {
        LocalNotificationModel model = new LocalNotificationModel();
        SimpleDateFormat dt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        model.setDate(dt.format(new Date(s.getTime())));
        model.setText(s.getDescription());
        model.setAction("");

        // Options hold the callback name, the delimiter and the parameter, and exactly two parts
        // are required. An empty parameter makes split drop the trailing empty part, leaving one
        // part, so no callback is reported. A name or parameter containing the delimiter text
        // yields more than two parts and is likewise left out.
        if(!s.getOptions().equals("")) 
        {
          String jsParts[] = s.getOptions().split(SCHEDULE_OPTIONS_JS_DELIMITER);
          if(jsParts.length == 2)
          {
            model.setCallbackFunctionName(jsParts[0]);
            model.setCallbackParameter(jsParts[1]);
          }
        }
        
        notifications.add(model);
      }
    }
    return getResponse(notifications);
  }
  
  /**
   * Parses date in the default time zone to whole seconds. An unparseable date is returned as an
   * error, and nothing is scheduled. Options are set only when a callback name is given, and a
   * null callbackParameter is concatenated as the text null.
   */
  @SuppressLint("SimpleDateFormat")
  @JavascriptInterface
  public String scheduleLocalNotification(String date, String text, String action, String callbackFunctionName, String callbackParameter) 
  {
    Schedule s = new Schedule();
    SimpleDateFormat dt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
    try 
    {
      s.setTime(dt.parse(date).getTime());
    } 
    catch (ParseException e) 
    {
      return getError(e);
    }
    s.setType(5);
    s.setDescription(text);
    if((callbackFunctionName != null) && (!callbackFunctionName.equals(""))) 
      s.setOptions(callbackFunctionName + SCHEDULE_OPTIONS_JS_DELIMITER + callbackParameter);

    VaultScheduleManager schedulesManager = new VaultScheduleManager(mContext);
    schedulesManager.addSchedule(s);
    return getResponse(null);
  }
  
  /**
   * Literal separator between callback name and parameter in a schedule's options. split treats it
   * as a regular expression, which matches the same text because it contains only letters and
   * underscores.
   */
  public static final String SCHEDULE_OPTIONS_JS_DELIMITER = "SCHEDULE_OPTIONS_JS_DELIMITER";

  /**
   * Removes the first type-5 schedule whose description equals text and whose time equals the
   * parsed date to the millisecond. Scheduling also parses to whole seconds, so the same date
   * string matches. When nothing matches, the reply is still null data.
   */
  @SuppressLint("SimpleDateFormat")
  @JavascriptInterface
  public String cancelLocalNotification(String date, String text) 
  {
    SimpleDateFormat dt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
    long time = 0;
    try 
    {
      time = dt.parse(date).getTime();
    } 
    catch (ParseException e) 
    {
      return getError(e);
    }
    
    VaultScheduleManager scheduleManager = new VaultScheduleManager(mContext);
    List<Schedule> notifications = scheduleManager.getAllSchedules();
    
    for(Schedule s : notifications) 
    {
      if(s.getType() != 5) 
        continue;

      if(s.getDescription().equals(text) && (s.getTime() == time))
      {
        scheduleManager.removeSchedule(s);
        break;
      }
    }

    return getResponse(null);
  }
  
  /**
   * Returns the first datagroup whose name equals name exactly (case-sensitive). A fetch failure
   * is treated as an empty list, so the result is null.
   */
  private Datagroup getCategoryByName(String name) 
  {
    List<Datagroup> categories;
    try 
    {
      categories = mVaultClient.getDatagroups(mUserUid);
    } 
    catch (DvException e) 
    {
      categories = new ArrayList<Datagroup>();
    }
    Datagroup category = null;
    for(Datagroup eachCategory : categories) 
    {
      if(eachCategory.getName().equals(name)) 
      {
        category = eachCategory;
        break;
      }
    }
    return category;
  }
  
  /**
   * Searches one category's datasets by exact name. Returns null when nothing matches or when
   * fetching fails.
   */
  private Dataset getPrototypeByName(Datagroup category, String name)
  {
    try 
    {
      List<Dataset> prototypes = mVaultClient.getDatasets(mUserUid, category.getUid());
    
      for(Dataset eachPrototype : prototypes) 
      {
        if(eachPrototype.getName().equals(name))
          return eachPrototype;
      }
    } 
    catch (DvException e) 
    {
      return null;
    }
    return null;
  }
  
  /**
   * Text for the bridge error codes. Any other code gives null, which then becomes the DvException
   * message.
   */
  private String getMessageForError(int errorCode)
  {
    String msg = null;
    switch(errorCode) 
    {
      case HTML_BRIDGE_ERR_WRONG_CONTEXT:
        msg = "wrong dataset specified";
        break;
      case HTML_BRIDGE_ERR_WRONG_DATASET:
        msg = "wrong dataset specified";
        break;
      case HTML_BRIDGE_WRONG_DOCUMENT_SPECIFIED:
        msg = "wrong document specified";
        break;
    }
    return msg;
  }
  
  /**
   * Wraps a bridge error code in a DvException, so every error reply goes through the same
   * ResponseModel shape.
   */
  private String getError(int errorCode)
  {
    return getError(new DvException(errorCode, getMessageForError(errorCode)));
  }
  
  /**
   * The ErrorModel carries the exception's own code and message, and the data is left null.
   */
  private String getError(DvException ex)
  {
    ResponseModel response = new ResponseModel(new ErrorModel(ex.getErrorCode(), ex.getMessage()), null); 
    return mGson.toJson(response);
  }
  
  /**
   * Exceptions outside the vault have no code, so 0 is used. DvException arguments resolve to the
   * more specific overload above.
   */
  private String getError(Exception ex)
  {
    ResponseModel response = new ResponseModel(new ErrorModel(0, ex.getMessage()), null); 
    return mGson.toJson(response);
  }
  
  /**
   * Success envelope with no error and the given data. Passing null gives the no-result reply used
   * throughout.
   */
  private String getResponse(Object data)
  {
    ResponseModel response = new ResponseModel(null, data); 
    return mGson.toJson(response);
  }
  
  /**
   * Strings starting with DRAFT or C are treated as card uids and fetched directly. Any other
   * string is matched against the id field in each card's "data" element, parsed as JSON. A string
   * id must match exactly; an integer id matches when the argument parses to the same number, so
   * "42" finds a card whose data is {"id":42}. Both paths skip the integrity check.
   */
  private Card getCardByUidOrId(String cardUidOrId) throws DvException
  {
    Card card = null;
    if(cardUidOrId.startsWith("DRAFT") || cardUidOrId.startsWith("C"))
    {
      card = mVaultClient.getDocumentWithoutIntegrityCheck(cardUidOrId);
    }
    else
    {
      List<Card> cards = mVaultClient.getAllDocumentsWithoutIntegrityCheck();
      for(Card eachCard : cards)
      {
        List<CardElement> elements = eachCard.getAllElements();
        for(CardElement eachElement : elements)
        {
          if(eachElement.getName().equalsIgnoreCase("data"))
          {
            try
            {
              // Data that is not JSON, data without an id, or a non-numeric argument compared with
              // an integer id throws, and the catch below skips that element.
              JSONObject data = new JSONObject(eachElement.getValue());
              Object obj = data.get("id");
              if(obj != null)
              {
                if(obj instanceof String)
                {
                  if(((String)obj).equals(cardUidOrId))
                  {
                    card = eachCard;
                    // This break leaves only the element loop, and the card loop keeps going. When
                    // several cards carry the same id, the last one found is returned.
                    break;
                  }
                }
                else if(obj instanceof Integer)
                {
                  if(((Integer)obj).compareTo(Integer.valueOf(cardUidOrId)) == 0)
                  {
                    card = eachCard;
                    break;
                  }
                }
              }
            }
            catch(Exception ex)
            {
              
            }
          }
        }
      }
    }
    return card;
  }
  
}
