/*
 * Category list for another account: clears the chosen category and prototype, then takes the user
 * uid and name stored in GlobalHelper.
 */
package com.ralrador.android.nativeapp;

import com.ralrador.android.client.GlobalHelper;

public class DepCatListActivity extends CatListActivity  {
    @Override
    public void initData() {
        GlobalHelper.categoryUid = null;
        GlobalHelper.prototypeUid = null;

        mUserUid = GlobalHelper.userUid;
        mUserName = GlobalHelper.userName;
    }

}
