/*
 * List row for a Schedule alert that derives its display values lazily and caches them.
 * getDatetime comes from the alert time, and getDateString fetches the alert's card and uses the
 * date format of the card element's prototype element. Replacing the alert with setAlert clears
 * neither cache.
 */
package com.ralrador.android.nativeapp.presenter.item;

import android.content.Context;
import android.view.View;

import com.ralrador.android.client.DvException;
import com.ralrador.android.client.GlobalHelper;
import com.ralrador.android.client.UtilityHelper;
import com.ralrador.android.client.model.Card;
import com.ralrador.android.client.model.CardElement;
import com.ralrador.android.client.model.Schedule;
import com.ralrador.android.nativeapp.ui.component.AlertItemView;

import java.util.Date;

public class ScheduleItem extends BasicItem{
	
	private Schedule mAlert;
	private Date mDatetime;
	private String mDateString;

	public ScheduleItem(Schedule pAlert) {
		super();
		setAlert(pAlert);
	}

	public View draw(Context pContext) {
		if( mView == null ) {
			mView = new AlertItemView( pContext, this);
		}
		
		return mView;
	}

	public Date getDatetime() {
		if( mDatetime == null ) {
			mDatetime = new Date( getAlert().getTime());
		}
		return mDatetime;
	}
	
	public String getDateString() {
		if( mDateString != null )
			return mDateString;
		 
		// The format is looked up from this item's own card element.
		String cUid = getAlert().getCardUID();
		// Only the first uid of a comma-separated list is used; for example, "c1,c2" becomes "c1".
		int index = cUid.indexOf(",");
		if( index != -1)
			cUid = cUid.substring(0, index);
		
		Card card = null;
		try {
			card = GlobalHelper.getVaultClient().getDocument(cUid);
		} catch (DvException e) {
		}
		// A failed or empty fetch returns an empty string without caching it, so later calls try
		// again.
		if( card == null)
			return "";

		String ceUid = getAlert().getCardElementUID();
		index = ceUid.indexOf(",");
		if( index != -1)
			ceUid = ceUid.substring(0, index);
		
		CardElement elm = card.getCardElement( ceUid );
		// Without the element, mDateString stays null and null is returned. It is retried on later
		// calls.
		if( elm != null ) {
			// The format is chosen by the element's prototype element uid, while the date itself
			// comes from the alert time.
			mDateString = UtilityHelper.getDateFormatByProtoUid( elm.getPrototypeElementUid() ).format(
					new Date(getAlert().getTime())
					);
		}
		return mDateString;
	}

	public void setAlert(Schedule mAlert) {
		this.mAlert = mAlert;
	}

	public Schedule getAlert() {
		return mAlert;
	}
}
