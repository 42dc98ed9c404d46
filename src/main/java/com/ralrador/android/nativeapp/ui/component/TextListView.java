/*
 * Inflates the "text_item" layout into this view and shows the item's text in the item's colour.
 * The text goes into the view with id "text", which is resolved by name at runtime, so the layout
 * must define that id.
 */
package com.ralrador.android.nativeapp.ui.component;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralrador.android.client.GlobalHelper;
import com.ralrador.android.nativeapp.presenter.item.TextListItem;

public class TextListView extends LinearLayout
{

    private TextListItem mTextItem;
    public TextListView(Context context, TextListItem textItem)
    {
        super(context);

        mTextItem = textItem;

        inflate(context, GlobalHelper.getResourceIdByName(context.getPackageName(), "layout", "text_item"),
                this);

        TextView tv = (TextView)findViewById(GlobalHelper.getResourceIdByName(context.getPackageName(), "id", "text"));
        // The item's colour is passed straight to setTextColor as a colour int, with no map lookup
        // or fallback.
        tv.setTextColor(textItem.getColor());
        tv.setText(textItem.getText());
    }
}
