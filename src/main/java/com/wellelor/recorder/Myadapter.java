/*
 * A SimpleAdapter that tags each row view with its position, so code that has only the view can
 * recover the row index through getTag().
 */
package com.wellelor.recorder;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;

import java.util.List;
import java.util.Map;

public class Myadapter extends SimpleAdapter {

	public Myadapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {

		super(context, data, resource, from, to);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View view = super.getView(position, convertView, parent);


		if (view != null) {

			// The tag is reset on every bind, so recycled views always carry their current
			// position.
			view.setTag(position);
		}
		return view;
	}
}
