package com.ralrador.android.vcapi.model;

import com.ralrador.android.client.cardhelper.CardHelper;
import com.ralrador.android.client.model.Card;

import java.util.Map;

/**
 * A card as a document of the VaultBridge: {id, categoryId, prototypeId, content, metainfo}. The
 * content is the card's "data" element; getDocuments' criteria are dotted paths into this JSON
 * and may go on into the content when it holds JSON text (for example "content.type").
 */
public class DocumentModel
{
  private String id;
  private String categoryId;
  private String prototypeId;
  private String content;
  private Map<String, String> metainfo;

  public DocumentModel(Card card)
  {
    id = card.getUid();
    categoryId = card.getCategoryUid();
    prototypeId = card.getPrototypeUid();
    content = CardHelper.getCardData(card);
    metainfo = card.getMetaInfo();
  }
}
