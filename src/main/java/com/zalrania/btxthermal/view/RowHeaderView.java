/*
 * Paints the left column of row numbers: a gray strip and one outlined, numbered cell per row,
 * shifted one cellHeight down to clear the column header. The config comes lazily from the
 * ThermalGridLayout parent on first draw, and the parent scrolls this view vertically together
 * with the grid.
 */
package com.zalrania.btxthermal.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.zalrania.btxthermal.model.ThermalLayoutConfig;

/**
 * 行间隔，用于画行
 */

class RowHeaderView extends View {
    Rect rect = new Rect();
    Paint gridPaint = new Paint();
    Paint textPaint = new Paint();
    ThermalLayoutConfig config;
    Paint.FontMetrics fontMetrics;

    public RowHeaderView(Context context, AttributeSet attrs) {
        this(context, attrs, -1);
    }

    public RowHeaderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        gridPaint.setColor(Color.BLACK);
        gridPaint.setStyle(Paint.Style.STROKE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        fontMetrics = textPaint.getFontMetrics();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (config == null) {
            ThermalGridLayout parent = (ThermalGridLayout) getParent();
            config = parent.config;
        }

        /* 首行左边这一块首行的背景色 */
        gridPaint.setStyle(Paint.Style.FILL);
        gridPaint.setColor(Color.GRAY);
        // The gray strip runs from the first row down through all rows; its width is
        // cellWidth.
        canvas.drawRect(0, config.cellHeight, config.cellWidth, config.cellHeight + config.rows * config.cellHeight, gridPaint);

        // 序号文字
        gridPaint.setColor(Color.BLACK);
        // The shared paint was switched to a gray fill above, so it is set back to a black outline
        // here; each draw repeats both changes, so the paint's state on entry does not matter.
        gridPaint.setStyle(Paint.Style.STROKE);

        rect.left = 0;
        rect.right = rect.left + config.cellWidth;

        // Row i starts at cellHeight * i, one cell below the column header, and is labelled i
        // - 1.
        for (int i = 1; i <= config.rows; i++) {
            // Example: with 40-px rows, label 0 covers 40 to 80 and label 2 covers 120 to 160.
            rect.top = config.cellHeight * i;
            rect.bottom = rect.top + config.cellHeight;
            canvas.drawRect(rect, gridPaint);
            int baseLineY = (int) (rect.centerY() - fontMetrics.top / 2 - fontMetrics.bottom / 2);
            canvas.drawText((i - 1) + "", rect.centerX(), baseLineY, textPaint);
        }

        super.onDraw(canvas);
    }
}
