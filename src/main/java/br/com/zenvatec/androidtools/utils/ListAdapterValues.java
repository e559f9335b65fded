package br.com.zenvatec.androidtools.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import br.com.zenvatec.androidtools.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter of spinners and lists whose rows pair a key with the text shown, and an optional
 * second line. getItem gives the text, so getSelectedItem().toString() reads the label.
 */
public class ListAdapterValues extends BaseAdapter {

	private final Context context;
	private final List<Object> keys = new ArrayList<Object>();
	private final List<String> values = new ArrayList<String>();
	private final List<String> subValues = new ArrayList<String>();

	public ListAdapterValues(Context context) {
		this.context = context;
	}

	public void add(Object key, String value) {
		add(key, value, null);
	}

	public void add(Object key, String value, String subValue) {
		keys.add(key);
		values.add(value);
		subValues.add(subValue);
		notifyDataSetChanged();
	}

	public Object getKey(int position) {
		return keys.get(position);
	}

	public String getValue(int position) {
		return values.get(position);
	}

	/**
	 * @return the position of the key, or 0 (the first row) when it is not found
	 */
	public int findPositionByKey(Object key) {
		int position = keys.indexOf(key);
		return position < 0 ? 0 : position;
	}

	/**
	 * @return the position of the text, ignoring case, or 0 when it is not found
	 */
	public int findPositionByItem(String value) {
		for (int i = 0; i < values.size(); i++) {
			if (values.get(i) != null && values.get(i).equalsIgnoreCase(value)) {
				return i;
			}
		}
		return 0;
	}

	@Override
	public int getCount() {
		return values.size();
	}

	@Override
	public Object getItem(int position) {
		return values.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			view = LayoutInflater.from(context).inflate(R.layout.spinner_adapter_values_item, parent, false);
		}
		((TextView) view.findViewById(R.id.textViewItem)).setText(values.get(position));
		TextView textViewSubItem = (TextView) view.findViewById(R.id.textViewSubItem);
		String subValue = subValues.get(position);
		textViewSubItem.setText(subValue);
		textViewSubItem.setVisibility(subValue == null ? View.GONE : View.VISIBLE);
		return view;
	}
}
