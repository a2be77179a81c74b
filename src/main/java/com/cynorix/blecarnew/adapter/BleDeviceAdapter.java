/*
 * Shows each MyDevice in the shared list as one row with its name and a selection mark. The
 * adapter reads the caller's list directly, so a change to that list shows once the list view is
 * redrawn.
 */
package com.cynorix.blecarnew.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cynorix.blecarnew.model.MyDevice;
import com.daldelix.blesizhou.R;

import java.util.List;

/**
 * One row a remote: its name, and a mark while it is selected.
 */
public class BleDeviceAdapter extends BaseAdapter {
	private Context mContext;
	private List<MyDevice> mList;

	public BleDeviceAdapter(Context context, List<MyDevice> list) {
		mContext = context;
		mList = list;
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
		if (convertView == null) {
			// A recycled row keeps the name and mark of the row it showed before, so both are set
			// on every call. INVISIBLE still keeps the mark's space, so names stay aligned.
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_ble_device, parent, false);
		}
		MyDevice device = mList.get(position);
		((TextView) convertView.findViewById(R.id.device_name)).setText(device.getName());
		convertView.findViewById(R.id.device_selected)
				.setVisibility(device.isSelected() ? View.VISIBLE : View.INVISIBLE);
		return convertView;
	}
}
