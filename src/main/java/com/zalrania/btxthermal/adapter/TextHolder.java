/*
 * Caches the two text views of a log row so that recycled rows skip the view lookups.
 */
package com.zalrania.btxthermal.adapter;

import android.widget.TextView;

class TextHolder {
    public TextView firstLine;
    public TextView secondLine;
}
