/*
 * Holds the state a dial pointer needs: drawing size, value range, start and sweep angles, live
 * value, centre and radii. It is a View whose constructors all chain down to the three-argument
 * form, which passes straight to View.
 */
package com.obvelia.app.radleybot.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * 表盘指针界面
 */
public class Pointer extends View {

    // 定义画布宽度
    private int mViewWidth;
    // 定义画布高度
    private int mViewHeight;

    // 最小值
    private int mMinValue;
    // 最大值
    private int mMaxValue;
    // 起始角度
    private int mStartAngle;
    // 滑过的角度
    private int mSweepAngle;
    // 实时值
    private float mRealTimeValue;
    // 中心坐标
    private float mCenterX;
    private float mCenterY;

    // 外围刻度半径
    private int mRadius;
    // 定义指针半径
    private int mPointerRadius;

    /**
     * Code-only creation; the null attribute set and default style 0 fall through to the
     * three-argument constructor.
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
