package com.ralrador.android.vcapi.model;

import com.ralrador.android.client.model.User;

/**
 * The vault's owner as the page reads it: {id, loginName, displayName}. A null user (not in the
 * vault) gives an object with no members.
 */
public class UserModel
{
  private String id;
  private String loginName;
  private String displayName;

  public UserModel(User user)
  {
    if(user != null)
    {
      id = user.getUid();
      loginName = user.getLoginName();
      // The display name is taken from the legal name.
      displayName = user.getLegalName();
    }
  }
}
