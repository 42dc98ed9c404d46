/*
 * Builds a vertical block with two lines: the element's name as a title in the high text colour,
 * and its value as underlined link text. The link colour is looked up by the element uid first and
 * then by the prototype element uid, falling back to the default text colour. The same two uids
 * are then passed to ItemView's two-string setBackgroundColor.
 */
package com.ralrador.android.nativeapp.ui.component;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.UnderlineSpan;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralrador.android.client.model.CardElement;
import com.ralrador.android.common.business.helper.ColorHelper;

public class UrlItemView extends ItemView
{
    private TextView mUrlTextView = null;

    /**
     * A single LayoutParams instance, created lazily and shared by every child of every
     * UrlItemView. Changing it affects all of them.
     */
    private static LinearLayout.LayoutParams sLayoutParams = null;

    public UrlItemView(Context pContext, CardElement pElement)
    {
        super(pContext);

        setOrientation(LinearLayout.VERTICAL);

        setPadding(4, 0, 4, 0);

        // Title
        TextView titleTextView = new TextView(pContext);
        titleTextView.setText(pElement.getName());
        titleTextView.setTextColor(ColorHelper.getTextHighColor());
        addView(titleTextView, getMyPara());

        // Url Link
        SpannableString urlLink = SpannableString.valueOf(pElement.getValue());
        // The span covers the whole value, from 0 to its length. With INCLUSIVE_EXCLUSIVE, text
        // inserted at the start is also underlined, but text appended at the end is not.
        urlLink.setSpan(new UnderlineSpan(), 0, urlLink.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        mUrlTextView = new TextView(pContext);
        mUrlTextView.setText(urlLink);

        // colors
        String color = ColorHelper.getColorFromMap(pElement.getUid());

        // Example: an element with no colour entry of its own but one set on its prototype gets
        // the prototype's colour.
        if (color.length() == 0)
        {
            color = ColorHelper.getColorFromMap(pElement.getPrototypeElementUid());
        }

        if (color.length() > 0)
        {
            mUrlTextView.setTextColor(Color.parseColor(color));
        }
        else
        {
            mUrlTextView.setTextColor(ColorHelper.getTextColor());
        }

        addView(mUrlTextView, getMyPara());

        setBackgroundColor(pElement.getUid(), pElement.getPrototypeElementUid());
    }

    /**
     * Returns the shared instance and creates it on first call. The width is WRAP_CONTENT and the
     * height is MATCH_PARENT.
     */
    private static LinearLayout.LayoutParams getMyPara()
    {
        if (sLayoutParams == null)
        {
            sLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
        }

        return sLayoutParams;
    }
}
