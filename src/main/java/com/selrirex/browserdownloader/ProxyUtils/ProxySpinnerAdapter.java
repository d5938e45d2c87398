/*
 * Spinner adapter that shows each proxy entry as its country name with its flag icon, with the
 * same look in the closed spinner and the dropdown.
 */
package com.selrirex.browserdownloader.ProxyUtils;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class ProxySpinnerAdapter extends ArrayAdapter<BDProxyItem>{

	public ProxySpinnerAdapter(Context context) {
		super(context, android.R.layout.simple_spinner_item);
	}

	/**
	 * Appends to the items already held; earlier items are not cleared.
	 */
	public void initProxyList(ArrayList<BDProxyItem> proxyList) {
		this.addAll(proxyList);		
	}


	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// The cast holds because simple_spinner_item is a single TextView; a flag of 0 leaves the
		// text without an icon.
		TextView view = (TextView) super.getView(position, convertView, parent);
	    BDProxyItem item = getItem(position);
	    view.setText(item.getCountryName());
	    view.setCompoundDrawablesWithIntrinsicBounds(item.getCountryFlag(), 0, 0, 0);
	    view.setCompoundDrawablePadding(10);
	    return view;
	}
	
	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
	    TextView view = (TextView) super.getDropDownView(position, convertView, parent);
	    BDProxyItem item = getItem(position);
	    view.setText(item.getCountryName());
	    view.setCompoundDrawablesWithIntrinsicBounds(item.getCountryFlag(), 0, 0, 0);
	    view.setCompoundDrawablePadding(10);
	    return view;
	}

}
