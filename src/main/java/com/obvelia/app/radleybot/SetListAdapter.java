/*
 * Binds a list of maps to rows of the list_item layout, each showing a left icon, a title and a
 * right icon. getView reuses recycled rows by keeping their three child views in an Item_set
 * stored as the row's tag, so findViewById runs only when a row is first inflated.
 */
package com.obvelia.app.radleybot;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvelia.app.radleybot.view.Item_set;

import java.util.List;
import java.util.Map;

public class SetListAdapter extends BaseAdapter {
	private LayoutInflater layoutInflater; 
	private List<Map<String, Object>> data;
	private Context context;
	public SetListAdapter(Context context,List<Map<String, Object>>data) {
		this.context=context;
		this.data=data;
		this.layoutInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		Item_set item = null;

		if (convertView == null) {
			item = new Item_set();
			// 获得组件，实例化组件
			convertView = layoutInflater.inflate(R.layout.list_item, null);
			item.image = (ImageView) convertView.findViewById(R.id.set_settings);
			item.title = (TextView) convertView.findViewById(R.id.set_text);
			item.right_click=(ImageView)convertView.findViewById(R.id.tri_set);
			convertView.setTag(item);
		} else {
			item = (Item_set) convertView.getTag();
		}
		// Each map must hold an Integer under "image" and "imageTri" and a String under "title";
		// if an image key is missing, the lookup yields null and the Integer unboxing throws.
		item.image.setBackgroundResource((Integer) data.get(position).get("image"));
		item.title.setText((String) data.get(position).get("title"));
		item.right_click.setBackgroundResource((Integer)data.get(position).get("imageTri"));
		return convertView;
	}

}
