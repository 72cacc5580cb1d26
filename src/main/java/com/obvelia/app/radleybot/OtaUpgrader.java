package com.obvelia.app.radleybot;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.obvelia.app.radleybot.activity.StartUpActivity;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.zip.CRC32;

/**
 * Sends a firmware image to the car over the app's GATT link: a start packet with the size, the
 * image in chunks, each acknowledged by the car, then the CRC32 of the image. The car's verdict
 * on the checksum ends the upgrade.
 */
public class OtaUpgrader {
	private static final String TAG = "OtaUpgrader";

	public static final byte OTA_START = 0x30; // + size, 4 bytes little-endian
	public static final byte OTA_READY = 0x31;
	public static final byte OTA_DATA = 0x32; // + up to CHUNK bytes of the image
	public static final byte OTA_DATA_ACK = 0x33;
	public static final byte OTA_CHECKSUM = 0x34; // + CRC32, 4 bytes little-endian
	public static final byte OTA_RESULT = 0x35; // + 0 pass, anything else fail
	public static final int CHUNK = 16;

	public static final int RESULT_SUCCESS = 0;
	public static final int RESULT_FAILED = 1;
	public static final int RESULT_CANCELLED = 10;

	/** Cleared to cancel the upgrade at the next chunk. */
	public static boolean otaFlag = false;

	public interface Callback {
		void onProgress(int realSize, int percent);

		void onFinish(int result);
	}

	private final Context mContext;
	private final Callback mCallback;
	private String mPatchPath;
	private byte[] mPatch;
	private int mSent;
	private boolean mRunning = false;
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (BLEServiceTpad.ACTION_GATT_DISCONNECTED.equals(intent.getAction())) {
				finish(RESULT_FAILED);
				return;
			}
			byte[] data = intent.getByteArrayExtra(BLEServiceTpad.EXTRA_ORIG_DATA);
			if (data.length == 0) {
				return;
			}
			switch (data[0]) {
			case OTA_READY:
			case OTA_DATA_ACK:
				if (otaFlag) {
					sendNext();
				} else {
					finish(RESULT_CANCELLED);
				}
				break;
			case OTA_RESULT:
				finish(data.length > 1 && data[1] == 0 ? RESULT_SUCCESS : RESULT_FAILED);
				break;
			default:
				break;
			}
		}
	};

	/** address is unused: the upgrade goes over the link the service already has. */
	public OtaUpgrader(Context context, String address, Callback callback) {
		mContext = context.getApplicationContext();
		mCallback = callback;
	}

	public void setPatchFilePath(String path) {
		mPatchPath = path;
	}

	public int getPatchSize() {
		try {
			return (int) Files.size(Paths.get(mPatchPath));
		} catch (IOException e) {
			return 0;
		}
	}

	public void start() {
		try {
			mPatch = Files.readAllBytes(Paths.get(mPatchPath));
		} catch (IOException e) {
			Log.e(TAG, "can't read " + mPatchPath);
			mCallback.onFinish(RESULT_FAILED);
			return;
		}
		mSent = 0;
		IntentFilter filter = new IntentFilter(BLEServiceTpad.ACTION_DATA_AVAILABLE);
		filter.addAction(BLEServiceTpad.ACTION_GATT_DISCONNECTED);
		mContext.registerReceiver(mReceiver, filter);
		mRunning = true;
		write(ByteBuffer.allocate(5).order(ByteOrder.LITTLE_ENDIAN).put(OTA_START).putInt(mPatch.length).array());
	}

	public void stop() {
		finish(RESULT_CANCELLED);
	}

	/** Closes the link after an upgrade: the car restarts with its new firmware. */
	public void disconnect() {
		BLEServiceTpad.errorAutoConn = false;
		StartUpActivity.mBleServiceTpad.disconnect();
	}

	private void sendNext() {
		if (mSent < mPatch.length) {
			int end = Math.min(mSent + CHUNK, mPatch.length);
			byte[] pkt = new byte[1 + end - mSent];
			pkt[0] = OTA_DATA;
			System.arraycopy(mPatch, mSent, pkt, 1, end - mSent);
			mSent = end;
			write(pkt);
			mCallback.onProgress(mSent, mSent * 100 / mPatch.length);
		} else {
			CRC32 crc = new CRC32();
			crc.update(mPatch);
			write(ByteBuffer.allocate(5).order(ByteOrder.LITTLE_ENDIAN).put(OTA_CHECKSUM)
					.putInt((int) crc.getValue()).array());
		}
	}

	/** A refused write ends the upgrade once the caller is back, as callers show progress after start. */
	private void write(byte[] pkt) {
		if (!StartUpActivity.mBleServiceTpad.write(pkt)) {
			mHandler.post(() -> finish(RESULT_FAILED));
		}
	}

	private void finish(int result) {
		if (!mRunning) {
			return;
		}
		mRunning = false;
		mContext.unregisterReceiver(mReceiver);
		Log.d(TAG, "finish " + result + " after " + mSent + " of " + mPatch.length);
		mCallback.onFinish(result);
	}
}
