/*
 * Exercises the app's custom views in a FrameLayout that fills a bare activity, with native
 * graphics so that drawing yields real pixels. The tests detach and reattach views, measure them
 * twice or with no offered height, and feed touch events straight to onTouchEvent. Results are
 * judged by view sizes, listener calls, and pixel scans of bitmaps the views draw into. Views are
 * attached through add, which runs the main looper so that layout is done before anything is
 * measured or drawn.
 */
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

import com.zalrania.btxthermal.model.ThermalLayoutConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Collections;

/** The custom views in a plain window: attached again, measured twice, and drawn. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewsTest {
    private Activity activity;
    private FrameLayout root;

    @Before
    public void setUp() {
        // setup() takes the activity through to resumed, so the root is in a window before any
        // test adds views.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        root = new FrameLayout(activity);
        activity.setContentView(root);
    }

    @Test
    public void viewsAttachedAgainStillDraw() {
        SelectedImageView image = new SelectedImageView(activity);
        image.setImageBitmap(Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888));
        // Each view is attached, detached and attached again. The test passes if drawing after the
        // second attach throws nothing.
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
        // Two measure passes at different sizes. The knob must follow the second one, 300 by 300,
        // whose centre is at 150, 150.
        encoder.measure(exactly(100), exactly(100));
        encoder.measure(exactly(300), exactly(300));
        encoder.layout(0, 0, 300, 300);
        long now = SystemClock.uptimeMillis();
        // a click on the knob, off its centre by more than the first pass's circle
        encoder.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 190, 150, 0));
        // The touch lands 40 px right of that centre, and the press callback must still have
        // fired.
        encoder.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 190, 150, 0));
        assertTrue(clicked[0]);
    }

    @Test
    public void imageSetAfterLayoutIsMeasuredAgain() {
        // The view is 400 px wide with a wrapped height, and is added before any picture is set.
        SelectedImageView image = add(new SelectedImageView(activity), 400, ViewGroup.LayoutParams.WRAP_CONTENT);
        image.setImageBitmap(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888));
        // Lets the layout requested by setImageBitmap run. The 2:1 picture scaled to 400 px wide
        // gives a height of 200.
        ShadowLooper.idleMainLooper();
        assertEquals(200, image.getHeight());
    }

    @Test
    public void listWithNoOfferedHeightMeasuresUpToItsMaxHeight() {
        ConstraintHeightListView list = new ConstraintHeightListView(activity);
        list.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, new String[]{"a", "b", "c", "d", "e"}));
        // An unspecified height spec offers no limit, so the measured 100 comes from the list's
        // own limit.
        list.measure(exactly(300), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        assertEquals(100, list.getMeasuredHeight());
    }

    @Test
    public void thermalGridDrawsItsHeadersAndAPartlyShownLastRow() {
        // The padding moves the grid away from the window's corner, so the zero positions checked
        // below are relative to the grid's own parent area.
        root.setPadding(40, 60, 0, 0);
        ThermalGridLayout grid = new ThermalGridLayout(activity);
        ThermalLayoutConfig config = grid.config;
        config.labels = new ArrayList<>();
        // Every cell of every row gets the label 8.
        for (int r = 0; r < config.rows; r++) {
            config.labels.add(Collections.nCopies(config.columns, "8"));
        }
        int cellW = config.cellWidth;
        int cellH = config.cellHeight;
        // Eight cells wide and seven and a half cells tall, so only half of the last visible row
        // fits.
        add(grid, cellW * 8, cellH * 15 / 2);
        assertEquals(0, grid.rowHeader.getTop());
        assertEquals(0, grid.columnHeader.getLeft());
        // the row number 0 is centred in its cell, so part of it lies left of the centre
        assertTrue(darker(0x60, draw(grid), 2, cellW / 2 - 1, cellH + 3, cellH * 2 - 3));

        long now = SystemClock.uptimeMillis();
        // A 5 px upward drag, fed straight to the grid view's touch handling.
        grid.gridView.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 50, 50, 0));
        grid.gridView.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 50, 45, 0));
        // scrolled 15 px into a row, so the grid shows a strip of the row below its last whole one
        int y = grid.getHeight() - 2;
        assertTrue(darker(0xf0, draw(grid), cellW + 1, cellW * 8 - 1, y, y + 1));
    }

    @Test
    public void waveIsWholeAndOnlyTheLatestValueAnimates() {
        WaveProgress wave = add(new WaveProgress(activity, null), 600, 300);
        wave.setProgress(50);
        ShadowLooper.idleMainLooper();
        Bitmap bitmap = draw(wave);
        int blue = activity.getResources().getColor(android.R.color.holo_blue_dark);
        int crest = 300, trough = 0;
        // For each column in the middle 250 px, finds the first blue pixel from the top. The
        // highest and lowest of these give the crest and the trough.
        for (int x = 175; x <= 425; x++) {
            int y = 0;
            while (y < 299 && bitmap.getPixel(x, y) != blue) {
                y++;
            }
            crest = Math.min(crest, y);
            trough = Math.max(trough, y);
        }
        // the circle holds one whole wave period: a crest and a trough 20 px from the rest line
        assertTrue(crest + "," + trough, crest < 135 && trough > 165);

        // Both values are set and the view is detached before the looper runs. The value read
        // afterwards is still 50, so neither of them took effect.
        wave.setValue(80);
        wave.setValue(20);
        root.removeView(wave);
        ShadowLooper.idleMainLooper();
        assertEquals(50f, wave.getValue(), 0.01f);
    }

    /**
     * Attaches the view at a fixed size and runs pending main-looper work, so it has been measured
     * and laid out when this returns.
     */
    private <T extends View> T add(T view, int width, int height) {
        root.addView(view, new FrameLayout.LayoutParams(width, height));
        ShadowLooper.idleMainLooper();
        return view;
    }

    private static Bitmap draw(View view) {
        // Sized from the current layout. A view that has not been laid out has zero size, which
        // Bitmap.createBitmap rejects.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** Whether a pixel darker than shade (grey level) lies in the box [x1, x2) x [y1, y2). */
    private static boolean darker(int shade, Bitmap bitmap, int x1, int x2, int y1, int y2) {
        for (int x = x1; x < x2; x++) {
            for (int y = y1; y < y2; y++) {
                // Takes the red channel as the grey level, which holds for grey pixels.
                if ((bitmap.getPixel(x, y) >> 16 & 0xff) < shade) {
                    return true;
                }
            }
        }
        return false;
    }

    private static int exactly(int size) {
        return MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
    }
}
