/*
 * Creates a document from the first card in the list through the vault client, or updates every
 * card in the list, on a background thread, then reports the outcome on the UI thread. When a new
 * message document is created, its files are uploaded, the plain copies are encrypted into the
 * encrypted folder by renamFiles, and the plain folder is emptied. A first card whose uid starts
 * with "DRAFT" is always created anew, and the draft is deleted afterwards. Failures become either
 * a sync prompt or an error dialog that can list each validation failure with the element's name
 * and invalid value. isFinished reports whether run has ended.
 */
package com.ralrador.android.common.business.thread;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import com.ralrador.android.client.DrawableHelper;
import com.ralrador.android.client.DvException;
import com.ralrador.android.client.ErrorHelper;
import com.ralrador.android.client.FileHelper;
import com.ralrador.android.client.GlobalHelper;
import com.ralrador.android.client.NetHelper;
import com.ralrador.android.client.model.Card;
import com.ralrador.android.client.model.CardElement;
import com.ralrador.android.client.model.Dataset;
import com.ralrador.android.client.model.DatasetElement;
import com.ralrador.android.common.ui.interfaces.IWalletCallback;
import com.ralrador.android.nativeapp.presenter.CreateCardPresenter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

/**
 * to create a new document or update an existing document
 **/
public class CreateDocumentThread extends Thread {
	/**
	 * Set to true on every exit path of run, before the result runnable is posted.
	 */
	private boolean mFinished = false;
	/**
	 * Package-visible so that ConfirmDialogRunnable can call showAndHideConfirmDialog on it.
	 */
	IWalletCallback mWalletCallback;
	/**
	 * When true, the first card is created even if it is not a draft; when false and the first
	 * card is not a draft, every card in the list is updated instead.
	 */
	private boolean mIsCreating;
	/**
	 * Used only to resolve display names for the elements named in validation errors.
	 */
	private Dataset mPrototype;
	/**
	 * run reads index 0 unconditionally, so an empty list throws inside the try and ends in the
	 * generic ErrorHelper error dialog.
	 */
	private List<Card> mCardList;
	private final Context mContext;

	public CreateDocumentThread(IWalletCallback pWalletCallback, boolean pIsCreating, Dataset pPrototype,
			List<Card> pCardList, Context appContext) {
		mContext = appContext;
		mWalletCallback = pWalletCallback;
		mIsCreating = pIsCreating;
		mPrototype = pPrototype;
		mFinished = false;
		mCardList = pCardList;
	}

	public boolean isFinished() {
		return mFinished;
	}

	/**
	 * Walks the element tree depth first. Each file element whose file name does not already start
	 * with its uid has its plain file encrypted into the encrypted folder as uid_fileName, and the
	 * plain copy is then deleted. For example, element E1 with file scan.pdf becomes E1_scan.pdf.
	 * The prefix check means a name that already carries the uid is left alone.
	 */
	private void renamFiles(List<CardElement> pCardElements) {
		if (pCardElements == null || pCardElements.size() == 0)
			return;
		for (CardElement eachCardElement : pCardElements) {
			DatasetElement protoElement = null;
			// A DvException here is swallowed, leaving protoElement null, so the element is
			// treated as a non-file element.
			try {
				protoElement = GlobalHelper.getVaultClient().getDatasetElement(eachCardElement.getPrototypeElementUid());
			} catch (DvException e) {

			}
			if (protoElement != null) {
				// field type 6: file element
				boolean isFileElement = protoElement.getFieldType() == 6;
				if (isFileElement && eachCardElement.getFileName() != null && eachCardElement.getFileName().length() > 0) {
					if (!eachCardElement.getFileName().startsWith(eachCardElement.getUid())) {
						// move the plain file into the encrypted folder, prefixed with the element uid
						File rootPlain = FileHelper.getApplicationFileFolderPlain(mContext);
						File rootEnc = FileHelper.getApplicationFileFolderEncrypted(mContext);
						File plainFile = new File(rootPlain, eachCardElement.getFileName());
						// If the plain file is missing, nothing is encrypted and no error is
						// raised.
						if (plainFile.exists()) {
							File encFile = new File(rootEnc, eachCardElement.getUid() + "_" + eachCardElement.getFileName());
							FileHelper.encryptFile(plainFile, encFile);
							plainFile.delete();
						}
					}
				}
			}
			// Children are visited even when this element was skipped; a null or empty child list
			// stops the recursion at the guard at the top.
			renamFiles(eachCardElement.getElements());
		}
	}

	/**
	 * The locals collect the dialog content, and the finally block posts exactly one UI runnable:
	 * the sync prompt or the confirm dialog.
	 */
	@Override
	public void run() {
		int title = 0;
		String msg = "";
		Drawable icon = null;
		boolean close = false;
		boolean need_sync = false;
		Resources res = GlobalHelper.getApplicationContext().getResources();
		try {
			try {
				Card draftCard = mCardList.get(0);
				// Checked before creation so the draft can be deleted once its replacement exists.
				boolean newDraft = draftCard.getUid().startsWith("DRAFT");
				if (mIsCreating || newDraft) {
					// Only the first card is sent for creation; any further cards in the list are
					// ignored on this path.
					Card newCard = GlobalHelper.getVaultClient().requestCreateDocument(mCardList.get(0));
					if (newCard != null) {
						Dataset prototype = GlobalHelper.getVaultClient().getDatasetByUid(newCard.getPrototypeUid());
						// Upload, encryption and cleanup happen only when the prototype is a
						// message; other new documents leave their files in place.
						if (prototype != null && prototype.isMessage()) {
							NetHelper.uploadFile(newCard, mContext, GlobalHelper.getConfiguration(), GlobalHelper.getVaultClient());
							renamFiles(newCard.getAllElements());
							// Runs after renamFiles so that plain files are encrypted before the
							// folder is cleared.
							FileHelper.cleanPlainFolder(mContext);
						}
					}
				} else {
					for (Card c : mCardList) {
						GlobalHelper.getVaultClient().requestUpdateDocument(c);
					}
				}
				// These are reached only if create or update returned without throwing.
				icon = DrawableHelper.getConfirmIcon(GlobalHelper.getApplicationContext().getResources());
				title = GlobalHelper.getResourceIdByName("string", "ConfirmationTitle");
				msg = res.getString(GlobalHelper.getResourceIdByName("string", "AnswerQuestionNotify"));
				// The draft is deleted last, so a create that throws leaves the draft in place.
				if (newDraft) {
					List<Card> cards = new ArrayList<Card>();
					cards.add(draftCard);
					GlobalHelper.getVaultClient().requestDeleteDocuments(cards, false);
				}
				mFinished = true;
			} catch (Exception e) {
				mFinished = true;
				// Cleared so the validation branch can append lines, and the fallback below can
				// tell whether anything was added.
				msg = "";
				if (e instanceof DvException) {
					int reason = ((DvException) e).getReason();
					if (DvException.DVZ_REASON_VAULT_SYNC_CARD_UNKNOWN == reason || DvException.DVZ_REASON_VAULT_SYNC_CARD_OUT_OF_SYNC == reason) {// then sync
						// Keeps the exception in GlobalHelper.dvException; the finally block then
						// shows the sync prompt instead of any dialog.
						need_sync = true;
						GlobalHelper.dvException = (DvException) e;
					} else if (36884 == reason) { // file upload error
						close = true;
						icon = DrawableHelper.getErrorIcon(GlobalHelper.getApplicationContext().getResources());
						title = GlobalHelper.getResourceIdByName("string", "ErrorTitle");
						msg = GlobalHelper.getApplicationContext().getResources()
								.getString(GlobalHelper.getResourceIdByName("string", "ERROR_FILE_UPLOAD"));
					} else { // validations
						DvException dve = (DvException) e;
						String errMsg = "";
						// Known validation reasons pick a message template; any other reason
						// leaves errMsg empty, and the generic ErrorHelper text is used below.
						if (38920 == reason || 38934 == reason) {
							errMsg = GlobalHelper.getApplicationContext().getResources()
									.getString(GlobalHelper.getResourceIdByName("string", "ERROR_MISSING_ELEMENT"));
						} else if (38919 == reason) {
							errMsg = GlobalHelper.getApplicationContext().getResources()
									.getString(GlobalHelper.getResourceIdByName("string", "ERROR_EMPTY_ELEMENT_VALUE"));
						} else if (38936 == reason || 38918 == reason) {
							errMsg = GlobalHelper.getApplicationContext().getResources()
									.getString(GlobalHelper.getResourceIdByName("string", "ERROR_PATTERN_MISMATCH"));
						} else if (38921 == reason) {
							errMsg = GlobalHelper.getApplicationContext().getResources()
									.getString(GlobalHelper.getResourceIdByName("string", "ERROR_TOO_MANY_ELEMENTS"));
						} else if (38249 == reason) {
							errMsg = GlobalHelper.getApplicationContext().getResources()
									.getString(GlobalHelper.getResourceIdByName("string", "ERROR_UNKNOWN_RECIPIENT"));
						}
						if (!"".equals(errMsg)) {
							// Each ExtraInfo names an element either by prototype-element uid or
							// by card-element uid. The first matching element across all cards
							// supplies the name, and an entry with no match adds nothing to msg.
							for (DvException.ExtraInfo extr : dve.getExtraInfo()) {
								String value = extr.invalidValue;
								String name = "";
								boolean bFound = false;

								for (Card c : mCardList) {
									List<CardElement> elements = c.getAllElements();
									for (CardElement cardElmt : elements) {
										if (extr.uidType.equals("prototype-element") && extr.uid.equals(cardElmt.getPrototypeElementUid())) {
											bFound = true;
										} else if (extr.uidType.equals("card-element") && extr.uid.equals(cardElmt.getUid())) {
											bFound = true;
										}

										if (bFound) {
											// The name is resolved against mPrototype. An empty
											// display name falls back to the raw name, and a
											// missing prototype element leaves the name empty.
											DatasetElement protoElmt = CreateCardPresenter.findProtoElement(mPrototype.getElements(),
													cardElmt.getPrototypeElementUid());
											if (protoElmt != null) {
												if (!"".equals(protoElmt.getDisplayName()))
													name = protoElmt.getDisplayName();
												else
													name = protoElmt.getName();
											}
											break;
										}
									}
									// bFound stays true after the inner break, so this also ends
									// the search through the remaining cards.
									if (bFound) {
										break;
									}
								}

								if (bFound) {

									// quoteReplacement keeps characters such as $ and backslash
									// literal. For example, name Email and value a$b fill the two
									// placeholders with exactly Email and a$b. Each filled
									// template goes on its own line.
									String strtemp = errMsg.replaceFirst("<element name>", Matcher.quoteReplacement(name));
									strtemp = strtemp.replaceFirst("<element value>", Matcher.quoteReplacement(value == null ? "" : value));
									if (!"".equals(msg))
										msg += "\n";
									msg += strtemp;
								}
							}
						}
					}
				}
				// Replaces any icon and title set on the success path; on the sync path they are
				// built but never shown.
				icon = DrawableHelper.getErrorIcon(GlobalHelper.getApplicationContext().getResources());
				title = GlobalHelper.getResourceIdByName("string", "ErrorTitle");
				// If no template matched or no element was found, the generic ErrorHelper message
				// is used instead.
				if ("".equals(msg)) {
					msg = ErrorHelper.getMessage(e, GlobalHelper.getApplicationContext(), GlobalHelper.getConfiguration());
				}
			}
		} finally {
			// The finally block runs even if a non-Exception throwable escapes, so the UI still
			// receives one runnable with whatever content was set.
			mFinished = true;
			if (need_sync) {
				mWalletCallback.runSafeOnUIThread(new Runnable() {
					@Override
					public void run() {
						mWalletCallback.showSyncPromptDialog();
					}
				});
			} else {
				// this is the thread itself, which gives the runnable access to mWalletCallback.
				mWalletCallback.runSafeOnUIThread(new ConfirmDialogRunnable(this, icon, title, msg, close));
			}
		}
	}
}
