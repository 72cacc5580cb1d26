package com.obvelia.app.radleybot.view;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * Row holder that SetListAdapter keeps in each row's tag.
 */
public class Item_set {
	public ImageView image;
	public TextView title;
	public ImageView right_click;
}
