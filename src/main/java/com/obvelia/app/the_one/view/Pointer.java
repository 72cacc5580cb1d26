/*
 * Declares a custom View with fields for a dial's size, centre, two radii, start and sweep angles,
 * a live value and a value range. The one- and two-argument constructors chain down to the
 * three-argument one, which only passes through to View.
 */
package com.obvelia.app.the_one.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class Pointer extends View {
	// 刻度盘容器宽
	private int mViewWidth;	 
	// 刻度盘容器高
	private int mViewHeight; 
	// 刻度盘中心X坐标
	private float mCenterX;  
	// 刻度盘中心Y坐标
	private float mCenterY;	 
	// 刻度盘小圆半径
	private int mPointerRadius;	
	// 刻度盘大圆半径
	private int mRadius;	  
	// 刻度盘起始位于角度
	private int mStartAngle; 
	// 刻度盘滑过的角度
	private int mSweepAngle;  
	// 实时值
	private float mRealTimeValue;
	// 最小值
	private int mMinValue;
	// 最大值
	private int mMaxValue;
	
	/**
	 * Passes null attributes, so every construction path ends in the three-argument constructor.
	 */
	public Pointer(Context context) {
		this(context, null);
	}

	public Pointer(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public Pointer(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

}
