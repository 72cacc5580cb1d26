/*
 * Draws the gauge centred in the view from the fields below, which the setters change. onMeasure
 * asks for a square sized by the radius. onDraw paints, in order, the outline, the translucent
 * stripe, the ticks with their labels, the pointer, and the header text with one decimal.
 */
package com.obvelia.app.radleybot.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Speed dial: an arc from the start angle over the sweep angle, bigSliceCount ticks labelled from
 * 0 to the max value, a stripe inside the arc, a pointer at the real-time value, and the value in
 * a header circle at the centre.
 */
public class DashboardView extends View {
	private int mRadius = 150;
	private int mTextColor = Color.WHITE;
	private int mStartAngle = 150;
	private int mSweepAngle = 240;
	private int mBigSliceCount = 10;
	private int mHeaderRadius = 50;
	private int mHeaderTextSize = 16;
	private int mStripeWidth = 20;
	private int mPointerRadius = 120;
	private int mCircleRadius = 8;
	private int mMaxValue = 100;
	private float mRealTimeValue = 0;

	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public DashboardView(Context context) {
		this(context, null);
	}

	public DashboardView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Radius 150 with no padding asks for 300 by 300. resolveSize lets the parent's spec cap
		// or fix that size, and both sides use the horizontal padding.
		int size = 2 * mRadius + getPaddingLeft() + getPaddingRight();
		setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float cx = getWidth() / 2f;
		float cy = getHeight() / 2f;

		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setColor(mTextColor);
		mPaint.setStrokeWidth(2);
		RectF arc = new RectF(cx - mRadius, cy - mRadius, cx + mRadius, cy + mRadius);
		// Angles are in degrees clockwise from three o'clock, so the defaults run from 150 to 390,
		// leaving the gap at the bottom.
		canvas.drawArc(arc, mStartAngle, mSweepAngle, false, mPaint);

		// the stripe runs inside the arc up to the current value
		mPaint.setStrokeWidth(mStripeWidth);
		mPaint.setAlpha(0x80);
		// Moving in by half the stroke plus 4 px keeps the wide stroke inside the outline; a width
		// of 20 gives an inset of 14.
		float inset = mStripeWidth / 2f + 4;
		RectF stripe = new RectF(arc.left + inset, arc.top + inset, arc.right - inset, arc.bottom - inset);
		// The sweep grows with the value: a value of 50 out of 100 covers 120 of the 240 degrees.
		canvas.drawArc(stripe, mStartAngle, mSweepAngle * mRealTimeValue / mMaxValue, false, mPaint);
		mPaint.setAlpha(0xFF);

		mPaint.setStrokeWidth(2);
		mPaint.setTextSize(mHeaderTextSize * 1.5f);
		mPaint.setTextAlign(Paint.Align.CENTER);
		// The inclusive bound gives one more tick than there are slices, so both ends are marked.
		for (int i = 0; i <= mBigSliceCount; i++) {
			double angle = Math.toRadians(mStartAngle + (float) mSweepAngle * i / mBigSliceCount);
			float cos = (float) Math.cos(angle);
			float sin = (float) Math.sin(angle);
			mPaint.setStyle(Paint.Style.STROKE);
			canvas.drawLine(cx + cos * (mRadius - 12), cy + sin * (mRadius - 12), cx + cos * mRadius,
					cy + sin * mRadius, mPaint);
			mPaint.setStyle(Paint.Style.FILL);
			// Integer division: max 100 with 10 slices gives labels 0, 10, ..., 100, but max 25
			// gives 0, 2, 5, 7 and so on.
			String label = String.valueOf(mMaxValue * i / mBigSliceCount);
			canvas.drawText(label, cx + cos * (mRadius - 30), cy + sin * (mRadius - 30), mPaint);
		}

		// Uses the same angle as the stripe's end, so the pointer and stripe meet.
		double angle = Math.toRadians(mStartAngle + mSweepAngle * mRealTimeValue / mMaxValue);
		mPaint.setStrokeWidth(4);
		canvas.drawLine(cx, cy, cx + (float) Math.cos(angle) * mPointerRadius,
				cy + (float) Math.sin(angle) * mPointerRadius, mPaint);
		canvas.drawCircle(cx, cy, mCircleRadius, mPaint);

		mPaint.setStyle(Paint.Style.STROKE);
		// The header circle sits half a radius below the centre, with the text baseline one text
		// size lower.
		canvas.drawCircle(cx, cy + mRadius / 2f, mHeaderRadius, mPaint);
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setTextSize(mHeaderTextSize * 2);
		canvas.drawText(String.format("%.1f", mRealTimeValue), cx, cy + mRadius / 2f + mHeaderTextSize, mPaint);
	}

	public void setRadius(int radius) {
		mRadius = radius;
		// Only the radius changes the measured size, hence the relayout; the other setters take
		// effect at the next draw.
		requestLayout();
	}

	public void setTextColor(int textColor) {
		mTextColor = textColor;
	}

	public void setStartAngle(int startAngle) {
		mStartAngle = startAngle;
	}

	public void setSweepAngle(int sweepAngle) {
		mSweepAngle = sweepAngle;
	}

	public void setBigSliceCount(int bigSliceCount) {
		mBigSliceCount = bigSliceCount;
	}

	public void setHeaderRadius(int headerRadius) {
		mHeaderRadius = headerRadius;
	}

	public void setHeaderTextSize(int headerTextSize) {
		mHeaderTextSize = headerTextSize;
	}

	public void setStripeWidth(int stripeWidth) {
		mStripeWidth = stripeWidth;
	}

	public void setPointerRadius(int pointerRadius) {
		mPointerRadius = pointerRadius;
	}

	public void setCircleRadius(int circleRadius) {
		mCircleRadius = circleRadius;
	}

	public void setMaxValue(int maxValue) {
		mMaxValue = maxValue;
	}

	/** Values outside 0..max stay on the dial's ends. */
	public void setRealTimeValue(float realTimeValue) {
		// With max 100, a value of 130 draws as 100 and -5 draws as 0.
		mRealTimeValue = Math.max(0, Math.min(realTimeValue, mMaxValue));
		invalidate();
	}
}
