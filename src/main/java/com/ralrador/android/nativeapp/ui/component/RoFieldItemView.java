/*
 * Shows a read-only field. It inflates the "ro_field_item" layout into this view and writes the
 * element's value into the view with id "value". Both resource ids are resolved by name at runtime
 * through GlobalHelper.
 */
package com.ralrador.android.nativeapp.ui.component;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralrador.android.client.GlobalHelper;
import com.ralrador.android.client.model.CardElement;
import com.ralrador.android.nativeapp.presenter.item.RoFieldItem;

public class RoFieldItemView extends LinearLayout
{
    private RoFieldItem mItem;
    private TextView mTextView;

    public RoFieldItemView(Context context, RoFieldItem item)
    {
        super(context);

        mItem = item;

        inflate(context, GlobalHelper.getResourceIdByName(context.getPackageName(), "layout", "ro_field_item"),
                             this);

        CardElement element = item.getElement();

        // findViewById can only find this view after the inflate call above has attached the
        // layout to this, so the order matters.
        mTextView = (TextView)findViewById(GlobalHelper.getResourceIdByName(context.getPackageName(), "id", "value"));
        mTextView.setText(element.getValue());
    }
}
