/*
 * Screen for sending cards by fax, SMS or secure email, selected by the presenter's delivery code
 * 1, 2 or 3. onCreate builds a "select all" check box above a list of SendItem rows. When the
 * presenter reports a single item, it shows only that card's name and hides the list. It then sets
 * up the recipient fields, title and icon for the delivery code. The ISendCardView getters and
 * setters expose the entered address, name, email title and check states, and drive the
 * secure-email check box. The action bar's done icon asks the presenter to send. Dialogs 0, 7 and
 * 5 show progress, an error and a sync prompt.
 */
package com.ralrador.android.nativeapp;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.DialerKeyListener;
import android.text.style.AlignmentSpan;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.ralrador.android.client.ConfigHelper;
import com.ralrador.android.client.DrawableHelper;
import com.ralrador.android.client.GlobalHelper;
import com.ralrador.android.common.business.helper.AlertDialogHelper;
import com.ralrador.android.common.business.helper.ColorHelper;
import com.ralrador.android.common.ui.interfaces.ISendCardCallback;
import com.ralrador.android.common.ui.view.interfaces.ISendCardView;
import com.ralrador.android.nativeapp.presenter.SendCardPresenter;
import com.ralrador.android.nativeapp.presenter.item.SendItem;
import com.ralrador.android.nativeapp.ui.component.xCheckBox;
import com.ralrador.android.nativeapp.ui.component.xListAdapter;

public class SendCardActivity extends WalletListActivity implements View.OnClickListener, ISendCardCallback, ISendCardView 
{
	/**
	 * Bundle key under which onSaveInstanceState keeps the select-all state for onCreate to
	 * restore.
	 */
	private static final String KEY_SEL_ALL 	=	"sel all";

	private xCheckBox			mAllCheckBox;
	private CheckBox mEmailCheckBox;

	@Override
	protected void initPresenter() 
	{
		// mPresenter is declared in the superclass; getPresenter casts it back to this type.
		mPresenter = new SendCardPresenter(this);
	}

	private SendCardPresenter getPresenter()
	{
		return (SendCardPresenter)mPresenter;
	}

	@Override protected void onCreate(Bundle pBundle)
	{		
		// The layout id is passed to init_view before super.onCreate runs.
		init_view(GlobalHelper.getResourceIdByName(this.getPackageName(), "layout", "xsel_all_checkbox_list"));
		super.onCreate(pBundle);

		// A touching layout
		getPresenter().create();
		LinearLayout selAllLayout = (LinearLayout) findViewById(GlobalHelper.getResourceIdByName(this.getPackageName(), "id", "sel_all"));

		mAllCheckBox = new xCheckBox(this);
		selAllLayout.addView(mAllCheckBox);
		
		// With one item, the check box shows the nickname of the first entry in GlobalHelper.cards
		// and stays checked with no click handler.
		if(getPresenter().isSingleItem())
		{
			String txt = GlobalHelper.cards.get(0).getNickname();
			mAllCheckBox.setTitle(txt);
			mAllCheckBox.setChecked(true);
		}
		else
		{
			// Defaults to checked; a saved state in pBundle overrides this.
			mAllCheckBox.setChecked(true);

			if(pBundle != null)
			{
				//  Initializing check box 
				boolean is_checked = pBundle.getBoolean(KEY_SEL_ALL);
				mAllCheckBox.setChecked(is_checked);
			}
			
	    //	A touching list
			mAllCheckBox.setTitle(GlobalHelper.getResourceIdByName(this.getPackageName(), "string", "SelectAll"));
			mAllCheckBox.setOnClickListener(new View.OnClickListener() 
			{
				public void onClick(View v) 
				{
					// The click toggles the box by hand, pushes the new state to every row through
					// the presenter, then refreshes the adapter so the rows redraw.
					xCheckBox xcheck = (xCheckBox) v;
					xcheck.toggle();
					boolean checkValue = xcheck.isChecked();

					getPresenter().checkAllInList(checkValue);

					((BaseAdapter) SendCardActivity.this.getListAdapter()).notifyDataSetChanged();
					// Code 3 is secure email; the email check box depends on the current
					// selection, so it is recomputed.
					if(3 == getDelivery()) {
						getPresenter().updateSecureEmailCheck();
					}
				}
			});
		}

		ListView listView = getListView();
		if(getPresenter().isSingleItem())
			listView.setVisibility(View.GONE);
		else
		{
			// initList fills the list before getList hands it to the adapter.
			getPresenter().initList();
			
			setListAdapter(new xListAdapter<SendItem>(SendCardActivity.this, getPresenter().getList()));
			listView.setSelector(DrawableHelper.getListSelector(getResources()));
			listView.setItemsCanFocus(false);
		}

		// A delivery method
		ImageView img    = (ImageView) findViewById(GlobalHelper.getResourceIdByName(this.getPackageName(), "id", "image"));
		EditText et_name = (EditText)  findViewById(GlobalHelper.getResourceIdByName(this.getPackageName(), "id", "name"));
		EditText et_addr = (EditText)  findViewById(GlobalHelper.getResourceIdByName(this.getPackageName(), "id", "addr"));
		//Secure Email Title EditText
		EditText titleText = (EditText)  findViewById(GlobalHelper.getResourceIdByName(this.getPackageName(), "id", "send_card_email_title_text"));
		// Secure Email Checkbox
		mEmailCheckBox = (CheckBox) findViewById(GlobalHelper.getResourceIdByName(this.getPackageName(), "id", "semail_check"));
		mEmailCheckBox.setTextColor(ColorHelper.getTextColor());

		int  title_id = 0;
		Drawable title_img = null;

		// Code 1, fax: name and number fields with a dialer key listener; the email check box and
		// title field are hidden.
		if ( getDelivery() == 1 ) 
		{
			mEmailCheckBox.setVisibility(View.GONE);
			// A group of the faxing
			et_name.setHint(GlobalHelper.getResourceIdByName(this.getPackageName(), "string", "RecipientNameEntry"));
			et_addr.setHint(GlobalHelper.getResourceIdByName(this.getPackageName(), "string", "FaxNumberEntry"));
			et_addr.setKeyListener(new DialerKeyListener());

			title_id  = GlobalHelper.getResourceIdByName(this.getPackageName(), "string", "FaxTitle");
			title_img = ConfigHelper.disable_icon() ? null : DrawableHelper.getFaxIcon(getResources());

			titleText.setVisibility(View.GONE);
		} 
		else if ( getDelivery() == 2 ) 
		{
			// Code 2, SMS: only the mobile number field is shown.
			et_name.setVisibility(View.GONE);
			mEmailCheckBox.setVisibility(View.GONE);
			// A group of the sms
			et_addr.setHint(GlobalHelper.getResourceIdByName(this.getPackageName(), "string", "MobileNumberEntry"));
			et_addr.setKeyListener(new DialerKeyListener());

			title_id  = GlobalHelper.getResourceIdByName(this.getPackageName(), "string", "SMSTitle");
			title_img = ConfigHelper.disable_icon() ? null : DrawableHelper.getSmsIcon(getResources());

			titleText.setVisibility(View.GONE);
		}
		else if(getDelivery() == 3)
		{
			// Code 3, secure email: the address field plus the title field; the email check box
			// starts unchecked until updateSecureEmailCheck below sets it.
			et_name.setVisibility(View.GONE);
			// A group of the secure email
			et_addr.setHint(GlobalHelper.getResourceIdByName(this.getPackageName(), "string", "EmailEntry"));

			title_id  = GlobalHelper.getResourceIdByName(this.getPackageName(), "string", "EmailTitle");
			title_img = ConfigHelper.disable_icon()? null : DrawableHelper.getEmailIcon(getResources());

			mEmailCheckBox.setChecked(false);
			titleText.setHint(GlobalHelper.getResourceIdByName(this.getPackageName(), "string", "send_card_email_title_hint"));
		}
		
		// The icon is hidden when ConfigHelper.disable_icon() is set or no delivery branch chose
		// one.
		if(null != title_img)
			img.setImageDrawable(title_img);
		else
			img.setVisibility(View.GONE);

		if(3 == getDelivery())
		{
			getPresenter().updateSecureEmailCheck();
		}
			
		setLayout(GlobalHelper.getResourceIdByName(this.getPackageName(), "id", "xsel_all_checkbox_list_layout"));
		// For a delivery code other than 1, 2 or 3, title_id stays 0.
		setTitle(title_id);
		createActionBar();
	}

	@Override
	public void createActionBar()
	{
		super.createActionBar();
		ImageButton ibr = (ImageButton)findViewById(GlobalHelper.getResourceIdByName(this.getPackageName(), "id", "action_bar_right_icon"));

		if(null != ibr)
		{
			ibr.setImageResource(GlobalHelper.getResourceIdByName(this.getPackageName(), "drawable", "img_btn_done"));
			ibr.setOnClickListener(this);						
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) 
	{
		super.onSaveInstanceState(outState);
		// Read back in onCreate only in the multi-item case.
		outState.putBoolean(KEY_SEL_ALL, mAllCheckBox.isChecked());
	}

	/**
	 * The row toggles itself, then select-all is synced: unchecking any row clears it, and
	 * checking a row sets it only once every row is checked. For example, with three rows of which
	 * two are checked, checking the third finds no unchecked row and sets select-all.
	 */
	protected void onListItemClick(ListView l, View v, int position, long id) 
	{
		if(!getPresenter().isSingleItem())
		{
			SendItem item = getPresenter().getList().get(position);
			item.onClick(v);

			if( item.isChecked() )
			{
				boolean checked = true;
				for(SendItem sentItem: getPresenter().getList())
				{
					if( !sentItem.isChecked() )
					{
						checked = false;
						break;
					}
				}

				if(checked)
				{
					mAllCheckBox.setChecked(true);
				}
			} 
			else 
			{
				mAllCheckBox.setChecked(false);
			}
			
			if(3 == getDelivery())
			{
				getPresenter().updateSecureEmailCheck();
			}
		}
	}

	public void onClick(View v) 
	{
		super.onClick(v);
		if(v.getId() == GlobalHelper.getResourceIdByName(this.getPackageName(), "id", "action_bar_right_icon"))
		{
			// Sending is started only by the action bar's right icon; other clicks go to the
			// superclass.
			getPresenter().sendMesage(this);
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) 
	{
		Drawable drawable = null;
		Dialog dialog = null;
		switch (id) 
		{
			case 0:
				// Indeterminate and not cancelable, so it stays until code elsewhere dismisses it;
				// it is kept in the inherited mProgressDialog.
				mProgressDialog = new ProgressDialog(this);
				
				mProgressDialog.setTitle(GlobalHelper.getResourceIdByName(this.getPackageName(), "string", "VaultLabel6"));
				
				Resources res = getResources();
				String msg = res.getString(GlobalHelper.getResourceIdByName(this.getPackageName(), "string", "VaultLabel7"));
				mProgressDialog.setMessage(msg);
				
				mProgressDialog.setIndeterminate(true);
				mProgressDialog.setCancelable(false);
				dialog = mProgressDialog;
				break;
				
			case 7:
				// Error text from GlobalHelper.err_msg, centered by an alignment span over its
				// full length; Continue closes the screen.
				SpannableString ss = SpannableString.valueOf(GlobalHelper.err_msg);
				ss.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER), 0, ss.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
				
				dialog = new AlertDialog.Builder(this)
					.setIcon (ConfigHelper.disable_icon() ? drawable : GlobalHelper.err_icon )
					.setTitle(GlobalHelper.err_title)
					.setMessage(ss)
					.setPositiveButton(
							GlobalHelper.getResourceIdByName(this.getPackageName(), "string", "ContinueCmd"), 
							new DialogInterface.OnClickListener() 
							{
								public void onClick(DialogInterface dialog, int whichButton) 
								{
									finish();
								}
							})
					.create();
				break;
				
			// Sync prompt whose button closes the screen.
			case 5:
				dialog = AlertDialogHelper.makeSyncPromptDlg(this, new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int whichButton) 
					{
						finish();
					}
				});
				break;
		}
		
		// Any other id gives null.
		return dialog;
	}

	@Override
	public String getUserUID() {
		return getPresenter().getUserUid();
	}

	@Override
	public String getCatUID() {
		return getPresenter().getCatUid();
	}

	@Override
	public int getDelivery() {
		return getPresenter().getDelivery();
	}

	@Override
	public void setEmailCheckboxChecked(boolean pValue) {
		mEmailCheckBox.setChecked(pValue);
	}

	@Override
	public boolean isEmailCheckboxChecked() {
		// Returns false while the check box is not yet assigned, unlike the setters, which expect
		// it to exist.
		return mEmailCheckBox != null ? mEmailCheckBox.isChecked() : false;
	}

	@Override
	public void setEmailCkeckboxClickable(boolean pValue) {
		mEmailCheckBox.setClickable(pValue);
	}

	@Override
	public boolean isAllCheckboxChecked() {
		return mAllCheckBox.isChecked();
	}

	@Override
	public String getAddressText() {
		// Looks the field up by resource id on every call, so it reflects the current text.
		EditText editText = (EditText)findViewById(GlobalHelper.getResourceIdByName(this.getPackageName(), "id", "addr"));
		String addr = editText.getText().toString();
		return addr;
	}

	@Override
	public String getNameText() {
		EditText editText = (EditText)findViewById(GlobalHelper.getResourceIdByName(this.getPackageName(), "id", "name"));
		// Stays null when the layout has no name field, so callers get null rather than an empty
		// string.
		String name = null;
		if(editText != null)
			name = editText.getText().toString();
		return name;
	}

	@Override
	public void setAddressText(String pValue) {
		EditText editText = (EditText)findViewById(GlobalHelper.getResourceIdByName(this.getPackageName(), "id", "addr"));
		editText.setText(pValue);
	}

	@Override
	public String getEmailTitle() {
		EditText editText = (EditText)findViewById(GlobalHelper.getResourceIdByName(this.getPackageName(), "id", "send_card_email_title_text"));
		String title = null;
		if(editText != null)
			title = editText.getText().toString();
		return title;
	}
}
