/*
 * A transparent SurfaceView joystick that draws a wheel (bitmap or circle) with a knob inside it
 * and reports the knob position to a RudderListener. surfaceCreated centres both on the view and
 * paints once. Each touch event then moves or clamps the knob, maps its offset to values centred
 * on 127 (roughly 0 to 254), notifies the listener and redraws. On release the knob recentres, and
 * a handler runnable later sends 127,127; a new down or move cancels that pending send.
 */
package com.obvelia.app.the_one.rudder;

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
    public static final int ACTION_RUDDER = 0x01;
    public static final int ACTION_ATTACK = 0x02;
    public boolean isStop = false;
    private Point mCtrlPoint = new Point(0, 0); //坐标原点
    private Point mRockerPosition; //摇杆的位置
    private int mRudderRadius = 30; //摇杆的半径
    private int mWheelRadius = 120; //方向盘的半径
    /**
     * Half of the output span and the value reported for a resting knob.
     */
    double customR = 127;
    /**
     * Output units per pixel of knob travel: customR divided by (mWheelRadius - mRudderRadius). It
     * is recomputed whenever either radius changes.
     */
    double scale = 0;
    private Paint mPaint;
    private SurfaceHolder mHolder;
    private RudderListener listener = null;
    private Handler mHandler;
    private Thread mThread;
    private Context context;
    /**
     * Raw screen bounds. A touch outside the travel circle whose raw x is below back_x and raw y
     * is below back_y is refused by onTouchEvent.
     */
    private int back_x;
    private int back_y;
    private final String TAG = "Rocker";

    public interface RudderListener {
        void onSteeringWheelChanged(int id, int x, int y);
    }

    public void setBackXY(int x, int y) {

        back_x = x;
        back_y = y;
    }

    Bitmap rocker_bg;

    public void setRockerBg(Bitmap bitmap) {
        // Scaled to the wheel diameter at call time, so a later setmWheelRadius does not rescale a
        // bitmap that is already set.
        this.rocker_bg = Bitmap.createScaledBitmap(bitmap, mWheelRadius * 2, mWheelRadius * 2, true);
    }

    Bitmap rocker_ctrl;

    public void setRockerCtrl(Bitmap bitmap) {
        this.rocker_ctrl = Bitmap.createScaledBitmap(bitmap, mRudderRadius * 2, mRudderRadius * 2, true);
    }

    /**
     * 摇杆（可以用来作方向盘）
     *
     * @param context
     */
    public Rocker(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        // The radii start as dp and are converted to pixels here. At density 3, 120 dp becomes 360
        // px and 30 dp becomes 90 px, giving scale = 127 / 270 ≈ 0.47. The cast requires the
        // view's context to be a ContextThemeWrapper.
        mWheelRadius = DensityUtil.dip2px((ContextThemeWrapper) context, mWheelRadius);
        mRudderRadius = DensityUtil.dip2px((ContextThemeWrapper) context, mRudderRadius);
        scale = customR / (mWheelRadius - mRudderRadius);
        Log.d(TAG, "customer scale: " + scale);

        Log.e("TAG","Wheel Radius1 = " + mWheelRadius);
        Log.e("TAG","Rudder Radius1 = " + mRudderRadius);

        setKeepScreenOn(true);
        mHolder = getHolder();
        mHolder.addCallback(this);
        mPaint = new Paint();
        mPaint.setColor(Color.GREEN);
        // 设置抗锯齿
        mPaint.setAntiAlias(true);
        // Placeholder at the origin until surfaceCreated knows the view size.
        mRockerPosition = new Point(mCtrlPoint);
        setFocusable(true);
        setFocusableInTouchMode(true);
        // Drawn above the window, with a transparent format, so the CLEAR fill lets the content
        // underneath show around the wheel.
        setZOrderOnTop(true);
        mHolder.setFormat(PixelFormat.TRANSPARENT);
    }

    public void setmWheelRadius(int radius) {
        // Takes dp, just as the constructor defaults do.
        this.mWheelRadius = DensityUtil.dip2px((ContextThemeWrapper) context, radius);
        scale = customR / (mWheelRadius - mRudderRadius);
    }

    public void setmRudderRadius(int radius) {
        this.mRudderRadius = DensityUtil.dip2px((ContextThemeWrapper) context, radius);
        scale = customR / (mWheelRadius - mRudderRadius);
    }


    private int retransCnt = 0;
    /**
     * Sends the centre value after release or stopCar, and reposts itself until the count is used
     * up.
     */
    private Runnable retransRunnale = new Runnable() {
        @Override
        public void run() {
            // Traced from retransCnt 0: the first run sends and reposts (count 1), the second run
            // sends and reposts (count 2), and the third run only resets the count to 0. That is
            // two sends, 120 ms apart.
            if(retransCnt++ < 2) {
                mHandler.postDelayed(this, 120);
                if (listener != null)
                    listener.onSteeringWheelChanged(ACTION_RUDDER, 127, 127);
            }else {
                retransCnt = 0;
            }
        }
    };

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.d(TAG, "surfaceCreated");
        // Created here, so onTouchEvent and stopCar need surfaceCreated to have run first.
        mHandler = new Handler();
        int canvasH = getWidth();
        int canvasW = getHeight();
        Log.e("Surface View" ,"Width = "+ canvasH + " Height = " + canvasW);

        // Centre of the view; the wheel and the resting knob are both drawn around this point.
        mCtrlPoint = new Point(canvasH / 2, canvasW / 2); //摇杆的坐标原点
        mRockerPosition = new Point(mCtrlPoint); //摇杆的位置
        // 加锁画布
        Canvas canvas = null;
        try {
            canvas = mHolder.lockCanvas();

            // Clears to transparent first so that no earlier frame's pixels remain.
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            //画出摇杆背景
            if (rocker_bg != null)
                canvas.drawBitmap(rocker_bg, mCtrlPoint.x - mWheelRadius,
                        mCtrlPoint.y - mWheelRadius, mPaint);
            else {// 画摇杆大圆
                mPaint.setColor(Color.CYAN);
                canvas.drawCircle(
                        mCtrlPoint.x, mCtrlPoint.y,
                        mWheelRadius,
                        mPaint);
            }
            //画出摇杆
            if (rocker_ctrl != null)
                canvas.drawBitmap(rocker_ctrl, mRockerPosition.x - mRudderRadius,
                        mRockerPosition.y - mRudderRadius, mPaint);
            else {// 画摇杆小圆
                mPaint.setColor(Color.RED);
                canvas.drawCircle(
                        mRockerPosition.x, mRockerPosition.y,
                        mRudderRadius,
                        mPaint);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (canvas != null)
                // 结束锁定画图，并提交改变。
                mHolder.unlockCanvasAndPost(canvas);
        }
    }
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
                               int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        isStop = true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The distance is truncated to an int, so a touch less than one pixel beyond the travel
        // radius still counts as inside.
        int distance = MathUtils.getLength(mCtrlPoint.x, mCtrlPoint.y, event.getX(), event.getY()); //计算两点之间的距离
        Log.d(TAG, "distance: " + distance + " X:" + event.getX() + ", Y:" + event.getY()
                + " rawX:" + event.getRawX() + " rawY:" + event.getRawY());
        int newX = 0;
        int newY = 0;
        if (event.getAction() == MotionEvent.ACTION_MOVE || event.getAction() == MotionEvent.ACTION_DOWN) {
            // The travel radius is the wheel radius minus the knob radius, which keeps the whole
            // knob inside the wheel.
            if (distance <= (mWheelRadius - mRudderRadius)) {
                mRockerPosition.set((int) event.getX(), (int) event.getY());
            } else {
                //判断是否单击了返回按键
                if ((event.getRawX() < back_x) && (event.getRawY() < back_y)) {
                    Log.d(TAG, "back area is click");
                    // On ACTION_DOWN, returning false makes the view drop the rest of the gesture.
                    // No position is sent and nothing is redrawn.
                    return false;
                }
                //如果小球中心点超出摇杆可活动区域
                mRockerPosition = MathUtils.getBorderPoint(mCtrlPoint, new Point((int) event.getX(), (int) event.getY()), mWheelRadius - mRudderRadius);
            }
            int dataX = mRockerPosition.x - mCtrlPoint.x;
            int dataY = mCtrlPoint.y - mRockerPosition.y;
            //转换至正交坐标系
            if (mRockerPosition.x >= mCtrlPoint.x) {
                newX = (int) ((mRockerPosition.x - mCtrlPoint.x) * scale + 0.5 + customR);
            } else {
                newX = (int) ((mRockerPosition.x - mCtrlPoint.x) * scale - 0.5 + customR);
            }
            if (mCtrlPoint.y >= mRockerPosition.y) {
                newY = (int) ((mCtrlPoint.y - mRockerPosition.y) * scale + 0.5 + customR);
            } else {
                newY = (int) ((mCtrlPoint.y - mRockerPosition.y) * scale - 0.5 + customR);
            }
            Log.d(TAG, "newX: " + newX + " newY: " + newY);
            if (listener != null) {
                // Cancels a pending centre send so that it cannot overwrite this newer position.
                mHandler.removeCallbacks(retransRunnale);
                listener.onSteeringWheelChanged(ACTION_RUDDER, newX, newY);
            }
        }
        if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            // Release sends nothing at once; the knob recentres, and the redraw below shows it at
            // rest.
            mRockerPosition = new Point(mCtrlPoint);
            mHandler.removeCallbacks(retransRunnale);
            // The first centre report reaches the listener 120 ms after release.
            mHandler.postDelayed(retransRunnale, 120);
        }
        // 加锁画布
        Canvas canvas = null;
        try {
            // lockCanvas can return null, for example when no surface exists. The frame is then
            // skipped, but the event still counts as handled.
            canvas = mHolder.lockCanvas();
            if (canvas != null) {
                canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                if (rocker_bg != null)
                    canvas.drawBitmap(rocker_bg, mCtrlPoint.x - mWheelRadius,
                            mCtrlPoint.y - mWheelRadius, mPaint);
                else {
                    // 画摇杆大圆
                    mPaint.setColor(Color.CYAN);
                    canvas.drawCircle(mCtrlPoint.x, mCtrlPoint.y, mWheelRadius, mPaint);
                }
                if (rocker_ctrl != null)
                    canvas.drawBitmap(rocker_ctrl, mRockerPosition.x - mRudderRadius,
                            mRockerPosition.y - mRudderRadius, mPaint);
                else {
                    // 画摇杆小圆
                    mPaint.setColor(Color.RED);
                    canvas.drawCircle(mRockerPosition.x, mRockerPosition.y, mRudderRadius, mPaint);
                }
            } else {
                Log.d(TAG, "!!@@@!!! attention canvas is null");
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (canvas != null)
                // 结束锁定画图，并提交改变。
                mHolder.unlockCanvasAndPost(canvas);
        }
        return true;
    }

    /**
     * Turns a screen angle in radians into degrees counted anticlockwise. For example, -π/2 (up)
     * gives 90, π/2 (down) gives 270, and 0 (right) gives 360 rather than 0.
     */
    private int getAngleCouvert(float jiaodu) { // 弧度转成角度
        int result = (int) Math.round((jiaodu / Math.PI * 180));
        if (result < 0) {
            return -result;
        } else {
            return 180 - result + 180;
        }
    }

    public void setRudderListener(RudderListener listener) {
        this.listener = listener;
    }

    public void stopCar() {
        Log.d(TAG, "@@@!!! stopCar");
        // Schedules the same centre sends that a release does, reporting 127,127 twice, but it
        // leaves the drawn knob where it is.
        mHandler.postDelayed(retransRunnale, 120);
    }
}
