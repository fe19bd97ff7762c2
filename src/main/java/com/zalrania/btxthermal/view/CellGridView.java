/*
 * Draws a scrollable table of text labels, one per cell, taking sizes, counts, labels and the
 * selected cell from the ThermalLayoutConfig of its ThermalGridLayout parent. The config is read
 * lazily on first measure, so the parent must be a ThermalGridLayout and its config filled in by
 * then. Dragging scrolls the view's own content with scrollBy, and each scroll distance is first
 * reported to the ScrollListener so the parent can move the headers by the same amount. Drawing
 * covers only the cells that overlap the visible window at the current scroll position.
 */
package com.zalrania.btxthermal.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.zalrania.btxthermal.R;
import com.zalrania.btxthermal.model.ThermalLayoutConfig;
import com.zalrania.btxthermal.util.Logger;

/**
 * 网格rects
 */

class CellGridView extends View {
    String TAG = TextView.class.getSimpleName();
    Rect rect = new Rect();
    Paint gridPaint = new Paint();
    Paint textPaint = new Paint();
    /**
     * Full grid size in pixels, set once together with the config and used to keep drag scrolling
     * inside the grid.
     */
    int contentWidth = 0;
    int contentHeight = 0;
    /**
     * Pointer position from the previous touch event; each move scrolls by the difference from it,
     * then it is updated.
     */
    int lastX = 0;
    int lastY = 0;
    /**
     * Text extents of the default paint size, used to centre each label vertically in its cell.
     */
    float fontTop, fontBottom;
    ThermalLayoutConfig config;
    ScrollListener scrollListener;

    public void setScrollListener(ScrollListener listener) {
        this.scrollListener = listener;
    }

    public CellGridView(Context context, AttributeSet attrs) {
        this(context, attrs, -1);
    }

    public CellGridView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        gridPaint.setColor(Color.GRAY);
        gridPaint.setStyle(Paint.Style.STROKE);
        textPaint.setColor(Color.BLACK);
        textPaint.setStyle(Paint.Style.STROKE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
        fontTop = fontMetrics.top;
        fontBottom = fontMetrics.bottom;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        if (config == null) {
            ThermalGridLayout parent = (ThermalGridLayout) getParent();
            config = parent.config;
            contentWidth = config.cellWidth * config.columns;
            contentHeight = config.cellHeight * config.rows;
        }

        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        // One cell is taken off each direction so the grid fits beside the headers, which the
        // parent places before it; 800 x 600 with 100 x 50 cells gives 700 x 550.
        setMeasuredDimension(width - config.cellWidth, height - config.cellHeight);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.WHITE);

        int left = getScrollX();
        int top = getScrollY();
        // Index of the first cell that is at least partly visible; scrollX 250 with cellWidth 100
        // gives column 2.
        int columnOffset = left / config.cellWidth;
        int rowOffset = top / config.cellHeight;
        // The extra column and row cover partly visible cells at both edges. Example: 400 px wide
        // with 100-px cells gives 500 / 100 + 1 = 6.
        int columnCellMax = (getMeasuredWidth() + config.cellWidth) / config.cellWidth + 1;
        int rowCellMax = (getMeasuredHeight() + config.cellHeight) / config.cellHeight + 1;

        // 可见的行列不超出网格的总行列数
        columnCellMax = (columnCellMax + columnOffset) > config.columns ? (config.columns - columnOffset) : columnCellMax;
        rowCellMax = (rowCellMax + rowOffset) > config.rows ? (config.rows - rowOffset) : rowCellMax;

        // Example of the clamp above: with 30 columns, offset 27 and 6 visible columns, 33 exceeds
        // 30, so only 3 columns are drawn.
        for (int index_r = rowOffset; index_r < (rowCellMax + rowOffset); index_r++) {
            rect.top = config.cellHeight * index_r;
            rect.bottom = rect.top + config.cellHeight;
            for (int index_c = columnOffset; index_c < (columnCellMax + columnOffset); index_c++) {
                Paint paint = gridPaint;
                // The selected cell is filled with the remoteButtonPressed colour.
                if (config.selectedColumn == index_c && config.selectedRow == index_r) {
                    paint = new Paint();
                    paint.setStyle(Paint.Style.FILL);
                    paint.setColor(getResources().getColor(R.color.remoteButtonPressed));
                }

                rect.left = index_c * config.cellWidth;
                rect.right = rect.left + config.cellWidth;
                // Moving the baseline by half of top plus bottom centres the glyph box on the
                // cell: with top -20 and bottom 5, a cell centred at 50 gets baseline 57.
                int baseLineY = (int) (rect.centerY() - fontTop / 2 - fontBottom / 2);
                // The cell is painted before its label so a filled selection does not hide the
                // text.
                canvas.drawRect(rect, paint);
                // labels needs at least rows lists of at least columns strings each, or this
                // lookup throws.
                canvas.drawText(config.labels.get(index_r).get(index_c), rect.centerX(), baseLineY, textPaint);
            }
        }
        super.onDraw(canvas);
    }

    /**
     * 滚动事件移动到目标单元格
     *
     * @param rowIndex
     * @param columnIndex
     */
    void scrollToCell(int rowIndex, int columnIndex) {
        // Scrolls so the target cell's top-left corner sits at the view's top-left; the distance,
        // not the target, goes to the listener, so the headers shift by the same amount.
        int toX = columnIndex * config.cellWidth;
        int toY = rowIndex * config.cellHeight;

        int distanceX = toX - getScrollX();
        int distanceY = toY - getScrollY();

        if (scrollListener != null) scrollListener.onScrolled(distanceX, distanceY);
        scrollBy(distanceX, distanceY);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int x = (int) event.getX();
        int y = (int) event.getY();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastX = x;
                lastY = y;
                break;
            case MotionEvent.ACTION_UP:
                break;
            case MotionEvent.ACTION_MOVE:
                // Moving the finger left gives a positive delta, which scrolls the content right;
                // the movement is tripled, so a 10-pixel drag scrolls 30 pixels.
                int deltaX = (lastX - x) * 3;
                int deltaY = (lastY - y) * 3;
                Logger.debug(TAG, "deltaX" + deltaX);
                // A delta that would scroll past the start is dropped as a whole rather than
                // trimmed.
                if (getScrollX() + deltaX < 0) {
                    deltaX = 0;
                }

                if (getScrollY() + deltaY < 0) {
                    deltaY = 0;
                }

                // The far limit keeps the last cell at the view's edge: with contentWidth 3000,
                // width 800 and scrollX 2100, a delta of 300 is cut to 100.
                if (getScrollX() + deltaX > contentWidth - getMeasuredWidth()) {
                    deltaX = contentWidth - getMeasuredWidth() - getScrollX();
                }

                if (getScrollY() + deltaY > contentHeight - getMeasuredHeight()) {
                    deltaY = contentHeight - getMeasuredHeight() - getScrollY();
                }
                // The headers are moved with the same clamped distances before the grid itself
                // scrolls.
                if (scrollListener != null) scrollListener.onScrolled(deltaX, deltaY);
                scrollBy(deltaX, deltaY);

                lastX = x;
                lastY = y;
                break;
        }
        // Returning true for every event keeps the move and up events coming after the down event.
        return true;
    }

    /**
     * description:滚动事件监听
     */
    public interface ScrollListener {
        /**
         * Receives the pixel distances of each scroll just before the grid applies them; x is
         * horizontal and y vertical.
         */
        void onScrolled(int x, int y);
    }
}
