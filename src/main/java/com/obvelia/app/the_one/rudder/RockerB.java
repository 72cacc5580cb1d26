/*
 * Draws an on-screen joystick on a transparent SurfaceView and turns touches into a pair of 0..254
 * values. When the surface is created, the wheel is centered in the view and the first frame is
 * drawn. Each down or move touch then puts the knob at the finger, or on the edge of its travel
 * circle. The knob's offset is converted with the shared scale, sent to the listener as
 * ACTION_RUDDER, and the view is redrawn. Release or cancel recenters the knob and starts a
 * Handler runnable that repeats 127,127; that Handler only exists after surfaceCreated, so touches
 * and stopCar need the surface first.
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

public class RockerB extends SurfaceView implements SurfaceHolder.Callback {
    private SurfaceHolder mHolder;
    public boolean isStop = false;
    private Context context;
    private Paint mPaint;
    private Point mCtrlPoint = new Point(0, 0);
    private Point mRockerPosition;
    private int mRudderRadius = 30;
    private int mWheelRadius = 120;
    double customR = 127;
    /**
     * Output units per pixel of knob travel, where travel is wheel radius minus rudder radius;
     * every radius change recomputes it.
     */
    double scale = 0;
    Bitmap rocker_bg, rocker_ctrl;
    private RudderListener listener = null;
    private Handler mHandler;
    public static final int ACTION_RUDDER = 1;
    public static final int ACTION_ATTACK = 2;
    /**
     * Raw screen coordinates that bound a corner area; onTouchEvent declines touches there that
     * land outside the travel circle.
     */
    private int back_x, back_y;
    private final String TAG = "Rocker";
    private Thread mThread;

    public RockerB(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
            // The cast needs the context to be a ContextThemeWrapper, or a ClassCastException is
            // thrown; both radii take the DensityUtil.dip2px results before scale uses them.
            mWheelRadius = DensityUtil.dip2px((ContextThemeWrapper) context, mWheelRadius);
            mRudderRadius = DensityUtil.dip2px((ContextThemeWrapper) context, mRudderRadius);
        // maps the rudder's travel onto 0..254 with 127 at the center
        scale = customR / (mWheelRadius - mRudderRadius);

        Log.d(TAG, "customer scale: "+scale);
        Log.e("TAG","Wheel Radius1 = "+mWheelRadius);
        Log.e("TAG","Rudder Radius1 = "+mRudderRadius);

        this.setKeepScreenOn(true);
        mHolder = this.getHolder();
        mHolder.addCallback(this);
        mPaint = new Paint();
        mPaint.setColor(Color.GREEN);
        mPaint.setAntiAlias(true);
        mRockerPosition = new Point(mCtrlPoint);
        this.setFocusable(true);
        this.setFocusableInTouchMode(true);
        // The view sits above the window with a transparent format, so every frame clears to
        // transparent before it draws.
        this.setZOrderOnTop(true);
        mHolder.setFormat(PixelFormat.TRANSPARENT);
    }
    public void setBackXY(int x, int y){
        back_x = x;
        back_y = y;
    }

    public void setRockerBg(Bitmap bg) {
        // The bitmap is scaled to the wheel diameter using the radius set at call time; a later
        // setmWheelRadius does not rescale it, so set the radii before the bitmaps.
        rocker_bg = Bitmap.createScaledBitmap(bg, 2 * mWheelRadius, 2 * mWheelRadius, true);
    }

    public void setRockerCtrl(Bitmap ctrl) {
        rocker_ctrl = Bitmap.createScaledBitmap(ctrl, 2 * mRudderRadius, 2 * mRudderRadius, true);
    }

    /**
     * Each setter recomputes the scale for the new travel.
     */
    public void setmWheelRadius(int ctrlR) {
        mWheelRadius = DensityUtil.dip2px((ContextThemeWrapper) context, ctrlR);
        scale = customR / (mWheelRadius - mRudderRadius);
    }

    public void setmRudderRadius(int rudderR) {
        mRudderRadius = DensityUtil.dip2px((ContextThemeWrapper) context, rudderR);
        scale = customR / (mWheelRadius - mRudderRadius);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.d(TAG, "surfaceCreated");
        mHandler = new Handler();
        int width = getWidth();
        int height = getHeight();
        Log.e("Surface View","Width = "+width+" Height = "+height);
        // The center is the middle of the view, in view-local coordinates, which is what
        // MotionEvent.getX and getY report.
        mCtrlPoint = new Point(width / 2, height / 2);
        mRockerPosition = new Point(mCtrlPoint);
        Canvas canvas = null;
        try {
            canvas = mHolder.lockCanvas();
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            if (rocker_bg != null) {
                // Bitmaps are drawn from their top-left corner, so subtracting the radius centers
                // the diameter-sized image on the point.
                canvas.drawBitmap(rocker_bg,
                        mCtrlPoint.x - mWheelRadius, mCtrlPoint.y - mWheelRadius,
                        mPaint);
            } else {
                mPaint.setColor(Color.CYAN);
                canvas.drawCircle(mCtrlPoint.x, mCtrlPoint.y, mWheelRadius, mPaint);
            }
            if (rocker_ctrl != null) {
                canvas.drawBitmap(rocker_ctrl, mRockerPosition.x - mRudderRadius, mRockerPosition.y - mRudderRadius, mPaint);
            } else {
                mPaint.setColor(Color.RED);
                canvas.drawCircle(mRockerPosition.x, mRockerPosition.y, mRudderRadius, mPaint);
            }



        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (canvas != null)
                mHolder.unlockCanvasAndPost(canvas);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int i, int width, int height) {}

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Only sets the public flag; nothing here stops later touch handling.
        isStop = true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        Canvas canvas = null;
        // The distance from the wheel center to the finger decides whether the knob follows the
        // finger or is clamped to the edge.
        int distanceToCtrl = MathUtils.getLength(mCtrlPoint.x, mCtrlPoint.y, e.getX(), e.getY());
        Log.d(TAG, "distance: "+distanceToCtrl+" X:"+e.getX()+", Y:"+e.getY()+" rawX:"+e.getRawX()+" rawY:"+e.getRawY());

        if (e.getAction() == MotionEvent.ACTION_MOVE || e.getAction() == MotionEvent.ACTION_DOWN) {
            // The limit is wheel radius minus rudder radius, so the whole knob stays inside the
            // wheel.
            if (distanceToCtrl <= mWheelRadius - mRudderRadius) {
                mRockerPosition.set((int) e.getX(), (int) e.getY());
            } else {
                // This check applies only outside the travel circle: if both raw X and raw Y are
                // below the back point, the touch is declined and nothing is drawn. Returning
                // false on a down means this view gets no more events from that gesture.
                if(e.getRawX() < back_x && e.getRawY() < back_y){
                    Log.d("Rocker", "back area is click");
                    return false;
                }
                // The finger is replaced by the point MathUtils.getBorderPoint gives for the
                // center, the finger and the travel radius; this assigns a new Point object.
                mRockerPosition = MathUtils.getBorderPoint(mCtrlPoint,
                        new Point((int) e.getX(), (int) e.getY()), mWheelRadius - mRudderRadius);
            }

            // round half away from zero; Y grows upward
            int newX, newY;
            if(mRockerPosition.x >= mCtrlPoint.x){
                // Example with radii of 120 and 30 px: scale = 127/90 ≈ 1.411, and a knob 90 px
                // right of center gives 90 × 1.411 + 0.5 + 127 = 254.5, which becomes 254.
                newX = (int)((mRockerPosition.x - mCtrlPoint.x)*scale + 0.5 + customR);
            }else {
                newX = (int)((mRockerPosition.x - mCtrlPoint.x)*scale - 0.5 + customR);
            }

            if(mCtrlPoint.y >= mRockerPosition.y){
                newY = (int)((mCtrlPoint.y - mRockerPosition.y)*scale + 0.5 + customR);
            }else {
                // Example: a knob 90 px below center gives -127 - 0.5 + 127 = -0.5, and the int
                // cast truncates toward zero to 0.
                newY = (int)((mCtrlPoint.y - mRockerPosition.y)*scale - 0.5 + customR);
            }

            Log.d(TAG, "newX: "+newX+" newY: "+newY);
            if (listener != null) {
                // Cancels any pending centered sends, so they cannot arrive after this live
                // position and override it.
                mHandler.removeCallbacks(retransRunnale);
                listener.onSteeringWheelChanged(RockerB.ACTION_RUDDER, newX, newY);
            }
        }

        // Release or a cancelled gesture only recenters the knob; the listener hears 127,127
        // through the runnable, 120 ms later.
        if (e.getAction() == MotionEvent.ACTION_UP || e.getAction() == MotionEvent.ACTION_CANCEL) {
            mRockerPosition = new Point(mCtrlPoint);
            mHandler.removeCallbacks(retransRunnale);
            // Resetting the counter gives a fresh run of two centered sends.
            retransCnt = 0;
            mHandler.postDelayed(retransRunnale,120);
        }

        try {
            // lockCanvas can return null when the surface is not ready; in that case the event is
            // still consumed but nothing is drawn.
            canvas = mHolder.lockCanvas();
            if(canvas != null) {
                canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

                if (rocker_bg != null) {
                    canvas.drawBitmap(rocker_bg,
                            mCtrlPoint.x - mWheelRadius,
                            mCtrlPoint.y - mWheelRadius,
                            mPaint);
                } else {
                    mPaint.setColor(Color.CYAN);
                    canvas.drawCircle(mCtrlPoint.x, mCtrlPoint.y, mWheelRadius, mPaint);
                }

                if (rocker_ctrl != null) {
                    canvas.drawBitmap(rocker_ctrl,
                            mRockerPosition.x - mRudderRadius,
                            mRockerPosition.y - mRudderRadius,
                            mPaint);
                } else {
                    mPaint.setColor(Color.RED);
                    canvas.drawCircle(mRockerPosition.x, mRockerPosition.y, mRudderRadius, mPaint);
                }
            }else {
                Log.d(TAG, "!!@@@!!! attention canvas is null");
                return true;
            }
        } catch (Exception err) {
            err.printStackTrace();

        } finally {
            if (canvas != null) {
                mHolder.unlockCanvasAndPost(canvas);
            }
        }
        return true;
    }

    private int getAngleCouvert(float arg) {
        // Converts radians to rounded degrees: negative values are negated, others become 360
        // minus the value. For example, -π/2 gives 90, π/2 gives 270 and 0 gives 360.
        int temp = (int) Math.round(arg / Math.PI * 180);
        if (temp < 0)
            return -temp;
        else
            return 180 - temp + 180;
    }

    public interface RudderListener {
        /**
         * Receives ACTION_RUDDER with x and y each in 0..254; 127 means centered, and a larger y
         * means up.
         */
        void onSteeringWheelChanged(int action, int x, int y);
    }

    public void setRudderListener(RudderListener r) {
        // Null is allowed; every send then skips the listener.
        listener = r;
    }

    private int retransCnt = 0;
    // sends the centered position a few more times so the stop is not lost
    private Runnable retransRunnale = new Runnable() {
        @Override
        public void run() {
            // Because of the post-increment, the runs at counts 0 and 1 send and reschedule. So
            // 127,127 goes out 120 and 240 ms after the first post, and the third run only resets
            // the count.
            if(retransCnt++ < 2) {
                mHandler.postDelayed(this, 120);
                if (listener != null)
                    listener.onSteeringWheelChanged(RockerB.ACTION_RUDDER, 127, 127);
            }else {
                retransCnt = 0;
            }
        }
    };

    public void stopCar(){
        Log.d(TAG, "@@@!!! stopCar");
        // Starts the same centered sequence as a release, continuing from the current retransCnt;
        // mHandler must already exist from surfaceCreated.
        mHandler.postDelayed(retransRunnale,120);
    }

}
