/*
 * Draws a circular gauge: a grey full ring, a white arc starting at the bottom whose length is the
 * progress fraction of the maximum, a large centred speed number, and up to two optional hint
 * lines. Callers push values through setProgress on the UI thread or setProgressNotInUiThread from
 * other threads, and both schedule a redraw. setMaxProgress and the hint setters only store their
 * value, so it shows on the next redraw. One shared Paint is reconfigured step by step inside
 * onDraw, so the order of its setter calls decides how each element looks.
 */
package com.obvelia.app.radleybot.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.obvelia.app.radleybot.R;

public class RingView extends View {

	private static final String TAG = "RingView";
	/**
	 * Denominator of the progress fraction; with the defaults, 30 of 100 gives an arc of 108
	 * degrees.
	 */
	private int mMaxProgress = 100;
	private int mProgress = 30;
	private int mSpeed = 30;
	private Paint mPaint;
	/**
	 * Ring thickness in pixels; it also sets how far the arc bounds are inset from the edges.
	 */
	private int mCircleLineStrokeWidth = 15;
	private int mTxtStrokeWidth = 2;
	private RectF mRectF;
	/**
	 * Kept to reach the assets for the two fonts loaded in onDraw.
	 */
	private Context mContext;
	
	private String mTxtHint1;
	private String mTxtHint2;

	public RingView(Context context) {
		super(context);
		mContext = context;
		mRectF = new RectF();
		mPaint = new Paint();
	}

	public RingView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		mRectF = new RectF();
        mPaint = new Paint();
	}

	public RingView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		mRectF = new RectF();
        mPaint = new Paint();
	}

    public RingView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        mContext = context;
        mRectF = new RectF();
        mPaint = new Paint();
    }


    @Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// Both sides are cut to the smaller one so the ring stays circular; in a 300x200 view
		// everything is laid out in a 200x200 square at the top-left corner.
		int height = getHeight();
		int width = getWidth();
		if (width != height) {
			int min = Math.min(width, height);
			width = min;
			height = min;
		}

		// Both typefaces are loaded from assets again on every draw pass.
		Typeface typefaceNum = Typeface.createFromAsset(mContext.getAssets(), "fonts/black2.ttf");
		Typeface typefaceChinese = Typeface.createFromAsset(mContext.getAssets(), "fonts/lanting_xihei_gbk.ttf");

		// 设置画笔颜色为灰色
		mPaint.setAntiAlias(true);
		mPaint.setColor(getResources().getColor(R.color.color_8B8B8B));

		// 设置背景色
		canvas.drawColor(Color.TRANSPARENT);

		// 设置画笔宽度
		mPaint.setStrokeWidth(mCircleLineStrokeWidth);
		// 空心
		mPaint.setStyle(Paint.Style.STROKE);
		// 定义一个扇形的形状，确定扇形的位置
		mRectF.left = mCircleLineStrokeWidth / 2; // 左上角x
		// Insetting by half the stroke keeps the stroke's outer edge inside the view; with width
		// 200 and stroke 15, integer division gives 7, so the bounds run from 7 to 193.
		mRectF.top = mCircleLineStrokeWidth / 2; // 左上角y
		mRectF.right = width - mCircleLineStrokeWidth / 2; // 右下角x
		mRectF.bottom = height - mCircleLineStrokeWidth / 2; // 右下角y

		// 画背景
		// 从90°的位置，转一个360°的整圆
		canvas.drawArc(mRectF, 90, 360, false, mPaint);

		// 画进度
		mPaint.setColor(getResources().getColor(R.color.white));
		// Angles run clockwise from the 3 o'clock direction, so 90 starts at the bottom. The cast
		// makes the division float, so 30/100 gives 0.3 rather than 0, and 0.3 * 360 = 108
		// degrees; a zero maximum throws nothing but yields a non-finite sweep.
		canvas.drawArc(mRectF, 90, ((float) mProgress / mMaxProgress) * 360,
				false, mPaint);
		canvas.drawArc(mRectF, 90, ((float) mProgress / mMaxProgress) * 360,
				false, mPaint);

		// 画速度
		mPaint.setStrokeWidth(mTxtStrokeWidth);
		mPaint.setColor(getResources().getColor(R.color.white));

		String txtSpeed = mSpeed + "";
		// Speed digits use half the square's height; for height 200 the size is 100, and the
		// baseline sits at 100 + 33 = 133, with x moved left by half the measured width to centre
		// the text.
		int textSize = height / 2;
		int textLenth;

		mPaint.setTypeface(typefaceNum);
		mPaint.setTextSize(textSize);
		textLenth = (int) mPaint.measureText(txtSpeed, 0, txtSpeed.length());
		// FILL makes the glyphs solid after the ring strokes; onDraw sets STROKE again at the
		// start of each pass.
		mPaint.setStyle(Paint.Style.FILL);
		// 位置坐标xy
		canvas.drawText(txtSpeed, width / 2 - textLenth / 2, textSize + textSize / 3, mPaint);

		// Hint1 keeps the number typeface still set on the paint; for height 200 it is drawn at
		// size 25 with baseline 50 + 12 = 62, above the speed digits.
		if (!TextUtils.isEmpty(mTxtHint1)) {
			// 画Hint1
			mPaint.setStrokeWidth(mTxtStrokeWidth);
            String txtHint1 = mTxtHint1;
            textSize = height / 8;
            mPaint.setTextSize(textSize);
            // 灰色
            mPaint.setColor(Color.rgb(0x99, 0x99, 0x99));
            textLenth = (int) mPaint
                    .measureText(txtHint1, 0, txtHint1.length());
            mPaint.setStyle(Paint.Style.FILL);
            canvas.drawText(txtHint1, width / 2 - textLenth / 2, height / 4 + textSize / 2, mPaint);
		}

        if (!TextUtils.isEmpty(mTxtHint2)) {
            // 画Hint2
            mPaint.setStrokeWidth(mTxtStrokeWidth);
            String txtHint2 = mTxtHint2;
            textSize = height / 10;
            mPaint.setColor(getResources().getColor(R.color.color_99ffffff));
            mPaint.setTextSize(textSize);
            // Hint2 switches the shared paint to the Chinese typeface; for height 200 the size is
            // 20 and the baseline is 150 + 20 = 170, below the speed digits.
            mPaint.setTypeface(typefaceChinese);
            textLenth = (int) mPaint
                    .measureText(txtHint2, 0, txtHint2.length());
            mPaint.setStyle(Paint.Style.FILL);
            canvas.drawText(txtHint2, width / 2 - textLenth / 2,
                    height * 3 / 4 + textSize, mPaint);
        }
	}

	public int getMaxProgress() {
		return mMaxProgress;
	}

	/**
	 * Only stores the value; no redraw is requested.
	 */
	public void setMaxProgress(int mMaxProgress) {
		this.mMaxProgress = mMaxProgress;
	}

	/**
	 * Calls invalidate directly, so it must run on the UI thread; it updates both the arc and the
	 * centre number.
	 */
	public void setProgress(int progress, int speed) {

		mSpeed = speed;
		mProgress = progress;
		invalidate();
	}

	/**
	 * Callable from a worker thread because postInvalidate queues the redraw on the UI thread;
	 * only the arc changes, and the shown speed keeps its last value.
	 */
	public void setProgressNotInUiThread(int progress) {
		this.mProgress = progress;
		this.postInvalidate();
	}

    public String getmTxtHint1() {
        return mTxtHint1;
    }

    /**
     * Stored without a redraw; a null or empty value makes onDraw skip this line.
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
