/*
 * Draws a ring progress gauge: a grey full circle, a dark arc for mProgress over mMaxProgress that
 * starts at the bottom, a centred number from mSpeed and up to two optional hint lines. All sizes
 * come from the smaller side of the view, and one Paint is reconfigured step by step in onDraw.
 * The progress setters request a redraw, while the max and hint setters show only at the next
 * draw.
 */
package com.obvelia.app.the_one.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.obvelia.app.the_one.R;

/**
 * 圆环
 */
@SuppressWarnings("unused")
public class RingViewB extends View {
	private static final String TAG = "RingView";
	private Context mContext;

	private RectF mRectF;
	private Paint mPaint;

	private int mMaxProgress = 100;
	private int mProgress = 30;
	private int mSpeed = 30;
	private String mTxtHint1;
	private String mTxtHint2;

    /**
     * Half of this width, 10 pixels, insets the arc bounds so the stroke stays inside the square.
     */
    private int mCircleLineStrokeWidth = 20; // 圆环线宽

	private int mTxtStrokeWidth = 2;

	public RingViewB(Context context) {
		super(context);
		this.mContext = context;
		mRectF = new RectF();
		mPaint = new Paint();
	}

	public RingViewB(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.mContext = context;
		mRectF = new RectF();
		mPaint = new Paint();
	}

	public RingViewB(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		this.mContext = context;
		mRectF = new RectF();
		mPaint = new Paint();
	}

	public RingViewB(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes){
		super(context, attrs, defStyleAttr, defStyleRes);
		this.mContext = context;
		mRectF = new RectF();
		mPaint = new Paint();
	}


	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int mWidth = getWidth();
		int mHeight = getHeight();

		// For example 300x200 becomes 200x200, anchored at the top-left corner.
		if (mWidth != mHeight) {
			int min = Math.min(mWidth, mHeight);
			mWidth = min;
			mHeight = min;
		}

		//  字体样式
		Typeface mTypeface = Typeface.createFromAsset(mContext.getAssets(),
				"fonts/black2.ttf");
		Typeface mTypeface2 = Typeface.createFromAsset(mContext.getAssets(),
				"fonts/lanting_xihei_gbk.ttf");

		mPaint.setAntiAlias(true);  //防锯齿
		mPaint.setColor(getResources().getColor(R.color.color_8B8B8B));
		canvas.drawColor(Color.TRANSPARENT); //透明色 背景
		mPaint.setStrokeWidth(mCircleLineStrokeWidth); // 线宽
		mPaint.setStyle(Paint.Style.STROKE);//设置空心

		// With a 200-pixel square, 20 / 2 gives an arc box of 10..190 on both axes.
		mRectF.left = mCircleLineStrokeWidth / 2; // 左上角x
		mRectF.top = mCircleLineStrokeWidth / 2; // 左上角y
		mRectF.right = mWidth - mCircleLineStrokeWidth / 2; // 右下角x
		mRectF.bottom = mHeight - mCircleLineStrokeWidth / 2; // 右下角y

		//整圆
		canvas.drawArc(mRectF, 90, 360, false, mPaint);

	    //圆弧
		mPaint.setColor(getResources().getColor(R.color.color_3E3A39));
		// The sweep is fraction times 360 clockwise from 90 degrees; 30 of 100 gives 108 degrees.
		canvas.drawArc(mRectF, 90, ((float) mProgress / mMaxProgress) * 360, false, mPaint);

		canvas.drawArc(mRectF, 90, ((float) mProgress / mMaxProgress) * 360, false, mPaint);

		// The text steps below replace the ring's stroke width and style on the shared Paint.
		mPaint.setStrokeWidth(mTxtStrokeWidth);
		mPaint.setColor(getResources().getColor(R.color.bg_trip));
		String txt = "" + mSpeed;
		// Half the height: 100 pixels for a 200 square, with the baseline at 100 + 33 = 133 and x
		// centred by the measured width.
		int size = (mHeight / 2);

		mPaint.setTypeface(mTypeface);                  // 设置画笔字体
		mPaint.setTextSize(size);          // 设置字体大小
		int i_widthPaint = (int) mPaint.measureText(txt, 0, txt.length());
		mPaint.setStyle(Paint.Style.FILL);
		canvas.drawText(txt, mWidth / 2 - i_widthPaint / 2, size + size / 3, mPaint);

		// Skipped for null or empty; one eighth of the height gives size 25 and baseline 12 + 50 =
		// 62 for 200 pixels.
		if (!TextUtils.isEmpty(mTxtHint1)) {
			mPaint.setStrokeWidth(mTxtStrokeWidth);
			txt = mTxtHint1;
			size = (mHeight / 8);
			mPaint.setTextSize(size);
			mPaint.setColor(Color.rgb(0x99, 0x99, 0x99));
			i_widthPaint = (int) mPaint.measureText(txt, 0, txt.length());
			mPaint.setStyle(Paint.Style.FILL);
			canvas.drawText(txt, mWidth / 2 - i_widthPaint / 2, (size / 2) + (mHeight / 4), mPaint);
		}

		// Switches to the second typeface at one tenth of the height: size 20 and baseline 20 +
		// 150 = 170 for 200 pixels.
		if (!TextUtils.isEmpty(mTxtHint2)) {
			mPaint.setStrokeWidth(mTxtStrokeWidth);
			txt = mTxtHint2;
			size = (mHeight / 10);
			mPaint.setColor(getResources().getColor(R.color.color_993E3A39));
			mPaint.setTextSize(size);
			mPaint.setTypeface(mTypeface2);
			i_widthPaint = (int) mPaint.measureText(txt, 0, txt.length());
			mPaint.setStyle(Paint.Style.FILL);
			canvas.drawText(txt, mWidth / 2 - i_widthPaint / 2, size + (mHeight * 3 / 4), mPaint);
		}
	}

	public int getMaxProgress() {
		return mMaxProgress;
	}

	public void setMaxProgress(int maxProgress) {
		this.mMaxProgress = maxProgress;
	}

	/**
	 * Updates both the arc and the number; invalidate belongs on the UI thread.
	 */
	public void setProgress(int progress, int speed) {
		mSpeed = speed;
		this.mProgress = progress;
		invalidate();
	}

	/**
	 * Leaves mSpeed as it was; postInvalidate can be called from any thread.
	 */
	public void setProgressNotInUiThread(int progress) {
		this.mProgress = progress;
		this.postInvalidate();
	}
	
	public String getmTxtHint1() {
		return mTxtHint1;
	}
	
	/**
	 * The new hint appears only when something else triggers onDraw.
	 */
	public void setmTxtHint1(String mTxtHint1) {
		this.mTxtHint1 = mTxtHint1;
	}
	
	public String getmTxtHint2() {
		return mTxtHint2;
	}
	
	public void setmTxtHint2(String mTxtHint2) {
		this.mTxtHint2 = mTxtHint2;
	}
}
