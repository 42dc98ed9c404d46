package com.ralrador.android.nativeapp.ui.component;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.ralrador.android.common.ui.interfaces.IListItem;

import java.util.List;

/**
 * List adapter over IListItem rows. It keeps the caller's list, so rows that the caller adds or
 * removes later show after notifyDataSetChanged. Each row draws and caches its own view.
 */
public class xListAdapter<T extends IListItem> extends BaseAdapter {
    private Context mContext;
    private List<T> mList;

    public xListAdapter(Context pContext, List<T> pList) {
        mContext = pContext;
        mList = pList;
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Object getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return mList.get(position).draw(mContext);
    }
}
