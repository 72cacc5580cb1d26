/*
 * A touch joystick drawn on a transparent SurfaceView: a wheel circle with a knob that follows the
 * finger, kept within the wheel's travel. Each DOWN or MOVE moves the knob, maps its offset from
 * the wheel centre to X and Y values around 127 for the RudderListener, and redraws. On release
 * the knob snaps back to the centre, and a Handler runnable sends the centred value 127,127 to the
 * listener twice, 120 ms apart. surfaceCreated must run before touches or stopCar, since it places
 * the centre and creates the Handler.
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

public class RockerB extends SurfaceView implements SurfaceHolder.Callback {
    public static final int ACTION_RUDDER = 1;
    public static final int ACTION_ATTACK = 2;

    public interface RudderListener{
        public void onSteeringWheelChanged(int action, int x, int y);
    }

    private SurfaceHolder mHolder;
    public boolean isStop = false;

    private Paint mPaint;
    /**
     * Knob centre in view pixels; it differs from mCtrlPoint only while a finger is down.
     */
    private Point mRockerPosition;
    Bitmap rocker_bg;
    Bitmap rocker_ctrl;
    /**
     * Wheel centre; it stays at (0,0) until surfaceCreated moves it to the middle of the view.
     */
    private Point mCtrlPoint = new Point(0, 0);
    private int mRudderRadius= 30;
    private int mWheelRadius = 120;  //wheel radius
    double customR = 127; // center value of ctrl's X Y
    double scale = 0; // init radius scale for ctrl X Y
    private RudderListener listener = null;

    private final String TAG="Rocker";
    /**
     * Raw screen coordinates bounding a top-left area; while both are 0, no on-screen touch can
     * fall inside it.
     */
    private int back_x, back_y;
    private Handler mHandler;
    private Thread mThread;
    private Context context;

    public RockerB(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;

        // The cast means the view must be built with an Activity or other ContextThemeWrapper
        // context, or it throws ClassCastException.
        mWheelRadius = DensityUtil.dip2px((ContextThemeWrapper) context, mWheelRadius);
        mRudderRadius = DensityUtil.dip2px((ContextThemeWrapper) context, mRudderRadius);
        // Travel is the wheel radius minus the knob radius, so full travel maps to 127 units; with
        // 120 and 30 px, travel is 90 and scale is 127/90, about 1.411.
        scale = customR/(mWheelRadius - mRudderRadius); //customer define scale
        Log.d(TAG, "customer scale: " + scale);
        Log.e("TAG", "Wheel Radius1 = " + mWheelRadius);
        Log.e("TAG", "Rudder Radius1 = " + mRudderRadius);
        setKeepScreenOn(true);

        mHolder = getHolder();
        mHolder.addCallback(this);

        mPaint = new Paint();
        mPaint.setColor(0xFF00FF00);
        mPaint.setAntiAlias(true);
        mRockerPosition = new Point(mCtrlPoint);

        setFocusable(true);
        setFocusableInTouchMode(true);
        // Drawn above the window, with a transparent format, so areas cleared with CLEAR show what
        // lies beneath.
        setZOrderOnTop(true);
        mHolder.setFormat(PixelFormat.TRANSPARENT);
    }

    public void setBackXY(int x, int y){
        back_x = x;
        back_y = y;
    }

    public void setRockerBg(Bitmap bit){
        // Scaled to the diameter in pixels at call time, so set the radii before the bitmaps or
        // the images keep their old size.
        rocker_bg = Bitmap.createScaledBitmap(bit,mWheelRadius * 2, mWheelRadius * 2,true);
    }

    public void setRockerCtrl(Bitmap bit){
        rocker_ctrl = Bitmap.createScaledBitmap(bit,mRudderRadius * 2, mRudderRadius * 2,true);
    }

    /**
     * Takes dp and stores px, and recomputes scale for the new travel.
     */
    public void setmWheelRadius(int mWheelRadius) {
        this.mWheelRadius = DensityUtil.dip2px((ContextThemeWrapper) context, mWheelRadius);
        scale = customR/(this.mWheelRadius - mRudderRadius);
    }

    /**
     * Recomputes scale like the wheel setter; if both radii end up equal, the double division
     * gives an infinite scale.
     */
    public void setmRudderRadius(int mRudderRadius) {
        this.mRudderRadius = DensityUtil.dip2px((ContextThemeWrapper) context, mRudderRadius);
        scale = customR/(mWheelRadius - this.mRudderRadius);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.d(TAG, "surfaceCreated");
        mHandler = new Handler();
        //width and height of SurfaceView
        int w, h;

        w = this.getWidth();
        h = this.getHeight();
        Log.e("Surface View", "Width = " + w + " Height = " + h);
        // The centre is taken from the laid-out size here, which is why the first draw waits for
        // the surface.
        mCtrlPoint = new Point(w / 2, h / 2);
        mRockerPosition = new Point(mCtrlPoint);

        Canvas mCanvas = null;
        try {
            mCanvas = mHolder.lockCanvas();
            // Clears the previous frame to transparent, because drawColor with CLEAR also removes
            // alpha.
            mCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            if (null != rocker_bg) {
                mCanvas.drawBitmap(rocker_bg, mCtrlPoint.x - mWheelRadius, mCtrlPoint.y - mWheelRadius, mPaint);
            } else {
                mPaint.setColor(0xFF00FFFF);
                mCanvas.drawCircle(mCtrlPoint.x, mCtrlPoint.y, mWheelRadius, mPaint);
            }

            if (null != rocker_ctrl) {
                mCanvas.drawBitmap(rocker_ctrl,
                        mRockerPosition.x - mRudderRadius, mRockerPosition.y - mRudderRadius, mPaint);
            } else {
                mPaint.setColor(0xFFFF0000);
                mCanvas.drawCircle(mRockerPosition.x, mRockerPosition.y, mRudderRadius, mPaint);
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (mCanvas != null) {
                mHolder.unlockCanvasAndPost(mCanvas);
            }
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
        int distance = MathUtils.getLength(mCtrlPoint.x, mCtrlPoint.y,
                event.getX(), event.getY());
        Log.d(TAG, "distance: " + distance + " X:" + event.getX() + ", Y:" + event.getY()
                + " rawX:" + event.getRawX() + " rawY:" + event.getRawY());
        if (event.getAction() == MotionEvent.ACTION_MOVE
                || event.getAction() == MotionEvent.ACTION_DOWN) {

            // Inside the travel circle the knob sits under the finger.
            if (distance <= (mWheelRadius - mRudderRadius)) {
                mRockerPosition.set((int) event.getX(), (int) event.getY());
            } else {
                // touch in the back button area
                if (event.getRawX() < back_x && event.getRawY() < back_y){
                    Log.d(TAG, "back area is click");
                    return false;
                }
                // Otherwise the knob goes to the point getBorderPoint returns for the centre, the
                // touch and the travel radius.
                mRockerPosition = MathUtils.getBorderPoint(mCtrlPoint, new Point(
                                (int) event.getX(), (int) event.getY()),
                        mWheelRadius - mRudderRadius);
            }

            // compute the scaled values for customer
            int newX, newY;
            // The plus or minus 0.5 rounds half away from zero before truncation; with scale
            // 127/90, dx 45 gives 63.5+0.5+127 = 191, dx 90 gives 254 and dx -90 gives -0.5, which
            // truncates to 0.
            if(mRockerPosition.x >= mCtrlPoint.x)
                newX = (int) ((mRockerPosition.x - mCtrlPoint.x)*scale + 0.5 + customR);
            else
                newX = (int) ((mRockerPosition.x - mCtrlPoint.x)*scale - 0.5 + customR);

            // Y is inverted so that dragging up, to a smaller screen y, gives values above 127.
            if(mCtrlPoint.y >= mRockerPosition.y)
                newY = (int) ((mCtrlPoint.y - mRockerPosition.y)*scale + 0.5 + customR);
            else
                newY = (int) ((mCtrlPoint.y - mRockerPosition.y)*scale - 0.5 + customR);

            Log.d(TAG, "newX: "+ newX + " newY: " + newY);
            if (listener != null){
                // A new movement cancels any pending centre resend, so a late 127,127 cannot
                // override it.
                mHandler.removeCallbacks(retransRunnale);
                listener.onSteeringWheelChanged(ACTION_RUDDER, newX, newY);
            }
        }

         // On release no value is sent at once; the centre goes out through the runnable.
         if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            mRockerPosition = new Point(mCtrlPoint);
             mHandler.removeCallbacks(retransRunnale);
             retransCnt = 0;
             // Resetting the counter first means each release sends the centre at 120 ms and 240
             // ms, and the third run at 360 ms resets the counter and stops.
             mHandler.postDelayed(retransRunnale, 120);
        }
        Canvas mCanvas = null;
        try {
            // lockCanvas can return null, for example when the surface is gone, so drawing is
            // skipped then.
            mCanvas = mHolder.lockCanvas();
            /*port mode to  draw a trasparent picture!*/
            if (mCanvas != null) {
                mCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

                if (null != rocker_bg) {
                    mCanvas.drawBitmap(rocker_bg, mCtrlPoint.x - mWheelRadius, mCtrlPoint.y - mWheelRadius, mPaint);
                } else {
                    mPaint.setColor(0xFF00FFFF);
                    mCanvas.drawCircle(mCtrlPoint.x, mCtrlPoint.y, mWheelRadius, mPaint);
                }

                if (null != rocker_ctrl) {
                    mCanvas.drawBitmap(rocker_ctrl,
                            mRockerPosition.x - mRudderRadius, mRockerPosition.y - mRudderRadius, mPaint);
                } else {
                    mPaint.setColor(0xFFFF0000);
                    mCanvas.drawCircle(mRockerPosition.x, mRockerPosition.y, mRudderRadius, mPaint);
                }

            } else {
                Log.d(TAG, "!!@@@!!! attention canvas is null");
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (mCanvas != null) {
                mHolder.unlockCanvasAndPost(mCanvas);
            }
        }
        return true;
    }

    private int getAngleCouvert(float arc){
        int angle = (int)Math.round(arc/Math.PI * 180);
        if (angle < 0)
            return -angle;
        else
            return (180 - angle) + 180;
    }

    private int retransCnt = 0;
    // resends the centered (stop) position a few times
    private Runnable retransRunnale = new Runnable() {

        @Override
        public void run() {
            // The post-increment means runs with counts 0 and 1 send and reschedule, and the run
            // with count 2 only resets.
            if (retransCnt++ < 2){
                mHandler.postDelayed(this, 120);
                if (listener != null) {
                    listener.onSteeringWheelChanged(ACTION_RUDDER, 127, 127);
                }
            }else{
                retransCnt = 0;
            }
        }
    };

    public void setRudderListener(RudderListener listener) {
        this.listener = listener;
    }

    /**
     * Schedules the centre resend 120 ms out, as a release does, using the current counter;
     * mHandler exists only after surfaceCreated.
     */
    public void stopCar(){
        Log.d(TAG, "@@@!!! stopCar");
        mHandler.postDelayed(retransRunnale, 120);
    }
}
