/*
 * A drug picker: it loads the drug names from OTAHelper once, filters them against the search box
 * as the user types, and writes the chosen name back into OTAHelper.selectedDrug before finishing.
 * onCreate must run first because it fills mDrugList and finds mSearchBoxText. makeList then
 * attaches the filtering watcher on the first resume or focus gain. Typing is debounced through
 * the shared mTimestamp field: only the most recent keystroke's delayed task filters. Both a list
 * tap and the done button end the activity.
 */
package com.ralrador.android.nativeapp;

import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;

import com.ralrador.android.client.DrawableHelper;
import com.ralrador.android.client.GlobalHelper;
import com.ralrador.android.client.OTAHelper;

import java.util.ArrayList;
import java.util.List;

public class DrugListActivity extends WalletListActivity {
	
	private ListView mListView;
	private List<String> mArrayList;
	
	private int mTextlength = 0;
	private long mTimestamp = 0; 
	private boolean mWatcherAdded = false;
		
	@Override
	protected void onCreate(Bundle icicle){
		init_view(GlobalHelper.getResourceIdByName(getPackageName(), "layout", "drug_list"));
		super.onCreate(icicle);
		
		mListView = getListView();
		mListView.setSelector(DrawableHelper.getListSelector(getResources()));
        
		registerForContextMenu(mListView);
		
		mDrugList = OTAHelper.getDrugList(this).toArray(new String[0]);
		
		mArrayList = new ArrayList<String>();
		
		mSearchBoxText = (EditText) findViewById(GlobalHelper.getResourceIdByName(getPackageName(), "id", "search_box"));
        
        // The box is prefilled before makeList attaches the watcher, which only happens in
        // onResume, so this text does not trigger a filter and the list starts empty.
        if (null != OTAHelper.selectedDrug){
        	mSearchBoxText.setText(OTAHelper.selectedDrug.getText().toString());
        }
	    
	    setLayout(GlobalHelper.getResourceIdByName(getPackageName(), "id", "drug_list_layout"));
	    
	    setTitle("Search");
	}		
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// position indexes mArrayList, the list that backs the current adapter. A tab is appended
		// after the chosen name.
		OTAHelper.selectedDrug.setText(mArrayList.get(position) + "\t");
		finish();
	}

	@Override
	public void createCommonMenu(Menu menu){
	}

	@Override
	public void createCustomMenu(Menu menu){
	}
	
    private String[] mDrugList;
    private EditText mSearchBoxText;

	public void createActionBar(){
		super.createActionBar();
		
		ImageButton ibr = (ImageButton)findViewById(GlobalHelper.getResourceIdByName(getPackageName(), "id", "action_bar_right_icon"));
		ibr.setBackgroundColor(0);
		ibr.setImageResource(GlobalHelper.getResourceIdByName(getPackageName(), "drawable", "img_btn_done"));
		ibr.setOnClickListener(this);
	}
	
	public void onClick(View v){
		super.onClick(v);
		
		//---done button was tapped---
		if(v.getId() == GlobalHelper.getResourceIdByName(getPackageName(), "id", "action_bar_right_icon")){
			// The done button copies the raw search text as typed, with no tab appended, unlike a
			// list tap.
			OTAHelper.selectedDrug.setText(mSearchBoxText.getEditableText().toString());
			finish();
		}
	}

	protected void onResume(){
		super.onResume();
		redraw();
	}

	public void onWindowFocusChanged(boolean hasWindowFocus){
		if(hasWindowFocus){
			redraw();
		}
	}
	
	private void redraw(){
		makeList();
	}

    void makeList(){
    	// makeList runs on every resume and on every focus gain, so this flag keeps a single
    	// watcher on the box; otherwise each keystroke would queue duplicate filter tasks.
    	if (mWatcherAdded) return;
    	mWatcherAdded = true;

    	mSearchBoxText.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {

            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            	final String myStr = s.toString().toUpperCase();
            	
            	// Each keystroke restamps the shared time, which invalidates any filter task still
            	// waiting from an earlier keystroke.
            	mTimestamp = System.currentTimeMillis();
            	
            	// With fewer than two characters the list clears at once, with no delay. Because
            	// the stamp was just updated, a pending task for longer text will not refill the
            	// list.
            	if(myStr.length() < 2){
            		mArrayList.clear();
            		mListView.setAdapter(new ArrayAdapter<String>(DrugListActivity.this, 
            				GlobalHelper.getResourceIdByName(getPackageName(), "layout", "auto_complete_list_item"), 
            				mArrayList));
            	}else{			            		

            		// The stamp is captured per keystroke. With keystrokes at 1000 ms and 1300 ms,
            		// the first task runs at 1500, sees 1300 ≠ 1000 and does nothing; the second
            		// runs at 1800, matches, and filters.
            		final Long myTimeStamp = mTimestamp;

            		// filter only once typing has paused for 500 ms
            		new Handler().postDelayed(new Runnable() {
            			public void run() {

            				// The boxed Long is unboxed here, so the comparison is between
            				// primitive values.
            				if (mTimestamp == myTimeStamp){

            					mTextlength = myStr.length(); 			            	

            					mArrayList.clear();

            					for (int i = 0; i < mDrugList.length; i++)
            					{
            						// Names shorter than the query cannot contain it, so they are
            						// skipped before the substring test.
            						if (mTextlength <= mDrugList[i].length())
            						{			                    		
            							// Both sides are upper-cased, so the match ignores case:
            							// the query "asp" becomes "ASP" and matches "Aspirin".
            							if (mDrugList[i].toUpperCase().contains(myStr))  			                    	
            								mArrayList.add(mDrugList[i]);

            						}
            					}

            					mListView.setAdapter(new ArrayAdapter<String>(DrugListActivity.this, GlobalHelper.getResourceIdByName(getPackageName(), "layout", "auto_complete_list_item"), mArrayList));
            				}
            			}
            		}, 500);
            	}
            }
        });
    	
    }    
}
