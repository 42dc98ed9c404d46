/*
 * Shows one answer of a question list as a text row with an optional state icon and handles taps
 * on it. The text color comes from a color map keyed first by the card element UID and then by the
 * prototype UID, falling back to the theme text color, and the background is set from the same two
 * keys through the inherited ItemView method. A tap on a read-only answer opens the first web
 * address found in its text. A tap on any other answer registers the item and this view with the
 * question-list callback, then fires the item on its activity.
 */
package com.ralrador.android.nativeapp.ui.component;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralrador.android.client.GlobalHelper;
import com.ralrador.android.client.UtilityHelper;
import com.ralrador.android.common.business.helper.ColorHelper;
import com.ralrador.android.common.business.helper.UIHelper;
import com.ralrador.android.common.ui.interfaces.IQuestionListCallback;
import com.ralrador.android.nativeapp.presenter.item.AnswerItem;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AnswerItemView extends ItemView implements View.OnClickListener {

    private TextView mTextView;
    private ImageView mImageView;
    private AnswerItem mItem;
    private IQuestionListCallback mQuestionListCallback;
    /**
     * The context is kept so that setImageView can reach the resources for wallet images.
     */
    private Context mContext;

    public AnswerItemView(Context context, AnswerItem answerItem, IQuestionListCallback pQuestionListCallback) {
        super(context);
        mContext = context;
        mItem = answerItem;
        inflate(context, GlobalHelper.getResourceIdByName(context.getPackageName(), "layout", "answer_item"),
                this);

        mTextView = (TextView) findViewById(GlobalHelper.getResourceIdByName(context.getPackageName(), "id", "text"));
        mQuestionListCallback = pQuestionListCallback;

        // set color: check the color from the card element, then from the prototype
        String color = ColorHelper.getColorFromMap(mItem.getCardElementUid());
        // An empty result means no color is mapped for the card element, so the prototype UID is
        // tried next.
        if (color.length() == 0) {
            color = ColorHelper.getColorFromMap(mItem.getPrototypeUid());
        }
        if (color.length() > 0) {
            // Color.parseColor accepts forms such as "#RRGGBB" and throws IllegalArgumentException
            // for strings it cannot read, so map values must be in such a form.
            mTextView.setTextColor(Color.parseColor(color));

        } else {
            mTextView.setTextColor(ColorHelper.getTextColor());

        }
        mTextView.setPadding(10, 8, 0, 8);
        mTextView.setText(mItem.getText());

        mImageView = (ImageView) findViewById(GlobalHelper.getResourceIdByName(context.getPackageName(), "id",
                "image"));

        setImageView();
        setBackgroundColor(mItem.getCardElementUid(), mItem.getPrototypeUid());
    }

    /**
     * Forms hide the icon. Otherwise the checked state picks a pair: the clicked icon name with
     * the checked quantity resource, or the plain icon name with the unchecked one. A named wallet
     * image is tried first, and the quantity drawable is used when no name is set or
     * setWalletImage returns false.
     */
    public void setImageView() {
        // forms show no icon
        if (mItem.isForm()) {
            mImageView.setVisibility(View.GONE);
        } else {
            // check if selected or not
            if (mItem.isChecked()) {
                // check icon name: and the image is available locally. If not show default (wallet and local)
                if (mItem != null && mItem.getIconClickedName().length() > 0) {
                    if (!UIHelper.setWalletImage(mImageView, mItem.getIconClickedName(), mContext.getResources())) {
                        mImageView.setVisibility(View.VISIBLE);
                        mImageView.setImageResource(mItem.getQuantityChecked());

                    }
                } else {
                    // set the default icon
                    mImageView.setImageResource(mItem.getQuantityChecked());

                }
            } else {
                // check icon name: and the image is available locally. If not show default (wallet and local)
                if (mItem != null && mItem.getIconName().length() > 0) {
                    if (!UIHelper.setWalletImage(mImageView, mItem.getIconName(), mContext.getResources())) {
                        mImageView.setVisibility(View.VISIBLE);
                        mImageView.setImageResource(mItem.getQuantityUnchecked());

                    }
                } else {
                    // set the default icon
                    mImageView.setImageResource(mItem.getQuantityUnchecked());

                }
            }
        }
    }

    public void setTitle(String title) {
        mTextView.setText(title);
    }

    public void setImage(int img) {
        mImageView.setImageResource(img);
    }

    /**
     * This refreshes the text and sets the quantity drawable directly. It skips the wallet-image
     * path and the form check that setImageView uses, and it does not change visibility.
     */
    public void update() {
        setTitle(mItem.getText());

        setImage(mItem.isChecked() ? mItem.getQuantityChecked() : mItem.getQuantityUnchecked());
    }

    @Override
    public void onClick(View v) {

        if (mItem.isReadOnly()) {
            // The pattern matches http or https, a host of word characters, dots and hyphens, an
            // optional port, and an optional path with a query that runs up to the next
            // whitespace.
            String pattern = "https?://([-\\w\\.]+)+(:\\d+)?(/([\\w/_\\.]*(\\?\\S+)?)?)?";
            Pattern regex = Pattern.compile(pattern);
            Matcher m = regex.matcher(mItem.getText());
            // Only the first match is opened, and if there is no match the tap does nothing.
            if (m.find()) {
                String url = m.group();
                UtilityHelper.openUrl(url);
            }
        } else {

            // The callback receives the item and this view before fire runs.
            mQuestionListCallback.setListItem(mItem);
            mQuestionListCallback.setListItemView(this);
            mItem.fire(mItem.getActivity());
        }

    }
}
