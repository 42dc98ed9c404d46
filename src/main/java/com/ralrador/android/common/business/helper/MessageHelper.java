package com.ralrador.android.common.business.helper;

import android.content.res.Resources;

import com.ralrador.android.client.GlobalHelper;
import com.ralrador.android.client.OTAHelper;
import com.ralrador.android.client.UtilityHelper;
import com.ralrador.android.client.model.GuestUser;

/**
 * Helper class for make some caution text while launching some dialog.
 * 
 */
public class MessageHelper {

	/**
	 * This function creates the alert message on notify of a new guest user.
	 * 
	 * @guestType 0 - for Guest User creation 1 - for Recipient creation
	 **/
	public static String makeNewGuestAlert(Resources res, GuestUser user, int guestType) {

		// Only guestType 0 selects the guest header; every other value gets the recipient header.
		String guestTip1 = res.getString(guestType == 0 ? GlobalHelper.getResourceIdByName("string", "new_guest_alert")
				: GlobalHelper.getResourceIdByName("string", "new_recp_alert"));
		String guestInfo1 = res.getString(GlobalHelper.getResourceIdByName("string", "GuestInfo1"));
		String guestInfo2 = res.getString(GlobalHelper.getResourceIdByName("string", "GuestInfo2"));
		String guestInfo3 = res.getString(GlobalHelper.getResourceIdByName("string", "GuestInfo3"));
		// The expiration uses a 12-hour clock with an AM/PM marker.
		String expiration = UtilityHelper.formatExp(user, "MM/dd/yy@hh:mmaa");

		// Layout is header, blank line, login name, password and expiration lines, blank line,
		// then type label, guest login URL and a closing period.
		String msg = guestTip1 + "\n\n" + guestInfo1 + user.getLoginName() + "\n" + guestInfo2 + user.getPassword()
				+ "\n" + guestInfo3 + expiration + "\n\n";

		// Add the URL and Name(titleId), depending on user type
		int TypeGuestUser = GlobalHelper.getResourceIdByName("string", "TypeGuestUser");
		// 0 and 1 get specific labels; any other value uses "OtherTypes".
		if (guestType == 0) {
			TypeGuestUser = GlobalHelper.getResourceIdByName("string", "TypeGuestUser");
		} else if (guestType == 1) {
			TypeGuestUser = GlobalHelper.getResourceIdByName("string", "TypeImport");
		} else { // any other type gets the generic name
			TypeGuestUser = GlobalHelper.getResourceIdByName("string", "OtherTypes");
		}

		msg += res.getString(TypeGuestUser) + OTAHelper.getGuestLoginUrl(res, GlobalHelper.getConfiguration()) + ".";

		return msg;
	}

	/**
	 * Returns the secure email text message with password.
	 * <p>
	 * Secure email text is defined in the string resources
	 * "SecureEmailNotify1" to "SecureEmailNotify3", with the password placed
	 * after the second part.
	 * 
	 * @param password
	 *            password
	 * @return secure email text plus password
	 */
	public static String makeSemailAlert(Resources res, String password) {
		String notify1 = res.getString(GlobalHelper.getResourceIdByName("string", "SecureEmailNotify1"));
		String notify2 = res.getString(GlobalHelper.getResourceIdByName("string", "SecureEmailNotify2"));
		String notify3 = res.getString(GlobalHelper.getResourceIdByName("string", "SecureEmailNotify3"));
		
		StringBuilder msg = new StringBuilder();
		                  msg.append(notify1); 
		                  msg.append("\n");
		                  msg.append(notify2);
		                  msg.append(" "); 
		// A null password leaves the second part followed only by its trailing space before the
		// blank line.
		if (password != null) {
			                     msg.append(password);
		}
		                     msg.append("\n\n");
		                     msg.append(notify3);
		return msg.toString();
	}
}
