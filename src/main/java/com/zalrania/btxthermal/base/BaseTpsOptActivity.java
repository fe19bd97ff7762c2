/*
 * Base activity for screens that exchange data with a device over a TransparentServiceConnector,
 * with an optional left drawer and toolbar. onCreate picks the layout by useDrawer and takes the
 * subclass callback from createCallback. It then adds the subclass content below the bars, binds
 * views and opens the connector with connectListener. That listener updates the status text, tip
 * dialogs, busy bar and reconnect snackbar, then forwards each event to the callback when one
 * exists. A progress overlay is inflated on first use from a ViewStub, and the progress methods
 * switch to the UI thread when called from elsewhere.
 */
package com.zalrania.btxthermal.base;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.Snackbar;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.blankj.utilcode.util.ConvertUtils;
import com.blankj.utilcode.util.ThreadUtils;
import com.zalrania.btxthermal.R;
import com.zalrania.btxthermal.protocol.ResponseCommand;
import com.zalrania.btxthermal.util.CommonUtils;
import com.zalrania.btxthermal.util.Logger;
import com.zalrania.btxthermal.view.WaveProgress;
import com.telvobex.TransparentServiceConnector;
import com.telvobex.comm.ComCallback;

/**
 * 描述：带抽屉布局的 Tps Activity 基类
 */


public abstract class BaseTpsOptActivity extends BaseActivity {


    /**
     * Created in onCreate and closed in onDestroy; null before onCreate.
     */
    public TransparentServiceConnector connection;


    /** android.support/v4.widget.DrawerLayout */
    protected DrawerLayout drawerLayout;

    /** content */
    protected FrameLayout rootView;
    protected View contentView;


    // 是否使用抽屉布局，默认使用抽屉样式
    protected boolean useDrawer = true;

    /**
     * Set true by onComOpened and false by onComClosed.
     */
    protected boolean connected = false;

    /** 蓝牙连接状态 */
    protected TextView deviceStatus;


    // ----------------------------------------------检测进度显示和蓝牙数据传输可视化组件----------------------------------------------


    /** 蓝牙可视化组件 */
    @BindView(R.id.bt_busy_bar)
    protected View bt_busy_bar;
    ColorDrawable busyBackground = new ColorDrawable(Color.RED);
    ColorDrawable idleBackground = new ColorDrawable(Color.GREEN);
    /**
     * Tracks the red state so repeated data events don't reset the same background.
     */
    boolean busyBarHighlighted = false;


    /**
     * A Handler built without a looper uses the creating thread's looper, here the UI thread; any
     * message turns the busy bar back to green.
     */
    private Handler busyHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            bt_busy_bar.setBackground(idleBackground);
            busyBarHighlighted = false;
        }
    };

    // 进度显示
    @BindView(R.id.viewstub_progress_hint)
    ViewStub viewstub_progress_hint;
    /**
     * The progress views stay null until initProgressViews inflates the stub.
     */
    WaveProgress progressBar;
    TextView progressHintText;
    LinearLayout progressHint;


    // -------------------------------------------------------------------------------------------------------------------

    // -------------------------------------------------另一个可视化组件--------------------------------------------------
    // 使用 viewstub 添加
    LinearLayout toolBar;
    /**
     * Only set when useDrawer is true, from the inflated toolbar stub.
     */
    ImageButton menuButton;
    // -----------------------------------------------------------------------------------------------------------------


    private ProgressDialog connectingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // useDrawer is read here, so a subclass must change it before this point, for example in a
        // field initializer.
        if (useDrawer) {
            setContentView(R.layout.activity_tps_connect_drawner);
        } else {
            setContentView(R.layout.activity_tps_connect);
        }

        // The callback is assigned before the connector exists, so events forwarded by
        // connectListener can reach it.
        callback = createCallback();

        initLayout();

        // Binding comes after the layout and the toolbar stub are in place; bt_busy_bar is needed
        // on the next line.
        ButterKnife.bind(this);


        bringBusyBarToFront();

        connection = new TransparentServiceConnector(connectListener);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The home button opens the left drawer, as menuButton does.
                drawerLayout.openDrawer(Gravity.LEFT);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    protected void onStop() {
        super.onStop();
    }


    @Override
    protected void onDestroy() {
        // The connector is closed before the superclass teardown.
        connection.close();
        super.onDestroy();
    }

    // 根据 useDrawer 装载布局
    private void initLayout() {
        rootView = findViewById(R.id.rootView);
        // Inflated without a parent and added to rootView below, so its layout params come from
        // rootView, a FrameLayout, whose params are MarginLayoutParams as the later cast needs.
        contentView = LayoutInflater.from(this).inflate(getLayoutId(), null);

        if (useDrawer) {
            drawerLayout = findViewById(R.id.drawnerLayout);

            ViewStub vs = findViewById(R.id.vs_tool_bar);
            // Inflating the stub adds the toolbar, status text and menu button, which are looked
            // up right after.
            vs.inflate();

            toolBar = findViewById(R.id.tool_bar);
            deviceStatus = findViewById(R.id.device_status);
            menuButton = findViewById(R.id.toolbar_menu);
            // 点击 menuButton 打开抽屉

            menuButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    drawerLayout.openDrawer(Gravity.LEFT);
                }
            });
        }
        rootView.addView(contentView);
        // 动态计算内容区域的上边距
        contentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener removes itself on the first pass; left in place, each later layout
                // would add the bar heights to the margin again.
                contentView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) contentView.getLayoutParams();
                if (useDrawer) {
                    // Example: topMargin 0, a 112 px toolbar, an 8 px busy bar and 2 dp as 6 px on
                    // a 3x screen give a top margin of 126 px.
                    layoutParams.topMargin = layoutParams.topMargin + toolBar.getHeight() + bt_busy_bar.getHeight() + ConvertUtils.dp2px(2.0F);
                    // 关于抽屉的状态栏填充
                    RecyclerView leftList = findViewById(R.id.main_left_rv);
                    ViewGroup.MarginLayoutParams ll = (ViewGroup.MarginLayoutParams) leftList.getLayoutParams();
                    // The drawer list starts below the status bar by using its height as the top
                    // margin.
                    ll.topMargin = CommonUtils.getStatusBarHeight(BaseTpsOptActivity.this);
                    leftList.setLayoutParams(ll);

                    contentView.setLayoutParams(layoutParams);
                } else {
                    // Without the toolbar, only the busy bar and the 2 dp gap are reserved.
                    layoutParams.topMargin = layoutParams.topMargin + bt_busy_bar.getHeight() + ConvertUtils.dp2px(2.0F);
                    contentView.setLayoutParams(layoutParams);
                }
            }
        });
    }

    // 蓝牙连接状态回调
    protected ComCallback connectListener = new ComCallback.ComCallbackAdapter() {


        @Override
        public void onComClosed() {
            connected = false;
            // The connecting dialog is created on demand, so this call may build it just to check
            // isShowing.
            if (getConnectingDialog().isShowing()) {
                getConnectingDialog().dismiss();
            }
            // Dialog and status updates go through runOnUiThread, which runs them at once when
            // already on the UI thread and posts them otherwise.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    CommonUtils.showTipDialog(BaseTpsOptActivity.this, getString(R.string.device_not_connected));
                    setStatusText(getString(R.string.device_not_connected));
                }
            });
            if (callback != null) {
                callback.onComClosed();
            }
            // The reconnect prompt is skipped when showSnackbar is false.
            showReconnectSnackbar();
        }

        @Override
        public void onDataStarted() {
            // Each data event keeps the bar red and restarts a 300 ms timer; events at 0, 100 and
            // 250 ms leave it red until 550 ms, when the handler turns it green.
            if (!busyBarHighlighted) {
                bt_busy_bar.setBackground(busyBackground);
                busyBarHighlighted = true;
            }
            // Removing the pending message first means only the latest event's timer fires.
            busyHandler.removeMessages(0);
            busyHandler.sendEmptyMessageDelayed(0, 300);
        }


        @Override
        public void onServiceConnected() {
            // The service is bound but the device link may not be open yet, in which case the
            // status shows disconnected; an open link shows connected.
            if (!connection.service.isComOpened())
                setStatusText(getString(R.string.device_not_connected));
            else
                setStatusText(getString(R.string.bt_device_connected));
            if (callback != null) {
                callback.onServiceConnected();
            }
        }


        @Override
        public void onPacket(ResponseCommand packet) {
            if (callback != null) {
                callback.onPacket(packet);
            }
        }


        @Override
        public void onSendResult(boolean didCommandSended) {
            Logger.log(TAG, "didCommandSended:" + didCommandSended);
            // A failed send shows a long toast; the result is forwarded either way.
            if (!didCommandSended) {
                Toast.makeText(getApplicationContext(),
                        getString(R.string.data_send_fail), Toast.LENGTH_LONG).show();
            }
            if (callback != null)
                callback.onSendResult(didCommandSended);
        }


        @Override
        public void onParamsReceived() {
            // Routed to the overridable onParamsReceived of this activity rather than to callback.
            BaseTpsOptActivity.this.onParamsReceived();
        }

        @Override
        public void onComOpened() {

            connected = true;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    CommonUtils.showTipDialog(BaseTpsOptActivity.this, getString(R.string.bt_device_connected));
                    setStatusText(getString(R.string.bt_device_connected));
                }
            });
            if (callback != null) {
                callback.onComOpened();
            }

        }
    };


    // -----------------------------------------------------------------抽象方法-----------------------------------------------------------------------

    // 获取用户自定义的 contentView
    protected abstract int getLayoutId();

    // 获取用户实现的蓝牙回调方法
    protected abstract ComCallback createCallback();

    /**
     * Called when the service has detected the connected device's parameters.
     */
    public void onParamsReceived() {
    }

    /**
     * Set from createCallback in onCreate; each forward checks it, so a subclass may return null
     * to receive no events.
     */
    protected ComCallback callback;


// ------------------------------------------------------------------进度控制---------------------------------------------------------------------


    public void setProgressMax(final int max) {
        // On the UI thread the work runs directly, otherwise it is posted with runOnUiThread; max
        // goes to the WaveProgress.
        if (ThreadUtils.isMainThread()) {
            initProgressViews();
            progressBar.setMax(max);
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    initProgressViews();
                    progressBar.setMax(max);
                }
            });
        }
    }


    private void initProgressViews() {
        // A ViewStub can be inflated only once, so the reference is dropped after the first
        // inflation and later calls do nothing.
        if (viewstub_progress_hint != null) {
            viewstub_progress_hint.inflate();
            progressBar = findViewById(R.id.progressBar);
            progressHintText = findViewById(R.id.progress_hint_text);
            progressHint = findViewById(R.id.progress_hint);
            viewstub_progress_hint = null;
        }
    }


    /**
     * Returns false until the overlay has been inflated.
     */
    public boolean isProgressShowing() {
        if (progressHint != null)
            return progressHint.getVisibility() == View.VISIBLE;
        return false;
    }


    public void setProgressVisible(final boolean visible) {
        if (ThreadUtils.isMainThread()) {
            initProgressViews();
            // Showing also brings the overlay to the front of its parent; hiding uses INVISIBLE,
            // which keeps its space in the layout.
            if (visible) {
                progressHint.setVisibility(View.VISIBLE);
                progressHint.bringToFront();
            } else {
                progressHint.setVisibility(View.INVISIBLE);
            }
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    initProgressViews();
                    if (visible) {
                        progressHint.setVisibility(View.VISIBLE);
                        progressHint.bringToFront();
                    } else {
                        progressHint.setVisibility(View.INVISIBLE);
                    }
                }
            });
        }
    }


    /**
     * Does not inflate the overlay, so setProgressMax or setProgressVisible must have run first,
     * or these fields are still null.
     */
    public void setProgress(final int progress, final String hint) {
        if (ThreadUtils.isMainThread()) {
            progressHintText.setText(hint);
            progressBar.setProgress(progress);
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressHintText.setText(hint);
                    progressBar.setProgress(progress);
                }
            });
        }
    }


    // 获取连接等待对话框
    protected ProgressDialog getConnectingDialog() {
        // Built once and reused; touches outside it don't cancel it.
        if (connectingDialog != null) {
            return connectingDialog;
        } else {
            connectingDialog = new ProgressDialog(this);
            connectingDialog.setCanceledOnTouchOutside(false);
            connectingDialog.setMessage("Connecting...");
            return connectingDialog;
        }
    }


    // -----------------------------------------------------------------蓝牙状态显示-----------------------------------------------------------------------

    public void setStatusText(String status) {
        // deviceStatus only exists in the drawer layout, so without it the call does nothing.
        if (deviceStatus != null) {
            // Each update replays the view_to_down animation on the status text.
            Animation animation = AnimationUtils.loadAnimation(this, R.anim.view_to_down);
            deviceStatus.setText(status);
            deviceStatus.startAnimation(animation);
            deviceStatus.bringToFront();
        }
    }


    public void bringBusyBarToFront() {
        bt_busy_bar.bringToFront();
    }

    // -----------------------------------------------------------Snackbar：device 断开连接消息友好提示---------------------------------------------------

    protected boolean showSnackbar = true;


    public void showReconnectSnackbar() {
        // showSnackbar lets a subclass turn the disconnect prompt off.
        if (!showSnackbar) return;
        // LENGTH_INDEFINITE keeps the prompt up until the reconnect action or a swipe dismisses
        // it.
        final Snackbar snackbar = Snackbar.make(contentView, getString(R.string.device_not_connected), Snackbar.LENGTH_INDEFINITE);
        snackbar.setAction(getString(R.string.reconnect), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reconnect asks the service's facade to open the link again and closes the
                // prompt.
                connection.service.getFacade().open();
                snackbar.dismiss();
            }
        });
        View snackbarView = snackbar.getView();
        int height = CommonUtils.getNavigationBarHeight(this);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) snackbarView.getLayoutParams();
        // The bottom margin equals the navigation bar height, so the prompt sits above it.
        params.bottomMargin = height;
        // 在 snackbar 上左划或右划时关闭提示
        snackbarView.setOnTouchListener(new View.OnTouchListener() {

            // Fields of the listener object hold the down position until the matching up event.
            float downX, downY, upX, upY;
            float swipeDistance = ConvertUtils.dp2px(30.0F);

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    downX = event.getX();
                    downY = event.getY();
                }
                boolean swiped = false;
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    upX = event.getX();
                    upY = event.getY();
                    // Only horizontal travel counts: with 30 dp as 90 px, down at x 200 and up at
                    // x 100 gives 100 > 90 and dismisses; either direction works.
                    if (downX - upX > swipeDistance) {
                        swiped = true;
                    } else if (upX - downX > swipeDistance) {
                        swiped = true;
                    }
                }
                if (swiped) {
                    snackbar.dismiss();
                }
                // Returning true only for a swipe leaves other touches to the snackbar's own
                // handling.
                return swiped;
            }
        });
        snackbar.show();
    }


}
