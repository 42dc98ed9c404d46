package com.ralrador.android.nativeapp.ui.component;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

/**
 * A row of the adapter's views that scrolls sideways one page at a time (a page is this view's
 * width; the items are made as wide as the screen).
 */
public class HorizontalListView extends HorizontalScrollView {

	private final LinearLayout mRow;
	private ListAdapter mAdapter;
	private boolean mFlung;

	private final DataSetObserver mObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			fill();
		}

		@Override
		public void onInvalidated() {
			fill();
		}
	};

	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setHorizontalScrollBarEnabled(false);
		mRow = new LinearLayout(context);
		mRow.setOrientation(LinearLayout.HORIZONTAL);
		addView(mRow, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	public void setAdapter(ListAdapter adapter) {
		if (mAdapter != null) {
			mAdapter.unregisterDataSetObserver(mObserver);
		}
		mAdapter = adapter;
		if (mAdapter != null) {
			mAdapter.registerDataSetObserver(mObserver);
		}
		fill();
	}

	private void fill() {
		mRow.removeAllViews();
		if (mAdapter == null) {
			return;
		}
		for (int i = 0; i < mAdapter.getCount(); i++) {
			mRow.addView(mAdapter.getView(i, null, mRow));
		}
	}

	/** A fling turns one page, in its direction. */
	@Override
	public void fling(int velocityX) {
		mFlung = true;
		int width = getWidth();
		if (width > 0) {
			smoothScrollTo((getScrollX() / width + (velocityX > 0 ? 1 : 0)) * width, 0);
		}
	}

	/** A drag let go without a fling settles on the nearest page. */
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		mFlung = false;
		boolean handled = super.onTouchEvent(ev);
		int action = ev.getActionMasked();
		int width = getWidth();
		if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && !mFlung && width > 0) {
			smoothScrollTo(Math.round((float) getScrollX() / width) * width, 0);
		}
		return handled;
	}
}
