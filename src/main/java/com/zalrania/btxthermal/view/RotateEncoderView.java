/*
 * Draws a square rotary-encoder dial and turns touch input into encoder events. Each measure makes
 * the view square and rebuilds the paints and the outer, inner and bitmap rectangles. Drawing
 * rotates the canvas by the accumulated startAngle, then paints either the encoder bitmap or a
 * ring of segments, with a knob circle in the middle. A drag that starts outside the knob adds the
 * angle between successive touch points to startAngle and reports whole segment steps. Holding the
 * knob reports a long press through a delayed handler message, and a quick release calls
 * onPressStateChanged(false); the handler and the touch code share the pressed flag and knobPaint.
 */
package com.zalrania.btxthermal.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;

import com.zalrania.btxthermal.R;
import com.zalrania.btxthermal.util.Logger;

public class RotateEncoderView extends View {

    private String TAG = RotateEncoderView.class.getSimpleName();
    /**
     * Monitor object held around every invalidate() call made through invalidateView.
     */
    private Object invalidateLock = new Object();

    // These two variables keep track of the X and Y
    // coordinate of the last touch position
    private float lastTouchX;
    private float lastTouchY;
    private Paint linePaint;
    private Canvas canvas;
    private OnWheelRotateListener listener;

    public RotateEncoderView(Context context) {
        this(context, null);
    }

    public RotateEncoderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private boolean initialized = false;
    /**
     * Longest gap in milliseconds between a knob press and its release for the release to be
     * reported as onPressStateChanged(false).
     */
    private long clickTimeout = 500;
    /**
     * Delay in milliseconds before a knob still held is reported through the handler as
     * onPressStateChanged(true).
     */
    private long longPressTimeout = 1500;
    /**
     * Wall-clock time of the last ACTION_DOWN, compared against clickTimeout on release.
     */
    private long lastTouchTime;
    /**
     * Number of segments per turn; one reported rotation step is 360 / segmentCount degrees, which
     * is 45 with the default 8.
     */
    private int segmentCount = 8;
    private Bitmap fontBitmap;

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // super.onMeasure runs first so that getMeasuredWidth and getMeasuredHeight hold the sizes
        // the parent allowed.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Width should equal to Height, find the min value to steup the circle
        int minValue = Math.min(getMeasuredWidth(), getMeasuredHeight());

        // Calculate the variables in relation with the size of the screen
        centerCoord = minValue / 2;
        // centerCoord serves as both the x and the y of the center, which holds only because the
        // view is made square here.
        viewSize = minValue;
        // This minValue has to be the new size
        setMeasuredDimension(minValue, minValue);

        // Initialize all the paints and variables
        init();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Keep the canvas for the drawing helpers
        this.canvas = canvas;

        drawEncoder();
    }

    /**
     * Both are set in onMeasure: viewSize is the side of the square view and centerCoord is half
     * of it, for example 400 and 200.
     */
    private int centerCoord, viewSize;
    /**
     * Gap in pixels between the view edge and the dial, also used as the segment line width; it
     * runs as a field initializer after View's constructor, so dpToPx can already reach the
     * context.
     */
    private int margin = dpToPx(20);
    private RectF outerRect = new RectF(), innerRect = new RectF();
    private Paint arcPaint;
    private Paint backPaint;
    private Paint knobPaint = new Paint();
    private int backColor = getResources().getColor(R.color.app_backColor);
    private int accentColor = getResources().getColor(R.color.colorAccent);
    private int pressedColor = getResources().getColor(R.color.remoteButtonPressed);
    private TextPaint textPaint;
    /**
     * Accumulated dial rotation in degrees, positive clockwise on screen; it is not wrapped, so it
     * can grow past 360 or below 0.
     */
    private float startAngle = 0;
    /**
     * Value of startAngle at the last reported step, the base from which further steps are
     * counted.
     */
    private float lastAngle = 0;
    private float circleDiameter = 0;
    /**
     * Starts as a raw number; after the first init it holds pixels for 26 / 3 sp, for example 26
     * px at a scaled density of 3.
     */
    private float textSize = 26;
    private Bitmap encoderBitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.encoder);
    private RectF bitmapRect = new RectF();

    /**
     * Set while a touch that began on the knob is down; it blocks rotation and tells a late
     * handler message whether the knob is still held.
     */
    boolean pressed = false;

    // Fires after the knob has been held long enough to count as a long press
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // ACTION_UP and ACTION_CANCEL clear pressed but leave the message queued, so this
            // check is what drops a long press when the finger is already lifted.
            if (pressed) {
                knobPaint.setColor(pressedColor);
                invalidateView();

                listener.onPressStateChanged(true);
                performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
            }
        }
    };

    private void init() {
        // Every measurement sets the diameter, e.g. viewSize 400 and margin 40 px gives 320.
        circleDiameter = viewSize - margin * 2;
        if (!initialized) {
            // The guard keeps textSize from being divided and converted again on every remeasure.
            textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, textSize / 3.0f
                    , getResources().getDisplayMetrics());

            initialized = true;
        }
        // Arc paint object
        arcPaint = new Paint();
        arcPaint.setAntiAlias(true);
        arcPaint.setDither(true);

        // Paint object for the text
        textPaint = new TextPaint();
        textPaint.setColor(0xff222222);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        textPaint.setTextSize(textSize);
        textPaint.setAntiAlias(true);
        textPaint.setDither(true);

        // Background paint
        backPaint = new Paint();
        backPaint.setColor(backColor);
        backPaint.setAntiAlias(true);
        backPaint.setDither(true);

        // Segment line paint
        linePaint = new Paint();
        linePaint.setAntiAlias(true);
        linePaint.setDither(true);
        linePaint.setStrokeWidth(margin);
        linePaint.setStyle(Paint.Style.FILL);
        linePaint.setColor(Color.WHITE);

        // Outer circle bounds
        float start = centerCoord - circleDiameter / 2;
        float top = centerCoord - circleDiameter / 2;
        float end = centerCoord + circleDiameter / 2;
        float bottom = centerCoord + circleDiameter / 2;
        outerRect = new RectF(start, top, end, bottom);

        // Inner circle (the pressable knob), half the diameter
        start = centerCoord - circleDiameter / 4;
        top = centerCoord - circleDiameter / 4;
        end = centerCoord + circleDiameter / 4;
        bottom = centerCoord + circleDiameter / 4;
        innerRect = new RectF(start, top, end, bottom);

        // Fit the encoder bitmap into the circle, centered
        if (encoderBitmap != null) {
            int bitmapWidth = encoderBitmap.getWidth();
            int bitmapHeight = encoderBitmap.getHeight();
            float scale;
            // Takes the smaller of the two scale factors so the whole bitmap fits inside the
            // circle's square and keeps its aspect ratio.
            scale = circleDiameter / bitmapWidth;
            float scaleY = circleDiameter / bitmapHeight;
            if (scale >= scaleY) {
                scale = scaleY;
            }
            scaleY = scale;

            double finalWidth = scale * bitmapWidth;
            double finalHeight = scaleY * bitmapHeight;
            // The size is rounded and then halved by integer division. A 200 by 160 bitmap in a
            // 320 diameter scales by 1.6 to 320 by 256, so with center 200 the rectangle is 40,
            // 72, 360, 328.
            int left = centerCoord - (int) (0.5 + finalWidth) / 2;
            top = centerCoord - (int) (0.5 + finalHeight) / 2;
            int right = centerCoord + (int) (0.5 + finalWidth) / 2;
            bottom = centerCoord + (int) (0.5 + finalHeight) / 2;

            bitmapRect = new RectF(left, top, right, bottom);
            Logger.debug(TAG, "width:" + bitmapRect.width() + ",height:" + bitmapRect.height());
        }

        // Each layout pass puts the knob back in the background color.
        knobPaint.setColor(backColor);
    }

    private void drawSegment(float startAngle, float sweepAngle, int i) {
        // Rotates the shared canvas about the center; nothing restores it afterwards, so the
        // rotation carries over to whatever is drawn next on this canvas.
        canvas.rotate(startAngle, centerCoord, centerCoord);
        // Draws a pie wedge of sweepAngle centered on straight up (-90 degrees) in the rotated
        // frame.
        canvas.drawArc(outerRect, -sweepAngle / 2 - 90, sweepAngle, true, arcPaint);

        // The line of segment 0 is yellow and the others are black.
        if (i == 0) {
            linePaint.setColor(Color.YELLOW);
        } else {
            linePaint.setColor(Color.BLACK);
        }
        linePaint.setStrokeCap(Paint.Cap.ROUND);
        // The line runs from the center up to y = (viewSize - circleDiameter) / 2, which equals
        // margin, the top edge of the circle.
        canvas.drawLine(centerCoord, centerCoord, centerCoord, (int) ((viewSize - circleDiameter) / 2), linePaint);
    }

    private void drawEncoder() {
        // Turns everything drawn below by the accumulated startAngle about the center, so the
        // bitmap or the segments follow the drag.
        canvas.rotate(startAngle, centerCoord, centerCoord);

        // Both operands are ints, so the quotient is a whole number before it is stored as a
        // float: 45 for 8 segments.
        float segmentAngle = 360 / segmentCount;

        if (encoderBitmap == null) {
            float currentStartAngle = 0;
            for (int i = 0; i < segmentCount; i++) {
                drawSegment(currentStartAngle, segmentAngle, i);
                currentStartAngle += segmentAngle;
            }

            // Outline of the whole dial, drawn with a one-off stroke paint.
            Paint paint = new Paint();
            paint.setColor(Color.BLACK);
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawCircle(centerCoord, centerCoord, circleDiameter / 2,paint);
        } else {
            canvas.drawBitmap(encoderBitmap, null, bitmapRect, null);
            if (!pressed) {
                // Masking with 0xFFFFFF keeps the background's RGB and sets alpha to zero, so an
                // idle knob is fully transparent over the bitmap; while pressed, the accent or
                // pressed color stays.
                knobPaint.setColor(backPaint.getColor() & 0xFFFFFF);
            }
        }
        knobPaint.setStyle(Paint.Style.FILL);

        // The knob radius is a quarter of circleDiameter, the same circle that innerRect bounds.
        canvas.drawCircle(centerCoord, centerCoord, innerRect.width() / 2, knobPaint);
    }

    private Bitmap getFontBitmap() {
        // Allocates an ARGB_8888 bitmap the size of the view and keeps it in fontBitmap; the
        // Canvas made over it is not kept.
        fontBitmap = Bitmap.createBitmap(this.getWidth(), this.getHeight(), Bitmap.Config.ARGB_8888);
        new Canvas(fontBitmap);

        return fontBitmap;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches outside the dial's bounding square are consumed and ignored. ACTION_UP and
        // ACTION_CANCEL still pass, so a finger released outside still clears the pressed state.
        if (!outerRect.contains(event.getX(), event.getY()) &&
                !(event.getAction() == MotionEvent.ACTION_CANCEL ||
                        event.getAction() == MotionEvent.ACTION_UP))
            return true;

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                // Each new touch starts unpressed; only a down inside the knob's square sets
                // pressed.
                pressed = false;
                if (innerRect.contains(event.getX(), event.getY())) {
                    pressed = true;
                    knobPaint.setColor(accentColor);

                    // Removing any earlier message means only this down's timer can report a long
                    // press.
                    handler.removeMessages(0);
                    handler.sendEmptyMessageDelayed(0, longPressTimeout);
                }

                // These two lines cache the initial touch
                lastTouchX = event.getX();
                lastTouchY = event.getY();
                lastTouchTime = System.currentTimeMillis();
                // Step counting starts from the current angle on every touch, so a partial step
                // left over from an earlier drag is not carried into the next one.
                lastAngle = startAngle;

                invalidateView();
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                // A drag that began on the knob never turns the dial.
                if (pressed) break;

                // This will calculate the X and Y coordinates on every touch move
                float moveX = event.getX();
                float moveY = event.getY();

                // Calculate the angle between the two points using the CosineRule
                float addAngle = calculateAngle(lastTouchX, lastTouchY, moveX, moveY);

                lastTouchX = moveX;
                lastTouchY = moveY;
                // Using this angle, we want to add it to the original startAngle,
                // and redraw by setting the rotation again
                startAngle += addAngle;
                invalidateView();

                Logger.debug(TAG, "mStartAngle:" + startAngle);

                if (!pressed) {
                    // Counts whole steps since the last report, truncated toward zero: with 8
                    // segments a change of 100 degrees gives 2 and one of -50 gives -1. lastAngle
                    // then jumps to startAngle, so the 10 degrees left over from the 100 are not
                    // counted.
                    int steps = (int) ((startAngle - lastAngle) / (360.0 / segmentCount));
                    if (steps != 0) {
                        listener.onRotateSteps(steps);
                        lastAngle = startAngle;
                    }
                }
                break;
            }
            case MotionEvent.ACTION_UP:
                // Only a press that began on the knob and ends within clickTimeout of its down is
                // reported; a longer hold only resets the knob.
                if (pressed && System.currentTimeMillis() - lastTouchTime <= clickTimeout &&
                        listener != null) {
                    listener.onPressStateChanged(false);
                }
                pressed = false;
                knobPaint.setColor(backColor);
                invalidateView();
                break;
            // A cancel clears the press without reporting anything.
            case MotionEvent.ACTION_CANCEL:
                pressed = false;
                knobPaint.setColor(backColor);
                invalidateView();
                break;
        }
        return true;
    }

    /**
     * Returns the signed angle in degrees that the touch moved around the view center from (x1,
     * y1) to (x2, y2), positive for clockwise on screen.
     */
    private float calculateAngle(float x1, float y1, float x2, float y2) {
        // First calculate the three lengths
        float aLength = (float) Math.sqrt(Math.pow(x1 - centerCoord, 2) + Math.pow(y1 - centerCoord, 2));
        float bLength = (float) Math.sqrt(Math.pow(x2 - centerCoord, 2) + Math.pow(y2 - centerCoord, 2));
        float cLength = (float) Math.sqrt(Math.pow(x1 - x2, 2) + Math.pow(y1 - y2, 2));
        float angle = 0;

        // With a touch exactly at the center, a is 0, so a + b equals c and the angle stays 0
        // instead of dividing by zero. Two points on a straight line through the center, on
        // opposite sides, are skipped the same way.
        if (aLength + bLength > cLength) // Precaution, do not want non-triangles
        {
            // Use Cosine Rule
            angle = (float) (Math.acos((Math.pow(aLength, 2) + Math.pow(bLength, 2) - Math.pow(cLength, 2)) / (aLength * 2 * bLength)) * 180 / Math.PI);

            // Screen y grows downward. Crossing above the center from left to right stays
            // positive, while crossing it right to left or crossing below it left to right is
            // negative. Moving up in the right half or down in the left half is negative, and
            // every other move stays positive.
            if (x1 <= centerCoord && x2 >= centerCoord && y1 < centerCoord && y2 < centerCoord) {
                // 1st quarter and touching from right side
            } else if (x1 >= centerCoord && x2 <= centerCoord && y1 < centerCoord && y2 < centerCoord) {
                // 2nd quarter touching from left side
                angle = -angle;
            } else if (x1 <= centerCoord && x2 >= centerCoord && y1 > centerCoord && y2 > centerCoord) {
                // 3 quarter touching from right side
                angle = -angle;
            } else if (x1 <= centerCoord && x2 >= centerCoord && y1 < centerCoord && y2 < centerCoord) {
            } else if (x2 >= centerCoord && x1 >= centerCoord) {
                // With center 200, a move from (300, 200) to (200, 100) gives a = b = 100 and c =
                // 141.4, so the cosine is 0 and the angle 90. Both x values are at least 200 and y
                // falls, so the result is -90, a counterclockwise quarter turn.
                if (y1 > y2) {
                    angle = -angle;
                }
            } else if (x2 < centerCoord && x1 < centerCoord) {
                if (y1 < y2) {
                    angle = -angle;
                }
            }
        }

        // Return the angle, if angle NaN or infinite, return 0
        return (Math.abs(angle) >= 0 && Math.abs(angle) <= 180) ? angle : 0;
    }

    /**
     * Converts density-independent pixels to screen pixels, truncating the fraction.
     */
    public final int dpToPx(float dp) {
        DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics);
    }

    private void invalidateView() {
        synchronized (invalidateLock) {
            invalidate();
        }
    }

    /**
     * This must be set before any rotation or long press, because those paths call the listener
     * without checking for null.
     */
    public void setOnWheelRotateListener(OnWheelRotateListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The bitmap is recycled on detach, so a view attached again decodes it anew.
        if (encoderBitmap != null && encoderBitmap.isRecycled()) {
            encoderBitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.encoder);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Frees the bitmap's pixels when the view leaves its window. The field keeps the recycled
        // bitmap, so onAttachedToWindow can detect it with isRecycled and decode a new one.
        if (encoderBitmap != null) {
            encoderBitmap.recycle();
        }
        super.onDetachedFromWindow();
    }

    public interface OnWheelRotateListener {
        /**
         * step is signed, positive for clockwise drags, and counts segments of 360 / segmentCount
         * degrees.
         */
        void onRotateSteps(int step);

        /**
         * Receives true after the knob has been held for longPressTimeout, and false when it is
         * released within clickTimeout of being pressed.
         */
        void onPressStateChanged(boolean pressed);
    }
}
