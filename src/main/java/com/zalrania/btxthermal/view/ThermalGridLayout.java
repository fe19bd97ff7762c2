/*
 * Hosts the cell grid, two header strips and a gray corner in a FrameLayout, and shares one
 * ThermalLayoutConfig with them through the public config field, which each child reads once on
 * its first measure or draw. The grid reports each scroll distance back here, and each header is
 * scrolled along one axis so the numbers stay aligned with the cells.
 */
package com.zalrania.btxthermal.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.zalrania.btxthermal.model.ThermalLayoutConfig;

/**
 * 该View内包含子View，没有给自定义属性
 */

public class ThermalGridLayout extends FrameLayout implements CellGridView.ScrollListener {
    CellGridView gridView;
    ColumnHeaderView columnHeader;
    RowHeaderView rowHeader;
    View cornerView;
    Paint gridPaint = new Paint();
    public ThermalLayoutConfig config = new ThermalLayoutConfig();

    public ThermalGridLayout(Context context) {
        this(context, null);
    }

    public ThermalGridLayout(Context context, AttributeSet attrs) {
        this(context, attrs, -1);
    }

    public ThermalGridLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        setWillNotDraw(false);
        gridPaint.setColor(Color.BLACK);
        gridPaint.setStyle(Paint.Style.STROKE);

        columnHeader = new ColumnHeaderView(context, attrs);
        rowHeader = new RowHeaderView(context, attrs);
        gridView = new CellGridView(context, attrs);
        cornerView = new View(context, attrs);

        // FrameLayout draws children in the order they are added, so the grid covers the headers
        // and the corner, added last, hides header labels that scroll under the top-left cell.
        addView(columnHeader);
        addView(rowHeader);
        addView(gridView);
        addView(cornerView);

        cornerView.setBackgroundColor(Color.GRAY);

    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        gridView.setScrollListener(this);

        int width = gridView.getMeasuredWidth();
        int height = gridView.getMeasuredHeight();

        int x = config.cellWidth;
        int y = config.cellHeight;

        cornerView.layout(0,
                0,
                config.cellWidth - 1,
                config.cellHeight - 1);

        // Both headers span the whole layout and offset their own first cell by one cell size, so
        // only the grid needs an explicit offset.
        columnHeader.layout(0,
                0,
                right - left,
                bottom - top);

        rowHeader.layout(0,
                0,
                right - left,
                bottom - top);

        // The grid starts one cell right and down, past the headers, and keeps the size it
        // measured, one cell smaller than the parent in each direction.
        gridView.layout(x,
                y,
                x + width,
                y + height);
    }

    @Override
    public void onScrolled(int distanceX, int distanceY) {
        // Only the horizontal part moves the column numbers and only the vertical part moves the
        // row numbers.
        columnHeader.scrollBy(distanceX, 0);
        rowHeader.scrollBy(0, distanceY);
    }


    /**
     * 滚动到目标位置
     * @param rowIndex
     * @param columnIndex
     */
    public void scrollToCell(int rowIndex, int columnIndex) {
        gridView.scrollToCell(rowIndex, columnIndex);
    }
}
