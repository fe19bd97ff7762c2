/*
 * Layout that inflates a given resource into itself and adds itself to an activity's content
 * frame, placed just past the frame's left edge. create must be used rather than the constructor,
 * since attachToContent needs the activity and content view that create stores.
 */
package com.zalrania.btxthermal.view;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalrania.btxthermal.util.CommonUtils;

public class ActivityOverlay extends RelativeLayout {

    private Activity activity;
    private Context mContext;
    private View contentView;

    public ActivityOverlay(Context context) {
        super(context);
    }

    public static ActivityOverlay create(Activity activity, int resId) {
        ActivityOverlay result = new ActivityOverlay(activity);
        result.mContext = activity;
        // With a non-null root, inflate attaches the layout to the overlay and returns the overlay
        // itself, so contentView is this view.
        result.contentView = LayoutInflater.from(activity).inflate(resId, result);
        result.activity = activity;
        return result;
    }

    public void attachToContent() {


        ViewGroup rootView = activity.findViewById(android.R.id.content);

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT);


        // place the overlay just left of the visible area
        contentView.measure(0, 0);
        // measure(0, 0) measures without limits, so a measured width of 300 px gives a left margin
        // of -300 and the overlay starts wholly off screen.
        lp.leftMargin = -contentView.getMeasuredWidth();


        TextView titleView = activity.findViewById(android.R.id.title);

        if (titleView != null) {
            //actionbar 存在
            lp.topMargin = CommonUtils.getStatusBarHeight(mContext);
        }
        // The top margin ends at the status bar height whether or not a title view was found.
        lp.topMargin = CommonUtils.getStatusBarHeight(mContext);


        rootView.addView(this, lp);
    }
}
