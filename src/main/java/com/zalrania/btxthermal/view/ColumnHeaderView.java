/*
 * Paints a gray strip of numbered, outlined cells along the top, reading the config lazily from
 * its ThermalGridLayout parent on first draw. The whole row of labels is drawn every time and the
 * parent moves the view with scrollBy, so only the part under the current scroll offset shows.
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
 * Draws column numbers 0..columns-1, each cellWidth wide. The parent scrolls it
 * horizontally together with the grid.
 */
class ColumnHeaderView extends View {
    Rect rect = new Rect();
    Paint gridPaint = new Paint();
    Paint textPaint = new Paint();
    ThermalLayoutConfig config;
    Paint.FontMetrics fontMetrics;

    public ColumnHeaderView(Context context, AttributeSet attrs) {
        this(context, attrs, -1);
    }

    public ColumnHeaderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        gridPaint.setColor(Color.BLACK);
        gridPaint.setStyle(Paint.Style.STROKE);
        textPaint.setColor(Color.BLACK);
        textPaint.setStyle(Paint.Style.STROKE);
        textPaint.setTextAlign(Paint.Align.CENTER);
       fontMetrics = textPaint.getFontMetrics();

    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.GRAY);
        if (config == null) {
            ThermalGridLayout parent = (ThermalGridLayout) getParent();
            config = parent.config;
        }
        rect.top = 0;
        rect.bottom = rect.top + config.cellHeight;

        // Cell i starts at cellWidth * i, leaving the first cell width free above the row header,
        // and is labelled i - 1; with 100-px cells, label 0 spans 100 to 200.
        for (int index_c = 1; index_c <= config.columns; index_c++) {
            rect.left = config.cellWidth * index_c;
            rect.right = rect.left + config.cellWidth;
            // Same vertical centring as the grid cells: half of the font's top plus bottom is
            // taken off the cell centre.
            int baseLineY = (int) (rect.centerY() - fontMetrics.top / 2 - fontMetrics.bottom / 2);
            canvas.drawText((index_c - 1) + "", rect.centerX(), baseLineY, textPaint);
            canvas.drawRect(rect, gridPaint);
        }
        super.onDraw(canvas);
    }
}
