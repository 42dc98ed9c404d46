/*
 * Builds the editing block for one prototype element that may occur several times on a card: a
 * divider, a name row that acts as the add control, then one NewElementView per occurrence. The
 * constructor first adds a view for each old card element whose prototype uid matches, then adds
 * empty views until minOccurs is reached. Adding (a tap on the name row, pushed to the front) and
 * removing (a NewElementView's minus button) both act on the shared view list. They switch the add
 * control off or back on around maxOccurs.
 */
package com.ralrador.android.nativeapp.ui.component;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ralrador.android.client.GlobalHelper;
import com.ralrador.android.client.model.CardElement;
import com.ralrador.android.client.model.DatasetElement;
import com.ralrador.android.common.ui.interfaces.ICreateCardCallback;

import java.util.ArrayList;
import java.util.List;

public class NewElementGroup extends LinearLayout {

	private DatasetElement mProtoElement;
	/**
	 * One entry per occurrence, including old elements flagged isNotMobile that never get a child
	 * view, so the list size, not the child count, is what the min and max checks measure.
	 */
	private List<NewElementView> mNewElementViewList = new ArrayList<NewElementView>();
	private NewElementNameView mNewElementNameView;
	private CardElement mOldParentCardElement;
	Context mContext;

	public NewElementGroup(Context context, final DatasetElement protoElement,
			CardElement cardParentElement, 
			final ICreateCardCallback pCreateCardCallback) {
		super(context);
		this.setOrientation(VERTICAL);
		
		mContext = context;
		
		// The prototype must be set before the name row is built, because NewElementNameView reads
		// its name in its own constructor.
		setProtoElement(protoElement);
		mOldParentCardElement = cardParentElement;

		// add separator
		LinearLayout separatorLayout = new Divider(context);
		this.addView(separatorLayout);

		// add group name
		setNewElementNameView(new NewElementNameView(context, this));
		this.addView(getNewElementNameView()); 		

		
		// This element_name view inside the name row is the add control: its click listener and
		// focusability are switched as the occurrence count meets maxOccurs.
		View neNameLayout = getNewElementNameView()
				.findViewById(
						GlobalHelper.getResourceIdByName(context.getPackageName(), "id","element_name")
						);
		
		// i counts the matching old elements and then carries into the fill loop below, so only
		// the shortfall is created; for example, minOccurs 2 with one matching old element leaves
		// i at 1 and the loop adds one empty view.
		int i = 0;
		if (mOldParentCardElement != null){

			for (CardElement oldCardElement : mOldParentCardElement.getElements()){

				if (oldCardElement.getPrototypeElementUid().equals(getProtoElement().getUid())){
					
					NewElementView createElementValue = pushBackNewElement(context, oldCardElement, pCreateCardCallback);
                    // The first minOccurs occurrences get no minus button, so the user cannot
                    // remove occurrences below the minimum.
                    if( i < protoElement.getMinOccurs() )
                    {
                    	createElementValue.getMinusImageButton().setVisibility(View.GONE);
                    }
					i++;
				}	
			}
			
			// When the old elements already fill maxOccurs, the plus image becomes INVISIBLE,
			// which keeps its space, and the name row stops taking focus.
			if (getNewElementViewList().size() >= protoElement.getMaxOccurs()){
				ImageView imageView =  (ImageView) getNewElementNameView()
						.findViewById(
								GlobalHelper.getResourceIdByName(context.getPackageName(), "id", "image")
								);
				if (imageView != null){
					imageView.setVisibility(View.INVISIBLE);
				}

				neNameLayout.setFocusable(false);
				neNameLayout.setFocusableInTouchMode(false);				
			}
		}

		for (; i < protoElement.getMinOccurs(); i++ ){    
			NewElementView createElementValue = pushBackNewElement(context, null, pCreateCardCallback); 		
			createElementValue.getMinusImageButton().setVisibility(View.GONE);
		}

		// With min equal to max the count can never change, so the image is removed entirely
		// (GONE) and no click listener is attached.
		if (protoElement.getMaxOccurs() == protoElement.getMinOccurs()){

			ImageView imageView =  (ImageView) getNewElementNameView()
					.findViewById(
							GlobalHelper.getResourceIdByName(context.getPackageName(), "id", "image")
							);
			if (imageView != null){
				imageView.setVisibility(View.GONE);
			}
			
			neNameLayout.setFocusable(false);
		}
		else 
		{
			
			neNameLayout.setOnClickListener(new View.OnClickListener()
			{							
				public void onClick(View v) {
					int size = getNewElementViewList().size(); 
					// A new empty occurrence is added only while below the maximum; with maxOccurs
					// 3 and two views, one tap adds a third and the check below then disables the
					// add control.
					if (size    < protoElement.getMaxOccurs()){            			
						NewElementView neView = pushFrontNewElement(context, null, pCreateCardCallback);
						 neView.requestFocus();
						 
						 
							// The minus button in NewElementView turns the control back on once a
							// removal drops the count below maxOccurs.
							if (getNewElementViewList().size() >= protoElement.getMaxOccurs()){
								ImageView imageView =  (ImageView) getNewElementNameView()
										.findViewById(
												GlobalHelper.getResourceIdByName(context.getPackageName(), "id", "image")
												);
								if (imageView != null){
									imageView.setVisibility(View.INVISIBLE);
								}


								neNameLayout.setFocusable(false);
								neNameLayout.setFocusableInTouchMode(false);
								
							}

					}
				}

			});
		}
	}

	private NewElementView pushBackNewElement(Context context, CardElement oldCardElement, 
			ICreateCardCallback pCreateCardCallback){
		return addNewElement(context, oldCardElement, false, pCreateCardCallback);
	}
	
	private NewElementView pushFrontNewElement(Context context, CardElement oldCardElement, 
			ICreateCardCallback pCreateCardCallback){
		return addNewElement(context, oldCardElement, true, pCreateCardCallback);
	}
	
	private NewElementView addNewElement(Context context, CardElement oldCardElement,
			boolean isPushFront,
			ICreateCardCallback pCreateCardCallback)
	{
		
		CardElement collectorElement = null;
		if (oldCardElement == null)
		{
			collectorElement = null;
		}
		else
		{
			// The view receives a deepClone of the old element rather than the element itself;
			// when the prototype isNoValue, the clone's value is cleared before the view reads it.
			collectorElement = oldCardElement.deepClone();
		}
		if( collectorElement != null && getProtoElement().isNoValue() ){
			collectorElement.setValue(null);
		}
		NewElementView neView = new NewElementView(context, this, collectorElement, pCreateCardCallback);
		
		
		if (isPushFront){
			getNewElementViewList().add(0, neView);
			// The child index skips the divider, the name row and the first minOccurs occurrences
			// that have views. For example, minOccurs 1 gives index 3.
			addView(neView, Math.min(getProtoElement().getMinOccurs() + 2, getChildCount()));
		}else{
			getNewElementViewList().add(neView);
			// Old elements flagged isNotMobile are kept in the list but get no child view, so they
			// count toward maxOccurs without being shown.
			if (oldCardElement == null || !oldCardElement.isNotMobile()){
				addView(neView);
			}
		}
		
		
		return neView;
	}
	
	
	public void setProtoElement(DatasetElement mProtoElement) {
		this.mProtoElement = mProtoElement;
	}

	public DatasetElement getProtoElement() {
		return mProtoElement;
	}

	public void setNewElementViewList(List<NewElementView> mNewElementViewList) {
		this.mNewElementViewList = mNewElementViewList;
	}

	public List<NewElementView> getNewElementViewList() {
		return mNewElementViewList;
	}

	public void setNewElementNameView(NewElementNameView mNewElementNameView) {
		this.mNewElementNameView = mNewElementNameView;
	}

	public NewElementNameView getNewElementNameView() {
		return mNewElementNameView;
	}

}
