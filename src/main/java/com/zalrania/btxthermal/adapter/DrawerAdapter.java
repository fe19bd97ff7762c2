/*
 * Supplies the fixed drawer menu: five entries, each with an icon and a localized label, built
 * once from the context given to the constructor. Each row is a single TextView whose start
 * compound drawable is the entry's icon, scaled to the drawer_icon_size dimension.
 */
package com.zalrania.btxthermal.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.widget.TextViewCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zalrania.btxthermal.R;
import com.zalrania.btxthermal.model.MenuItem2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * drawer menu adapter
 */
public class DrawerAdapter extends BaseAdapter {

    private List<MenuItem2> items;

    private LayoutInflater inflater;

    private Context mContext;

    /**
     * Icon edge in pixels, read once so each bind uses the same bounds.
     */
    private final int iconSize;

    public DrawerAdapter(Context context) {
        inflater = LayoutInflater.from(context);
        mContext = context;

        iconSize = context.getResources().getDimensionPixelSize(R.dimen.drawer_icon_size);

        // Labels are resolved through mContext, so they follow the locale of the context this
        // adapter was built with. mContext must be set before this call.
        loadItems();
    }

    private void loadItems() {
        items = new ArrayList<>(Arrays.asList(
                new MenuItem2(R.mipmap.topmenu_icn_free, mContext.getString(R.string.language_switch)),
                new MenuItem2(R.mipmap.topmenu_icn_night, mContext.getString(R.string.night_mode)),
                new MenuItem2(R.mipmap.topmenu_icn_skin, mContext.getString(R.string.check_update)),
                new MenuItem2(R.mipmap.software_info, mContext.getString(R.string.system_info)),
                new MenuItem2(R.mipmap.topmenu_icn_exit, mContext.getString(R.string.exit))

        ));
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // Tells ListView to keep up to three separate pools of recycled views; getItemViewType
        // must return a value from 0 to 2 for each item.
        return 3;
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).type;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MenuItem2 menuItem = items.get(position);
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.design_drawer_item, parent, false);
        }
        // The inflated layout is cast straight to TextView, so its root view must be a TextView.
        TextView textView = (TextView) convertView;
        textView.setText(menuItem.name);

        Drawable drawable = mContext.getResources().getDrawable(menuItem.icon);
        if (drawable != null) {
            // setCompoundDrawablesRelative draws using the drawable's own bounds, so they are set
            // first to give the icon its size.
            drawable.setBounds(0, 0, iconSize, iconSize);
            TextViewCompat.setCompoundDrawablesRelative(textView, drawable, null, null, null);
        }

        return convertView;
    }

}
