/*
 * Shows a fill level as a circle holding two animated waves, surrounded by a progress arc and a
 * percent label. Attributes are read once in the constructor; onSizeChanged then derives radius,
 * arc bounds and wave points from the size, applies the current value and starts the wave shift
 * animators. progress is the shown fraction, value divided by maxValue: setValue animates it,
 * setProgress and setMax set it at once, and the animator keeps value in step. Each frame draws
 * the arc, the second wave, the first wave over it, and the text.
 */
package com.zalrania.btxthermal.view;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.RectF;
import android.os.Build;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.animation.LinearInterpolator;

import com.blankj.utilcode.util.ConvertUtils;
import com.blankj.utilcode.util.ThreadUtils;
import com.zalrania.btxthermal.R;
import com.zalrania.btxthermal.util.Logger;
import com.zalrania.btxthermal.util.MeasureUtils;

public class WaveProgress extends View {

    private static final String TAG = WaveProgress.class.getSimpleName();
    private float textSize;
    private Paint percentPaint;
    private float percentTextSize;
    private int percentColor;

    /**
     * 进度管理
     */
    private float progress;
    /**
     * Level in the units of maxValue; progress is this divided by maxValue.
     */
    private float value;
    private float maxValue;
    private long progressDuration;
    private long waveDuration;
    /**
     * progress at which percentText was last formatted; 0 forces a new format on the next draw.
     */
    private float lastValue;
    private ValueAnimator progressAnimator, waveShiftAnimator, secondWaveShiftAnimator;
    private String percentText;
    /**
     * 控件自身属性
     */
    private boolean fromTop;
    private float strokeWidth;
    /**
     * Radius of the wave circle in pixels, excluding the arc stroke.
     */
    private float radius;
    private int defaultSize;
    private RectF ovalBounds;
    private Point center;

    /**
     * 波浪
     */
    private float waveOffset, waveOffset2;
    /**
     * pointCount is 8 per wave plus 1, and middleIndex is the point the two halves are mirrored
     * around.
     */
    private int waveCount, middleIndex, pointCount;
    /**
     * Distance of the wave control points above and below the water line, in pixels.
     */
    private float waveHeight;
    private int waveColor;
    private int waveColor2;
    private int arcBackColor;
    private int arcColor;
    /**
     * 笔与路径
     */
    private Paint arcPaint, wavePaint;
    private Path clipPath, wavePath;
    /**
     * 波浪点位
     */
    private Point[] wavePoints, wavePoints2;
    /**
     * 抗锯齿、是否反方向
     */
    private boolean antiAlias, reverse;
    private CharSequence label;
    private TextPaint textPaint;
    private int textColor;

    public WaveProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        // 150 dp in pixels is the default size handed to the measure helper.
        defaultSize = ConvertUtils.dp2px(150.0F);
        ovalBounds = new RectF();
        center = new Point();
        readAttributes(context, attrs);
        initPaints();
        initPaths();
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.WaveProgress);
        // Dimension defaults such as 15 and 40 are raw pixels.
        antiAlias = typedArray.getBoolean(R.styleable.WaveProgress_antiAlias, true);

        progressDuration = typedArray.getInt(R.styleable.WaveProgress_progressDuration, 1000);
        waveDuration = typedArray.getInt(R.styleable.WaveProgress_waveDuration, 1000);

        maxValue = typedArray.getFloat(R.styleable.WaveProgress_maxValue, 100f);
        value = typedArray.getFloat(R.styleable.WaveProgress_value, 0f);

        percentTextSize = typedArray.getDimension(R.styleable.WaveProgress_percentTextSize, 15);
        percentColor = typedArray.getColor(R.styleable.WaveProgress_percentColor, Color.BLACK);
        label = typedArray.getString(R.styleable.WaveProgress_label);
        textColor = typedArray.getColor(R.styleable.WaveProgress_textColor, Color.BLACK);
        textSize = typedArray.getDimension(R.styleable.WaveProgress_textSize, 15);

        strokeWidth = typedArray.getDimension(R.styleable.WaveProgress_arcWidth, 15);
        arcColor = typedArray.getColor(R.styleable.WaveProgress_arcColor, Color.GREEN);
        arcBackColor = typedArray.getColor(R.styleable.WaveProgress_arcBackColor, Color.WHITE);

        waveHeight = typedArray.getDimension(R.styleable.WaveProgress_waveHeight, 40);
        waveCount = typedArray.getInt(R.styleable.WaveProgress_waveCount, 1);
        waveColor = typedArray.getColor(R.styleable.WaveProgress_waveColor, getResources().getColor(android.R.color.holo_blue_dark));
        waveColor2 = typedArray.getColor(R.styleable.WaveProgress_secondWaveColor, getResources().getColor(android.R.color.holo_green_light));
        // reverse comes from an integer attribute and is true only when it is 1, which is also the
        // default.
        reverse = typedArray.getInt(R.styleable.WaveProgress_reverse, 1) == 1;
        fromTop = typedArray.getBoolean(R.styleable.WaveProgress_fromTop, false);
        // The TypedArray must be recycled once all attributes have been read.
        typedArray.recycle();
    }


    private void initPaints() {
        textPaint = new TextPaint();
        textPaint.setAntiAlias(antiAlias);
        textPaint.setTextSize(textSize);
        textPaint.setColor(textColor);
        textPaint.setTextAlign(Paint.Align.CENTER);

        arcPaint = new Paint();
        arcPaint.setAntiAlias(antiAlias);
        arcPaint.setStrokeWidth(strokeWidth);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeCap(Paint.Cap.ROUND);

        wavePaint = new Paint();
        wavePaint.setAntiAlias(antiAlias);
        wavePaint.setStyle(Paint.Style.FILL);

        percentPaint = new Paint();
        percentPaint.setTextAlign(Paint.Align.CENTER);
        percentPaint.setAntiAlias(antiAlias);
        percentPaint.setColor(percentColor);
        percentPaint.setTextSize(percentTextSize);
    }

    private void initPaths() {
        clipPath = new Path();
        wavePath = new Path();
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(MeasureUtils.measureDimension(widthMeasureSpec, defaultSize), MeasureUtils.measureDimension(heightMeasureSpec, defaultSize));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        Log.d(TAG, "onSizeChanged: w = " + w + "; h = " + h + "; oldw = " + oldw + "; oldh = " + oldh);
        // The radius leaves room for the stroke on both sides: a 300 x 300 view with no padding
        // and a 15-px stroke gives (300 - 30) / 2 = 135, using integer division.
        radius = (Math.min(getMeasuredWidth() - getPaddingLeft() - getPaddingRight() - ((int) strokeWidth * 2),
                getMeasuredHeight() - getPaddingTop() - getPaddingBottom() - ((int) strokeWidth * 2))) / 2;
        center.x = getMeasuredWidth() / 2;
        center.y = getMeasuredHeight() / 2;

        // The arc's oval lies half a stroke outside the circle so the stroke's outer edge meets
        // the bounds: 150 ± 142.5 gives 7.5 to 292.5, and a 15-px stroke then spans 0 to 300.
        ovalBounds.left = center.x - radius - strokeWidth / 2;
        ovalBounds.top = center.y - radius - strokeWidth / 2;
        ovalBounds.right = center.x + radius + strokeWidth / 2;
        ovalBounds.bottom = center.y + radius + strokeWidth / 2;

        // Wave points depend on the new center and radius, so they are rebuilt before the waves
        // are animated.
        computeWavePoints();
        // Applies the attribute or last value at once, without animation.
        setProgress(value);
        startWaveAnimators();
    }

    private void computeWavePoints() {
        // One wavelength for each wave across the diameter; radius 135 with one wave gives 270 px.
        float distanceX = radius * 2f / waveCount;

        // Each wavelength uses four points and both sides of the middle point hold waveCount
        // wavelengths; one wave gives 9 points with middle index 4.
        pointCount = 8 * waveCount + 1;
        middleIndex = pointCount / 2;

        /*
         * 从左到右计算
         * 第一个控制点坐标为（距离水面一般水滴宽度的点）
         * 第二个点坐标为水面
         * 第三个点为上一点的镜像
         * 第四个点为第一个控制点的镜像
         * 这样就有了一个完整的循环~
         */
        wavePoints = buildWavePoints(false, distanceX);
        wavePoints2 = buildWavePoints(reverse, distanceX);
    }

    private Point[] buildWavePoints(boolean left2right, float distanceX) {
        float baseX;
        Point point0;
        Point[] wavePoints = new Point[pointCount];
        // The middle point lies on the water line at the circle's left edge, or at its right edge
        // when left2right is true; the points to its right span one diameter and the mirrored ones
        // to its left another, so the curve is two diameters wide.
        wavePoints[middleIndex] = new Point((int) (center.x + (left2right ? radius : -radius)), center.y);


        for (int i = (middleIndex + 1); i < pointCount; i = i + 4) {
            point0 = wavePoints[middleIndex];
            // i / 4 - waveCount counts wavelengths from the middle point: with two waves, i = 9
            // gives 0 and i = 13 gives 1.
            baseX = point0.x + (i / 4 - waveCount) * distanceX;
            wavePoints[i] = new Point((int) (baseX + distanceX / 4), (int) (center.y - waveHeight));  //第一个控制点
            wavePoints[i + 1] = new Point((int) (baseX + distanceX / 2), center.y);    //水面上的点
            wavePoints[i + 2] = new Point((int) (baseX + distanceX * 3 / 4), (int) (center.y + waveHeight));    // 第二个控制点 (峰或者谷点)
            wavePoints[i + 3] = new Point((int) (baseX + distanceX), center.y); //水面上的点（y = 0，分割周期的）
        }

        // 先算中间点的左边
        for (int j = 0; j < middleIndex; j++) {
            // y is point-reflected through the middle point so the left half continues the curve
            // with crests and troughs swapped; x is mirrored through the middle point too.
            wavePoints[j] = new Point(2 * wavePoints[middleIndex].x - wavePoints[pointCount - j - 1].x,
                    2 * wavePoints[middleIndex].y - wavePoints[pointCount - j - 1].y);
        }

        // When left2right is true the array is reversed, so drawing starts at the right end and
        // moves leftward.
        return left2right ? MeasureUtils.reverseArray(wavePoints) : wavePoints;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawProgressArc(canvas);
        // The second wave is drawn first so the first wave covers it where they overlap.
        drawWave2(canvas);
        drawWave1(canvas);
        drawPercentText(canvas);
    }

    private void drawProgressArc(Canvas canvas) {
        canvas.save();
        // Canvas angles start at 3 o'clock and run clockwise; rotating by 270 puts angle 0 at 12
        // o'clock, so the arc grows clockwise from the top.
        canvas.rotate(270, center.x, center.y);
        // progress 0.25 gives a 90-degree sweep; the rest of the ring, from 90 through 270 more
        // degrees, is drawn in the faint background colour.
        int sweep = (int) (progress * 360);
        arcPaint.setColor(arcBackColor);
        // Alpha is set after the colour because setColor also replaces the alpha.
        arcPaint.setAlpha(50);
        canvas.drawArc(ovalBounds, sweep, 360 - sweep, false, arcPaint); //白色进度条
        arcPaint.setColor(arcColor);
        arcPaint.setAlpha(220);
        canvas.drawArc(ovalBounds, 0, sweep, false, arcPaint); //绿色进度条
        canvas.restore();
    }

    private void drawWave1(Canvas canvas) {
        wavePaint.setColor(waveColor);
        drawWave(canvas, wavePaint, wavePoints, waveOffset);
    }

    private void drawWave2(Canvas canvas) {
        wavePaint.setColor(waveColor2);
        drawWave(canvas, wavePaint, wavePoints2, reverse ? (-waveOffset2) : waveOffset2);
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void drawWave(Canvas canvas, Paint paint, Point[] points, float offsetX) {
        clipPath.reset();
        wavePath.reset();

        // The water line moves from the bottom at progress 0 (offset +radius) through the center
        // at 0.5 to the top at 1 (offset -radius); with fromTop it stays at the center.
        float offsetY = fromTop ? 0 : (radius - radius * 2 * progress);
        wavePath.moveTo(points[0].x + offsetX, points[0].y + offsetY);
        // Each step takes a control point and the next on-line point; pointCount is odd, so i + 1
        // never passes the last index.
        for (int i = 1; i < pointCount; i += 2) {
            wavePath.quadTo(points[i].x + offsetX, points[i].y + offsetY, points[i + 1].x + offsetX, points[i + 1].y + offsetY);
        }
        // Closing the path along the circle's bottom turns the curve into a filled body of water
        // beneath it.
        wavePath.lineTo(points[pointCount - 1].x, center.y + radius);
        wavePath.lineTo(points[0].x, center.y + radius);
        wavePath.close();

        // Intersecting the water body with the circle keeps the fill inside the circle; Path.op
        // needs API 19, hence the KitKat target.
        clipPath.addCircle(center.x, center.y, radius, Path.Direction.CW);
        clipPath.op(wavePath, Path.Op.INTERSECT);
        canvas.drawPath(clipPath, paint);
    }

    /**
     * 画出进度文字
     *
     * @param canvas
     */
    private void drawPercentText(Canvas canvas) {
        // Subtracting half of ascent plus descent centres the glyphs on center.y.
        float textVerticalCenter = center.y - (percentPaint.descent() + percentPaint.ascent()) / 2;
        // The text is reformatted only once progress has moved by half a percent or more, e.g.
        // from 0.400 to 0.406, which shows 41%.
        if (lastValue == 0 || Math.abs(progress - lastValue) >= 0.005F) {
            percentText = String.format("%.0f%%", progress * 100);
            lastValue = progress;
        }
        canvas.drawText(percentText, center.x, textVerticalCenter, percentPaint);
        if (label != null) {
            // The label sits at two thirds of center.y, above the percent text; center.y is an
            // int, so 150 gives 100.
            float labelCenter = center.y * 2 / 3 - (textPaint.descent() + textPaint.ascent()) / 2;
            canvas.drawText(label.toString(), center.x, labelCenter, textPaint);
        }

    }

    public float getMaxValue() {
        return maxValue;
    }

    /**
     * Only stores the maximum; progress is recomputed on the next setValue, setProgress or setMax.
     */
    public void setMaxValue(float maxValue) {
        this.maxValue = maxValue;
    }

    public float getValue() {
        return value;
    }

    public void setValue(float value) {
        // Values above maxValue are clamped; the change animates from the current progress to
        // value / maxValue over progressDuration, and value itself is updated by the animator.
        if (value > maxValue) value = maxValue;
        float start = progress;
        float end = value / maxValue;
        Log.d(TAG, "setValue, value = " + value + ";start = " + start + "; end = " + end);
        startProgressAnimator(start, end, progressDuration);
    }

    public void setMax(float max) {
        this.maxValue = max;
        // progress is recomputed from the stored value against the new maximum; invalidate may
        // only be called on the main thread, so other threads post it instead.
        progress = value / maxValue;
        if (ThreadUtils.isMainThread()) {
            invalidate();
        } else {
            postInvalidate();
        }
    }

    public void setProgress(float progress) {
        Logger.debug(TAG, "value=" + progress);
        // Takes a level in the units of maxValue, not a fraction: with maxValue 100, 40 gives
        // progress 0.4.
        this.value = progress;
        this.progress = value / maxValue;
        if (ThreadUtils.isMainThread()) {
            invalidate();
        } else {
            postInvalidate();
        }
    }
    private void startProgressAnimator(float start, float end, long time) {
        Log.d(TAG, "startAnimator,value = " + value + ";start = " + start + ";end = " + end + ";time = " + time);
        // An earlier animation still running is cancelled, so only the new one writes progress.
        if (progressAnimator != null) progressAnimator.cancel();
        // Going from empty to empty leaves nothing to animate.
        if (start == 0 && end == 0) return;


        progressAnimator = ValueAnimator.ofFloat(start, end);
        progressAnimator.setDuration(time);
        progressAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                WaveProgress.this.progress = ((float) animation.getAnimatedValue());
                // Waves are stopped at exactly empty or full and started otherwise; the start
                // methods return early when an animator is already running.
                if (WaveProgress.this.progress == 0 || WaveProgress.this.progress == 1) {
                    stopWaveAnimators();
                } else {
                    startWaveAnimators();
                }
                // value follows progress, so getValue reports the level currently shown.
                WaveProgress.this.value = progress * maxValue;
                WaveProgress.this.invalidate();
            }
        });
        progressAnimator.start();
    }

    private void startWaveAnimators() {
        startSecondWaveAnimator();
        startWaveAnimator();
    }

    private void stopWaveAnimators() {
        // Each stopped animator loses its listeners and is set to null so the next start builds a
        // new one.
        if (waveShiftAnimator != null && waveShiftAnimator.isRunning()) {
            waveShiftAnimator.cancel();
            waveShiftAnimator.removeAllUpdateListeners();
            waveShiftAnimator = null;
        }
        if (secondWaveShiftAnimator != null && secondWaveShiftAnimator.isRunning()) {
            secondWaveShiftAnimator.cancel();
            secondWaveShiftAnimator.removeAllUpdateListeners();
            secondWaveShiftAnimator = null;
        }
    }

    private void startSecondWaveAnimator() {
        if (secondWaveShiftAnimator != null && secondWaveShiftAnimator.isRunning()) return;
        // Shifts by one diameter per cycle; the diameter holds a whole number of wavelengths, so
        // the shape at the end of a cycle matches the start.
        secondWaveShiftAnimator = ValueAnimator.ofFloat(0, 2 * radius);
        // The second wave's period is waveDuration, while the first wave's is progressDuration.
        secondWaveShiftAnimator.setDuration(waveDuration);
        secondWaveShiftAnimator.setRepeatCount(ValueAnimator.INFINITE);
        secondWaveShiftAnimator.setInterpolator(new LinearInterpolator());
        secondWaveShiftAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                waveOffset2 = ((float) animation.getAnimatedValue());
                postInvalidate();
            }
        });
        secondWaveShiftAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // Each start resets the offset to 0.
                waveOffset2 = 0;
            }

            @Override
            public void onAnimationEnd(Animator animation) {

            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        secondWaveShiftAnimator.start();
    }

    private void startWaveAnimator() {
        if (waveShiftAnimator != null && waveShiftAnimator.isRunning()) return;
        waveShiftAnimator = ValueAnimator.ofFloat(0, 2 * radius);
        waveShiftAnimator.setDuration(progressDuration);
        waveShiftAnimator.setRepeatCount(ValueAnimator.INFINITE);
        waveShiftAnimator.setInterpolator(new LinearInterpolator());
        waveShiftAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                waveOffset = ((float) animation.getAnimatedValue());
                postInvalidate();
            }
        });
        waveShiftAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                waveOffset = 0;
            }

            @Override
            public void onAnimationEnd(Animator animation) {

            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        waveShiftAnimator.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stopping all animators on detach ends their redraw requests for a view that is no longer
        // shown.
        stopWaveAnimators();
        if (progressAnimator != null && progressAnimator.isRunning()) {
            progressAnimator.cancel();
            progressAnimator.removeAllUpdateListeners();
            progressAnimator = null;
        }
    }
}
