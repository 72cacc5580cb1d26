/*
 * Lets the user pick a tail-light colour from a list. initColor builds five maps, each holding a
 * colour resource id and a localized name, and hands them to TailColorAdapter, which draws one row
 * per map. A tap sends the row's index to the service via setLight. The list order therefore fixes
 * the code sent: 0 off, 1 yellow, 2 purple, 3 blue, 4 green. initBar replaces the action bar
 * contents with a custom inflated layout.
 */
package com.obvelia.app.radleybot.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obvelia.app.radleybot.BLEServiceTpad;
import com.obvelia.app.radleybot.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LightActivity extends Activity {

	private static final String TAG = "LightActivity";

	Button btn_blue;

	Button btn_green;

	Button btn_yellow;

	Button btn_purple;

	private ListView tail_color_lv = null;

	/**
	 * Last colour code sent; it holds a list position, 0 to 4.
	 */
	byte color = 0;

	private BLEServiceTpad mBleService;

	private TailColorAdapter tailColorAdapter;

	/**
	 * Source rows for the adapter; the adapter keeps its own copy in temp.
	 */
	List<Map<String, Object>> colorList = new ArrayList<Map<String, Object>>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate");
		setContentView(R.layout.activity_light);
		tail_color_lv = (ListView) findViewById(R.id.tail_color);
		initBar();
		initColor();

		// Assigned after the item listener is set; it is read only when a row is tapped.
		mBleService = StartUpActivity.mBleServiceTpad;
	}

	private void initColor() {
		Log.d(TAG, "initColor");
		tailColorAdapter = new TailColorAdapter(this);

		Map<String, Object> item0 = new HashMap<String, Object>();
		item0.put("color", R.color.black);
		item0.put("name",
				this.getResources().getString(R.string.tail_off));
		colorList.add(item0);

		Map<String, Object> item1 = new HashMap<String, Object>();
		item1.put("color", R.color.yellow_orig);
		item1.put("name",
				this.getResources().getString(R.string.tail_yellow));
		colorList.add(item1);

		Map<String, Object> item2 = new HashMap<String, Object>();
		item2.put("color", R.color.purple);
		item2.put("name",
				this.getResources().getString(R.string.tail_purple));
		colorList.add(item2);

		Map<String, Object> item3 = new HashMap<String, Object>();
		item3.put("color", R.color.blue_orig);
		item3.put("name",
				this.getResources().getString(R.string.tail_blue));
		colorList.add(item3);

		Map<String, Object> item4 = new HashMap<String, Object>();
		item4.put("color", R.color.green);
		item4.put("name",
				this.getResources().getString(R.string.tail_green));
		colorList.add(item4);

		// Changing colorList after this call has no effect on the list until setDeviceList is
		// called again, because the adapter copied the rows.
		tailColorAdapter.setDeviceList(colorList);
		tail_color_lv.setAdapter(tailColorAdapter);
		tail_color_lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Log.d(TAG, "position: " + position);
				// the list position is the light colour code
				color = (byte) position;
				mBleService.setLight(color);
			}
		});
	}

	/**
	 * Hides the home, up and title elements and shows only the custom view, so the bar displays
	 * just the inflated actionbar_light_layout.
	 */
	private void initBar() {
		getActionBar().setDisplayHomeAsUpEnabled(false);
		getActionBar().setHomeButtonEnabled(true);
		getActionBar().setDisplayShowHomeEnabled(false);
		getActionBar().setDisplayShowTitleEnabled(false);
		getActionBar().setDisplayShowCustomEnabled(true);

		LayoutInflater inflator = LayoutInflater.from(this);
		View v = inflator.inflate(R.layout.actionbar_light_layout, null);
		getActionBar().setCustomView(v);
	}

	/**
	 * Adapter over a list of maps, each with the keys "color" (an Integer colour resource id) and
	 * "name" (a String). It reuses recycled rows through a TailColorHolder stored in the view tag.
	 */
	public class TailColorAdapter extends BaseAdapter {

		private Context mContext = null;
		private LayoutInflater mInflater;
		List<Map<String, Object>> temp = new ArrayList<Map<String, Object>>();

		public TailColorAdapter(Context context) {
			Log.d(TAG, "TailColorAdapter");
			mContext = context;
			mInflater = LayoutInflater.from(mContext);
		}

		/**
		 * Replaces the rows with a copy of the list and refreshes the view; a null list is ignored
		 * and keeps the current rows.
		 */
		public void setDeviceList(List<Map<String, Object>> list) {
			if (list != null) {
				temp.clear();
				temp.addAll(list);
				notifyDataSetChanged();
			}
		}

		public void clearDeviceList() {
			if (temp != null) {
				temp.clear();
			}
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return temp == null ? 0 : temp.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns null and 0 below; the click handler in initColor uses only the position.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TailColorHolder holder;
			// With no rows, it returns the recycled view as is, which may be null.
			if (temp.size() == 0) {
				return convertView;
			}
			// A new row is inflated only when there is no recycled view. Otherwise the holder
			// saved in the tag avoids repeated findViewById calls.
			if (convertView == null) {
				holder = new TailColorHolder();
				convertView = mInflater.inflate(R.layout.list_item_color, null);
				holder.name_tv = (TextView) convertView.findViewById(R.id.name);
				holder.color_img = (ImageView) convertView
						.findViewById(R.id.tail_color);
				convertView.setTag(holder);
			} else {
				holder = (TailColorHolder) convertView.getTag();
			}
			Map<String, Object> map = temp.get(position);
			holder.name_tv.setText((String) map.get("name"));
			// black stands for "off" and is drawn transparent
			if (R.color.black != (Integer) map.get("color")) {
				holder.color_img.setBackgroundColor(getResources().getColor(
						(Integer) map.get("color")));
			} else {
				holder.color_img.setBackgroundColor(0);
			}
			return convertView;

		}
	}

	/**
	 * Caches the two child views of one list row.
	 */
	public class TailColorHolder {
		public TextView name_tv;
		public ImageView color_img;
	}

}
