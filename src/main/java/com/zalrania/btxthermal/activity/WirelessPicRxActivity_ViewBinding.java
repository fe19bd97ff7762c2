/*
 * Binds the activity's views and click handlers. The constructor looks up each required view by id
 * and writes it into the activity's fields, and both buttons forward clicks to onViewClicked
 * through a debouncing listener. unbind reverses this by clearing the fields and listeners, and it
 * works only once; a second call throws. The base binding is bound first and unbound last.
 */
package com.zalrania.btxthermal.activity;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.github.chrisbanes.photoview.PhotoView;
import com.zalrania.btxthermal.R;
import com.zalrania.btxthermal.base.BaseTpsOptActivity_ViewBinding;

public class WirelessPicRxActivity_ViewBinding extends BaseTpsOptActivity_ViewBinding {
	private WirelessPicRxActivity target;
	/**
	 * Kept only so unbind can detach the click listener.
	 */
	private View takePicView; // R.id.takePic
	private View localPicView; // R.id.localPic

	public WirelessPicRxActivity_ViewBinding(WirelessPicRxActivity target, View source) {
		super(target, source);
		this.target = target;

		// Required lookups throw when the id is absent or the view has a different type; the
		// quoted text names the field in that error.
		target.photoView = Utils.findRequiredViewAsType(source, R.id.photo_view, "field 'photoView'", PhotoView.class);
		target.flContent = Utils.findRequiredViewAsType(source, R.id.fl_content, "field 'flContent'", RelativeLayout.class);
		// The description names both the field and the handler, because a failure here breaks
		// both.
		View button = Utils.findRequiredView(source, R.id.takePic, "field 'takePic' and method 'onViewClicked'");
		target.takePic = Utils.castView(button, R.id.takePic, "field 'takePic'", Button.class);
		takePicView = button;
		// The debouncing listener drops clicks that arrive too soon after another one.
		button.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View view) {
				target.onViewClicked(view);
			}
		});

		button = Utils.findRequiredView(source, R.id.localPic, "field 'localPic' and method 'onViewClicked'");
		target.localPic = Utils.castView(button, R.id.localPic, "field 'localPic'", Button.class);
		localPicView = button;
		button.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View view) {
				target.onViewClicked(view);
			}
		});

		target.recyclerView = Utils.findRequiredViewAsType(source, R.id.recyclerView, "field 'recyclerView'", RecyclerView.class);
		target.photo_title = Utils.findRequiredViewAsType(source, R.id.photo_title, "field 'photo_title'", TextView.class);
	}

	@Override
	public void unbind() {
		WirelessPicRxActivity target = this.target;
		// target is nulled below, so a second unbind fails here instead of touching cleared
		// fields.
		if (target == null)
			throw new IllegalStateException("Bindings already cleared.");
		this.target = null;

		target.photoView = null;
		target.flContent = null;
		target.takePic = null;
		target.localPic = null;
		target.recyclerView = null;
		target.photo_title = null;

		// Detaching the listeners stops the views from calling into an unbound activity.
		takePicView.setOnClickListener(null);
		takePicView = null;
		localPicView.setOnClickListener(null);
		localPicView = null;

		super.unbind();
	}
}
