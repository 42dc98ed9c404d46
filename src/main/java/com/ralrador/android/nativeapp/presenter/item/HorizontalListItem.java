/*
 * Shows a list of strings as pages in a HorizontalListView inside one list row, one page per
 * string. draw builds the adapter and the row view once. It then sets the row height to that of
 * the tallest string, measured at the width its page will use, and caches that height in
 * mMaxHeight.
 */
package com.ralrador.android.nativeapp.presenter.item;

import android.content.Context;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralrador.android.client.GlobalHelper;
import com.ralrador.android.common.business.helper.ColorHelper;
import com.ralrador.android.nativeapp.ui.component.HorizontalListView;

import java.util.List;

/**
 * provides horizontally scrollable list
 * implemented as list item for list management ease
 */
public class HorizontalListItem extends BasicItem {
	
	private List<String> mList;
	/**
	 * Zero until first measured; once it is set, later draws skip the measuring.
	 */
	private int mMaxHeight;
	
	public HorizontalListItem(List<String> pStrList){
		mList = pStrList;
	}

	@Override
	public View draw(final Context ctx) {
		if (mView == null) {
			BaseAdapter adapter = new BaseAdapter(){
				@Override
				public int getCount() {
					return mList.size();
				}

				@Override
				public Object getItem(int position) {
					return null;
				}

				@Override
				public long getItemId(int position) {
					return 0;
				}

				@Override
				public View getView(final int position, View convertView,
						ViewGroup parent) {
					// A fresh text_item layout is inflated for each position.
					final View retval = LayoutInflater.from(parent.getContext()).inflate(GlobalHelper.getResourceIdByName(ctx.getPackageName(), "layout", "text_item"), null);
					Display d = ((WindowManager)ctx.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
					int scrWidth = d.getWidth();
					int size = mList.size();
					TextView text = (TextView)retval.findViewById(GlobalHelper.getResourceIdByName(ctx.getPackageName(), "id", "text"));
					text.setText(mList.get(position));
					text.setTextColor(ColorHelper.getTextHighColor());
					// With more than one string, each page shows a position counter in a 36-pixel
					// column and the text gets the rest of the width. For three strings on a
					// 480-pixel screen, the second page shows 2/3 and its text is 444 pixels wide.
					// A single string uses the full width and has no counter.
					if(size>1){
						final TextView rightText = (TextView)retval.findViewById(GlobalHelper.getResourceIdByName(ctx.getPackageName(), "id", "right_text"));
						rightText.setText((position+1)+"/"+mList.size());
						rightText.setTextColor(ColorHelper.getTextHighColor());
						text.setWidth(scrWidth - 36);
						rightText.setWidth(36);
					}else{
						text.setWidth(scrWidth);
					}
					return retval;
				}
			};
			mView = LayoutInflater.from(ctx).inflate(GlobalHelper.getResourceIdByName(ctx.getPackageName(), "layout", "horizontal_list_item"), null);
			HorizontalListView hView = (HorizontalListView)mView.findViewById(GlobalHelper.getResourceIdByName(ctx.getPackageName(), "id", "horizontal_list_view"));
			hView.setAdapter(adapter);
			hView.setBackgroundColor(0x23FFFFFF);

			int size = mList.size();
			// An empty list leaves the view at its inflated height.
			if(size>0){
				if(mMaxHeight == 0){
					View ti = LayoutInflater.from(ctx).inflate(GlobalHelper.getResourceIdByName(ctx.getPackageName(), "layout", "text_item"), null);
					TextView tv = (TextView)ti.findViewById(GlobalHelper.getResourceIdByName(ctx.getPackageName(), "id", "text"));
					
					Display d = ((WindowManager)ctx.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
					// Measures every string in one reused TextView with the same width rule as the
					// pages, so the row height fits the tallest page.
					for(int i=0; i<size; i++){
						tv.setText(mList.get(i));
						int scrWidth = d.getWidth();
						tv.setWidth(size>1 ? scrWidth - 36 : scrWidth);
						tv.measure(scrWidth, d.getHeight());
						int h = tv.getMeasuredHeight(); 
						if(h>mMaxHeight) mMaxHeight = h;
					}
				}
				// A width of -1 is MATCH_PARENT.
				hView.setLayoutParams(new LinearLayout.LayoutParams(-1, mMaxHeight));
			}
		}
		return mView;
	}
}
