/*
 * Draws a joystick on a transparent SurfaceView and turns touches into x/y values centered at 127
 * for a RudderListener. surfaceCreated sets the wheel center to the surface middle and creates the
 * Handler used by onTouchEvent and stopCar, so both need it to have run. Each down or move places
 * the knob, clamped to the travel circle, scales its offset, sends it and redraws. A release
 * recenters the knob and schedules two delayed sends of 127,127.
 */
package com.obvelia.app.radleybot.rudder;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class Rocker extends SurfaceView implements SurfaceHolder.Callback {

	private Point mRockerPosition; // 摇杆位置
	private Paint mPaint;

	/**
	 * Counts runs within one resend sequence; it resets to 0 once it reaches 2.
	 */
	private int retransCnt = 0;
	private Handler mHandler;
	// Resends the centered position a few times after the stick is released
	private Runnable retransRunnale = new Runnable() {
		@Override
		public void run() {
			// Runs fall 120, 240 and 360ms after posting. Counts 0 and 1 send 127,127 and repost;
			// count 2 sends nothing and resets.
			if (retransCnt++ < 2) {
				mHandler.postDelayed(this, 120);
				if (listener != null)
					listener.onSteeringWheelChanged(ACTION_RUDDER, 127, 127);
			} else {
				retransCnt = 0;
			}
		}
	};

	Bitmap rocker_bg, rocker_ctrl;

	private Context context;
	public boolean isStop = false;
	private SurfaceHolder mHolder;
	private final String TAG = "Rocker";

	public Rocker(Context context, AttributeSet attrs) {
		super(context, attrs);

		// ContextThemeWrapper provides the DisplayMetrics
		this.context = context;
		// The context must be a ContextThemeWrapper, such as an Activity, or this cast throws
		// ClassCastException.
		ContextThemeWrapper ctx = (ContextThemeWrapper) context;

		mWheelRadius = DensityUtil.dip2px(ctx, mWheelRadius);
		mRudderRadius = DensityUtil.dip2px(ctx, mRudderRadius);
		// Field initializers have already run, so the radii are converted to px here. Example at
		// density 2: 240 - 60 = 180px of travel gives a scale of 127/180 ≈ 0.706. The radius setters
		// recompute it.
		scale = customR / (mWheelRadius - mRudderRadius);
		Log.d(TAG, "customer scale: " + scale);
		
		Log.e("TAG", "Wheel Radius1 = " + mWheelRadius);
		Log.e("TAG", "Rudder Radius1 = " + mRudderRadius);

		// 设置屏幕常亮
		setKeepScreenOn(true);
		mHolder = getHolder();
		mHolder.addCallback(this);
		mPaint = new Paint();
		mPaint.setColor(Color.GREEN);
		mPaint.setAntiAlias(true);
		mRockerPosition = new Point(mCtrlPoint);
		setFocusable(true);
		setFocusableInTouchMode(true);
		setZOrderOnTop(true);
		mHolder.setFormat(PixelFormat.TRANSPARENT);
	}

	private Point mCtrlPoint = new Point(0, 0);
	private int mRudderRadius = 30;
	private int mWheelRadius = 120;
	/**
	 * These are raw screen coordinates bounding a top-left area where touches outside the travel
	 * circle are declined. At 0 the check never matches.
	 */
	private int back_x, back_y;

	public void setBackXY(int back_x, int back_y) {
		this.back_x = back_x;
		this.back_y = back_y;
	}

	/**
	 * The bitmap is scaled to the wheel diameter in px at call time, so call it after
	 * setmWheelRadius; setRockerCtrl works the same way.
	 */
	public void setRockerBg(Bitmap bg) {
		rocker_bg = Bitmap.createScaledBitmap(bg, mWheelRadius * 2,
				mWheelRadius * 2, true);
	}

	public void setRockerCtrl(Bitmap ctrl) {
		rocker_ctrl = Bitmap.createScaledBitmap(ctrl, mRudderRadius * 2,
				mRudderRadius * 2, true);
	}

	/**
	 * Takes dp and stores px. This setter and setmRudderRadius recompute scale.
	 */
	public void setmWheelRadius(int mWheelRadius) {
		ContextThemeWrapper ctx = (ContextThemeWrapper) context;
		this.mWheelRadius = DensityUtil.dip2px(ctx, mWheelRadius);
		// The radii must differ, since equal ones make the denominator 0 and scale infinite.
		scale = customR / (this.mWheelRadius - mRudderRadius);
	}

	public void setmRudderRadius(int mRudderRadius) {
		ContextThemeWrapper ctx = (ContextThemeWrapper) context;
		this.mRudderRadius = DensityUtil.dip2px(ctx, mRudderRadius);
		scale = customR / (mWheelRadius - this.mRudderRadius);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		Log.d(TAG, "surfaceCreated");
		// onTouchEvent and stopCar post to this Handler, so they require this callback first.
		mHandler = new Handler();

		int w = this.getWidth();
		int h = this.getHeight();

		Log.e("Surface View", "Width = " + w + " Height = " + h);

		mCtrlPoint = new Point(w / 2, h / 2);// 这里初始化摇杆位置，在屏幕中间
		mRockerPosition = new Point(mCtrlPoint);

		Canvas canvas = null;
		try {
			canvas = mHolder.lockCanvas();
			// Without a bitmap, each layer falls back to a plain circle: a cyan wheel and a red
			// knob.
			canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
			// 摇杆背景圆
			if (rocker_bg != null) {
				canvas.drawBitmap(rocker_bg, mCtrlPoint.x - mWheelRadius,
						mCtrlPoint.y - mWheelRadius, mPaint);
			} else {
				mPaint.setColor(Color.CYAN);
				canvas.drawCircle(mCtrlPoint.x, mCtrlPoint.y, mWheelRadius,
						mPaint);
			}
			// 摇杆顶点小圆
			if (rocker_ctrl != null) {
				canvas.drawBitmap(rocker_ctrl, mRockerPosition.x
						- mRudderRadius, mRockerPosition.y - mRudderRadius,
						mPaint);
			} else {
				mPaint.setColor(Color.RED);
				canvas.drawCircle(mRockerPosition.x, mRockerPosition.y,
						mRudderRadius, mPaint);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (canvas != null) {
				mHolder.unlockCanvasAndPost(canvas);
			}
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder surfaceholder, int i, int j, int k) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder surfaceholder) {
		isStop = true;
	}

	public static final int ACTION_RUDDER = 1;
	public static final int ACTION_ATTACK = 2;

	double customR = 127;
	double scale = 0;

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// 获取触摸点距离中心位置
		int distance = MathUtils.getLength(mCtrlPoint.x, mCtrlPoint.y,
				event.getX(), event.getY());

		Log.d(TAG, "distance: " + distance + " X:" + event.getX() + ", Y:"
				+ event.getY() + " rawX:" + event.getRawX() + " rawY:"
				+ event.getRawY());
		if (event.getAction() == MotionEvent.ACTION_MOVE
				|| event.getAction() == MotionEvent.ACTION_DOWN) {
			// 如果小球中心点小于摇杆的活动区域，则随着用户触屏点移动即可
			if (distance <= mWheelRadius - mRudderRadius) {
				mRockerPosition.set((int) event.getX(), (int) event.getY());
			} else if (event.getRawX() < back_x && event.getRawY() < back_y) {
				// Declining returns false with no value sent and no redraw.
				Log.d(TAG, "back area is click");
				return false;
			}
			// 否则计算小球中心点应该在摇杆背景边缘的位置（为了让小球中心点始终保持在摇杆背景内部）
			else {
				// The knob is put on the travel circle along the center-to-finger line.
				mRockerPosition = MathUtils.getBorderPoint(mCtrlPoint,
						new Point((int) event.getX(), (int) event.getY()),
						mWheelRadius - mRudderRadius);
			}

			// Rounding is ±0.5 away from center, then truncation. At scale ≈0.706, 60px right
			// gives 42.3+0.5+127 → 169. 180px left gives -127-0.5+127 = -0.5 → 0. So x spans
			// 0..254.
			int newX = mRockerPosition.x >= mCtrlPoint.x ? (int) ((mRockerPosition.x - mCtrlPoint.x)
					* scale + 0.5 + customR)
					: (int) ((mRockerPosition.x - mCtrlPoint.x) * scale
							- 0.5 + customR);
			// Y is inverted: a knob above center gives values over 127.
			int newY = mCtrlPoint.y >= mRockerPosition.y ? (int) ((mCtrlPoint.y - mRockerPosition.y)
					* scale + 0.5 + customR)
					: (int) ((mCtrlPoint.y - mRockerPosition.y) * scale
							- 0.5 + customR);
			Log.d(TAG, "newX: " + newX + " newY: " + newY);
			
			if (listener != null) {
				// This stops a pending centered resend from overwriting the live value.
				mHandler.removeCallbacks(retransRunnale);
				listener.onSteeringWheelChanged(ACTION_RUDDER, newX, newY);
			}
		}

		if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
			// 设置摇杆位置，使其回到中央
			mRockerPosition = new Point(mCtrlPoint);
			mHandler.removeCallbacks(retransRunnale);
			mHandler.postDelayed(retransRunnale, 120);
		}

		Canvas canvas = null;
		try {
			canvas = mHolder.lockCanvas();
			// lockCanvas returns null when the surface does not exist; the touch is still
			// consumed.
			if (canvas == null) {
				Log.d(TAG, "!!@@@!!! attention canvas is null");
				return true;
			}
			canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
			// 每次都要重绘摇杆背景，避免有多个背景出现
			// 摇杆背景圆
			if (rocker_bg != null) {
				canvas.drawBitmap(rocker_bg, mCtrlPoint.x - mWheelRadius,
						mCtrlPoint.y - mWheelRadius, mPaint);
			} else {
				mPaint.setColor(Color.CYAN);
				canvas.drawCircle(mCtrlPoint.x, mCtrlPoint.y, mWheelRadius,
						mPaint);
			}
			// 摇杆顶点小圆
			if (rocker_ctrl != null) {
				canvas.drawBitmap(rocker_ctrl, mRockerPosition.x
						- mRudderRadius, mRockerPosition.y - mRudderRadius,
						mPaint);
			} else {
				mPaint.setColor(Color.RED);
				canvas.drawCircle(mRockerPosition.x, mRockerPosition.y,
						mRudderRadius, mPaint);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (canvas != null) {
				mHolder.unlockCanvasAndPost(canvas);
			}
		}
		return true;
	}

	private int getAngleCouvert(float ang) {
		// Maps to counterclockwise degrees with up at 90. getRadian's -90 (above) becomes 90, and
		// +90 (below) becomes 360 - 90 = 270.
		int tmpAng = (int) Math.round(ang / Math.PI * 180);

		if (tmpAng < 0) {
			tmpAng = -tmpAng;
		} else {
			tmpAng = 180 - tmpAng + 180;
		}

		return tmpAng;
	}

	/**
	 * This interface is rudder position listener.
	 * 
	 */
	public static interface RudderListener {
		/**
		 * When the position of the rocker changes, call the interface.
		 * 
		 * @param action
		 *            - 操作
		 * @param x
		 *            - horizontal value, centered at 127
		 * @param y
		 *            - vertical value, centered at 127
		 */
		public void onSteeringWheelChanged(int action, int x, int y);
	}

	private RudderListener listener = null;

	/**
	 * Set rudder listener.
	 */
	public void setRudderListener(RudderListener l) {
		listener = l;
	}

	public void stopCar() {
		Log.d(TAG, "@@@!!! stopCar");
		// Starts the release resend sequence without moving the drawn knob.
		mHandler.postDelayed(retransRunnale, 120);
	}
}
