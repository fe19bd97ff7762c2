/*
 * Wires a UpComputerFragmentPageMain instance to its inflated layout. The constructor looks up
 * each view by resource id and stores it in a field of the fragment. It attaches a debouncing
 * click listener to thirteen buttons, all of which forward to the one onViewClicked method, so
 * that method must tell them apart by the view it receives. The binding keeps its own references
 * to those thirteen views so that unbind() can detach their listeners later. After one unbind()
 * call, the fragment's bound view fields are null.
 */
package com.zalrania.btxthermal.fragment.upcomputer;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.zalrania.btxthermal.R;
import com.zalrania.btxthermal.view.FourDirectView;

/**
 * Binds the views of UpComputerFragmentPageMain to its fields and sends clicks on thirteen buttons
 * to target.onViewClicked. unbind() undoes both.
 */
public class UpComputerFragmentPageMain_ViewBinding implements Unbinder {
  /**
   * Held until unbind(), which reads it to null the fragment's fields; a null value here marks the
   * binding as already cleared.
   */
  private UpComputerFragmentPageMain target;

  /**
   * Each viewXxx field keeps the clickable view found in the constructor, so unbind() can remove
   * its listener without searching the layout again.
   */
  private View viewLaserSave;

  private View viewBlindPixelPicUpload;

  private View viewLogoDownload;

  private View viewLogoSelect;

  private View viewFirmwareDownload;

  private View viewFirmwareSelect;

  private View viewUiDownload;

  private View viewUiSelect;

  private View viewBlindPixelScan;

  private View viewBlindPixelAdd;

  private View viewBlindPixelCancel;

  private View viewBlindPixelSave;

  private View viewBlindPixelClear;

  /**
   * Every id is searched under source. findRequiredView and findRequiredViewAsType throw an
   * IllegalStateException carrying the given description if the id is absent, and castView does
   * the same if the view is not the requested type. The layout must therefore contain all 25 bound
   * ids with matching types, or construction fails.
   */
  public UpComputerFragmentPageMain_ViewBinding(final UpComputerFragmentPageMain target,
      View source) {
    this.target = target;

    // Reused for each clickable view: it is found once as a plain View, cast for the fragment's
    // field, and then kept in the matching viewXxx field for unbind().
    View view;
    target.laserCalibration = Utils.findRequiredViewAsType(source, R.id.laserCalibration, "field 'laserCalibration'", RadioGroup.class);
    target.fourDirectView = Utils.findRequiredViewAsType(source, R.id.fourDirectView, "field 'fourDirectView'", FourDirectView.class);
    // The description names both the field and onViewClicked, so a missing id reports everything
    // that depended on it.
    view = Utils.findRequiredView(source, R.id.laser_save, "field 'laser_save' and method 'onViewClicked'");
    target.laser_save = Utils.castView(view, R.id.laser_save, "field 'laser_save'", Button.class);
    viewLaserSave = view;
    // DebouncingOnClickListener filters rapid repeat clicks before doClick runs. The anonymous
    // class captures the final constructor parameter target, not the field, so only removing the
    // listener in unbind() stops clicks from reaching the fragment.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.blind_pixel_pic_upload, "field 'blindPixelPicUpload' and method 'onViewClicked'");
    target.blindPixelPicUpload = Utils.castView(view, R.id.blind_pixel_pic_upload, "field 'blindPixelPicUpload'", Button.class);
    viewBlindPixelPicUpload = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.logo_download, "field 'logoDownload' and method 'onViewClicked'");
    target.logoDownload = Utils.castView(view, R.id.logo_download, "field 'logoDownload'", Button.class);
    viewLogoDownload = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.logo_select, "field 'logoSelect' and method 'onViewClicked'");
    target.logoSelect = Utils.castView(view, R.id.logo_select, "field 'logoSelect'", Button.class);
    viewLogoSelect = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.firmware_download, "field 'firmware_download' and method 'onViewClicked'");
    target.firmware_download = Utils.castView(view, R.id.firmware_download, "field 'firmware_download'", Button.class);
    viewFirmwareDownload = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.firmware_select, "field 'firmware_select' and method 'onViewClicked'");
    target.firmware_select = Utils.castView(view, R.id.firmware_select, "field 'firmware_select'", Button.class);
    viewFirmwareSelect = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.ui_download, "field 'ui_download' and method 'onViewClicked'");
    target.ui_download = Utils.castView(view, R.id.ui_download, "field 'ui_download'", Button.class);
    viewUiDownload = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.ui_select, "field 'ui_select' and method 'onViewClicked'");
    target.ui_select = Utils.castView(view, R.id.ui_select, "field 'ui_select'", Button.class);
    viewUiSelect = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    // These views are found and type-checked but get no listener, so unbind() only nulls their
    // fields.
    target.radioGroup_reticle = Utils.findRequiredViewAsType(source, R.id.radioGroup_reticle, "field 'radioGroup_reticle'", RadioGroup.class);
    target.selectPathText = Utils.findRequiredViewAsType(source, R.id.selectPathText, "field 'selectPathText'", TextView.class);
    target.sn_text = Utils.findRequiredViewAsType(source, R.id.sn_text, "field 'sn_text'", TextView.class);
    target.pn_text = Utils.findRequiredViewAsType(source, R.id.pn_text, "field 'pn_text'", TextView.class);
    // laser_bar and reticle_bar are bound as plain View, so any view type at these ids is
    // accepted.
    target.laser_bar = Utils.findRequiredView(source, R.id.laser_bar, "field 'laser_bar'");
    target.reticle_with_laser = Utils.findRequiredViewAsType(source, R.id.reticle_with_laser, "field 'reticle_with_laser'", LinearLayout.class);
    target.reticle_bar = Utils.findRequiredView(source, R.id.reticle_bar, "field 'reticle_bar'");
    target.blind_pixel_bar = Utils.findRequiredViewAsType(source, R.id.blind_pixel_bar, "field 'blind_pixel_bar'", LinearLayout.class);
    target.fourDirectViewBlind = Utils.findRequiredViewAsType(source, R.id.fourDirectViewBlind, "field 'fourDirectViewBlind'", FourDirectView.class);
    view = Utils.findRequiredView(source, R.id.blind_pixel_scan, "field 'blindPixelScan' and method 'onViewClicked'");
    target.blindPixelScan = Utils.castView(view, R.id.blind_pixel_scan, "field 'blindPixelScan'", Button.class);
    viewBlindPixelScan = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.blind_pixel_add, "field 'blindPixelAdd' and method 'onViewClicked'");
    target.blindPixelAdd = Utils.castView(view, R.id.blind_pixel_add, "field 'blindPixelAdd'", Button.class);
    viewBlindPixelAdd = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.blind_pixel_cancel, "field 'blindPixelCancel' and method 'onViewClicked'");
    target.blindPixelCancel = Utils.castView(view, R.id.blind_pixel_cancel, "field 'blindPixelCancel'", Button.class);
    viewBlindPixelCancel = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.blind_pixel_save, "field 'blindPixelSave' and method 'onViewClicked'");
    target.blindPixelSave = Utils.castView(view, R.id.blind_pixel_save, "field 'blindPixelSave'", Button.class);
    viewBlindPixelSave = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.blind_pixel_clear, "field 'blindPixelClear' and method 'onViewClicked'");
    target.blindPixelClear = Utils.castView(view, R.id.blind_pixel_clear, "field 'blindPixelClear'", Button.class);
    viewBlindPixelClear = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    target.blind_pixel_calibration = Utils.findRequiredViewAsType(source, R.id.blind_pixel_calibration, "field 'blind_pixel_calibration'", RadioGroup.class);
  }

  /**
   * Clears all 25 of the fragment's view fields, then detaches and drops the thirteen click
   * listeners.
   */
  @Override
  public void unbind() {
    UpComputerFragmentPageMain target = this.target;
    // Reading and nulling target first makes a second unbind() fail here, before it could reach
    // setOnClickListener on viewXxx fields that the first call already set to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.laserCalibration = null;
    target.fourDirectView = null;
    target.laser_save = null;
    target.blindPixelPicUpload = null;
    target.logoDownload = null;
    target.logoSelect = null;
    target.firmware_download = null;
    target.firmware_select = null;
    target.ui_download = null;
    target.ui_select = null;
    target.radioGroup_reticle = null;
    target.selectPathText = null;
    target.sn_text = null;
    target.pn_text = null;
    target.laser_bar = null;
    target.reticle_with_laser = null;
    target.reticle_bar = null;
    target.blind_pixel_bar = null;
    target.fourDirectViewBlind = null;
    target.blindPixelScan = null;
    target.blindPixelAdd = null;
    target.blindPixelCancel = null;
    target.blindPixelSave = null;
    target.blindPixelClear = null;
    target.blind_pixel_calibration = null;

    // Removing each listener stops clicks that arrive after unbind() from reaching the fragment
    // through the captured target parameter.
    viewLaserSave.setOnClickListener(null);
    viewLaserSave = null;
    viewBlindPixelPicUpload.setOnClickListener(null);
    viewBlindPixelPicUpload = null;
    viewLogoDownload.setOnClickListener(null);
    viewLogoDownload = null;
    viewLogoSelect.setOnClickListener(null);
    viewLogoSelect = null;
    viewFirmwareDownload.setOnClickListener(null);
    viewFirmwareDownload = null;
    viewFirmwareSelect.setOnClickListener(null);
    viewFirmwareSelect = null;
    viewUiDownload.setOnClickListener(null);
    viewUiDownload = null;
    viewUiSelect.setOnClickListener(null);
    viewUiSelect = null;
    viewBlindPixelScan.setOnClickListener(null);
    viewBlindPixelScan = null;
    viewBlindPixelAdd.setOnClickListener(null);
    viewBlindPixelAdd = null;
    viewBlindPixelCancel.setOnClickListener(null);
    viewBlindPixelCancel = null;
    viewBlindPixelSave.setOnClickListener(null);
    viewBlindPixelSave = null;
    viewBlindPixelClear.setOnClickListener(null);
    viewBlindPixelClear = null;
  }
}
