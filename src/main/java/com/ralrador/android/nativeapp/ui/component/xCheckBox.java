/*
 * A custom checkable row inflated from the "xcheckbox" layout, made of a title and an image. The
 * image reflects two flags, checked and focused, and every change to either flag through
 * setChecked, toggle or setFocused picks one of four drawables. Focus is tracked on the inner
 * layout rather than on this view. On focus gain it gives this view a list-selector background,
 * and on focus loss it removes it.
 */
package com.ralrador.android.nativeapp.ui.component;

import android.content.Context;
import android.view.View;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralrador.android.client.DrawableHelper;
import com.ralrador.android.client.GlobalHelper;
import com.ralrador.android.common.business.helper.ColorHelper;

public class xCheckBox extends LinearLayout implements Checkable
{
    private TextView mTitle;
    private ImageView mImage;

    private LinearLayout mLayout;

    /**
     * Together with mHasFocus, this decides which drawable setImage() shows.
     */
    private boolean mIsChecked = false;

    private boolean mHasFocus = false;

    public xCheckBox(final Context context)
    {
        super(context);

        setFocusable(true);

        inflate(context, GlobalHelper.getResourceIdByName(context.getPackageName(), "layout", "xcheckbox"),
                this);

        // All three child ids are resolved by name after the inflate call, so the layout must
        // define xcheckbox_text, xcheckbox_image and xcheckbox_layout.
        mTitle = (TextView)findViewById(GlobalHelper.getResourceIdByName(context.getPackageName(), "id", "xcheckbox_text"));
        mTitle.setTextColor(ColorHelper.getTextColor());

        mImage = (ImageView)findViewById(GlobalHelper.getResourceIdByName(context.getPackageName(), "id", "xcheckbox_image"));

        mLayout = (LinearLayout) findViewById(GlobalHelper.getResourceIdByName(context.getPackageName(), "id", "xcheckbox_layout"));
        mLayout.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                // Passing null removes the selector background. The flag is updated afterwards,
                // which refreshes the icon.
                setBackgroundDrawable(hasFocus ? DrawableHelper.getListSelector(context.getResources()) : null);
                setFocused(hasFocus);
            }
        });
    }

    public void setTitle(String title)
    {
        mTitle.setText(title);
    }

    /**
     * This int overload goes to TextView.setText(int), so the argument is treated as a string
     * resource id, not as a number to display.
     */
    public void setTitle(int title)
    {
        mTitle.setText(title);
    }

    /**
     * Public, so callers can change the highlight state without any focus event. It immediately
     * redraws the icon.
     */
    public void setFocused(boolean hasFocus)
    {
        mHasFocus = hasFocus;

        setImage();
    }

    @Override
    public void setChecked(boolean isChecked)
    {
        mIsChecked = isChecked;

        setImage();
    }

    @Override
    public void toggle()
    {
        setChecked(!mIsChecked);
    }

    @Override
    public boolean isChecked()
    {
        return mIsChecked;
    }

    /**
     * The drawable is chosen as follows: checked and focused gives btn_check_on_selected; checked
     * only gives checked; focused only gives btn_check_off_selected; neither gives unchecked. The
     * constructor never calls this, so the layout's own image shows until the first state change.
     */
    private void setImage()
    {
        int id = GlobalHelper.getResourceIdByName("drawable", "checked");

        if (mIsChecked)
        {
            if (mHasFocus)
            {
                id = GlobalHelper.getResourceIdByName("drawable", "btn_check_on_selected");
            }
            else
            {
                id = GlobalHelper.getResourceIdByName("drawable", "checked");
            }
        }
        else
        {
            if (mHasFocus)
            {
                id = GlobalHelper.getResourceIdByName("drawable", "btn_check_off_selected");
            }
            else
            {
                id = GlobalHelper.getResourceIdByName("drawable", "unchecked");
            }
        }

        mImage.setImageResource(id);
    }
}
