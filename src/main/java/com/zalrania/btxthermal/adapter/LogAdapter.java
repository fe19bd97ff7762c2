/*
 * Keeps a short rolling log of label/value pairs for a list, each shown as two lines. Entries may
 * be added from any thread. Additions are posted to the main looper, which is the only place the
 * list changes, and the count and row views read it on that thread too.
 */
package com.zalrania.btxthermal.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.zalrania.btxthermal.R;
import com.zalrania.btxthermal.model.LabelValue;

import java.util.LinkedList;

public class LogAdapter extends ArrayAdapter {
    private LinkedList<LabelValue> entries = new LinkedList<>();
    private Context context;
    Handler handler;
    private LayoutInflater inflater;

    @Override
    public void add(Object object) {
        // Routes ArrayAdapter's add into the posted path, so this add never fills the superclass's
        // own list. The cast fails on any object that is not a LabelValue.
        addEntry((LabelValue) object);
    }

    @Override
    public Object getItem(int position) {
        return getEntryAt(position);
    }

    public LogAdapter(Context ctx) {
        // Resource id 0 is passed because getView inflates its own layout.
        super(ctx, 0);
        context = ctx;
        handler = new Handler(Looper.getMainLooper());
        inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void  addEntry(final LabelValue entry) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Once more than 30 entries are held, the four oldest are dropped before adding.
                // For example, 31 entries trim to 27 and then grow to 28, so the size stays near
                // 30.
                if (entries.size() > 30) {
                    entries.removeFirst();
                    entries.removeFirst();
                    entries.removeFirst();
                    entries.removeFirst();
                }
                entries.add(entry);
                notifyDataSetChanged();
            }
        });

    }

    public LabelValue getEntryAt(int index) {
        return entries.get(index);
    }

    @Override
    public int getCount() {
        return entries.size();
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        LabelValue entry = getEntryAt(position);
        TextHolder textHolder;
        if (view == null) {
            textHolder = new TextHolder();
            view = inflater.inflate(R.layout.simple_list_item_2, parent, false);
            textHolder.firstLine = view.findViewById(R.id.text1);
            textHolder.secondLine = view.findViewById(R.id.text2);
            view.setTag(textHolder);
        } else {
            textHolder = (TextHolder) view.getTag();
        }

        textHolder.firstLine.setText(entry.label);
        textHolder.secondLine.setText(entry.value);

        return view;
    }
}
