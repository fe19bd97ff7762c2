/*
 * Shows a bitmap scaled to the view, which measures itself to the bitmap's aspect ratio, and lets
 * the user place a small square selection by touching or nudging. Each placement sizes the square
 * from the view height and centers it on the touch point. It then maps the square into bitmap
 * pixels, clipped at the edges, and hands the result to the listener before redrawing with the
 * square outlined in red. The touch point is the shared state: touches set it, moveSelection
 * offsets it, and both recompute through updateSelection. Selection runs only while a listener is
 * set, and it then needs an image.
 */
package com.zalrania.btxthermal.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.zalrania.btxthermal.util.Logger;

public class SelectedImageView extends View {
    String TAG = SelectedImageView.class.getSimpleName();
    private int width, height;
    private float touchX, touchY;
    private Rect selectionRect = new Rect();
    Bitmap image;
    OnRectSelectListener listener;
    private Paint paint = new Paint();
    /**
     * Side of the selection square as a fraction of the view height.
     */
    private float selectionRatio = 0.05f;
    /**
     * Static, so every instance shares it; it holds the width last computed for a listener.
     */
    private static int cropWidth = 10;
    private static int cropHeight = 10;

    public SelectedImageView(Context context) {
        this(context, null, -1);
    }

    public SelectedImageView(Context context, AttributeSet attrs) {
        this(context, attrs, -1);
    }

    public SelectedImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initPaint();
    }

    public void initPaint() {
        paint.setColor(Color.RED);
        paint.setStrokeWidth(1.0f);
        paint.setStyle(Paint.Style.STROKE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (image != null) {
            Rect src = new Rect(0, 0, image.getWidth(), image.getHeight());
            // The image is stretched to the measured size, which onMeasure has already matched to
            // the image's aspect ratio whenever an image is set.
            Rect dst = new Rect(0, 0, getMeasuredWidth(), getMeasuredHeight());

            canvas.drawBitmap(image, src, dst, paint);
        }

        // The selection is drawn in view coordinates with the same red stroke paint.
        canvas.drawRect(selectionRect, paint);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Kept for mapping view coordinates to image pixels in updateSelection.
        width = w;
        height = h;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            // Down and move both recenter the selection on the finger; returning true keeps the
            // move events coming.
            case MotionEvent.ACTION_DOWN:
                handleTouch(event);
                break;
            case MotionEvent.ACTION_MOVE:
                handleTouch(event);
                break;
        }
        return true;
    }

    public void setImageBitmap(Bitmap bitmap) {
        this.image = bitmap;
        // Layout is requested because onMeasure takes its size from the image.
        requestLayout();
        invalidate();
    }

    private void handleTouch(MotionEvent event) {
        touchX = event.getX();
        touchY = event.getY();

        updateSelection();
    }

    private void updateSelection() {
        Logger.debug(TAG, "touchX:" + touchX + "touchY:" + touchY);

        if (listener != null) {
            int imageWidth = image.getWidth();
            int imageHeight = image.getHeight();

            // With a height of 400 this gives 20, which is made odd as 19. sideLength / 2 is the
            // int 9, so a touch at x 100 starts the square at 91.
            double selectSize = this.height * selectionRatio;
            int sideLength = (int) (selectSize + 0.5) ;

            // Keep the selection size odd
            if (sideLength % 2 == 0) sideLength -= 1;
            int startX = (int) (touchX - sideLength / 2 + 0.5);
            int startY = (int) (touchY - sideLength / 2 + 0.5);

            if (listener != null) {
                // Scales the side into image pixels: a 1000 by 800 image shown at 500 by 400 gives
                // 38 by 38.
                cropWidth = Math.round(imageWidth * sideLength * 1.0f / width);
                cropHeight = Math.round(imageHeight * sideLength * 1.0f/ height);

                int realStartX = 0;
                int realStartY = 0;
                // A square hanging off the left edge starts at image column 0 and loses the
                // overhang: startX -5 cuts round(1000 * 5 / 500) = 10, leaving 28.
                if (startX < 0) {
                    realStartX = 0;
                    cropWidth = cropWidth - Math.round(imageWidth * (-startX) * 1.0f / width);
                } else if (startX + sideLength > width) {
                    // On the right, the overhang is cut and the width is then clamped so it ends
                    // at the image edge.
                    realStartX = Math.round(imageWidth * startX * 1.0f / width);
                    cropWidth = cropWidth - Math.round(imageWidth * (startX + sideLength - width) * 1.0f / width);
                    if (cropWidth + realStartX > imageWidth) {
                        cropWidth = imageWidth - realStartX;
                    }
                } else {
                    // Inside the view, the start maps straight across: startX 91 becomes
                    // round(1000 * 91 / 500) = 182.
                    realStartX = Math.round(imageWidth * startX * 1.0f / width);
                }

                if (startY < 0) {
                    realStartY = 0;
                    cropHeight = cropHeight - Math.round(imageHeight * (-startY) * 1.0f / height);
                } else if (startY + sideLength > height) {
                    realStartY = Math.round(imageHeight * startY * 1.0f / height);
                    cropHeight = cropHeight - Math.round(imageHeight * (startY + sideLength - height) * 1.0f / height);
                    if (cropHeight + realStartY > imageHeight) {
                        cropHeight = imageHeight - realStartY;
                    }
                } else {
                    realStartY = Math.round(imageHeight * startY * 1.0f / height);
                }

                // An even square crop is made odd, so 38 by 38 becomes 37 by 37; unequal sizes are
                // left as they are.
                if (cropWidth == cropHeight && cropWidth % 2 == 0) {
                    cropWidth--;
                    cropHeight = cropWidth;
                }

                listener.onRectSelected(realStartX, realStartY, cropWidth, cropHeight);
            }

            // The drawn square keeps its full size in view coordinates and may reach past the view
            // edges.
            selectionRect.left = startX;
            selectionRect.top = startY;
            selectionRect.right = selectionRect.left + sideLength;
            selectionRect.bottom = selectionRect.top + sideLength;
        }
        invalidate();
    }

    /**
     * Offsets are in view pixels and are added to the last touch point.
     */
    public void moveSelection(int moveX, int moveY) {
        touchX += moveX;
        touchY += moveY;
        updateSelection();
    }

    public void setRectSelectListener(OnRectSelectListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Uses the spec sizes whatever their mode and takes the smaller scale, so the image fits
        // both ways: a 1000 by 800 image in 1080 by 1920 scales by 1.08 to 1080 by 864.
        if (image != null) {
            int measureWidth, measureHeight;
            int widthMode = MeasureSpec.getMode(widthMeasureSpec);
            int widthSize = MeasureSpec.getSize(widthMeasureSpec);

            int heightMode = MeasureSpec.getMode(heightMeasureSpec);
            int heightSize = MeasureSpec.getSize(heightMeasureSpec);

            int imageWidth = image.getWidth();
            int imageHeight = image.getHeight();

            float scaleX = widthSize * 1.0f / imageWidth;
            float scaleY = heightSize * 1.0f / imageHeight;
            float scale = scaleX < scaleY ? scaleX : scaleY;

            measureWidth = (int) (imageWidth * scale + 0.5f);
            measureHeight = (int) (imageHeight * scale + 0.5f);

            setMeasuredDimension(measureWidth, measureHeight);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Recycles the bitmap passed to setImageBitmap once its screen is destroyed, so the caller
        // cannot use it after that; a view detached and attached again keeps it.
        if (image != null && getContext() instanceof Activity && ((Activity) getContext()).isDestroyed()) {
            image.recycle();
        }
        super.onDetachedFromWindow();
    }

    public interface OnRectSelectListener {
        /**
         * Coordinates and sizes are in image pixels, not view pixels.
         */
        void onRectSelected(int startX, int startY, int width, int height);
    }


}
