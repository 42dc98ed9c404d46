package com.ralrador.android.vcapi.model;

/**
 * A category (data group) as the page reads it: {id, name, displayName, description}.
 */
public class CategoryModel
{
  private String id;
  private String name;
  private String displayName;
  private String description;

  public void setId(String id)
  {
    this.id = id;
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
