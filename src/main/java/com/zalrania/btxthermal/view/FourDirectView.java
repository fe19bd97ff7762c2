/*
 * Draws a direction pad from a bitmap scaled into the view, with four arrow triangles and a center
 * dot, and highlights whichever one is pressed. A touch-down is mapped by its offset and angle
 * around the center to code 1 to 4 (right, down, left, up) or 5 (center). setDirection stores the
 * code, redraws and schedules a handler message that reports a long press after one second. A
 * release within half a second reports a short click instead. Both reports pass through an inner
 * listener that adds haptic feedback before forwarding, and init builds that listener and the
 * geometry when the size is set.
 */
package com.zalrania.btxthermal.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;

import com.zalrania.btxthermal.R;
import com.zalrania.btxthermal.util.Logger;

/**
 * 导航图形
 */

public class FourDirectView extends View {
    private String TAG = FourDirectView.class.getSimpleName();
    //0为没有点击，1-4为方向，5为中心
    public int direction = 0;
    /**
     * This listener receives reports only after the inner listener plays haptic feedback; while it
     * is null, presses are logged but not forwarded.
     */
    private DirectionListener clickListener;
    private float center;
    /**
     * 方向1 右 方向2 下 方向3 左 方向4 上
     */

    private Bitmap padBitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.four_direct_pad);
    private RectF bounds = new RectF();
    Paint normalPaint = new Paint();
    Paint activePaint = new Paint();
    private float downY;
    private float downX;
    private Path arrowPath;
    private float centerRadius;
    private float centerPos;
    /**
     * A release sooner than this after touch-down counts as a short click.
     */
    private long clickTimeout = 500;
    /**
     * Holding a direction this long makes the handler fire the long-press report.
     */
    private long longPressDelay = 1000;
    private long pressTime;
    private int viewSize;


    public FourDirectView(Context context) {
        super(context);
    }

    public FourDirectView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FourDirectView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * setDirection posts one message per press, and nothing re-posts it, so a held direction
     * produces a single long-press report when the message arrives.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            if(direction!=0)
                innerListener.onClickListener(direction,true);
        }
    };

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        viewSize = w;
        init();
    }

    private void init(){
        // All geometry derives from the width alone, so the view is treated as square; center is
        // half the width after integer division.
        center = viewSize / 2;
        int width = padBitmap.getWidth();
        int height = padBitmap.getHeight();
        // The smaller ratio fits the whole pad inside the square: a 200x100 bitmap in a 300px view
        // scales by 1.5 to 300x150, centered at 150.
        float scale = Math.min(viewSize / (float) width, viewSize / (float) height);
        bounds = new RectF(center - (int) (scale * width + 0.5) / 2, center - (int) (scale * height + 0.5) / 2, center + (int) (scale * width + 0.5) / 2, center + (int) (scale * height + 0.5) / 2);
        centerPos =  center;
        normalPaint = new Paint();
        normalPaint.setColor(Color.GRAY);
        normalPaint.setStyle(Paint.Style.FILL);
        activePaint = new Paint();
        activePaint.setColor(getResources().getColor(R.color.colorAccent));
        activePaint.setStyle(Paint.Style.FILL);

        // Both the handler's long-press report and the short click from onTouchEvent go through
        // this listener.
        innerListener = new DirectionListener() {
            @Override
            public void onClickListener(int code, boolean isLongClick) {
                Logger.log(TAG,"key code="+code+",isLongClick:"+isLongClick);
                if(clickListener!=null) {
                    if (isLongClick)
                        performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                    else
                        performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
                    clickListener.onClickListener(code, isLongClick);
                }
            }
        };
        arrowPath = new Path();
        // The triangle points along +x at three quarters of the radius, and onDraw rotates it onto
        // each side.
        arrowPath.moveTo(center*3/4,center/8);
        arrowPath.lineTo(center*3/4+center/8,0);
        arrowPath.lineTo(center*3/4,-center/8);
        arrowPath.close();
        // Touches within centerRadius of the center on both axes hit the center, although the
        // drawn dot has only half that radius.
        centerRadius = center/6;
    }


    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawBitmap(padBitmap,null, bounds,null);
        canvas.save();
        canvas.translate(center,center);
        // Positive rotation turns clockwise on screen, so the passes draw right, down, left and
        // up, matching codes 1 to 4.
        for(int i=0;i<4;i++){
            if(i+1==direction)
                canvas.drawPath(arrowPath,activePaint);
            else canvas.drawPath(arrowPath,normalPaint);
            canvas.rotate(90);
        }

        canvas.restore();
        if(direction ==5)
            canvas.drawCircle(center,center,centerRadius/2,activePaint);
        else canvas.drawCircle(center,center,centerRadius/2,normalPaint);
        super.onDraw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Moves are not handled, so sliding onto another side keeps the first direction until
        // release.
        switch (event.getAction()){
            case MotionEvent.ACTION_DOWN:
                downY = event.getY();
                downX = event.getX();
                pressTime = System.currentTimeMillis();
                float curX = event.getX();
                float curY =  event.getY();
                float yMove = Math.abs(downY-curY);
                float xMove = Math.abs(downX-curX);
                // The coordinates become offsets from the center, with y growing downward.
                curY = curY - centerPos;
                curX = curX - centerPos;
                if(xMove>10 || yMove>10)//移动距离过大，不处理
                    return true;
                else{
                    // atan of y/x only spans -90 to 90 degrees, so the quadrant checks below
                    // decide the side. For a touch 50px left of and 20px above the center,
                    // atan(0.4) is about 21.8 degrees in the upper-left quadrant, giving 3 (left).
                    // A touch exactly on a diagonal or an axis outside the center square sets no
                    // direction.
                    double angle =Math.toDegrees(Math.atan(curY/curX));
                    if(Math.abs(curY)<centerRadius&&Math.abs(curX)<centerRadius){
                        setDirection(5);
                    }
                    else if(curY<0&& curX<0){
                        if(angle>0&& angle<45){setDirection(3);
                        }else if(angle>45&& angle<90){setDirection(4);
                        }
                    }
                    else if (curY<0 && curX>0){
                        if(angle>-90&& angle<-45){setDirection(4);
                        }else if(angle>-45&& angle<0){setDirection(1);
                        }
                    }
                    else if(curY>0 && curX>0){
                        if(angle>0&& angle<45){setDirection(1);
                        }else if(angle>45&& angle<90){setDirection(2);
                        }
                    }
                    else if (curY>0 && curX<0){
                        if(angle>-90&& angle<-45){setDirection(2);
                        }else if(angle>-45&& angle<0){setDirection(3);
                        }
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // A release within clickTimeout reports a short click with the held direction.
                // Releases between clickTimeout and longPressDelay, and cancels, report nothing.
                if(event.getAction()==MotionEvent.ACTION_UP&&System.currentTimeMillis() - pressTime<clickTimeout){
                    innerListener.onClickListener(direction,false);
                }
                // Clearing the direction also cancels any pending long-press message and redraws
                // every arrow in the normal color.
                setDirection(0);
                break;
        }

        return true;
    }

    private DirectionListener innerListener;


    public void setOnClick(DirectionListener clickListener){
        this.clickListener = clickListener;
    }

    public interface DirectionListener{
        void onClickListener(int direction,boolean isLongClick);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The pad bitmap is recycled on detach, so a view attached again decodes it anew.
        if(padBitmap!=null&&padBitmap.isRecycled())
            padBitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.four_direct_pad);
    }

    @Override
    protected void onDetachedFromWindow() {
        if(padBitmap!=null)
            padBitmap.recycle();
        super.onDetachedFromWindow();
    }

    /**
     * Each call drops the pending long-press message, so the delay restarts for a new direction
     * and code 0 leaves nothing pending.
     */
    private void setDirection(int direction){
        this.direction = direction;
        handler.removeMessages(0);
        if(direction!=0)
        handler.sendEmptyMessageDelayed(0,longPressDelay);
        invalidate();
    }
}
