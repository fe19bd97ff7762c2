/*
 * Binds a list of device settings to menu rows in a RecyclerView, laid out either as a bottom bar
 * or a side list as chosen at construction. Each row shows the entry's title and icon and records
 * its mode in the holder. Click and long-click go to one listener, which must be set before rows
 * are bound, because binding attaches handlers only while a listener is present. In the side
 * layout the row at selectedIndex gets the accent background.
 */
package com.zalrania.btxthermal.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalrania.btxthermal.R;
import com.zalrania.btxthermal.model.DeviceSettings;

import java.util.ArrayList;

/**
 * 左侧栏的适配器
 */
public class MenuAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;
    private ArrayList<DeviceSettings> items;
    private OnMenuItemClickListener listener;
    boolean bottomLayout = false;
    int selectedIndex = 0;

    /**
     * bottomLayout picks the bottom layout instead of the side one. selected is the row
     * highlighted in the side layout.
     */
    public MenuAdapter(Context context, ArrayList<DeviceSettings> items, boolean bottomLayout, int selected) {
        this.context = context;
        this.items = items;
        this.bottomLayout = bottomLayout;
        selectedIndex = selected;
    }

    public static class MenuViewHolder extends RecyclerView.ViewHolder {
        public ImageView icon;
        public TextView label;
        public int menuId;
        LinearLayout container;

        public MenuViewHolder(View v) {
            super(v);
            container = v.findViewById(R.id.ll_menuItem);
            icon = v.findViewById(R.id.menuIcon);
            label = v.findViewById(R.id.menuName);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType is ignored, so every row in one adapter uses the same layout.
        View choiceView = bottomLayout ?
                LayoutInflater.from(context).inflate(R.layout.main_bottom_menu_item, parent, false) :
                LayoutInflater.from(context).inflate(R.layout.main_left_menu_item, parent, false);
        return new MenuViewHolder(choiceView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof MenuViewHolder) {
            DeviceSettings item = items.get(position);
            final MenuViewHolder menuHolder = (MenuViewHolder) holder;
            menuHolder.label.setText(item.title);
            menuHolder.icon.setImageResource(item.icon);
            // Lets click handlers tell which mode the row stands for without going back to the
            // list.
            menuHolder.menuId = item.mode;

            if (listener != null) {
                menuHolder.container.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View clickView) {
                        // The position is read at click time rather than captured at bind, so it
                        // reflects later moves. It can be RecyclerView.NO_POSITION (-1) while the
                        // row is being removed.
                        int pos = menuHolder.getAdapterPosition();
                        listener.onItemClick(menuHolder, pos);
                    }
                });

                menuHolder.container.setOnLongClickListener(new View.OnLongClickListener() {
                    public boolean onLongClick(View itemView) {
                        int pos = menuHolder.getAdapterPosition();
                        listener.onItemLongClick(menuHolder, pos);
                        // Returning false reports the long press as not consumed.
                        return false;
                    }
                });
            }

            // The else branch clears the background, because a recycled holder may still carry the
            // highlight from another row.
            if (!bottomLayout && position == selectedIndex) {
                menuHolder.itemView.setBackgroundResource(R.color.colorAccent);
            } else {
                menuHolder.itemView.setBackground(null);
            }
        }
    }

    public void setListener(OnMenuItemClickListener clickListener) {
        this.listener = clickListener;
    }

    public interface OnMenuItemClickListener {
        void onItemClick(MenuViewHolder itemViewHolder, int position);

        void onItemLongClick(MenuViewHolder itemViewHolder, int position);
    }
}
