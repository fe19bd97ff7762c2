package com.zalrania.btxthermal.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/** The custom views in a plain window: attached again, measured twice, and drawn. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewsTest {
    private Activity activity;
    private FrameLayout root;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        root = new FrameLayout(activity);
        activity.setContentView(root);
    }

    @Test
    public void viewsAttachedAgainStillDraw() {
        SelectedImageView image = new SelectedImageView(activity);
        image.setImageBitmap(Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888));
        for (View view : new View[]{new FourDirectView(activity), new RotateEncoderView(activity), image}) {
            add(view, 300, 300);
            root.removeView(view);
            draw(add(view, 300, 300));
        }
    }

    @Test
    public void encoderKnobTakesTheLastMeasuredSize() {
        RotateEncoderView encoder = new RotateEncoderView(activity);
        boolean[] clicked = {false};
        encoder.setOnWheelRotateListener(new RotateEncoderView.OnWheelRotateListener() {
            public void onRotateSteps(int step) {
            }

            public void onPressStateChanged(boolean pressed) {
                clicked[0] = true;
            }
        });
        encoder.measure(exactly(100), exactly(100));
        encoder.measure(exactly(300), exactly(300));
        encoder.layout(0, 0, 300, 300);
        long now = SystemClock.uptimeMillis();
        // a click on the knob, off its centre by more than the first pass's circle
        encoder.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 190, 150, 0));
        encoder.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 190, 150, 0));
        assertTrue(clicked[0]);
    }

    @Test
    public void imageSetAfterLayoutIsMeasuredAgain() {
        SelectedImageView image = add(new SelectedImageView(activity), 400, ViewGroup.LayoutParams.WRAP_CONTENT);
        image.setImageBitmap(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888));
        ShadowLooper.idleMainLooper();
        assertEquals(200, image.getHeight());
    }

    @Test
    public void listWithNoOfferedHeightMeasuresUpToItsMaxHeight() {
        ConstraintHeightListView list = new ConstraintHeightListView(activity);
        list.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, new String[]{"a", "b", "c", "d", "e"}));
        list.measure(exactly(300), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        assertEquals(100, list.getMeasuredHeight());
    }

    private <T extends View> T add(T view, int width, int height) {
        root.addView(view, new FrameLayout.LayoutParams(width, height));
        ShadowLooper.idleMainLooper();
        return view;
    }

    private static Bitmap draw(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    private static int exactly(int size) {
        return MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
    }
}
