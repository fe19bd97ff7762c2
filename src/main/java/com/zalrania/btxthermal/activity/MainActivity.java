/*
 * Main screen: shows the connection status from the bound service, offers a slide-out left menu
 * and a bottom dock, and sets up two buttons from the saved device list. Opening the menu sets the
 * content frame's scroll x to minus the menu width, which shifts the content right to uncover the
 * menu; closing it scrolls back to 0. Every menu scroll is driven by a Scroller whose offset is
 * applied on each frame of menuAnimator, whether openMenu, closeMenu or a released drag started
 * it. Status is refreshed on resume and from the service callbacks, and saved devices are read off
 * the main thread once in onCreate.
 */
package com.zalrania.btxthermal.activity;

import android.animation.ValueAnimator;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatDelegate;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Scroller;
import android.widget.TextView;

import butterknife.BindView;

import com.blankj.utilcode.util.ConvertUtils;
import com.zalrania.appupdate.ToastUpdateCallback;
import com.zalrania.appupdate.UpdateChecker;
import com.zalrania.btxthermal.R;
import com.zalrania.btxthermal.adapter.DrawerAdapter;
import com.zalrania.btxthermal.base.BaseParamsActivity;
import com.zalrania.btxthermal.base.DeviceConfig;
import com.zalrania.btxthermal.cache.DeviceDatabase;
import com.zalrania.btxthermal.dialog.LanguagePickerDialog;
import com.zalrania.btxthermal.model.DeviceInfo;
import com.zalrania.btxthermal.util.AppPreferences;
import com.zalrania.btxthermal.view.ActivityOverlay;
import com.zalrania.btxthermal.view.MenuRecycleView;
import com.telvobex.TransparentServiceConnector;
import com.telvobex.comm.ComCallback;

import java.util.List;

public class MainActivity extends BaseParamsActivity implements ValueAnimator.AnimatorUpdateListener {

    /**
     * Used only as a frame clock: its 0 to 100 values are ignored, and each update just advances
     * the Scroller.
     */
    ValueAnimator menuAnimator = ValueAnimator.ofInt(0, 100);
    int animDuration = 300;
    boolean menuOpen = false;
    boolean portrait = false;

    /**
     * The touchDown values follow the finger for step-by-step drag scrolling; the touchStart
     * values keep the press position for the open and dock decisions on release.
     */
    float touchDownX = 0;
    float touchDownY = 0;
    float touchStartX = 0;
    float touchStartY = 0;

    ActivityOverlay leftMenu;
    FrameLayout contentFrame;

    Scroller scroller;
    ImageView headerImage;
    ListView menuListView;

    /**
     * Scroll x the content returns to when a drag does not open the menu; the shown code only ever
     * sets it to 0.
     */
    int startX = 0;
    @BindView(R.id.button1)
    Button button1;
    @BindView(R.id.button2)
    Button button2;

    @BindView(R.id.main_bottom_rv)
    MenuRecycleView main_bottom_rv;

    @BindView(R.id.port_status)
    TextView portStatus;
    @BindView(R.id.port_mac)
    TextView port_mac;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_main;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // useDrawer is set before super.onCreate runs.
        useDrawer = false;
        TransparentServiceConnector.startService(this);
        super.onCreate(savedInstanceState);

        // portrait stays false in landscape and for an undefined orientation; only
        // ORIENTATION_PORTRAIT sets it, and it decides whether the menu gets a header.
        int orientation = getResources().getConfiguration().orientation;
        if (orientation != Configuration.ORIENTATION_LANDSCAPE) {
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                portrait = true;
            }
        }
        initMenu();
        setBackPressExit(true);
        loadDevices();
    }


    private void initMenu() {

        leftMenu = ActivityOverlay.create(this, R.layout.activity_main_menu);
        leftMenu.attachToContent();
        menuListView = leftMenu.findViewById(R.id.id_lv_left_menu);
        contentFrame = findViewById(android.R.id.content);
        scroller = new Scroller(this);
        menuAnimator.addUpdateListener(this);
        menuAnimator.setDuration(animDuration);

        headerImage = (ImageView) LayoutInflater.from(this).inflate(R.layout.nav_header_main, menuListView, false);
        // The header is added only in portrait, which shifts every menu position by one; the click
        // handler undoes that shift.
        if (portrait) {
            menuListView.addHeaderView(headerImage);
        }
        menuListView.setAdapter(new DrawerAdapter(this));
        menuListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (portrait) {
                    position--;//如果有头像,前面就会多一项，所以需要恢复成原来的
                }
                // With the header present, tapping it yields position -1 after the shift, which
                // matches no case and does nothing. Cases 0 to 4 are language, day/night toggle,
                // update check, help, and stopping the service and exiting.
                switch (position) {
                    case 0:
                        LanguagePickerDialog languagePickerDialog = new LanguagePickerDialog();
                        languagePickerDialog.show(getSupportFragmentManager(), "language");
                        break;
                    case 1:
                        int uiMode = getResources().getConfiguration().uiMode;
                        // The mode is flipped, the new state is saved, and recreate applies it.
                        boolean night = (uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
                        getDelegate().setLocalNightMode(night ? AppCompatDelegate.MODE_NIGHT_NO : AppCompatDelegate.MODE_NIGHT_YES);
                        AppPreferences.setNightMode(!night);
                        recreate();
                        break;
                    case 2:
                        // Checks a fixed version-manifest address for an app update and reports
                        // the outcome through ToastUpdateCallback.
                        UpdateChecker.init(getApplication(), false, true);
                        UpdateChecker.check("https://update-server.example/device/master/update/ble20181211/version.json", new ToastUpdateCallback());
                        break;
                    case 3:
                        Intent intentHelp = new Intent();
                        intentHelp.setClass(MainActivity.this, HelpActivity.class);
                        startActivity(intentHelp);
                        break;
                    case 4:
                        TransparentServiceConnector.stopService(MainActivity.this);
                        finish();
                        break;
                }
            }
        });
    }

    @Override
    protected void onResume() {
        // Status is refreshed before super.onResume. refreshStatus returns early while the service
        // is unbound, and onServiceConnected refreshes again once binding completes.
        refreshStatus();
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected ComCallback createCallback() {
        // Service bound, port opened and port closed each trigger a full status refresh, so the
        // labels follow the connection without polling.
        return new ComCallback.ComCallbackAdapter() {
            @Override
            public void onServiceConnected() {
                refreshStatus();
            }

            @Override
            public void onComOpened() {
                refreshStatus();
            }

            @Override
            public void onComClosed() {
                refreshStatus();
            }
        };
    }


    /**
     * Reads everything from connection.service, so it does nothing until the service is bound. The
     * header image changes only in portrait, where the header exists, and only for two known
     * device type strings; any other type keeps the previous image.
     */
    public void refreshStatus() {
        if (!connection.isBound()) {
            return;
        }
        DeviceConfig config = connection.service.getDevice();
        if (null != config && portrait) {
            if ("Xmini".equals(config.deviceType)) {
                headerImage.setImageResource(R.mipmap.xmini);
            } else if ("Xclip".equals(config.deviceType)) {
                headerImage.setImageResource(R.mipmap.xclip);
            }
        }
        if (connection.service.isComOpened()) {
            portStatus.setText(getResources().getString(R.string.bt_device_connected));
            port_mac.setText(connection.service.facade.getAddress());
        } else {
            portStatus.setText(getResources().getString(R.string.device_not_connected));
            port_mac.setText("");
        }
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // MENU toggles the menu. BACK closes an open menu and is consumed; otherwise it falls
        // through to the base handling that setBackPressExit configured.
        if (KeyEvent.KEYCODE_MENU == keyCode) {
            if (menuOpen) {
                closeMenu();
            } else {
                openMenu();
            }
            return true;
        }

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (menuOpen) {
                closeMenu();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchDownX = event.getX();
                touchDownY = event.getY();
                touchStartX = touchDownX;
                touchStartY = event.getY(); //记录开始触摸的location
                break;
            // Only moves that are mainly horizontal scroll the content, by the distance since the
            // last applied step. When a move is mainly vertical, the reference point is not
            // updated, so that distance carries into the next comparison.
            case MotionEvent.ACTION_MOVE:
                float curX = event.getX();
                float curY = event.getY();
                float dx = touchDownX - curX;
                float dy = touchDownY - curY;
                if (Math.abs(dx) > Math.abs(dy)) {
                    touchDownX = curX;
                    touchDownY = curY;
                    // A step that would go past the fully open position is skipped, but touchDownX
                    // has already moved, so the step is lost rather than clamped. With a 300 px
                    // menu at scroll -280, a 30 px rightward step (dx -30) would reach -310 and is
                    // dropped.
                    if (contentFrame.getScrollX() + dx < -leftMenu.getWidth()) {
                        break;//防止画面滚动到这个范围之外
                    }
                    contentFrame.scrollBy((int) dx, 0);
                }

                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                float curX2 = event.getX();
                // Release or cancel opens the menu when the finger ends more than a third of the
                // menu width to the right of where it went down, for example more than 100 px for
                // a 300 px menu. Otherwise the content glides back to startX over the Scroller's
                // default duration and the menu counts as closed.
                if (curX2 > touchStartX && (curX2 - touchStartX > (leftMenu.getWidth() / 3))) {
                    //滑动超过1/3宽度则算打开
                    openMenu();
                } else {
                    scroller.startScroll(contentFrame.getScrollX(), 0, startX - contentFrame.getScrollX(), 0);
                    menuAnimator.start();
                    menuOpen = false;
                }
                if (!menuOpen) {
                    //菜单合上的时候，根据移动情况判断是否展开Dock
                    if ((event.getY() - touchStartY) < -ConvertUtils.dp2px(50)) {
                        //向上滑超过50 dp
                        main_bottom_rv.showFullMenu();
                    }
                    if ((event.getY() - touchStartY) > ConvertUtils.dp2px(50)) {
                        //向下滑超过50 dp
                        main_bottom_rv.hideMenuPart();
                    }
                }
                touchStartX = 0;
                touchDownX = 0;
                touchDownY = 0;
                touchStartY = 0;
                startX = 0;
                break;
        }
        return true;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        // computeScrollOffset returns false once the Scroller has finished, so later animator
        // frames leave the scroll untouched.
        if (scroller.computeScrollOffset()) {
            contentFrame.scrollTo(scroller.getCurrX(), scroller.getCurrY());
        }
    }

    private void openMenu() {
        // Scrolls by the distance still missing to minus the menu width: from scroll -100 with a
        // 300 px menu it moves -200 and ends at -300.
        scroller.startScroll(contentFrame.getScrollX(), 0, -leftMenu.getWidth() - contentFrame.getScrollX(), 0, animDuration);
        menuAnimator.start();
        menuOpen = true;
    }

    private void closeMenu() {
        // Scrolls by minus the current offset, so the content ends at 0 wherever a drag left it.
        scroller.startScroll(contentFrame.getScrollX(), 0, -contentFrame.getScrollX(), 0, animDuration);
        menuAnimator.start();
        menuOpen = false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Shows the parameter dialog only after a successful return from a screen started with
        // request code 1 or 2; openDeviceList uses code 1.
        if (resultCode == RESULT_OK && (requestCode == 1 || requestCode == 2)) {
            showParamsDialog();
        }
    }

    private void loadDevices() {
        // The database read runs in doInBackground on a worker thread, and the buttons are set in
        // onPostExecute on the main thread. With no saved devices, button1 opens the scan list;
        // otherwise it opens MyDeviceActivity. In both cases button2 stops the
        // TransparentServiceConnector service and finishes.
        new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] objects) {
                return queryDevices(objects);
            }

            @Override
            protected void onPostExecute(Object list) {
                showDevices((List<DeviceInfo>) list);
            }

            protected List<DeviceInfo> queryDevices(Object... params) {
                return DeviceDatabase.getInstance().loadAll();
            }

            protected void showDevices(List<DeviceInfo> devices) {
                if (devices.size() == 0) {//暂时没有保存的设备
                    button1.setBackgroundColor(getResources().getColor(R.color.colorAccent));
                    button1.setText(R.string.select_device);
                    button1.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            openDeviceList();
                        }
                    });
                    button2.setText(R.string.exit);
                    button2.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            TransparentServiceConnector.stopService(MainActivity.this);
                            finish();
                        }
                    });
                } else {
                    button1.setBackgroundColor(getResources().getColor(R.color.colorAccent));
                    button1.setText(R.string.my_device);
                    button1.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent();
                            intent.setClass(MainActivity.this, MyDeviceActivity.class);
                            startActivity(intent);
                        }
                    });
                    button2.setText(R.string.exit);
                    button2.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            TransparentServiceConnector.stopService(MainActivity.this);
                            finish();
                        }
                    });
                }
            }
        }.execute(new Object());
    }


    public void openDeviceList() {
        Intent intent = new Intent();
        intent.setClass(MainActivity.this, BleConnectActivity.class);
        // Request code 1 is what onActivityResult checks before showing the parameter dialog.
        startActivityForResult(intent, 1);
    }


}
