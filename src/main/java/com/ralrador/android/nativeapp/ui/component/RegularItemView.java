/*
 * Builds a horizontal row with one bold text view that shows the item's element value. Text and
 * background colours come from ColorHelper's maps. Each lookup tries the card element uid first
 * and then the prototype uid. An empty string from a lookup means "no entry", so the code moves on
 * to the next key or to the default.
 */
package com.ralrador.android.nativeapp.ui.component;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralrador.android.common.business.helper.ColorHelper;
import com.ralrador.android.nativeapp.presenter.item.RegularItem;

public class RegularItemView extends LinearLayout
{

    private TextView mTextView;

    public RegularItemView(Context context, RegularItem item)
    {
        super(context);

        setOrientation(LinearLayout.HORIZONTAL);

        mTextView = new TextView(context);

        mTextView.setText(item.getElement().getValue());

        mTextView.setTextColor(ColorHelper.getTextColor());

        mTextView.setPadding(4, 8, 0, 8);

        mTextView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));

        String color = ColorHelper.getColorFromMap(item.getCardElementUid());

        // Example: if the card element uid has no text colour entry, the result is "" and the
        // prototype's colour is looked up instead.
        if (color.length() == 0)
        {
            color = ColorHelper.getColorFromMap(item.getPrototypeUid());
        }

        if (color.length() > 0)
        {
            // Color.parseColor throws IllegalArgumentException for a string it cannot parse, so
            // map entries must be valid colour strings.
            mTextView.setTextColor(Color.parseColor(color));
        }
        else
        {
            mTextView.setTextColor(ColorHelper.getTextColor());
        }

        // This call must use the same two uids as the text colour lookup so that text and
        // background follow the same precedence.
        setBackgroundColor(item.getCardElementUid(), item.getPrototypeUid());

        addView(mTextView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Uses the same card-then-prototype fallback as the text colour. If neither uid has a
     * background entry, nothing is set and the row keeps its current background. The int overload
     * inherited from View does the actual painting.
     */
    protected void setBackgroundColor(String pCardElementUid, String pPrototypeUid)
    {
        String color = ColorHelper.getBackgroundColorFromMap(pCardElementUid);

        if (color.length() == 0)
        {
            color = ColorHelper.getBackgroundColorFromMap(pPrototypeUid);
        }

        if (color.length() > 0)
        {
            setBackgroundColor(Color.parseColor(color));
        }
    }
}
