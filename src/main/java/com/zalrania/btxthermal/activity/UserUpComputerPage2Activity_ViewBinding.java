/*
 * Binds the views of UserUpComputerPage2Activity's layout to that activity's fields and sends
 * clicks on nine buttons to its one onViewClicked method, using ButterKnife's binding helpers. The
 * constructor first lets the base binding bind inherited views. It then looks up each required
 * view by resource id and casts it to the field's type, and a missing or mistyped view fails there
 * with an exception naming the field. The views that get click listeners are also kept in this
 * binding's own fields so that unbind can detach those listeners later. unbind undoes all of this:
 * it nulls the activity's fields, removes the listeners and then hands off to the base binding,
 * and it may run only once per binding.
 */
package com.zalrania.btxthermal.activity;

import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.zalrania.btxthermal.R;
import com.zalrania.btxthermal.base.BaseTpsOptActivity_ViewBinding;
import com.zalrania.btxthermal.view.FourDirectView;
import com.zalrania.btxthermal.view.SelectedImageView;

public class UserUpComputerPage2Activity_ViewBinding extends BaseTpsOptActivity_ViewBinding {
    /**
     * The activity whose fields are filled in; it also serves as the bound flag, since unbind sets
     * it to null and refuses to run when it already is.
     */
    private UserUpComputerPage2Activity target;

    /**
     * Each of the View fields below holds the uncast view a click listener was attached to, kept
     * only so unbind can remove that listener; the activity's own fields are nulled separately.
     */
    private View blindPixelAddView;

    private View blindPixelCancelView;

    private View blindPixelSaveView;

    private View blindPixelClearView;

    private View blindPixelDownloadView;

    private View adjustView;

    private View pictureView;

    private View dataView;

    private View saveView;

    public UserUpComputerPage2Activity_ViewBinding(final UserUpComputerPage2Activity target, View source) {
        // The base binding runs first, so inherited views are bound before this subclass's own
        // views.
        super(target, source);
        this.target = target;
        // findRequiredViewAsType looks up the id under source and casts it, throwing with the
        // quoted description if the view is absent or the cast fails; the description is used only
        // for that message.
        target.blindPixelPic = Utils.findRequiredViewAsType(source, R.id.blind_pixel_pic, "field 'blindPixelPic'", SelectedImageView.class);
        target.blindPixelPicDetail = Utils.findRequiredViewAsType(source, R.id.blind_pixel_pic_detail, "field 'blindPixelPicDetail'", ImageView.class);
        target.blind_pixel_text_listview = Utils.findRequiredViewAsType(source, R.id.blind_pixel_text_listview, "field 'blind_pixel_text_listview'", ListView.class);
        target.blindPixelCoordinate = Utils.findRequiredViewAsType(source, R.id.blind_pixel_coordinate, "field 'blindPixelCoordinate'", TextView.class);
        target.origin_value = Utils.findRequiredViewAsType(source, R.id.origin_value, "field 'origin_value'", TextView.class);
        // For clickable views the lookup and the cast are split, because the uncast view is needed
        // both to store in blindPixelAddView and to attach the listener.
        View view = Utils.findRequiredView(source, R.id.blind_pixel_add, "field 'blindPixelAdd' and method 'onViewClicked'");
        target.blindPixelAdd = Utils.castView(view, R.id.blind_pixel_add, "field 'blindPixelAdd'", Button.class);
        this.blindPixelAddView = view;
        // DebouncingOnClickListener drops a click that arrives while another click is still being
        // handled and otherwise calls doClick; every button here forwards to the same
        // onViewClicked, which has to tell the buttons apart by the clicked view.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clicked) {
                target.onViewClicked(clicked);
            }
        });
        // The local view variable is reused for each button; it is overwritten only after the
        // previous view has been saved in its own field.
        view = Utils.findRequiredView(source, R.id.blind_pixel_cancel, "field 'blindPixelCancel' and method 'onViewClicked'");
        target.blindPixelCancel = Utils.castView(view, R.id.blind_pixel_cancel, "field 'blindPixelCancel'", Button.class);
        this.blindPixelCancelView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clicked) {
                target.onViewClicked(clicked);
            }
        });
        view = Utils.findRequiredView(source, R.id.blind_pixel_save, "field 'blindPixelSave' and method 'onViewClicked'");
        target.blindPixelSave = Utils.castView(view, R.id.blind_pixel_save, "field 'blindPixelSave'", Button.class);
        this.blindPixelSaveView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clicked) {
                target.onViewClicked(clicked);
            }
        });
        view = Utils.findRequiredView(source, R.id.blind_pixel_clear, "field 'blindPixelClear' and method 'onViewClicked'");
        target.blindPixelClear = Utils.castView(view, R.id.blind_pixel_clear, "field 'blindPixelClear'", Button.class);
        this.blindPixelClearView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clicked) {
                target.onViewClicked(clicked);
            }
        });
        view = Utils.findRequiredView(source, R.id.blind_pixel_download, "field 'blind_pixel_download' and method 'onViewClicked'");
        target.blind_pixel_download = Utils.castView(view, R.id.blind_pixel_download, "field 'blind_pixel_download'", Button.class);
        this.blindPixelDownloadView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clicked) {
                target.onViewClicked(clicked);
            }
        });
        // fourDirectView gets no click listener, so no saved view is kept for it.
        target.fourDirectView = Utils.findRequiredViewAsType(source, R.id.fourDirectView, "field 'fourDirectView'", FourDirectView.class);
        view = Utils.findRequiredView(source, R.id.adjust, "field 'adjust' and method 'onViewClicked'");
        target.adjust = Utils.castView(view, R.id.adjust, "field 'adjust'", Button.class);
        this.adjustView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clicked) {
                target.onViewClicked(clicked);
            }
        });
        view = Utils.findRequiredView(source, R.id.picture, "field 'picture' and method 'onViewClicked'");
        target.picture = Utils.castView(view, R.id.picture, "field 'picture'", Button.class);
        this.pictureView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clicked) {
                target.onViewClicked(clicked);
            }
        });
        view = Utils.findRequiredView(source, R.id.data, "field 'data' and method 'onViewClicked'");
        target.data = Utils.castView(view, R.id.data, "field 'data'", Button.class);
        this.dataView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clicked) {
                target.onViewClicked(clicked);
            }
        });
        view = Utils.findRequiredView(source, R.id.save, "field 'save' and method 'onViewClicked'");
        target.save = Utils.castView(view, R.id.save, "field 'save'", Button.class);
        this.saveView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clicked) {
                target.onViewClicked(clicked);
            }
        });
        // The remaining views are plain lookups with no listeners and no saved views.
        target.blindPixelCoordinateText = Utils.findRequiredViewAsType(source, R.id.blind_pixel_coordinate_text, "field 'blindPixelCoordinateText'", TextView.class);
        target.look_panel = Utils.findRequiredViewAsType(source, R.id.look_panel, "field 'look_panel'", FrameLayout.class);
        target.look_panel_pic = Utils.findRequiredViewAsType(source, R.id.look_panel_pic, "field 'look_panel_pic'", FrameLayout.class);
    }

    @Override
    public void unbind() {
        // Copying target into a local before the null check lets the activity's fields still be
        // cleared after the binding itself is marked as unbound.
        UserUpComputerPage2Activity userUpComputerPage2Activity = this.target;
        // A second call lands here because the first one set target to null; for example, calling
        // unbind() twice throws on the second call.
        if (userUpComputerPage2Activity == null)
            throw new IllegalStateException("Bindings already cleared.");
        this.target = null;
        // Drops the activity's references to every bound view, including the clickable ones that
        // are also held below.
        userUpComputerPage2Activity.blindPixelPic = null;
        userUpComputerPage2Activity.blindPixelPicDetail = null;
        userUpComputerPage2Activity.blind_pixel_text_listview = null;
        userUpComputerPage2Activity.blindPixelCoordinate = null;
        userUpComputerPage2Activity.origin_value = null;
        userUpComputerPage2Activity.blindPixelAdd = null;
        userUpComputerPage2Activity.blindPixelCancel = null;
        userUpComputerPage2Activity.blindPixelSave = null;
        userUpComputerPage2Activity.blindPixelClear = null;
        userUpComputerPage2Activity.blind_pixel_download = null;
        userUpComputerPage2Activity.fourDirectView = null;
        userUpComputerPage2Activity.adjust = null;
        userUpComputerPage2Activity.picture = null;
        userUpComputerPage2Activity.data = null;
        userUpComputerPage2Activity.save = null;
        userUpComputerPage2Activity.blindPixelCoordinateText = null;
        userUpComputerPage2Activity.look_panel = null;
        userUpComputerPage2Activity.look_panel_pic = null;
        // Each anonymous listener captured the final target parameter, so a listener left in place
        // would keep the activity reachable from its view; removing it breaks that link.
        this.blindPixelAddView.setOnClickListener(null);
        this.blindPixelAddView = null;
        this.blindPixelCancelView.setOnClickListener(null);
        this.blindPixelCancelView = null;
        this.blindPixelSaveView.setOnClickListener(null);
        this.blindPixelSaveView = null;
        this.blindPixelClearView.setOnClickListener(null);
        this.blindPixelClearView = null;
        this.blindPixelDownloadView.setOnClickListener(null);
        this.blindPixelDownloadView = null;
        this.adjustView.setOnClickListener(null);
        this.adjustView = null;
        this.pictureView.setOnClickListener(null);
        this.pictureView = null;
        this.dataView.setOnClickListener(null);
        this.dataView = null;
        this.saveView.setOnClickListener(null);
        this.saveView = null;
        // The base binding is released last, the reverse of the constructor, which bound it first.
        super.unbind();
    }
}
