/*
 * Stand-in for the ride-on car, a BLE device, through Robolectric's Bluetooth shadows. While on it
 * advertises, takes the app's GATT link, reports speed, charge and trip each second, and answers
 * each packet the app writes from its own state and from what was written.
 */
package com.obvelia.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import com.obvelia.app.radleybot.BLEServiceTpad;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.zip.CRC32;

public class Car {
	public static final String ADDRESS = "C0:FF:EE:69:95:00";
	public static final String NAME = "X-Scooter";
	/** Manufacturer specific data, as the car's firmware advertises it. */
	public static final byte[] ADVERTISEMENT = { 6, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xC0, (byte) 0xFF, 3 };

	// what the car is and does
	public byte[] firmware = { 1, 2, 3, 4 };
	public float speed = 12.5f;
	public float trip = 3.25f;
	public int charge = 56;
	public float temperature = 31.5f;
	public float barVoltage = 1.65f;
	public float angle = 2.5f;
	public float batteryVoltage = 24.2f;
	public int voltageType = 2;
	public int limitSpeed = 1;
	public int sportMode = 127;
	public int startMode = 0;
	public int barSensitivity = 127;
	public int units = 1; // 1 km, 2 mile
	public int angleSet = 127;
	public int location = 127;
	public int cruise = 1;
	public int lock = 0;
	public int bigLed = 0;
	public int horn = 0;
	public int light = -1;
	public boolean gyroCalibrated = false;
	public boolean reporting = false;
	/** The image the car runs after a firmware update that passed its checksum. */
	public byte[] flashed;
	/** Every packet the app wrote, in order. */
	public final List<byte[]> received = new ArrayList<>();

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final BluetoothDevice device;
	private boolean on;
	private BluetoothGatt gatt;
	private BluetoothGatt pending;
	private BluetoothGattCallback app;
	private BluetoothGattCharacteristic characteristic;
	private ByteArrayOutputStream image;
	private int imageSize;

	public Car() {
		BluetoothAdapter adapter = Host.app().getSystemService(BluetoothManager.class).getAdapter();
		device = adapter.getRemoteDevice(ADDRESS);
		shadowOf(device).setName(NAME);
		shadowOf(device).setGattConnectionInterceptor(this::accept);
	}

	public void powerOn() {
		on = true;
		handler.post(advertise);
		handler.postDelayed(report, 50);
		if (pending != null && !shadowOf(pending).isClosed()) {
			accept(pending);
		}
		pending = null;
	}

	/** The link drops, as when the car is switched off. */
	public void powerOff() {
		on = false;
		handler.removeCallbacks(advertise);
		handler.removeCallbacks(report);
		if (gatt != null) {
			shadowOf(gatt).notifyDisconnection(ADDRESS);
		}
	}

	public boolean isConnected() {
		return gatt != null;
	}

	/** Packets the app wrote that start with cmd. */
	public List<byte[]> received(int cmd) {
		List<byte[]> list = new ArrayList<>();
		for (byte[] p : received) {
			if ((p[0] & 0xFF) == cmd) {
				list.add(p);
			}
		}
		return list;
	}

	/** Sends a packet of the car's own, such as an error code, to the app. */
	public void send(int... packet) {
		byte[] bytes = new byte[packet.length];
		for (int i = 0; i < packet.length; i++) {
			bytes[i] = (byte) packet[i];
		}
		notifyApp(bytes);
	}

	private final Runnable advertise = new Runnable() {
		@Override
		public void run() {
			if (!on || gatt != null) {
				return;
			}
			BluetoothAdapter adapter = Host.app().getSystemService(BluetoothManager.class).getAdapter();
			for (BluetoothAdapter.LeScanCallback cb : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
				// Each scan report has the same RSSI of -60 and the same bytes, repeated every 200
				// ms, where a real radio's RSSI changes with distance.
				cb.onLeScan(device, -60, ADVERTISEMENT);
			}
			handler.postDelayed(this, 200);
		}
	};

	private final Runnable report = new Runnable() {
		@Override
		public void run() {
			if (!on) {
				return;
			}
			if (gatt != null) {
				notifyApp(floatPacket(0x21, speed));
				notifyApp(new byte[] { 0x22, (byte) charge });
				notifyApp(floatPacket(0x24, trip));
				if (reporting) {
					reportState();
				}
			}
			handler.postDelayed(this, 1000);
		}
	};

	private void reportState() {
		notifyApp(floatPacket(0x23, temperature));
		notifyApp(floatPacket(0x57, barVoltage));
		notifyApp(floatPacket(0x53, angle));
		notifyApp(floatPacket(0x52, batteryVoltage));
	}

	private void accept(BluetoothGatt newGatt) {
		if (!on) {
			pending = newGatt; // the phone keeps trying until the car is on
			return;
		}
		ShadowBluetoothGatt shadow = shadowOf(newGatt);
		BluetoothGattService service = new BluetoothGattService(BLEServiceTpad.SERVICE_UUID,
				BluetoothGattService.SERVICE_TYPE_PRIMARY);
		characteristic = new BluetoothGattCharacteristic(BLEServiceTpad.CHARACTERISTIC_UUID,
				BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
				BluetoothGattCharacteristic.PERMISSION_WRITE);
		characteristic.addDescriptor(new BluetoothGattDescriptor(
				UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
				BluetoothGattDescriptor.PERMISSION_WRITE));
		service.addCharacteristic(characteristic);
		shadow.addDiscoverableService(service);
		shadow.allowCharacteristicNotification(characteristic);
		app = shadow.getGattCallback();
		shadow.setGattCallback(new BluetoothGattCallback() {
			@Override
			public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
				if (newState == BluetoothProfile.STATE_DISCONNECTED && gatt == g) {
					gatt = null;
					handler.postDelayed(advertise, 200);
				}
				app.onConnectionStateChange(g, status, newState);
			}

			@Override
			public void onServicesDiscovered(BluetoothGatt g, int status) {
				app.onServicesDiscovered(g, status);
			}

			@Override
			public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
				app.onDescriptorWrite(g, d, status);
			}

			@Override
			public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
				byte[] packet = c.getValue().clone();
				app.onCharacteristicWrite(g, c, status);
				handler.post(() -> receive(packet));
			}
		});
		handler.post(() -> {
			gatt = newGatt;
			shadow.notifyConnection(ADDRESS);
		});
	}

	private void receive(byte[] p) {
		received.add(p);
		int cmd = p[0] & 0xFF;
		int value = p.length > 1 ? p[1] & 0xFF : 0;
		switch (cmd) {
		case 0x4e: // init data
			notifyApp(new byte[] { 0x4f, (byte) limitSpeed, (byte) sportMode, (byte) startMode, (byte) barSensitivity,
					(byte) units, (byte) angleSet, (byte) location, (byte) cruise, (byte) lock });
			break;
		case 0x05:
			notifyApp(new byte[] { 0x06, firmware[0], firmware[1], firmware[2], firmware[3] });
			break;
		case 0x60:
			notifyApp(new byte[] { 0x61, (byte) voltageType });
			break;
		case 0x40:
			light = value;
			break;
		case 0x4a:
			gyroCalibrated = true;
			break;
		case 0x48:
			notifyApp(new byte[] { 0x49 });
			break;
		case 0x58:
			reporting = value == 1;
			ack(0x59);
			if (reporting) {
				reportState();
			}
			break;
		case 0x30: // firmware update: start with the size
			imageSize = ByteBuffer.wrap(p, 1, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
			image = new ByteArrayOutputStream();
			notifyApp(new byte[] { 0x31 });
			break;
		case 0x32:
			image.write(p, 1, p.length - 1);
			notifyApp(new byte[] { 0x33 });
			break;
		case 0x34:
			CRC32 crc = new CRC32();
			crc.update(image.toByteArray());
			int sent = ByteBuffer.wrap(p, 1, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
			boolean pass = image.size() == imageSize && sent == (int) crc.getValue();
			if (pass) {
				flashed = image.toByteArray();
			}
			notifyApp(new byte[] { 0x35, (byte) (pass ? 0 : 1) });
			break;
		default:
			setting(cmd, value);
		}
	}

	/** Setting commands: the car keeps the value and answers "set ok". */
	private void setting(int cmd, int value) {
		switch (cmd) {
		case 0x43: limitSpeed = value; ack(0x44); break;
		case 0x45: sportMode = value; ack(0x46); break;
		case 0x4c: barSensitivity = value; ack(0x4d); break;
		case 0x50: bigLed = value; ack(0x51); break;
		case 0x54: angleSet = value; ack(0x56); break;
		case 0x5a: location = value; ack(0x5b); break;
		case 0x5c: horn = value; ack(0x5d); break;
		case 0x62: lock = value; ack(0x63); break;
		case 0x66: startMode = value; ack(0x67); break;
		case 0x68: cruise = value; ack(0x69); break;
		case 0x71: trip = 0; ack(0x71); break;
		case 0x72: units = value; ack(0x72); break;
		default: break;
		}
	}

	private void ack(int code) {
		notifyApp(new byte[] { (byte) code });
	}

	private void notifyApp(byte[] packet) {
		// Notifications reach the app's callback on the main looper here; on a phone,
		// BluetoothGattCallback methods run on a Binder thread unless a Handler was passed to
		// connectGatt.
		handler.post(() -> {
			if (gatt != null && app != null) {
				characteristic.setValue(packet);
				app.onCharacteristicChanged(gatt, characteristic);
			}
		});
	}

	private static byte[] floatPacket(int cmd, float value) {
		return ByteBuffer.allocate(5).order(ByteOrder.LITTLE_ENDIAN).put((byte) cmd).putFloat(value).array();
	}

	@Override
	public String toString() {
		return NAME + " " + ADDRESS + " fw " + Arrays.toString(firmware);
	}
}
