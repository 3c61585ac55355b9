package it.mobileapps.util.swiftvoicetranslator;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * The language grid's adapter: one cell a language, showing its name.
 */
public class ImageAdapter extends BaseAdapter {

	private Context mContext;
	public Object[] categoryContent = new Object[0];

	public ImageAdapter(Context c) {
		mContext = c;
	}

	public int getCount() {
		return categoryContent.length;
	}

	public Object getItem(int position) {
		return categoryContent[position];
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		TextView cell = convertView instanceof TextView ? (TextView) convertView : new TextView(mContext);
		cell.setPadding(8, 16, 8, 16);
		cell.setText(categoryContent[position].toString());
		return cell;
	}
}
