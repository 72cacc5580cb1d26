package com.obvelia.app.radleybot;

import android.content.Context;
import android.widget.Toast;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Byte helpers for the car's packets, and toasts for code that has no context at hand.
 */
public class BleUtil {
	/** Set by BLEServiceTpad.initialize(). */
	static Context context;

	/**
	 * Fills btAddr with the bytes of "AA:BB:CC:DD:EE:FF" in the order the string writes them.
	 */
	public static void getBtAddr(String btAddrStr, byte[] btAddr) {
		String[] parts = btAddrStr.split(":");
		for (int i = 0; i < parts.length && i < btAddr.length; i++) {
			btAddr[i] = (byte) Integer.parseInt(parts[i], 16);
		}
	}

	public static String bytesToHexString(byte[] src) {
		if (src == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		for (byte b : src) {
			sb.append(String.format("%02x", b & 0xFF));
		}
		return sb.toString();
	}

	/** Upper-case hex with a space after each byte, e.g. "01 02 0A ". */
	public static String byte2HexStr(byte[] src) {
		StringBuilder sb = new StringBuilder();
		for (byte b : src) {
			sb.append(String.format("%02X ", b & 0xFF));
		}
		return sb.toString();
	}

	/** The car sends floats as 4 bytes, little-endian IEEE 754. */
	public static float combineByte_float(byte[] b) {
		return ByteBuffer.wrap(b, 0, 4).order(ByteOrder.LITTLE_ENDIAN).getFloat();
	}

	public static void toast(String msg) {
		toast(msg, Toast.LENGTH_SHORT);
	}

	public static void toast(String msg, int duration) {
		if (context != null) {
			Toast.makeText(context, msg, duration).show();
		}
	}
}
