/*
 * Draws a four-bar signal meter whose bars step up in height from left to right, filling the first
 * signalLevel bars and outlining the rest in the accent color. setSignal stores a level and
 * requests a redraw, and onMeasure records the size that onDraw divides among the bars.
 */
package com.zalrania.btxthermal.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.blankj.utilcode.util.ConvertUtils;
import com.zalrania.btxthermal.R;

/**
 * Bluetooth signal view
 */

public class BluetoothSignalView extends View{
    int maxSignal = 4;
    int minSignal = 1;
    int signalLevel = minSignal;
    Paint paint = new Paint();
    int viewWidth;
    int viewHeight;
    int gap;
    public BluetoothSignalView(Context context) {
        this(context,null);
    }

    public BluetoothSignalView(Context context, AttributeSet attrs) {
        this(context, attrs,-1);
    }

    public BluetoothSignalView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        paint.setColor(getResources().getColor(R.color.colorAccent));
        paint.setStyle(Paint.Style.FILL);
        gap = ConvertUtils.dp2px(1);
    }

    /**
     *
     * @param level 1~4
     */
    public void setSignal(int level){
        // An out-of-range level is not clamped: 0 and 7 both fall back to a single bar.
        if(level <minSignal || level >maxSignal)
            level = minSignal;
        signalLevel = level;
        // postInvalidate queues the redraw, so this can be called off the UI thread.
        postInvalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // When the parent imposes no size, 20dp is used in each direction.
        viewWidth = resolveSize(ConvertUtils.dp2px(20),widthMeasureSpec);
        viewHeight = resolveSize(ConvertUtils.dp2px(20),heightMeasureSpec);
        setMeasuredDimension(viewWidth,viewHeight);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // With a 60px square and a 3px gap, each bar is (60-9)/4 = 12px wide and each height step
        // is 60/4-3 = 12px.
        int signalWidth = (viewWidth-gap*(maxSignal-1))/maxSignal;
        int signalHeight = viewHeight/maxSignal-gap;
        Rect signalRect = new Rect();
        paint.setStyle(Paint.Style.FILL);
        canvas.save();
        canvas.translate(0,viewHeight);
        for(int i=0;i<maxSignal;i++){
            // Once the style switches to outline, it stays that way for the later bars, which are
            // also above the level.
            if(i >= signalLevel)
                paint.setStyle(Paint.Style.STROKE);
            signalRect.left =  i*(signalWidth)+i*gap;
            signalRect.bottom = -1*gap;
            // Bar i spans (i+1) height steps upward from gap above the bottom edge, so with the
            // numbers above bar 3 runs from -51 to -3.
            signalRect = new Rect(signalRect.left,signalRect.bottom-(i+1)*(signalHeight),signalRect.left+signalWidth,signalRect.bottom);
            canvas.drawRect(signalRect,paint);
        }
        canvas.restore();
        super.onDraw(canvas);
    }
}
