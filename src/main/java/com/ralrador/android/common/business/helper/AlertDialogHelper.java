/*
 * Builds the app's alert dialogs: delete prompts and confirmations, sync prompts and
 * confirmations, and an indeterminate progress dialog. Several dialogs take their icon, title and
 * message from GlobalHelper's shared error fields, so those fields must be filled before the
 * dialog is built. Button handlers start work on background threads (DelDocumentThread,
 * SyncThread) or move the user to another activity depending on the stored error. Only dialogs are
 * returned; showing them is left to the caller.
 */
package com.ralrador.android.common.business.helper;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AlignmentSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;

import com.ralrador.android.client.ConfigHelper;
import com.ralrador.android.client.DrawableHelper;
import com.ralrador.android.client.ErrorHelper;
import com.ralrador.android.client.GlobalHelper;
import com.ralrador.android.client.cardhelper.CardHelper;
import com.ralrador.android.client.model.Card;
import com.ralrador.android.common.activities.ActCodeActivity;
import com.ralrador.android.common.business.thread.DelDocumentThread;
import com.ralrador.android.common.business.thread.SyncThread;
import com.ralrador.android.common.ui.interfaces.IWalletCallback;
import com.ralrador.android.nativeapp.FormActivity;
import com.ralrador.android.nativeapp.MainMenuActivity;
import com.ralrador.android.nativeapp.NativeAppHelper;
import com.ralrador.android.nativeapp.QuestionListActivity;

import java.util.ArrayList;
import java.util.List;

public class AlertDialogHelper {

	/**
	 * Builds the delete prompt for a list of cards; the Yes button is added after create() through
	 * Util.setAlertDlgButton, and the "delete from account" checkbox in the inflated view is
	 * hidden where it does not apply.
	 */
	public static AlertDialog makeDelCardPromptDlg(final Activity act, final List<Card> cards, final IWalletCallback pWalletCalback) {
		
		String message = act.getResources().getString(GlobalHelper.getResourceIdByName("string", "deleteConfirmContent"));
		SpannableString s = SpannableString.valueOf(message);
		
		
		s.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER), 0, s.length() - 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
				
		AlertDialog.Builder builder = new AlertDialog.Builder(act)
		.setIcon(ConfigHelper.disable_icon() ? null : DrawableHelper.getErrorIcon(act.getResources()))
		.setTitle(GlobalHelper.getResourceIdByName("string", "deleteConfirmTitle"))
		.setNegativeButton(
								GlobalHelper.getResourceIdByName("string", "NoCmd"),
					       new android.content.DialogInterface.OnClickListener()
					       {
					           // Left empty on purpose: pressing No just lets the dialog close.
					           public void onClick(DialogInterface dialog, int whichButton)
					           {					        	
					           }
					       }
				);
						
		LayoutInflater factory = LayoutInflater.from(act);
		final View view = factory.inflate(GlobalHelper.getResourceIdByName("layout", "del_prompt"), null);	
		builder.setView(view);
		
		
		final AlertDialog DlgPrompt = builder.create();
		// Computed once here and captured, so the Yes handler and the checkbox visibility use the
		// same answer.
		final boolean hasBroadcastCard = CardHelper.hasBroadcastCard(cards);
		Util.setAlertDlgButton(DlgPrompt, 1, act.getResources().getString(GlobalHelper
		            .getResourceIdByName("string", "YesCmd")),
			       new android.content.DialogInterface.OnClickListener()
			       {
			           public void onClick(DialogInterface dialog, int whichButton)
			           {
			        	 // Removes the activity's managed dialog with id 1 before the delete work
			        	 // starts.
			        	 act.removeDialog(1);   
			        	 
			        	 // Broadcast cards are only moved to the trash locally, card by card, with
			        	 // no progress dialog or thread.
			        	 if (hasBroadcastCard) {
			        		
							for (Card each : cards) {
								GlobalHelper.getVaultClient().moveDocumentToTrashLocally(each);
							}// for
			        	 }
			        	 else
			        	 {
							// Defaults to false when the layout has no checkbox, so only the local
							// copy is targeted.
							boolean isDelFromAccount = false;
							CheckBox checkbox = (CheckBox) view.findViewById(GlobalHelper.getResourceIdByName("id",
									"check"));
							if (checkbox != null) {
								isDelFromAccount = checkbox.isChecked();
							}// if
			        	 	UIHelper.showProgress(act, GlobalHelper.getResourceIdByName("string",
			        	 			  "waitingDeleteTitle"), 
			        	 			  GlobalHelper.getResourceIdByName("string",
			        	 			  "waitingDeleteContent"));
			        	
			        	 	DelDocumentThread thread = null;			        					        	 				        	 	
			        	 	// The thread gets the callback so the caller can be told when the
			        	 	// delete finishes; the progress dialog shown above stays until then.
			        	 	thread = new DelDocumentThread(cards, isDelFromAccount, pWalletCalback);			        	 				        	 	
			        	 		 				        		 			        		
			        	 	
			        	 	thread.start();			            
			        	 }// if (hasBroadcastCard)
			        	
			           }//onClick
			       }
			);
				
		// Stays true for an empty list, since no card can fail the test.
		boolean bAllMobileDelete = true;
		
		for(Card each:cards)
		{
			if(each.isMobileDelete()==false)
			{
				bAllMobileDelete=false;
				break;
			}//if
		}// for
		
		// The checkbox is hidden when any card is not mobile-deletable or any card is broadcast;
		// e.g. two mobile-deletable, non-broadcast cards keep it visible.
		if (!bAllMobileDelete || (cards != null && cards.size() > 0 && hasBroadcastCard))
		{
			CheckBox checkbox = (CheckBox) view	.findViewById(GlobalHelper
							.getResourceIdByName("id", "check"));
			checkbox.setVisibility(View.GONE);
		}

		return DlgPrompt;
	}	
	
	/**
	 * Reads GlobalHelper.err_title and err_msg, so those must be set before this is built; the
	 * hook runs on Continue.
	 */
	public static AlertDialog makeAnswerConfirmDlg(final Activity act, DialogInterface.OnClickListener hook) {

		return new AlertDialog.Builder(act)
				.setIcon(ConfigHelper.disable_icon() ? null : GlobalHelper.err_icon)
				.setTitle(GlobalHelper.err_title)
				.setMessage(GlobalHelper.err_msg)

				.setPositiveButton(GlobalHelper.getResourceIdByName("string", "ContinueCmd"), hook)				
				
				.create();
	}
	
	
	public static AlertDialog makeSyncPromptDlg(final Activity act, DialogInterface.OnClickListener hook_no_cmd) {
		String err_msg;

		// A stored exception's code is turned into text by ErrorHelper; without one the generic
		// old-data string is shown.
		if (GlobalHelper.dvException != null) {
			err_msg = ErrorHelper.strerror(GlobalHelper.dvException.getErrorCode(), act.getApplicationContext(),
					GlobalHelper.getConfiguration());
		} else {
			err_msg = act.getResources().getString(GlobalHelper.getResourceIdByName("string", "ERROR_OLD_DATA"));
		}

		return new AlertDialog.Builder(act)
				.setMessage(err_msg)

				.setPositiveButton(GlobalHelper.getResourceIdByName("string", "YesCmd"),
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog, int whichButton) {

								UIHelper.showProgress(act, GlobalHelper.getResourceIdByName("string", "VaultLabel4"), GlobalHelper
										.getResourceIdByName("string", "VaultLabel5"));

								// The sync thread starts only when the activity implements
								// IWalletCallback, since it reports back through that interface.
								if (act instanceof IWalletCallback) {
									new SyncThread(act, (IWalletCallback) act, GlobalHelper.getVaultClient(), GlobalHelper
											.getConfiguration()).start();
								}// if
							}// onClick
						})

				.setNegativeButton(GlobalHelper.getResourceIdByName("string", "NoCmd"), hook_no_cmd).create();
	}// makeSyncPromptDlg

	/**
	 * Confirms a finished sync or error; on Continue the next screen depends on the stored error
	 * message and exception code.
	 */
	public static AlertDialog makeSyncConfirmDlg(final Activity act) {

		return new AlertDialog.Builder(act)
				.setIcon(GlobalHelper.err_icon)
				.setTitle(GlobalHelper.err_title)
				.setMessage(GlobalHelper.err_msg)

				.setPositiveButton(GlobalHelper.getResourceIdByName("string", "ContinueCmd"),
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog, int whichButton) {													
								// Only the low 16 bits of the code are compared; for example
								// 0x00017403 masked with 0x0000ffff gives 0x7403, which is 29699
								// and takes this branch.
								if (GlobalHelper.err_msg.startsWith("Out of memory")
										|| (GlobalHelper.dvException != null
												&& ((GlobalHelper.dvException.getErrorCode() & 0x0000ffff) == 29699 || (GlobalHelper.dvException
														.getErrorCode() & 0x0000ffff) == 29729) )) {
									// Drops every tracked activity first so the activation screen
									// starts on a cleared stack.
									NativeAppHelper.dropAllActivities();
									Intent intent = new Intent(act, ActCodeActivity.class);
									act.startActivity(intent);
								} else {
									// Falls back to MainMenuActivity when no main activity class
									// is configured; CLEAR_TOP removes activities above it if it
									// is already on the stack.
									Intent intent = new Intent(act, GlobalHelper.getMainActivityClass()!=null? GlobalHelper.getMainActivityClass():MainMenuActivity.class);
									intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
									act.startActivity(intent);
								}// if (GlobalHelper.err_msg.startsWith("Out
								// of memory") ....
							}// onClick()
						}).create();
	}// makeSyncConfirmDlg()

	/*
	 * When it shows in QuestionaryList Acitviy, we clean the activity stack
	 */
	public static AlertDialog makeSyncConfirmDlgQuestionary(final Activity act) {

		return new AlertDialog.Builder(act)
				.setIcon(GlobalHelper.err_icon)
				.setTitle(GlobalHelper.err_title)
				.setMessage(GlobalHelper.err_msg)

				.setPositiveButton(GlobalHelper.getResourceIdByName("string", "ContinueCmd"),
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog, int whichButton) {
								// Same test as in makeSyncConfirmDlg, but a match exits the app.
								if (GlobalHelper.err_msg.startsWith("Out of memory")
										|| (GlobalHelper.dvException != null && ((GlobalHelper.dvException.getErrorCode() & 0x0000ffff) == 29699 || (GlobalHelper.dvException
												.getErrorCode() & 0x0000ffff) == 29729) )) {
									NativeAppHelper.exit();
								}// if (GlobalHelper.err_msg.startsWith
									// ("Out of memory") ....

								for (Activity eachActivity : NativeAppHelper.actStack) {
									if (eachActivity instanceof QuestionListActivity) {
										QuestionListActivity activity = (QuestionListActivity) eachActivity;
										activity.finishActivity();
									} // if

									if (eachActivity instanceof FormActivity) {
										FormActivity activity = (FormActivity) eachActivity;
										activity.finishActivity();
									}// if

								} // for (Activity eachActivity :NativeAppHelper.actStack)

							}// onClick()
						}).create();
	}// makeSyncConfirmDlgQuestionary()
	

	/**
	 * Single-card form: wraps the card in a one-element list and delegates to the list overload.
	 */
	public static AlertDialog makeDelCardPromptDlg(final Activity act, final Card card,IWalletCallback pWalletCalback) {

		List<Card> cards = new ArrayList<Card>();
		cards.add(card);

		return makeDelCardPromptDlg(act, cards,pWalletCalback);
	}// makeDelCardPromptDlg


	public static AlertDialog makeDelConfirmDlg(final Activity act, DialogInterface.OnClickListener hook) {
		
		// The message text, icon and title all come from DelDocumentThread's alert accessors.
		SpannableString s = SpannableString.valueOf(DelDocumentThread.getAlertMsg());		
		s.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER), 0, s.length() - 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

		// Not cancelable, so the user has to press Continue and the hook always runs.
		return new AlertDialog.Builder(act)
				.setIcon(ConfigHelper.disable_icon() ? null : DelDocumentThread.getAlertIcon())
				.setTitle(DelDocumentThread.getAlertTitle())
				.setMessage(s)

				.setPositiveButton(GlobalHelper.getResourceIdByName("string", "ContinueCmd"), hook)
				.setCancelable(false)
				.create();
	}

	/**
	 * Title and message come from the resource ids in GlobalHelper.progress_title_res_id and
	 * progress_msg_res_id, which must be valid ids when this is called.
	 */
	public static ProgressDialog makeProgressDlg(final Activity act) {
		int res_title = GlobalHelper.progress_title_res_id;
		int res_msg = GlobalHelper.progress_msg_res_id;
		
		ProgressDialog progressDialog = new ProgressDialog(act);
			progressDialog.setTitle(res_title);		
		String msg = act.getResources().getString(res_msg);		
		progressDialog.setMessage(msg);
		// Indeterminate and not cancelable, so it stays until code dismisses it.
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(false);
		return progressDialog;
	}
	
}
