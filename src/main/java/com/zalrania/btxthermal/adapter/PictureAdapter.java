/*
 * Shows image files in a RecyclerView, each as a Glide-loaded image with its file name. A single
 * adapter instance handles clicks for every row. Each bound row's view carries its position as a
 * tag, and a click turns that tag into the index reported to the listener. Glide's disk cache
 * strategy is set to NONE for these loads.
 */
package com.zalrania.btxthermal.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.zalrania.btxthermal.R;

import java.io.File;
import java.util.List;

public class PictureAdapter extends RecyclerView.Adapter implements View.OnClickListener, View.OnLongClickListener {


    private List<File> files;
    RequestManager requestManager;
    RequestOptions options = new RequestOptions();
    private Context context;
    private OnPictureClickListener listener;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((PictureHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemHolder(parent, viewType);
    }

    public PictureAdapter(List<File> files, Context context) {
        this.files = files;
        this.context = context;
        // The options are set before applyDefaultRequestOptions, so every load made through
        // requestManager inherits them.
        options.diskCacheStrategy(DiskCacheStrategy.NONE);
        requestManager = Glide.with(context).applyDefaultRequestOptions(options);
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty rather than throwing.
        if (files == null) {
            return 0;
        }
        return files.size();
    }


    public void bindItem(PictureHolder holder, int position) {
        File file = files.get(position);
        requestManager.load(file).into(holder.image);
        holder.nameView.setText(file.getName());
        // Clicks report this tag, so it holds the position from the latest bind of this view.
        holder.itemView.setTag(position);
    }

    public PictureHolder createItemHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.wireles_pic_adapter_item, parent, false);
        view.setOnClickListener(this);
        view.setOnLongClickListener(this);
        return new PictureHolder(view);
    }

    @Override
    public void onClick(View v) {
        if (listener != null) {
            // Unboxes the Integer tag set in bindItem.
            listener.onItemClick((int) v.getTag());
        }
    }

    @Override
    public boolean onLongClick(View v) {
        if (listener != null) {
            listener.onItemLongClick((int) v.getTag());
        }
        // The long press is reported as not consumed.
        return false;
    }

    public void setListener(OnPictureClickListener l) {
        listener = l;
    }

    public class PictureHolder extends RecyclerView.ViewHolder {

        private ImageView image;
        private TextView nameView;

        public PictureHolder(View itemView) {
            super(itemView);
            image =itemView.findViewById(R.id.image);
            nameView = itemView.findViewById(R.id.image_name);
        }
    }

    public interface OnPictureClickListener {
        void onItemClick(int position);

        void onItemLongClick(int position);
    }
}
