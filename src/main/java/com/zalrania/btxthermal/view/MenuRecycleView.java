/*
 * Builds a menu of DeviceSettings entries and shows it either as a vertical list or, when the
 * gridMode attribute is set, as a grid whose rows below the first can be slid out of view. The
 * constructor reads the attribute and the host Activity, then init builds the items, picks the
 * layout manager, creates the MenuAdapter and wires the click listener. In grid mode, init also
 * attaches drag-to-reorder and registers a one-shot pre-draw hook that hides the extra rows. The
 * grid order is kept in AppPreferences under mainBottomIndexKey as a comma-separated list of item
 * modes; it is written when a drag ends with a changed position and read back in setupMenu. The
 * position of the "more" entry is tracked in moreItemIndex through restoring, dragging and the
 * show/hide calls.
 */
package com.zalrania.btxthermal.view;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.ViewTreeObserver;
import android.widget.Toast;

import com.zalrania.btxthermal.App;
import com.zalrania.btxthermal.R;
import com.zalrania.btxthermal.activity.MainActivity;
import com.zalrania.btxthermal.activity.MyDeviceActivity;
import com.zalrania.btxthermal.activity.UserUpComputerActivity;
import com.zalrania.btxthermal.activity.VirtualRemoteActivity;
import com.zalrania.btxthermal.activity.WirelessPicRxActivity;
import com.zalrania.btxthermal.adapter.MenuAdapter;
import com.zalrania.btxthermal.base.BaseTpsOptActivity;
import com.zalrania.btxthermal.model.DeviceSettings;
import com.zalrania.btxthermal.util.AppKeys;
import com.zalrania.btxthermal.util.AppPreferences;
import com.zalrania.btxthermal.util.ClickUtils;
import com.zalrania.btxthermal.util.Logger;

import java.util.ArrayList;
import java.util.Collections;

public class MenuRecycleView extends RecyclerView {

    /**
     * Number of grid columns: 4 in portrait, 6 otherwise, capped at the item count; stays 0 in
     * list mode.
     */
    int spanCount;
    /**
     * Number of grid rows, the item count divided by spanCount and rounded up; stays 0 in list
     * mode, so the code that tests pageCount > 1 only acts in grid mode.
     */
    int pageCount;
    /**
     * Index in items of the entry whose mode is -1; it is -1 in list mode and 5 for the default
     * grid order, and every reorder must keep it pointing at that entry because showFullMenu and
     * hideMenuPart retitle whatever sits there.
     */
    int moreItemIndex; //更多
    /**
     * Downward offset that leaves only the first grid row inside the view's bounds; computed once,
     * after the first measure.
     */
    int hiddenTranslationY;
    /**
     * 是否需要更多模式
     */
    private boolean gridMode;
    /**
     * 页面模式 点击拍摄虚拟，上位机显示 home
     */
    private int activityType;
    /**
     * 当前页面排序位置
     */
    private int currentPagePosition = -1;
    /**
     * 最新页面排序位置
     */
    private int newPagePosition = -1;
    /**
     * Set when a drag ends at a position other than where the long press started; it is never
     * cleared, so each later drag end saves the order again.
     */
    private boolean orderChanged;//设置是否改版

    /**
     * Created on the first setupMenu call; later calls only notify it.
     */
    private MenuAdapter adapter;
    /**
     * Host screen taken from the view's context; used to start screens, to choose activityType and
     * as the MainActivity that opens the device list.
     */
    Activity activity;
    /**
     * Passed to the adapter and reordered in place by drags; its order is what gets saved.
     */
    ArrayList<DeviceSettings> items;

    public MenuRecycleView(Context context) {
        this(context, null);
    }

    public MenuRecycleView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MenuRecycleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        spanCount = 0;
        pageCount = 0;
        moreItemIndex = -1;
        hiddenTranslationY = 0;
        currentPagePosition = -1;
        newPagePosition = -1;
        orderChanged = false;
        gridMode=false;
        activityType=0;
        // Only the gridMode attribute is read; a view built without attrs stays in list mode.
        if (attrs != null) {
            TypedArray a = context.getTheme().obtainStyledAttributes(
                    attrs, R.styleable.MenuRecycleView, 0, 0);
            gridMode = a.getBoolean(R.styleable.MenuRecycleView_gridMode, false);
            a.recycle();
        }
        // The context must be an Activity, since the cast throws otherwise; activity and gridMode
        // must both be set before init builds the items.
        activity=(Activity) getContext();
        init();
    }

    /**
     * Called from the constructor; calling it again rebuilds items and only notifies the existing
     * adapter.
     */
    public void init() {
        if (gridMode) {
            // The listener runs at the first draw, after setupMenu below has set pageCount and the
            // view has been measured, and removes itself so the offset is applied once.
            getViewTreeObserver().addOnPreDrawListener(
                    new ViewTreeObserver.OnPreDrawListener() {
                        @Override
                        public boolean onPreDraw() {
                            getViewTreeObserver().removeOnPreDrawListener(this);
                            // Hides all rows but the first: with a measured height of 200 and two
                            // rows the offset is 200 - 100 = 100; with one row it is 0 and nothing
                            // moves.
                            hiddenTranslationY = getMeasuredHeight() - (getMeasuredHeight() / pageCount);
                            setTranslationY(hiddenTranslationY);
                            return true;
                        }
                    });
        }
        setupMenu();
        setupItemClick();
    }

    /**
     * Grid mode builds the default items, applies any saved order, sizes the grid and keeps "more"
     * in the first row; list mode keeps the default order in a vertical list.
     */
    private void setupMenu() {
        items = new ArrayList<>();
        addDefaultItems();
        if (gridMode) {
            String bottomIndexSettingStr = AppPreferences.getString(AppKeys.mainBottomIndexKey, "");
            // 可能会改变排序
            boolean modifyIndex = false;
            boolean portrait = false;
            // Each saved value is an item mode, which in the default grid list equals its index (0
            // to 4), while -1 stands for the "more" entry at its current position.
            if (!TextUtils.isEmpty(bottomIndexSettingStr)) {
                try {
                    String[] indexs = bottomIndexSettingStr.split(",");
                    ArrayList<DeviceSettings> sortItems = new ArrayList<>();
                    for (int i = 0; i < indexs.length; i++) {
                        int index = Integer.parseInt(indexs[i]);
                        DeviceSettings item;
                        if (index==-1){
                            // Takes "more" from the index recorded so far and records its new slot
                            // i.
                            item = items.get(moreItemIndex);
                            moreItemIndex=i;
                        }else {
                            item = items.get(index);
                        }
                        sortItems.add(item);
                    }
                    // The saved order replaces the default list; modes missing from the string are
                    // dropped and a repeated mode adds the same entry twice.
                    items = sortItems;
                } catch (Exception e) {
                    // Any unparsable number or out-of-range index drops the saved order: the key
                    // is cleared and the defaults are kept, with "more" moved into the first row
                    // below.
                    modifyIndex = true;
                    AppPreferences.putString(AppKeys.mainBottomIndexKey, "");
                }
            } else {
                // No saved order yet, so the default list also gets "more" placed in the first
                // row.
                modifyIndex = true;
            }
            // Orientations other than landscape and portrait leave portrait false, so they get the
            // landscape column count.
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                portrait = false;
            } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                portrait = true;
            }
            if (portrait) {
                spanCount = 4;
            } else {
                spanCount = 6;
            }
            // Six grid items give 4 columns and 2 rows in portrait, and 6 columns and 1 row in
            // landscape.
            spanCount = Math.min(spanCount, items.size());
            // Rounds up so a partly filled last row still counts as a row.
            if (items.size() % spanCount != 0) {
                pageCount = items.size() / spanCount + 1;
            } else {
                pageCount = items.size() / spanCount;
            }
            // Runs for a default or discarded order, and for a saved order that put "more" in a
            // hidden row; a saved order with "more" already in the first row is kept as is.
            if (modifyIndex || moreItemIndex >= spanCount) {
                // Moves "more" into the last column of the first row so it stays visible while the
                // other rows are hidden, also when a saved order put it in a later row. Example:
                // portrait [0,1,2,3,4,-1] becomes [0,1,2,-1,4,3] with moreItemIndex 3. In landscape
                // the default swaps index 5 with itself.
                Collections.swap(items, spanCount - 1, moreItemIndex);
                moreItemIndex = spanCount - 1;
            }
            setLayoutManager(new GridLayoutManager(activity, spanCount));
        } else {
            setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false));
        }
        // A repeated setupMenu call refreshes the adapter instead of creating another one.
        if (adapter == null) {
            adapter = new MenuAdapter(activity, items, gridMode, activityType);
            setAdapter(adapter);
            setSelected(true);
        } else {
            adapter.notifyDataSetChanged();
        }
        // Drag reordering is attached only in grid mode, where the order is persisted.
        if (gridMode) {
            attachDragHelper();
        }
    }

    /**
     * 拖动排序
     */
    private void attachDragHelper() {
        // A long press starts a drag, onMove reorders items live, and clearView saves the order
        // when the item is dropped.
        ItemTouchHelper touchHelper = new ItemTouchHelper(new ItemTouchHelper.Callback() {
            String TAG="ItemTouchHelper";
            @Override
            public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                // Grid items can move in all four directions; a linear layout would allow only
                // vertical moves.
                int dragFlags = 0;
                if (recyclerView.getLayoutManager() instanceof GridLayoutManager) {
                    dragFlags = ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT | ItemTouchHelper.UP | ItemTouchHelper.DOWN;
                } else {
                    dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
                }
                // With no swipe flags no swipe direction is allowed, even though
                // isItemViewSwipeEnabled returns true, so onSwiped can stay empty.
                int swipeFlags = 0;
                Logger.debug(TAG, "{getMovementFlags}dragFlags=" + dragFlags + ";swipeFlags=" + swipeFlags);
                return makeMovementFlags(dragFlags, swipeFlags);
            }

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                int fromPosition = viewHolder.getAdapterPosition();
                int toPosition = target.getAdapterPosition();
                Logger.debug(TAG, "{onMove}fromPosition=" + fromPosition + ";toPosition=" + toPosition);
                // Adjacent swaps shift every item in between by one: moving from 1 to 4 swaps
                // (1,2), (2,3), (3,4), so the item at 1 ends at 4 and the items at 2 to 4 end at 1
                // to 3.
                if (fromPosition < toPosition) {
                    for (int i = fromPosition; i < toPosition; i++) {
                        Collections.swap(items, i, i + 1);

                    }
                } else {
                    for (int i = fromPosition; i > toPosition; i--) {
                        Collections.swap(items, i, i - 1);
                    }
                }
                MenuAdapter.MenuViewHolder menuVH = (MenuAdapter.MenuViewHolder) viewHolder;
                // moreItemIndex follows "more" whether it is dragged or shifted by another item.
                if (menuVH.menuId == -1) {
                    moreItemIndex = toPosition;
                } else if (moreItemIndex >= Math.min(fromPosition, toPosition) && moreItemIndex <= Math.max(fromPosition, toPosition)) {
                    // Example: dragging from 1 to 4 with "more" at 3 moves it to 2; dragging from
                    // 4 to 1 with "more" at 2 moves it to 3.
                    moreItemIndex += fromPosition < toPosition ? -1 : 1;
                }
                // Reports the single move so the view animates to its new slot; returning true
                // tells ItemTouchHelper the move was applied.
                adapter.notifyItemMoved(fromPosition, toPosition);
                return true;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
            }

            // Returning true lets a long press on any item start a drag without an explicit
            // startDrag call.
            @Override
            public boolean isLongPressDragEnabled() {
                return true;
            }

            @Override
            public boolean isItemViewSwipeEnabled() {
                return true;
            }

            @Override
            public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
                Logger.debug(TAG, "{onSelectedChanged}actionState=" + actionState);
                // Shows the picked-up item as pressed; clearView undoes it on drop.
                if (actionState == ItemTouchHelper.ACTION_STATE_DRAG) {
                    viewHolder.itemView.setPressed(true);
                }
                super.onSelectedChanged(viewHolder, actionState);
            }

            // Runs when the dragged item is dropped and ends by saving the order if it changed.
            @Override
            public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                super.clearView(recyclerView, viewHolder);
                Logger.debug(TAG, "{clearView}viewHolder.getAdapterPosition=" + viewHolder.getAdapterPosition());
                viewHolder.itemView.setPressed(false);

                // The drop position is compared with the position recorded by onItemLongClick.
                newPagePosition = viewHolder.getAdapterPosition();
                Logger.debug(TAG, "{clearView}currentPagePosition=" + currentPagePosition);
                Logger.debug(TAG, "{clearView}currentPageNewPosition=" + newPagePosition);

                if (currentPagePosition != newPagePosition) {
                    //位置已改变
                    orderChanged = true;
                }
                viewHolder.itemView.setBackground(null);
                if (orderChanged) {
                    Logger.debug(TAG, "save to prefs");
                    // Writes the modes in their new order, for example "0,1,2,-1,4,3", which
                    // setupMenu reads back as indexes into the default list.
                    StringBuilder builder = new StringBuilder();
                    int size = items.size();
                    for (int i = 0; i < size; i++) {
                        builder.append(items.get(i).mode);
                        if (i < size - 1) {
                            builder.append(",");
                        }
                    }
                    AppPreferences.putString(AppKeys.mainBottomIndexKey, builder.toString());
                }
            }
        });
        touchHelper.attachToRecyclerView(this);
    }

    /**
     * Clicks on "more" slide the grid; any other item acts on its mode, and long clicks record
     * where a drag may start.
     */
    private void setupItemClick() {
        adapter.setListener(new MenuAdapter.OnMenuItemClickListener() {
            @Override
            public void onItemClick(MenuAdapter.MenuViewHolder holder, int position) {
                if (items.get(position).mode == -1) {
                    // 更多
                    if (pageCount > 1) {
                        // A positive offset means the rows are hidden, so it slides to 0 and shows
                        // them; otherwise it slides back to hiddenTranslationY. The label is set
                        // on the holder directly, while showFullMenu and hideMenuPart change the
                        // item's title.
                        if (getTranslationY() > 0) {
                            ObjectAnimator mAnimatorTranslateY = ObjectAnimator.ofFloat(MenuRecycleView.this, "translationY", new float[]{0});
                            mAnimatorTranslateY.setDuration(500);
                            mAnimatorTranslateY.start();
                            holder.label.setText(R.string.hidden2);
                        } else {
                            ObjectAnimator mAnimatorTranslateY = ObjectAnimator.ofFloat(MenuRecycleView.this, "translationY", new float[]{hiddenTranslationY});
                            mAnimatorTranslateY.setDuration(500);
                            mAnimatorTranslateY.start();
                            holder.label.setText(R.string.more);
                        }
                    }
                } else {
                    // Fast repeated taps are ignored only for navigation items; "more" toggles on
                    // every tap.
                    if (ClickUtils.isFastClick()) return;
                    Intent intent = new Intent();
                    switch (items.get(position).mode) {
                        // Mode 0 exists only in grid mode, and the host must then be a
                        // MainActivity or the cast throws.
                        case 0:
                            //选择设备
                            ((MainActivity) activity).openDeviceList();
                            break;
                        case 1:
                            // For modes 1 to 4, nothing happens when the screen tracked as current
                            // by App.lifecycleCallbacks is already the target screen.
                            if (App.lifecycleCallbacks.currentActivity instanceof WirelessPicRxActivity) return;
                            try {
                                // Any exception while reading the current device is ignored and
                                // the camera screen opens anyway. Only the device type checked
                                // here shows the unsupported toast.
                                boolean unsupported = ((BaseTpsOptActivity) activity).connection.service.deviceRecord.deviceType.equals("Xclip");
                                if (unsupported) {
                                    Toast.makeText(App.instance, App.instance.getString(R.string.not_support), Toast.LENGTH_SHORT).show();
                                    return;
                                }
                            } catch (Exception e) {
                            }
                            //拍摄
                            intent.setClass(activity, WirelessPicRxActivity.class);
                            activity.startActivity(intent);
                            // In list mode the host screen is closed after the new screen starts;
                            // in grid mode it stays under the new one.
                            if (!gridMode){
                                activity.finish();
                            }
                            break;
                        case 2:
                            //虚拟控制
                            if (App.lifecycleCallbacks.currentActivity instanceof VirtualRemoteActivity) return;
                            intent.setClass(activity, VirtualRemoteActivity.class);
                            activity.startActivity(intent);
                            if (!gridMode){
                                activity.finish();
                            }
                            break;
                        case 3:
                            // 上位机
                            if (App.lifecycleCallbacks.currentActivity instanceof UserUpComputerActivity) return;
                            intent.setClass(activity, UserUpComputerActivity.class);
                            activity.startActivity(intent);
                            if (!gridMode){
                                activity.finish();
                            }
                            break;
                        case 4:
                            // 我的设备
                            if (App.lifecycleCallbacks.currentActivity instanceof MyDeviceActivity) return;
                            intent.setClass(activity, MyDeviceActivity.class);
                            activity.startActivity(intent);
                            if (!gridMode){
                                activity.finish();
                            }
                            break;
                        case 5:
                            // Home (mode 5, list mode only) finishes the current screen unless it
                            // is MainActivity itself.
                            if (!(App.lifecycleCallbacks.currentActivity instanceof MainActivity)){
                                App.lifecycleCallbacks.currentActivity.finish();
                            }
                            break;
                    }
                }
            }

            @Override
            public void onItemLongClick(MenuAdapter.MenuViewHolder holder, int position) {
                // Recorded for clearView, which compares it with the drop position to decide
                // whether to save the order.
                currentPagePosition = position;
            }
        });
    }

    /**
     * 显示全部 更多按钮
     */
    public void showFullMenu() {
        // Slides the whole grid into view over 300 ms and retitles "more" with the hide text; does
        // nothing in list mode or with a single row, since pageCount is then 0 or 1.
        if (pageCount > 1) {
            ObjectAnimator mAnimatorTranslateY = ObjectAnimator.ofFloat(this, "translationY", new float[]{0});
            mAnimatorTranslateY.setDuration(300);
            mAnimatorTranslateY.start();
            if (gridMode) {
                items.get(moreItemIndex).title = getContext().getString(R.string.hidden2);
                adapter.notifyItemChanged(moreItemIndex);
            }
        }
    }

    /**
     * 隐藏部分&恢复显示 更多按钮
     */
    public void hideMenuPart() {
        // Reverse of showFullMenu: slides back to hiddenTranslationY and restores the "more"
        // title, under the same pageCount check.
        if (pageCount > 1) {
            ObjectAnimator mAnimatorTranslateY = ObjectAnimator.ofFloat(this, "translationY", new float[]{hiddenTranslationY});
            mAnimatorTranslateY.setDuration(300);
            mAnimatorTranslateY.start();
            if (gridMode) {
                items.get(moreItemIndex).title = getContext().getString(R.string.more);
                adapter.notifyItemChanged(moreItemIndex);
            }
        }
    }

    /**
     * Both modes share modes 1 to 4; grid mode starts with select device (mode 0) and ends with
     * "more" (mode -1), list mode starts with home (mode 5), so in grid mode each mode 0 to 4
     * equals its default index.
     */
    private void addDefaultItems() {
        if (gridMode) {
            DeviceSettings item2 = new DeviceSettings();
            item2.mode = 0;
            item2.title = getContext().getString(R.string.select_device);
            item2.icon = R.drawable.main_bottom_button_select_device;
            items.add(item2);
        } else {
            DeviceSettings item1 = new DeviceSettings();
            item1.mode = 5;
            item1.title = getContext().getString(R.string.home);
            item1.icon = R.drawable.main_bottom_button_home;
            items.add(item1);
        }
        DeviceSettings item3 = new DeviceSettings();
        item3.mode = 1;
        item3.title = getContext().getString(R.string.take_picture);
        item3.icon = R.drawable.main_bottom_button_take_photo;
        DeviceSettings item4 = new DeviceSettings();
        item4.mode = 2;
        item4.title = getContext().getString(R.string.remote_control);
        item4.icon = R.drawable.main_bottom_button_remote;
        DeviceSettings item5 = new DeviceSettings();
        item5.mode = 3;
        item5.title = getContext().getString(R.string.host_computer);
        item5.icon = R.drawable.main_bottom_button_up_computer;
        DeviceSettings item6 = new DeviceSettings();
        item6.mode = 4;
        item6.title = getContext().getString(R.string.my_device);
        item6.icon = R.drawable.main_bottom_button_my_device;
        items.add(item3);
        items.add(item4);
        items.add(item5);
        items.add(item6);
        if (gridMode) {
            DeviceSettings item7 = new DeviceSettings();
            item7.mode = -1;
            item7.title = getContext().getString(R.string.more);
            item7.icon = R.drawable.main_bottom_button_more;
            items.add(item7);
            moreItemIndex = items.size() - 1;
        }
        // activityType is set here, before setupMenu builds the adapter with it; it stays 0 in
        // grid mode or when the host is none of these four screens.
        if (!gridMode) {
            if (activity instanceof WirelessPicRxActivity) {
                activityType = 1;
            }
            if (activity instanceof VirtualRemoteActivity) {
                activityType = 2;
            }
            if (activity instanceof UserUpComputerActivity) {
                activityType = 3;
            }
            if (activity instanceof MyDeviceActivity) {
                activityType = 4;
            }
        }
    }


    /**
     * Adds nothing to the superclass behaviour.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

}
