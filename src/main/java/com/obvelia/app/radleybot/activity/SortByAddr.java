/*
 * Orders DeviceBean objects by their Bluetooth address string in ascending, case-sensitive order;
 * objects of any other type fail the cast.
 */
package com.obvelia.app.radleybot.activity;

import com.obvelia.app.radleybot.DeviceBean;

import java.util.Comparator;

class SortByAddr implements Comparator<Object> {
	@Override
	public int compare(Object object1, Object object2) {
		DeviceBean mbr1 = (DeviceBean) object1;
		DeviceBean mbr2 = (DeviceBean) object2;

		/* Compare address strings and sort in ascending order */
		return mbr1.getBtAddrStr().compareTo(mbr2.getBtAddrStr());
	}
}
