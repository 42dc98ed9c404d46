package com.ralrador.android.vcapi.model;

import java.util.Map;

/**
 * A card of the older model as the VaultBridge gives it to the page. Gson writes it as {id,
 * categoryId, prototypeId, nickname, data, metainfo, lastAccessDate}; getCardsByCriteria reads
 * the keys categoryId and prototypeId and dotted paths such as "data.type" against this JSON.
 */
public class CardModel
{
  private String id;
  private String categoryId;
  private String prototypeId;
  private String nickname;
  private String data;
  private Map<String, String> metainfo;
  private String lastAccessDate;

  public void setId(String id)
  {
    this.id = id;
  }

  public void setCategoryId(String categoryId)
  {
    this.categoryId = categoryId;
  }

  public void setPrototypeId(String prototypeId)
  {
    this.prototypeId = prototypeId;
  }

  public void setNickname(String nickname)
  {
    this.nickname = nickname;
  }

  public void setData(String data)
  {
    this.data = data;
  }

  public void setMetainfo(Map<String, String> metainfo)
  {
    this.metainfo = metainfo;
  }

  public void setLastAccessDate(String lastAccessDate)
  {
    this.lastAccessDate = lastAccessDate;
  }
}
