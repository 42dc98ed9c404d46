/*
 * Scans the current user's vault datagroups and the datasets in each one, and returns true at the
 * first dataset whose info type is 11. A failed fetch counts as an empty list, so the scan goes on
 * or ends with false.
 */
package com.ralrador.android.nativeapp.presenter;

import com.ralrador.android.client.DvException;
import com.ralrador.android.client.GlobalHelper;
import com.ralrador.android.client.model.Datagroup;
import com.ralrador.android.client.model.Dataset;

import java.util.ArrayList;
import java.util.List;

public class MainMenuPresenter {
	/**
	 * Copied from GlobalHelper once, when the presenter is built, so a later change to
	 * GlobalHelper.userUid is not seen here.
	 */
	private String mUserUid = GlobalHelper.userUid;

	public boolean isHTMLWallet() {
		List<Datagroup> categories;
		try {
			categories = GlobalHelper.getVaultClient().getDatagroups(mUserUid);
		} catch (DvException e) {
			categories = new ArrayList<Datagroup>();
		}

		for (Datagroup each: categories) {
			List<Dataset> prototypes;
			try {
				prototypes = GlobalHelper.getVaultClient().getDatasets(mUserUid, each.getUid());
			} catch (DvException e) {
				prototypes = new ArrayList<Dataset>();
			}
			for (Dataset datasets: prototypes) {
				// info type 11 marks an HTML wallet prototype
				if (datasets != null && datasets.getInfoType() == 11) {
					return true;
				}
			}
		}
		return false;
	}


}
