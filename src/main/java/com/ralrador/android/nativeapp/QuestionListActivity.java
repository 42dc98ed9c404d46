/*
 * Shows one card's questions and their answer options as a single list and saves or advances the
 * user's answers. onCreate works out whether the card is editable and loads its dataset prototype,
 * and setActivityView then calls makeList to flatten the card into QuestionListItem rows. makeList
 * runs before the adapter and action bar are built, because both read mList. Taps go to each row's
 * fire method. The action-bar button and the single-select auto-advance both call onClick, which
 * either opens the next element in a new activity or starts an AnswerThread. Dialogs are created
 * on demand in onCreateDialog, and mListItem and mSyncStep carry state into them.
 */
package com.ralrador.android.nativeapp;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.ralrador.android.client.DrawableHelper;
import com.ralrador.android.client.DvException;
import com.ralrador.android.client.ErrorHelper;
import com.ralrador.android.client.GlobalHelper;
import com.ralrador.android.client.cardhelper.CardHelper;
import com.ralrador.android.client.model.Card;
import com.ralrador.android.client.model.CardElement;
import com.ralrador.android.client.model.Dataset;
import com.ralrador.android.client.model.DatasetElement;
import com.ralrador.android.common.business.helper.AlertDialogHelper;
import com.ralrador.android.common.business.helper.CardElementHelper;
import com.ralrador.android.common.business.helper.UIHelper;
import com.ralrador.android.common.business.interfaces.IReportCardCallback;
import com.ralrador.android.common.business.thread.AnswerThread;
import com.ralrador.android.common.business.thread.DelDocumentThread;
import com.ralrador.android.common.business.thread.ReportDocumentThread;
import com.ralrador.android.common.ui.interfaces.IQuestionListCallback;
import com.ralrador.android.nativeapp.presenter.item.AnswerItem;
import com.ralrador.android.nativeapp.presenter.item.QuestionItem;
import com.ralrador.android.nativeapp.presenter.item.QuestionListItem;
import com.ralrador.android.nativeapp.presenter.item.QuestionUrlItem;
import com.ralrador.android.nativeapp.presenter.item.RegularItem;
import com.ralrador.android.nativeapp.ui.component.AnswerItemView;
import com.ralrador.android.nativeapp.ui.component.xListAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * QuestionListActivity suministra el Activity necesario para gestionar la visualización
 * de una oblea con preguntas tipo <em>forma</em> <i>(formulario)</i> y <em>pregunta<em>.
 * <p>
 * La clase <code>QuestionListActivity</code> es una extension de <code>WalletListActivity</code>
 * <p>
 * <p>
 * 
 * @see WalletListActivity
 */
public class QuestionListActivity extends WalletListActivity implements View.OnClickListener, IQuestionListCallback, IReportCardCallback {
	/**
	 * Flattened rows in display order: each question or form row is followed directly by one
	 * AnswerItem per sub-element. List positions index this list directly.
	 */
	private List<QuestionListItem> mList = new ArrayList<QuestionListItem>();
	/**
	 * The card is taken from shared global state when the instance is created, not from the
	 * intent.
	 */
	private Card mCard = GlobalHelper.card;
	private String mElementUid = null;
	/**
	 * Set to 1 by changeState; read and reset by dialog 5 to choose which sync prompt to build.
	 */
	private int mSyncStep = 0;
	/**
	 * Carried into every intent this activity starts, so every screen of a re-answer run knows it
	 * is redoing.
	 */
	private boolean mRedoMode = false;
	/**
	 * When true, taps, the action-bar save button and the back-key recovery are all disabled.
	 */
	public boolean mIsReadOnly = false;
	/**
	 * Last tapped row and its view; the text-entry dialog (3) reads and updates these.
	 */
	public QuestionListItem mListItem;
	public View mListItemView;
	
	/**
	 * Dataset that the card was built from; it stays null if the lookup fails, and then the title
	 * is empty.
	 */
	private Dataset prototype;
	
	@Override
	protected void onCreate(Bundle icicle) {
		// The layout is chosen before the superclass onCreate runs.
		init_view(GlobalHelper.getResourceIdByName(getPackageName(), "layout", "question_list"));

		super.onCreate(icicle);
		
		// Check if arguments where passed
		Bundle extras = getIntent().getExtras();
		// The "element uid" and "is redo" extras are set by this class (and by FormActivity flows)
		// when the user moves to the next element or re-answers.
		if (extras != null) {
			mElementUid = extras.getString("element uid");
			mRedoMode = extras.getBoolean("is redo", false);
		}
		
		// A one-by-one card opened without an element uid shows its whole flow read-only. Any
		// other card becomes read-only only when it is already answered and cannot be updated.
		if (mCard.isOneByOne()) {
			// Sin elemento indicado, la oblea oneByOne solo se muestra
			if(mElementUid == null){
				mIsReadOnly = true;
			}
		} else {
			// Si la oblea ya contesto, y no es updatable, entonces es mostrar
			if (CardHelper.isCardAnswered(mCard) && !mCard.isUpdatable()) {
				mIsReadOnly = true;
			}
		}
		
		Map<String, Dataset> allProtoMap;
		
		// If the vault read fails, an empty map is used, so prototype stays null.
		try {
			allProtoMap = GlobalHelper.getVaultClient().getAllDatasetsMap();
		} catch (DvException e1) {
			allProtoMap = new HashMap<String, Dataset>();
		}
		this.prototype = allProtoMap.get(mCard.getPrototypeUid());
		
		setActivityView();
	}

	/**
	 * The order matters: makeList must fill mList before the adapter wraps it and before
	 * createActionBar checks its first element.
	 */
	protected void setActivityView() {
		// Selector for list items
		ListView lv = getListView();
		lv.setSelector(DrawableHelper.getListSelector(getResources()));
		
		// The layout's own title row is hidden; the prototype name is shown through setTitle.
		LinearLayout title = (LinearLayout) findViewById(GlobalHelper.getResourceIdByName(getPackageName(), "id", "list_title"));
		title.setVisibility(View.GONE);

		makeList();
		
		ListAdapter adapter = new xListAdapter<QuestionListItem>(this, this.mList);
		setListAdapter(adapter);
		setLayout(GlobalHelper.getResourceIdByName(getPackageName(), "id", "question_list_layout"));
		
		
		setTitle(this.prototype == null ? "" : this.prototype.getName());
		
		createActionBar();
	}
	
	/**
	 * Configures the right action-bar icon. It shows "done" when a one-by-one card's current
	 * element has a successor, and "save" otherwise. It is hidden when the card has no question or
	 * form at all.
	 */
	public void createActionBar(){
		super.createActionBar();
		
		ImageButton imgbtnRight = (ImageButton) findViewById(GlobalHelper.getResourceIdByName(getPackageName(), "id", "action_bar_right_icon"));
		
		if(imgbtnRight != null){
			
			// Read-only screens keep the icon unchanged and attach no listener, so tapping it does
			// nothing here.
			if(!mIsReadOnly){
				if(mCard.isOneByOne() && mList.size() > 0){
					CardElement element = mList.get(0).getElement();
					if(!CardHelper.isLeaf(mCard, element)){
						imgbtnRight.setImageResource(GlobalHelper.getResourceIdByName(getPackageName(), "drawable", "img_btn_done"));
					}else{
						imgbtnRight.setImageResource(GlobalHelper.getResourceIdByName(getPackageName(), "drawable", "img_btn_save"));
					}
					
					//verificar si no contiene questions o forms
					
					boolean hide = true;
					// The check scans every element of the card, not only the rows shown on this
					// screen.
					List<CardElement> cardEL = mCard.getAllElements();
					for (Iterator<CardElement> iterator = cardEL.iterator(); iterator.hasNext();) {
						CardElement cardElement = iterator.next();
						if(!cardElement.isQuestion() && !cardElement.isForm()) continue;
						hide = false;
					}
					
					if(hide) imgbtnRight.setVisibility(View.GONE);
					
					
				}
				else if(mList.size() > 0){
					imgbtnRight.setImageResource(GlobalHelper.getResourceIdByName(getPackageName(), "drawable", "img_btn_save"));
										
					//verificar si no contiene questions o forms					
					boolean hide = true;
					List<CardElement> cardEL = mCard.getAllElements();
					for (Iterator<CardElement> iterator = cardEL.iterator(); iterator.hasNext();) {
						CardElement cardElement = iterator.next();
						if(!cardElement.isQuestion() && !cardElement.isForm()) continue;
						hide = false;
					}
					
					if(hide) imgbtnRight.setVisibility(View.GONE);
				}
				
				// The listener is attached even when mList is empty, in which case the icon keeps
				// its layout default.
				imgbtnRight.setOnClickListener(this);
			}
			
		}
		
	}
	
	/**
	 * Menu item 4 first tries to recover the stored document, ignoring vault errors. The
	 * superclass then gets the first chance to handle the item. Only unhandled items 10 (delete)
	 * and 13 (re-answer) are handled here.
	 */
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		boolean result = false;
		
		// 4: volver
		if(4 == item.getItemId()) {
			if(!mIsReadOnly) {
				try {
					GlobalHelper.getVaultClient().recoverDocumentById(mCard.getUid());
				} catch (DvException e) {
					// do nothing
				}
			}
		}
		
		if (true == super.onMenuItemSelected(featureId, item)) {
			result = true;
		} else {
			switch (item.getItemId()) {
			case 10: // borrar
				showDialog(1);
				result = true;
				break;
			// Re-answering clears the card's answers and restarts at the card's first element. It
			// opens FormActivity for a form, or another instance of this activity, and passes the
			// redo flag.
			case 13: // volver a contestar
				mRedoMode = true;
				CardHelper.clearAnswer(mCard);
				CardElement first = mCard.getAllElements().get(0);
				Intent intent;
				intent = new Intent(QuestionListActivity.this, first.isForm() ? FormActivity.class : QuestionListActivity.class);

				intent.putExtra("element uid", first.getUid());
				intent.putExtra("is redo", mRedoMode);
				myStartActivity(intent, true);
				result = true;
				break;
			}
		}
		return result;
	}

	/**
	 * Item ids 13 and 10 match the cases handled in onMenuItemSelected. Re-answer is offered only
	 * for answered, updatable one-by-one cards.
	 */
	public void createCustomMenu(Menu menu) {
		if (mCard.isOneByOne() && mCard.isUpdatable() && CardHelper.isCardAnswered(mCard)) {
			menu.add(Menu.NONE, 13, Menu.NONE, 
					GlobalHelper.getResourceIdByName(getPackageName(), "string", "ReAnswerCmd"))
						.setIcon(GlobalHelper.getResourceIdByName(getPackageName(), "drawable", "ic_menu_redo"));
		}
		if (CardHelper.isDeletable(mCard)) {
			menu.add(Menu.NONE, 10, Menu.NONE, 
					GlobalHelper.getResourceIdByName(getPackageName(), "string", "DelCmd"))
						.setIcon(GlobalHelper.getResourceIdByName(getPackageName(), "drawable", "ic_menu_delete"));
		}
	}
	
	/**
	 * Rebuilds mList from the card. It also starts a report thread with this activity as the
	 * IReportCardCallback.
	 */
	protected void makeList() {
		this.mList = new ArrayList<QuestionListItem>();
		
		// Se dispara un hilo para reportar la tarjeta
		ReportDocumentThread reportDocumentThread = new ReportDocumentThread(this, this.mCard, this);
		reportDocumentThread.start();
		
		
		List<CardElement> elements = mCard.getAllElements();
		// For one-by-one cards, only one element is normally shown. Elements are indexed by uid so
		// that the flow can be followed by id.
		if(this.mCard.isOneByOne()) {
			// En el caso de oblea oneByOne se crea un mapa con todos los elementos
			// con su respectivo uid.
			TreeMap<String, CardElement> mapWithoutPrima = new TreeMap<String, CardElement>();
			for (CardElement element : elements)
				mapWithoutPrima.put(element.getUid(), element);
			
			List <CardElement> newElements = new LinkedList<CardElement>();
			// With no uid, the flow is walked from the first element through getNextElementId,
			// keeping only questions and forms. Example: a chain Q1 → info → Q2 ends with
			// newElements = [Q1, Q2].
			if(mElementUid == null){
				//  uid es null, recorrer el flujo desde el primer elemento
				CardElement element = elements.get(0);
				
				while (true) {
					if (element.isQuestion() || element.isForm())
						newElements.add(element);
					
					String elementId = CardElementHelper.getNextElementId(mCard, element);
					// The walk stops when there is no next id, or when the id names an element
					// that is not in the card.
					if (elementId == null || elementId.equals(""))
						break;
					
					element = mapWithoutPrima.get(elementId);
					if (element == null)
						break;
				}
			}else{
				//  uid tiene un uid especifico, dar el elemento en especial
				newElements.add(mapWithoutPrima.get(this.mElementUid));
			}
			elements = newElements;
		}
		
		// A single element is added with number 0, so it has no "n) " prefix. Otherwise only
		// questions and forms advance the counter. Example: [Q, regular, Q] gives the labels "1)
		// …" and "2) …", and the regular element ignores the 2 it is passed.
		if (!elements.isEmpty()) {
			if (elements.size() == 1) {
				// un solo elemento: sin numeracion
				addListItem(elements.get(0), 0);
			} else {
				int num = 1;
				for (CardElement element : elements) {
					addListItem(element, num);
					if (element.isQuestion() || element.isForm())
						num++;
				}
			}
		}
	}

	/**
	 * Appends the rows for one element. A question or form gets a header row plus one AnswerItem
	 * per sub-element. A URL gets a link row, and anything else gets a plain RegularItem.
	 */
	private void addListItem(CardElement element, int pNum) {
		if(element.isQuestion() || element.isForm()) {
			// The constructor flag is true exactly when the row is numbered.
			QuestionItem questionItem = new QuestionItem(pNum > 0);

			if(pNum == 0){
				questionItem.setText(element.getValue());
			}
			else{
				questionItem.setText(String.valueOf(pNum) + ") " + element.getValue());
			}
			questionItem.setElement(element);
			questionItem.setCard(mCard);
			
			DatasetElement pElement = null;
			try {
				pElement = GlobalHelper.getVaultClient().getDatasetElement(element.getPrototypeElementUid());
			} catch (DvException e) {
				//do nothing
			}
			
			// Icon and uid data are set only when the prototype element was found; vault errors
			// leave the row without them.
			if(pElement != null){
				questionItem.setIconName(pElement.getIcon());
				questionItem.setIconClickedName(pElement.getIconAlt());
				questionItem.setPrototypeUid(pElement.getUid());
				questionItem.setCardElementUid(element.getUid());
			}
			
			mList.add(questionItem);

			// Multi-select questions use the checkbox drawables, and single-select questions use
			// the "single" pair.
			int quantityChecked = element.isMultiSel()
			                          ?	GlobalHelper.getResourceIdByName(getPackageName(), "drawable", "checked")
			                          :	GlobalHelper.getResourceIdByName(getPackageName(), "drawable", "checkedsingle");
			int quantityUnchecked =  element.isMultiSel()
			                          ? GlobalHelper.getResourceIdByName(getPackageName(), "drawable", "unchecked")
			                          : GlobalHelper.getResourceIdByName(getPackageName(), "drawable", "uncheckedsingle");

			for (CardElement subElement : element.getElements()) {
				String subValue = null;

				// The "click to edit" hint is added to free-text answers and to every form field.
				// It is left out when the parent element is marked answered and the card cannot be
				// updated.
				if((subElement.isFreeText() || element.isForm()) && 
						!(element.isAnswer() && !this.mCard.isUpdatable())) {
					subValue = subElement.getValue()
					         + " "
					         + getResources().getString(GlobalHelper.getResourceIdByName(getPackageName(), "string", "ClickToEditMsg"));
				} else {
					subValue = subElement.getValue();
				}
				
				DatasetElement pSubElement = null;
				try {
					pSubElement = GlobalHelper.getVaultClient().getDatasetElement(subElement.getPrototypeElementUid());
				} catch (DvException e) {
					//do nothing
				}
				
				AnswerItem subItem = new AnswerItem(this);
				
				subItem.setText(subValue);
				subItem.setElement(subElement);

				subItem.setQuantityChecked(quantityChecked);
				subItem.setQuantityUnchecked(quantityUnchecked);
				subItem.setChecked(subElement.isAnswer());
				subItem.setForm(element.isForm());
				
				subItem.setActivity(this);

				// Prototype icons replace the item's icons only when they are non-empty.
				if(pSubElement != null){
					if(!(pSubElement.getIcon() == null || pSubElement.getIcon().length() == 0))
						subItem.setIconName(pSubElement.getIcon());
					if(!(pSubElement.getIconAlt() == null || pSubElement.getIconAlt().length() == 0))
						subItem.setIconClickedName(pSubElement.getIconAlt());
					subItem.setPrototypeUid(pSubElement.getUid());
					subItem.setCardElementUid(subElement.getUid());
				}
				
									
				// The answer row is linked both ways to its question row. onListItemClick and
				// dialog 3 use getParent to reach the question.
				mList.add(subItem);
				subItem.setParent(questionItem);
				questionItem.getChildren().add(subItem);
			}
		} else if (element.isUrl()) {
			QuestionUrlItem urlItem = new QuestionUrlItem();
			urlItem.setText(element.getName());
			urlItem.setElement(element);
			mList.add(urlItem);
		} else {
			// Un elemento regular
			RegularItem regularItem = new RegularItem();
			regularItem.setText(element.getValue());
			regularItem.setElement(element);
			regularItem.setPrototypeUid(element.getPrototypeElementUid());
			regularItem.setCardElementUid(element.getUid());
			mList.add(regularItem);
		}
	}
	
	/**
	 * Ignored when read-only. Otherwise the tapped row and view are remembered before fire runs,
	 * so any dialog it opens can read them.
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		if (!mIsReadOnly) {
			mListItemView = v;
			mListItem = mList.get(position);
			mListItem.fire(this);
			
			//chequea y pregunta si es multisel
			if (mCard.isOneByOne() && mListItem instanceof AnswerItem) {
				AnswerItem answerItem = (AnswerItem) mListItem;
				CardElement parent = answerItem.getParent().getElement();
				if (!parent.isMultiSel() && !CardHelper.isLeaf(mCard, parent)) {
					onClick(null);
				}
			}
		}
	}

	/**
	 * The left action-bar icon goes to the superclass. Any other view, including the null passed
	 * from onListItemClick, submits the current screen.
	 */
	public void onClick(View v) {
		
		if(v != null && v.getId() == GlobalHelper.getResourceIdByName(getPackageName( ), "id", "action_bar_left_icon")){
			super.onClick(v);
		}else{
				// Every single-select question row must have at least one answered sub-element.
				// Otherwise the method returns and nothing is saved or opened. Questions that pass
				// are marked answered.
				for (QuestionListItem item : mList) {
				CardElement element = item.getElement();
				if (element.isQuestion()) {
					if (!element.isMultiSel()) {
						boolean answered = false;
						for (CardElement subElement : element.getElements()) {
							if (subElement.isAnswer()) {
								answered = true;
								break;
							}
						}
						if (!answered) {
							return;
						}
					}
					element.setAnswer(true);
				}
			}

			// The first row decides the flow. A one-by-one element with a successor opens the next
			// element in a new activity. All other cases show a progress dialog and save through
			// AnswerThread.
			CardElement first = mList.get(0).getElement();
			if (mCard.isOneByOne() && !CardHelper.isLeaf(mCard, first)) {
				String elementID = CardElementHelper.getNextElementId(mCard, first);
				// If the next id is empty, nothing further happens. If the id is not found among
				// the card's elements, nothing is opened either.
				if (!(elementID == null || elementID.equals(""))) {
					CardElement element = null;

					List<CardElement> elements = mCard.getAllElements();
					for (CardElement subElement : elements) {
						if (subElement.getUid().equals(elementID)) {
							element = subElement;
							break;
						}
					}

					if(element != null) {
						Class pClass = element.isForm() ? FormActivity.class : QuestionListActivity.class;
						Intent intent = new Intent(QuestionListActivity.this, pClass);
						intent.putExtra("element uid", elementID);
						intent.putExtra("is redo", mRedoMode);
						startActivity(intent);
					}
					return;
				}
			} else {
				UIHelper.showProgress(this, 
						GlobalHelper.getResourceIdByName(getPackageName(), "string", "VaultLabel6"), 
						GlobalHelper.getResourceIdByName(getPackageName(), "string", "VaultLabel7"));
				Thread thread = new AnswerThread(this);
				thread.start();
			}
		}
	}

	/**
	 * Dialog ids: 0 progress, 1 delete prompt, 2 answer saved, 3 text entry, 4 card deleted, 5
	 * sync notice, 6 sync confirmation. Android caches each created dialog, so a dialog whose
	 * content depends on state must be removed before it is shown again.
	 */
	protected Dialog onCreateDialog(int id) {
		final EditText et;
		final View textEntryView;
		AlertDialog dialog = null;

		switch (id) {
			// The progress dialog is also stored in the inherited mProgressDialog field.
			case 0: // progreso
				mProgressDialog = AlertDialogHelper.makeProgressDlg(QuestionListActivity.this);
				dialog = mProgressDialog;
				break;

			case 1: // confirmar borrado de la oblea
				dialog = AlertDialogHelper.makeDelCardPromptDlg(QuestionListActivity.this, mCard, QuestionListActivity.this);
				break;

			case 4: // oblea borrada
				dialog = AlertDialogHelper.makeDelConfirmDlg(QuestionListActivity.this,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								// The user returns to the card list only when the delete thread's
								// alert title is not the error title.
								if (GlobalHelper.getResourceIdByName(getPackageName(), "string", "ErrorTitle") != DelDocumentThread.getAlertTitle()) {
									Intent i = new Intent(QuestionListActivity.this, CardListActivity.class);
				                	i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				                	startActivity(i);
								}
							}
						}
				);
				break;

				case 2: // respuesta guardada
				dialog = AlertDialogHelper.makeAnswerConfirmDlg(QuestionListActivity.this,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								Intent i = new Intent(QuestionListActivity.this, CardListActivity.class);
			                	i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			                	startActivity(i);
							}
						}
				);
				break;

			// Edits the value of the tapped answer. mListItem must already be set when this dialog
			// is created.
			case 3: // entrada de texto
				LayoutInflater factory = LayoutInflater.from(this);
				textEntryView = factory.inflate(GlobalHelper.getResourceIdByName(getPackageName(), "layout", "alert_dlg_text_entry"), null);
				et = (EditText) textEntryView.findViewById(GlobalHelper.getResourceIdByName(getPackageName(), "id", "edit"));
				// AnswerItem removes dialog 3 before showing it, so the field is filled with the
				// tapped answer's text each time.
				et.setText(mListItem.getElement().getValue());

				dialog = new AlertDialog.Builder(this)
						.setTitle(GlobalHelper.getResourceIdByName(getPackageName(), "string", "BoxLabel"))
						.setView(textEntryView)
				.setPositiveButton(
						GlobalHelper.getResourceIdByName(getPackageName(), "string", "SaveCmd"),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								EditText et =  (EditText) textEntryView.findViewById(GlobalHelper.getResourceIdByName(getPackageName(), "id", "edit"));
								String text = et.getText().toString();

								// Empty text shows an error and saves nothing. A non-answer row
								// also saves nothing.
								if (text.equals("")) {
									show_error(ErrorHelper.strerror(40976, getApplicationContext(), GlobalHelper.getConfiguration()));

								} else if (mListItem instanceof AnswerItem) {
									AnswerItem answerItem = (AnswerItem) mListItem;
									answerItem.save(text);

									// For a multi-select question, only the tapped view is
									// refreshed. For a single-select question, the whole list is
									// redrawn so that the other options update as well.
									if (answerItem.getParent().getElement().isMultiSel()) {
										AnswerItemView answerItemView = (AnswerItemView) mListItemView;
										answerItemView.update();
									} else {
										// Si la pregunta no es multisel, se invoca a
										// notifyDataSetChanged para redibujar la lista
										ListAdapter listAdapter = getListAdapter();
										((BaseAdapter) listAdapter).notifyDataSetChanged();
									}
								}
							}
						}
				)
				.setNegativeButton(
						GlobalHelper.getResourceIdByName(getPackageName(), "string", "CancelCmd"),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
							}
						}
				)
				.create();
			break;

			// The sync confirmation is built entirely by the helper class.
			case 6: // confirmar sincronizacion
				dialog = AlertDialogHelper.makeSyncConfirmDlgQuestionary(QuestionListActivity.this);
			break;

			// After changeState, the notice removes itself on OK so that it is rebuilt next time,
			// and the step goes back to 0. Otherwise OK returns to the card list with the back
			// stack cleared.
			case 5: // aviso de sincronizacion
				if (mSyncStep == 1) {
					// Reset the value of sync step
					mSyncStep = 0;
					dialog = AlertDialogHelper.makeSyncPromptDlg(QuestionListActivity.this,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									// Remove dialog so it is created again next time
									removeDialog(5);
								}
							}
					);
				} else {
					dialog = AlertDialogHelper.makeSyncPromptDlg(QuestionListActivity.this,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									Intent i = new Intent(QuestionListActivity.this, CardListActivity.class);
				                	i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				                	startActivity(i);
								}
							}
					);
					return dialog;
				}
			break;
		}
		return dialog;
	}

	/**
	 * On Back from an editable screen, the stored document is recovered. This happens only for a
	 * non-one-by-one card or the one-by-one root element, and never in redo mode. The superclass
	 * always handles the key afterwards.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (!mIsReadOnly && mList.size() > 0) {
				CardElement first = mList.get(0).getElement();
				if ((!mCard.isOneByOne() || CardHelper.isRoot(mCard, first)) && !mRedoMode) {
					try {
						GlobalHelper.getVaultClient().recoverDocumentById(mCard.getUid());
					} catch (DvException e) {
						// Do nothing
					}
				}
			}
		}
		
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Lets other code set the row and view that the text-entry dialog reads.
	 */
	public void setListItem(QuestionListItem pListItem) {
		mListItem = pListItem;
	}
	
	public void setListItemView(View pListItemView) {
		mListItemView = pListItemView;
	}

	/**
	 * References are cleared after the superclass is destroyed, and the adapter is detached from
	 * the list.
	 */
	protected void onDestroy() {
		super.onDestroy();
		mList = null;
		mCard = null;
		mElementUid = null;
		mListItem = null;
		mListItemView = null;
		setListAdapter(null);
	}

	/**
	 * Only sets the flag; it affects dialog 5 the next time that dialog is created.
	 */
	public void changeState() {
		this.mSyncStep = 1;
	}
}
