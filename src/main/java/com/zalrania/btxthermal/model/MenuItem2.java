/*
 * Menu list entry whose type (separator, text-only, or icon with text) is chosen from the
 * constructor arguments.
 */
package com.zalrania.btxthermal.model;

import android.text.TextUtils;

/**
 * 可复用的类型 name + icon
 */

public class MenuItem2 {

    public static final int TYPE_NORMAL = 0;
    public static final int TYPE_TEXT = 1;
    public static final int TYPE_SEPARATOR = 2;

    public int type = TYPE_NORMAL;
    public int icon;
    public String name;


    // 列表分隔符
    public MenuItem2() {
        this(null);
    }

    // 列表文字 item
    public MenuItem2(String name) {
        this(0, name);
    }

    public MenuItem2(int icon, String name) {
        this.icon = icon;
        this.name = name;
        // No icon and an empty name give a separator, no icon with a name gives text, and any
        // other icon gives normal; (5, "") is normal and then throws.
        if (icon == 0 && TextUtils.isEmpty(name)) {
            this.type = TYPE_SEPARATOR;
        } else if (icon == 0) {
            this.type = TYPE_TEXT;
        } else {
            this.type = TYPE_NORMAL;
        }

        if (this.type != MenuItem2.TYPE_SEPARATOR && TextUtils.isEmpty(name))
            throw new IllegalArgumentException("you need set a name for a non-SEPARATOR item");
    }


}
