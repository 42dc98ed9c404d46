package com.ralrador.android.vcapi.model;

/**
 * A prototype (dataset) as the page reads it: {id, categoryId, name, displayName, description}.
 */
public class PrototypeModel
{
  private String id;
  private String categoryId;
  private String name;
  private String displayName;
  private String description;

  public void setId(String id)
  {
    this.id = id;
  }

  public void setCategoryId(String categoryId)
  {
    this.categoryId = categoryId;
  }

  public void setName(String name)
  {
    this.name = name;
  }

  public void setDisplayName(String displayName)
  {
    this.displayName = displayName;
  }

  public void setDescription(String description)
  {
    this.description = description;
  }
}
