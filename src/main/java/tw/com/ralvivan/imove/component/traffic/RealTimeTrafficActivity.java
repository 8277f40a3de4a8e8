/*
 * Drives a live freeway traffic screen with four menu tabs, each tied to a flipper slot: a speed
 * grid that opens route lists for one freeway (0), a map (1), area traffic events (2) and
 * bookmarked cameras (3). Picking a freeway runs a background task that fetches its routes with
 * bounded retries. It then builds a head row and speed rows into a scrollable list, and a polling
 * thread re-fetches the nearest route every eight seconds and scrolls to it through a UI handler.
 * An intent can instead name a freeway, route and direction, which loads all freeways, then that
 * freeway's routes, and opens the matching route's first camera. Shared fields such as
 * runFreeWayId, runFreeWayRouteId, curr_route_id and the static dialog_loading flag carry state
 * between these steps.
 */
package tw.com.ralvivan.imove.component.traffic;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Stack;

import org.apache.http.message.BasicNameValuePair;

import tw.com.ralvivan.imove.IMoveApplication;
import tw.com.ralvivan.imove.R;
import tw.com.ralvivan.imove.common.APIUtils;
import tw.com.ralvivan.imove.common.GsonObjectLoader;
import tw.com.ralvivan.imove.component.CustomDialog;
import tw.com.ralvivan.imove.component.IDismissDialog;
import tw.com.ralvivan.imove.component.ProgressDialogHandler;
import tw.com.ralvivan.imove.model.AllFreeways;
import tw.com.ralvivan.imove.model.Camera;
import tw.com.ralvivan.imove.model.Event;
import tw.com.ralvivan.imove.model.Freeway;
import tw.com.ralvivan.imove.model.FreewayRoute;
import tw.com.ralvivan.imove.model.FreewayRoutes;
import tw.com.ralvivan.imove.model.Name;
import tw.com.ralvivan.imove.modulemenu.ModuleFunction;
import tw.com.ralvivan.imove.widget.CustomButton;
import tw.com.ralvivan.imove.widget.MapItemizedOverlay;
import tw.com.ralvivan.imove.widget.PopupDialog;

/**
 * Beyond the screen logic, it closes its own loading dialog for IDismissDialog callers and maps
 * map-marker clicks back to rows of the traffic panel.
 */
public class RealTimeTrafficActivity extends RealTimeTrafficActivityUiHelper implements IDismissDialog,
        GoogleMap.OnMarkerClickListener {
    private final static String TAG = "RealTimeTrafficActivity";

    /**
     * Static, so every instance shares one loading dialog; showLoadingDialog replaces it and
     * dismissDialog closes it only if it is showing.
     */
    private static ProgressDialog mProgressDialog;
    /**
     * Static guard set while a camera popup is being opened. It blocks a second open until a
     * dismiss listener, the web-format path or setFinishLoading clears it.
     */
    private static boolean dialog_loading = false;

    private Context mContext;
    /**
     * Unit text from the last loaded route data; loadFreewayItemList sets it before any row is
     * built, and addItemView writes it onto each speed row.
     */
    private String speedUnit = "";
    private String[] aryTraffic = null;
    private String[] arySpeedOff = null;
    private String[] arySpeedOn = null;

    private List<Event> event_list;
    private List<Camera> camera_list;
    private List<BasicNameValuePair> http_params;

    /**
     * Row and head-row sizes chosen from screen height in init; they must exist before addItemView
     * and addHeadView run.
     */
    private LinearLayout.LayoutParams lp;
    private LinearLayout.LayoutParams head_lp;

    private BookmarkCameraListAdapter bookmarkCameraListAdapter;

    private FreewayImageAdapter freewayImageAdapter;

    /**
     * Created in init; every inflate call in this class needs it set first.
     */
    private LayoutInflater inflater;
    private Handler cameraDialogHandler;
    /**
     * Camera popup currently held, if any; openCemera's dismiss listener clears it, and
     * LoadFreeWayDetailByIdTask dismisses it before showing a new route page.
     */
    private CustomDialog mCameraDialog;

    private LinearLayout single_lv;
    private LinearLayout cameraListLayout;
    private LinearLayout mFreewayInfoListLayout;
    private LinearLayout mTrafficInfoLayout;
    private RelativeLayout mFreewaySpeedListLayout;
    private RelativeLayout mFreewaySpeedGridLayout;
    private GridView mFreewayGrid;
    private View item;
    private LinearLayout itemListLayout;
    private ScrollView freeway_scroll_sv;
    /**
     * Set from intent extras in setSpeedGridData and onNewIntent, and reset to false once the
     * matching action has started, so a later intent without the extra does not repeat it.
     */
    private boolean IS_FROM_IMOVECSC_FREEWAY = false;

    private boolean IS_FROM_IMOVECSC_TRAFFIC_SPEED = false;

    /**
     * Main-thread handler. Scroll and arrow updates are posted through it because
     * scrollToCurrentByFreeWayRouteId is also called from the polling thread.
     */
    private Handler uiHandler = new Handler();

    /**
     * Target freeway, route and direction for the current list. The polling thread and
     * LoadFreeWayDetailByIdTask read runFreeWayId, and loadFreewayItemList matches and rewrites
     * runFreeWayRouteId.
     */
    private String runFreeWayId = "";
    private String runFreeWayRouteId = "";
    private String runDirection = "";

    /**
     * Nearest route id from the latest load or poll; written on the polling thread and read in
     * onWindowFocusChanged to re-scroll the list.
     */
    private String curr_route_id;
    /**
     * Name of the area last picked in the info list; EmptyViewHandler puts it in front of the
     * window title.
     */
    public String mSelectedCounty;

    // 时时更新最近路段标识
    private NearFreeWayIdBackround nearFreeWayIdBackround;

    // progressBar显示进度
    private ProgressDialog allFeewayDialog;
    /**
     * All freeways from LoadFeeWayItemsTask; LoadFreeWayDetailByIdTask searches it for
     * runFreeWayId to style the freeway badge.
     */
    private List<Freeway> feewayList;

    @Override
    public void dismissDialog() {
        if ((null != mProgressDialog) && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    /**
     * Posts to the UI thread so it can be called from any thread; the context must be an Activity
     * because of the cast. The dialog cannot be cancelled by back or an outside touch, so it stays
     * up until dismissDialog runs.
     */
    public void showLoadingDialog(final Context context) {

        ((Activity) context).runOnUiThread(new Runnable() {
            public void run() {
                Log.e(TAG,
                        "showLoadingDialog");
                mProgressDialog = new ProgressDialog(context);
                mProgressDialog.setTitle(context.getResources()
                        .getString(R.string.loadingTitle));
                mProgressDialog.setMessage(context.getResources()
                        .getString(R.string.loadingContent));
                mProgressDialog.setCanceledOnTouchOutside(false);
                mProgressDialog.setCancelable(false);
                mProgressDialog.show();

            }
        });

    }

    /**
     * Exposes the freeway id that the polling thread and the detail task send to the server.
     */
    public String getRunFreeWayId() {

        return runFreeWayId;

    }

    /**
     * Re-reads both flags from the new intent. When both are true the traffic-speed flag wins: it
     * opens the second menu tab and clicks the speed control. Otherwise the freeway flag runs the
     * intent-driven load.
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.i("NewIntent", "----------------------onNewIntent"
                + IS_FROM_IMOVECSC_TRAFFIC_SPEED);

        IS_FROM_IMOVECSC_TRAFFIC_SPEED = intent.getBooleanExtra(
                "fromImoveCscTrafficSpeed", false);
        IS_FROM_IMOVECSC_FREEWAY = intent.getBooleanExtra(
                "fromImoveCscFreeway", false);
            Log.w("test", "IS_FROM_IMOVECSC_TRAFFIC_SPEED===:"
                    + IS_FROM_IMOVECSC_TRAFFIC_SPEED);
            Log.w("test", "IS_FROM_IMOVECSC_FREEWAY===:" + IS_FROM_IMOVECSC_FREEWAY);


        if (IS_FROM_IMOVECSC_TRAFFIC_SPEED) {

            mButtonMenuSecond.performClick();
            IS_FROM_IMOVECSC_TRAFFIC_SPEED = false;
            // Cleared before the click, so the click's handler runs with it already false.
            DISPLAY_TRAFFIC = false;
            speed.performClick();

        } else if (IS_FROM_IMOVECSC_FREEWAY) {

            runCSCCommand(intent);
            IS_FROM_IMOVECSC_FREEWAY = false;

        }
    }

    /**
     * Stops any polling first so it cannot scroll the old list while the new freeway loads. Then
     * it copies freeway, route and direction from the extras and starts the two-step load, all
     * freeways then the chosen freeway's routes. Polling is not restarted on this path.
     */
    private void runCSCCommand(Intent intent) {

        if (nearFreeWayIdBackround != null) {
            nearFreeWayIdBackround.stopThread();
        }

        runFreeWayId = intent.getStringExtra("runFreeWayId");
        runFreeWayRouteId = intent.getStringExtra("runFreeWayRouteId");
        runDirection = intent.getStringExtra("runDirection");

        new LoadFeeWayItemsTask().execute();

    }

    /**
     * init must run first because it creates the inflater and layout params the later steps use.
     * setMyCameraData builds cameraListLayout before setupFlipper adds it at slot 3.
     * setSpeedGridData runs last because it may act on the intent by clicking menu buttons that
     * setupMenu has labelled.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init();
        setupMenu();
        setMyCameraData();
        setupFlipper();
        setupMapView();
        mMapView.setOnMarkerClickListener(this);
        setupPanel();
        initHandler();
        setInfoListData();
        setSpeedGridData();
        // Closes a dialog held by ModuleFunction once setup is complete.
        ModuleFunction.dismissDialog();
    }

    @Override
    protected void onRestart() {
        Log.i("test", "----------------------RealTimeTrafficActivity====onRestart");
        super.onRestart();
    }

    /**
     * Unlike onNewIntent, the freeway flag is checked before the traffic-speed flag here. The
     * speed grid is built and placed at flipper slot 0 only when neither flag is set.
     */
    private void setSpeedGridData() {
        IS_FROM_IMOVECSC_FREEWAY = getIntent().getBooleanExtra(
                "fromImoveCscFreeway", false);
        IS_FROM_IMOVECSC_TRAFFIC_SPEED = getIntent().getBooleanExtra(
                "fromImoveCscTrafficSpeed", false);
        if (IS_FROM_IMOVECSC_FREEWAY) {
            runCSCCommand(getIntent());
            IS_FROM_IMOVECSC_FREEWAY = false;
        } else if (IS_FROM_IMOVECSC_TRAFFIC_SPEED) {
            mButtonMenuSecond.performClick();
            IS_FROM_IMOVECSC_TRAFFIC_SPEED = false;
            DISPLAY_TRAFFIC = false;
            speed.performClick();
        } else {

            mFreewaySpeedGridLayout = (RelativeLayout) inflater.inflate(
                    R.layout.freeway_speed_gridview_layout, null);
            mFreewayGrid = (GridView) mFreewaySpeedGridLayout
                    .findViewById(R.id.freeway_speed_gridview);

            freewayImageAdapter = new FreewayImageAdapter(this);

            mFreewayGrid.setAdapter(freewayImageAdapter);
            freewayImageAdapter.loadItems();
            // A grid tap clears any route target so no camera opens, restarts polling, takes the
            // freeway id from the tapped tile's tag and loads its routes. The tile view is passed
            // to the task so renderView can copy its badge label, colour and background.
            mFreewayGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {
                    runFreeWayRouteId = "";
                    startNearRouteService();
                    runFreeWayId = (String) view.getTag(R.id.freeway_id);
                    new LoadItemsTask().execute(view);
                }
            });
            addViewToFlipper(mFreewaySpeedGridLayout, 0);
        }
    }

    /**
     * Dismisses the dialogs held by both adapters, stops polling and closes the all-freeways
     * dialog, so none of them outlive the window.
     */
    @Override
    protected void onDestroy() {
        Log.i("test", "----------------------RealTimeTrafficActivity===onDestroy");
        if (bookmarkCameraListAdapter != null) {
            bookmarkCameraListAdapter.dissMissDialog();
        }

        if (freewayImageAdapter != null) {
            freewayImageAdapter.dissMissDialog();
        }

        super.onDestroy();

        // The polling runnable is an inner class holding the activity; stopping it lets the loop
        // end after its current request and sleep.
        if (nearFreeWayIdBackround != null) {
            nearFreeWayIdBackround.stopThread();
        }

        if (allFeewayDialog != null) {
            allFeewayDialog.dismiss();
        }

    }

    /**
     * Each call stops the previous runnable, if any, and starts a fresh thread on a new one.
     */
    private void startNearRouteService() {
        if (nearFreeWayIdBackround == null) {

            nearFreeWayIdBackround = new NearFreeWayIdBackround();
        } else {
            nearFreeWayIdBackround.stopThread();
            nearFreeWayIdBackround = new NearFreeWayIdBackround();
        }

        // Threads are not kept. Each runnable has its own isRunning flag, so stopping an old
        // runnable never stops the new one.
        Thread t = new Thread(nearFreeWayIdBackround);
        t.start();
        Log.i("NearService", "--ServiceStart");

    }

    /**
     * Polling loop that asks the server for the freeway's routes with location parameters and
     * scrolls the list to the nearest route. It repeats until stopThread clears isRunning.
     */
    private class NearFreeWayIdBackround implements Runnable {
        /**
         * Volatile so a stop issued on the UI thread is seen by the loop at its next check.
         */
        private volatile boolean isRunning = true;
        /**
         * Counts loop passes; it is only logged.
         */
        private int id = 0;

        @Override
        public void run() {
            Log.i("NearService", "isRunning===============================================" + isRunning);
            while (isRunning) {
                Log.i("NearService", "===============================================" + id);
                // Parameters are rebuilt on each pass, so the current location and the current
                // runFreeWayId are sent every time.
                List<BasicNameValuePair> http_params = APIUtils
                        .setupAPIParamsWithLocation(RealTimeTrafficActivity.this);
                http_params.add(new BasicNameValuePair("id", runFreeWayId));
                http_params.add(new BasicNameValuePair("new", "true"));

                int mRetry = 0;
                FreewayRoutes object = null;

                // Up to max_retry_number attempts per pass. If that resource were 3 and the first
                // two loads returned null, the third would be the last try.
                while ((object == null)
                        && (mRetry < getResources().getInteger(
                        R.integer.max_retry_number))) {
                    object = GsonObjectLoader.loadObject(FreewayRoutes.class,
                            "GetFreewayRoutes", http_params);
                    mRetry++;
                }

                // A null result or an error status leaves curr_route_id and the scroll position
                // unchanged for this pass.
                if ((object != null) && (!object.getStatus().equals("error"))) {
                    curr_route_id = object.getNearRouteId();
                    scrollToCurrentByFreeWayRouteId(curr_route_id);

                }

                try {
                    // Eight-second pause between polls; an interrupt is printed and the loop goes
                    // on while isRunning is still true.
                    Thread.sleep(8000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                id++;

            }

        }

        /**
         * Only clears the flag; a pass already in progress finishes its request and sleep before
         * the loop exits.
         */
        public void stopThread() {
            Log.i("NearService", "StopService==========");
            isRunning = false;
        }

    }

    /**
     * Builds a fresh route page for the grid path: title from the route name, badge from the
     * tapped tile's tags, rows from route_data. It then shows the page at slot 0 with a pushed
     * title. freeway_scroll_sv and itemListLayout are replaced, so later scrolls act on this page.
     */
    private void renderView(FreewayRoutes route_data, View view) {
        mFreewaySpeedListLayout = (RelativeLayout) inflater.inflate(
                R.layout.freeway_speed_list_layout, null);

        TextView update_time_txt = (TextView) mFreewaySpeedListLayout
                .findViewById(R.id.text_freeway_update_time);
        update_time_txt.setText(route_data.getName());

        TextView freeway_icon_tv = (TextView) mFreewaySpeedListLayout
                .findViewById(R.id.freeway_icon_btn);
        freeway_scroll_sv = (ScrollView) mFreewaySpeedListLayout
                .findViewById(R.id.freeway_scroll_sv);

        // The tile must carry btn_label, btn_text_color and btn_background tags, or these casts
        // fail.
        freeway_icon_tv.setText((String) view.getTag(R.id.btn_label));
        freeway_icon_tv.setTextColor((Integer) view
                .getTag(R.id.btn_text_color));
        freeway_icon_tv.setBackgroundResource((Integer) view
                .getTag(R.id.btn_background));

        itemListLayout = (LinearLayout) mFreewaySpeedListLayout
                .findViewById(R.id.traffic_freeway_item_list);
        Log.i("Camera",
                "=====================================loadFreewayItemList1111");
        loadFreewayItemList(itemListLayout, route_data);

        addViewAndDisplay(mFreewaySpeedListLayout, 0);
        pushWindowTitle(getString(R.string.freeWaySpeedInfo), 0);
        dismissDialog();
    }

    /**
     * Opens a popup for one camera unless dialog_loading is already set. Web-format cameras still
     * get a dialog object, but it is not shown here.
     */
    private void openCemera(Camera ca) {
        Log.i("Camera",
                "=====================================openCemera");
        if (!dialog_loading) {

            dialog_loading = true;
            String Url = ca.getUrl();
            Log.i("cameraBtnClickListener", "CameraUrl=" + Url);
            if (Url != null) {
                mCameraDialog = PopupDialog.createTrafficCameraDialog(
                        mContext, ca.getUrl(), ca.getId(), ca.getLocation(),
                        ca.getFormat(), !ca.getIsMyCamera().equals("false"));
                if (mCameraDialog != null) {

                    // Dismissal drops the held dialog and clears both flags so another camera can
                    // open.
                    mCameraDialog
                            .setOnDismissListener(new DialogInterface.OnDismissListener() {

                                @Override
                                public void onDismiss(
                                        DialogInterface dialog) {
                                    mCameraDialog = null;
                                    IS_DISPLAY_CAMERA = false;
                                    dialog_loading = false;
                                }
                            });
                    if ((!mCameraDialog.isShowing())
                            && (!ca.getFormat().equalsIgnoreCase(
                            "web"))) {
                        IS_DISPLAY_CAMERA = true;
                        mCameraDialog.show();
                    }
                    if (ca.getFormat().equalsIgnoreCase("web")) {
                        dialog_loading = false;
                    }
                }
            }

            // Runs on every path through the guarded block, so the flag is clear again when this
            // method returns.
            IS_DISPLAY_CAMERA = true;
            dialog_loading = false;

        }

    }

    /**
     * Public entry for starting a route load from a tile view; it needs the same tags as a grid
     * tap.
     */
    public void runLoadItemsTask(View view) {
        new LoadItemsTask().execute(view);
    }

    /**
     * Builds the area list at flipper slot 2. Picking an area builds an event list whose adapter
     * reports through a ProgressDialogHandler and an EmptyViewHandler. EmptyViewHandler then shows
     * that list, a no-events page or an updating page.
     */
    private void setInfoListData() {
        mFreewayInfoListLayout = (LinearLayout) inflater.inflate(
                R.layout.box_list_layout, null);
        ListView mFreewayInfoList = (ListView) mFreewayInfoListLayout
                .findViewById(R.id.box_list_listview);
        mFreewayInfoList.setScrollingCacheEnabled(false);
        FreewayInfoAreaListAdapter adapter = new FreewayInfoAreaListAdapter(
                this);
        mFreewayInfoList.setAdapter(adapter);
        adapter.loadItems();
        mFreewayInfoList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                mTrafficInfoLayout = (LinearLayout) inflater.inflate(
                        R.layout.box_list_layout, null);
                ListView lv = (ListView) mTrafficInfoLayout
                        .findViewById(R.id.box_list_listview);
                lv.setScrollingCacheEnabled(false);
                FreewayInfoEventListAdapter adapter = new FreewayInfoEventListAdapter(
                        RealTimeTrafficActivity.this);
                lv.setAdapter(adapter);
                ProgressDialogHandler handler = new ProgressDialogHandler();
                EmptyViewHandler emptyHandler = new EmptyViewHandler();
                handler.setContext(RealTimeTrafficActivity.this);
                adapter.setHandler(handler, emptyHandler);
                // The area id comes from the tapped row's item_id tag.
                adapter.loadItems((String) view.getTag(R.id.item_id));

                // Each event row carries place, type, description and update-time tags, which fill
                // a popup with its own close button.
                lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent,
                                            View view, int position, long id) {
                        // Any exception while building or showing the popup, such as a missing tag
                        // or close button, is caught and printed, so the list stays usable.
                        try {
                            final Dialog dialog = PopupDialog
                                    .createTrafficEventDialog(
                                            RealTimeTrafficActivity.this,
                                            (String) view
                                                    .getTag(R.id.event_place),
                                            (String) view
                                                    .getTag(R.id.event_type),
                                            (String) view
                                                    .getTag(R.id.event_desc),
                                            (String) view
                                                    .getTag(R.id.event_updatetime));
                            dialog.show();

                            Button btnClose = (Button) dialog
                                    .findViewById(R.id.traffic_dialog_close_btn);

                            btnClose.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog.dismiss();
                                }
                            });

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                });
                // Set on every pick; the adapter's item at this position must be a Name, or the
                // cast fails.
                mSelectedCounty = ((Name) mFreewayInfoList.getAdapter()
                        .getItem(position)).getName();
            }
        });
        addViewToFlipper(mFreewayInfoListLayout, 2);
    }

    /**
     * Builds the bookmarked-camera list; tapping a row opens that camera's popup from the row's
     * tags, guarded by dialog_loading.
     */
    private void setMyCameraData() {
        cameraListLayout = (LinearLayout) inflater.inflate(
                R.layout.box_list_layout, null);
        ListView cameraList = (ListView) cameraListLayout
                .findViewById(R.id.box_list_listview);
        bookmarkCameraListAdapter = new BookmarkCameraListAdapter(this);
        cameraList.setAdapter(bookmarkCameraListAdapter);
        bookmarkCameraListAdapter.loadItems();
        cameraList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    final int position, long id) {
                if (!dialog_loading) {
                    dialog_loading = true;
                    mCameraItem = bookmarkCameraListAdapter.getItem(position);
                    mCameraDialog = PopupDialog.createTrafficCameraDialog(
                            RealTimeTrafficActivity.this,
                            (String) view.getTag(R.id.camera_url),
                            (String) view.getTag(R.id.camera_id),
                            (String) view.getTag(R.id.camera_title),
                            (String) view.getTag(R.id.camera_format),
                            (Boolean) view.getTag(R.id.camera_collected));
                    // The close button clears IS_DISPLAY_CAMERA before dismissing, so the dismiss
                    // listener then runs as well.
                    Button btnClose = (Button) mCameraDialog
                            .findViewById(R.id.real_time_traffic_dialog_close_btn);
                    btnClose.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            IS_DISPLAY_CAMERA = false;
                            mCameraDialog.dismiss();
                        }
                    });
                    // On dismiss, a camera whose dialog no longer reports it as collected is
                    // removed from the list at the position captured when the row was tapped.
                    mCameraDialog
                            .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    dialog_loading = false;
                                    if (mCameraDialog.isCollected()) {
                                        Log.w(TAG, "is collected");
                                    } else {
                                        Log.w(TAG, "not collected");
                                        bookmarkCameraListAdapter.remove(position);
                                    }
                                    Log.w(TAG, "dialog dismiss");
                                }
                            });
                    // Web-format cameras skip show() and release the guard at once; other formats
                    // keep the guard until the dialog is dismissed.
                    if ((!mCameraDialog.isShowing())
                            && (!((String) view.getTag(R.id.camera_format))
                            .equalsIgnoreCase("web"))) {
                        mCameraDialog.show();
                    }
                    if (((String) view.getTag(R.id.camera_format))
                            .equalsIgnoreCase("web")) {
                        dialog_loading = false;
                    }
                    IS_DISPLAY_CAMERA = true;
                }
            }
        });
    }

    /**
     * Sizes rows by screen height in pixels. For a 1280 px tall screen, 1280 is below 1440 but at
     * least 1080. Rows are then 1080 by 306 with an 18 px upward overlap, and the head row is 1080
     * by 226 with a 78 px negative bottom margin.
     */
    private void init() {
        Display display = getWindowManager().getDefaultDisplay();
        int screenHeight = display.getHeight();
        inflater = LayoutInflater.from(this);
        mContext = this;

        // Negative margins make neighbouring rows overlap by that many pixels.
        if (screenHeight >= 1440) {

            lp = new LinearLayout.LayoutParams(1440, 396);
            lp.setMargins(0, -18, 0, 0);

            int diff = 316;
            head_lp = new LinearLayout.LayoutParams(1440, diff);
            head_lp.setMargins(0, 0, 0, -130);

        } else if (screenHeight >= 1080) {

            lp = new LinearLayout.LayoutParams(1080, 306);
            lp.setMargins(0, -18, 0, 0);

            int diff = 226;
            head_lp = new LinearLayout.LayoutParams(1080, diff);
            head_lp.setMargins(0, 0, 0, -78);

        } else if (screenHeight >= 720) {

            lp = new LinearLayout.LayoutParams(720, 226);
            lp.setMargins(0, -33, 0, 0);

            int diff = 120;
            head_lp = new LinearLayout.LayoutParams(720, diff);
            head_lp.setMargins(0, 0, 0, 0);

        } else {

            lp = new LinearLayout.LayoutParams(540, 170);
            lp.setMargins(0, -25, 0, 0);

            int diff = 90;
            head_lp = new LinearLayout.LayoutParams(540, diff);
            head_lp.setMargins(0, 0, 0, 0);
        }

        event_list = Collections.emptyList();
        camera_list = Collections.emptyList();
        // Loaded once here from resources.
        arySpeedOff = getResources().getStringArray(R.array.traffic_array_off);
        arySpeedOn = getResources().getStringArray(R.array.traffic_array_on);
    }

    /**
     * Labels the four right-menu buttons and seeds title stacks for tabs one and three with their
     * base titles. The back handling never pops below that base entry.
     */
    private void setupMenu() {
        setRightMenuNum(4);
        String strTmp = this.getString(R.string.freeWaySpeed);
        setWindowTitle(strTmp);
        mButtonMenuFirst.setText(strTmp);
        mButtonMenuFirst.setTextOn(strTmp);
        mButtonMenuFirst.setTextOff(strTmp);
        firstWindowTitle = new Stack<>();
        firstWindowTitle.push(this.getString(R.string.freeWaySpeed));
        strTmp = this.getString(R.string.speedInfoAround);
        mButtonMenuSecond.setText(strTmp);
        mButtonMenuSecond.setTextOn(strTmp);
        mButtonMenuSecond.setTextOff(strTmp);
        strTmp = this.getString(R.string.speedInfoForAll);
        mButtonMenuThird.setText(strTmp);
        mButtonMenuThird.setTextOn(strTmp);
        mButtonMenuThird.setTextOff(strTmp);
        thirdWindowTitle = new Stack<>();
        thirdWindowTitle.push(strTmp);
        strTmp = this.getString(R.string.bookmarkCamera);
        mButtonMenuFourth.setText(strTmp);
        mButtonMenuFourth.setTextOn(strTmp);
        mButtonMenuFourth.setTextOff(strTmp);
    }

    /**
     * Slot 1 holds the map set up by the base class, and slot 3 holds the camera list that
     * setMyCameraData built earlier.
     */
    private void setupFlipper() {
        super.setupMapView(1);
        addViewToFlipper(cameraListLayout, 3);

    }

    /**
     * Three overlays keyed by the texts nearpoi, traffic and camera; the last two share the
     * current-position icon.
     */
    private void setupMapView() {
        mPoiOverlay = new MapItemizedOverlay(getResources().getDrawable(
                R.drawable.ic_map_cuisine), this, 0, "nearpoi");
        mTrafficOverlay = new MapItemizedOverlay(getResources().getDrawable(
                R.drawable.ic_map_current_position), this, 0, "traffic");
        mCameraOverlay = new MapItemizedOverlay(getResources().getDrawable(
                R.drawable.ic_map_current_position), this, 0, "camera");
    }

    /**
     * The info button and single list are looked up in mLeftmenu_layout after
     * addDoubleLinearMapPanel has run.
     */
    private void setupPanel() {
        addDoubleLinearMapPanel();
        mTrafficInfoButton = (Button) mLeftmenu_layout
                .findViewById(R.id.left_panel_info_btn);
        single_lv = (LinearLayout) mLeftmenu_layout
                .findViewById(R.id.left_panel_single_list);
        setupTrafficCategoryList(single_lv);
    }

    /**
     * Loads one freeway's routes for a tapped tile while a cancellable progress dialog is shown,
     * then renders the route page.
     */
    private class LoadItemsTask extends AsyncTask<View, Void, View> {
        private ProgressDialog mDialog;
        private FreewayRoutes object;
        /**
         * Set when the progress dialog is cancelled. The request still runs, but onPostExecute
         * then skips all result handling.
         */
        private boolean cancel = false;
        private int mRetry = 0;
        private FreewayRoutes route_data;
        private View mView;

        @Override
        protected void onPreExecute() {
            mDialog = new ProgressDialog(mContext);
            mDialog.setTitle(getResources().getString(R.string.loadingTitle));
            mDialog.setMessage(getResources().getString(R.string.loadingContent));
            mDialog.setCanceledOnTouchOutside(false);
            mDialog.setCancelable(true);
            mDialog.show();

            mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    cancel = true;
                }
            });
        }

        @Override
        protected View doInBackground(View... views) {
            // Only the first view is used; its freeway_id tag is the id sent.
            mView = views[0];
            // Writes the activity's http_params field rather than a local list.
            http_params = APIUtils.setupAPIParamsWithLocation(RealTimeTrafficActivity.this);
            http_params.add(new BasicNameValuePair("id", (String) mView
                    .getTag(R.id.freeway_id)));
            http_params.add(new BasicNameValuePair("new", "true"));
            while ((object == null)
                    && (mRetry < getResources().getInteger(
                    R.integer.max_retry_number))) {
                object = GsonObjectLoader.loadObject(FreewayRoutes.class,
                        "GetFreewayRoutes", http_params);
                mRetry++;
            }
            // route_data stays null unless a non-error response came back, so rendering happens
            // only for good data.
            if ((object != null) && (!object.getStatus().equals("error"))) {
                route_data = object;
            }

            // The view is passed through so onPostExecute can hand it to renderView.
            return mView;
        }

        /**
         * Unless cancelled: no response after all retries shows the retry dialog, an error status
         * shows a toast, and good data renders the page.
         */
        @Override
        protected void onPostExecute(View result) {
            mDialog.dismiss();
            if (cancel == false) {
                if (object == null) {
                    setupNoDataDialog();
                } else if (object.getStatus().equals("error")) {
                    PopupDialog.displayServerErrorToast(mContext);
                }
                if (route_data != null) {
                    renderView(route_data, result);
                }
                dismissDialog();
            }
        }

        /**
         * Full-screen dialog that back cannot close. Retry starts a new task on the same view
         * because an AsyncTask instance runs only once; confirm just closes; the third button is
         * hidden.
         */
        private void setupNoDataDialog() {
            final Dialog dialog = new Dialog(mContext,
                    android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
            dialog.setContentView(R.layout.exit_warning_dialog_layout);
            dialog.setCancelable(false);
            TextView msg = (TextView) dialog
                    .findViewById(R.id.exit_warning_dialog_body_txt);
            msg.setText(R.string.network_error);
            CustomButton retryButton = (CustomButton) dialog
                    .findViewById(R.id.exit_warning_dialog_left_btn);
            retryButton.setText(R.string.ecofootprint_upload_retry);
            retryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new LoadItemsTask().execute(mView);
                    dialog.dismiss();
                }
            });
            CustomButton cancelButton = (CustomButton) dialog
                    .findViewById(R.id.exit_warning_dialog_middle_btn);
            cancelButton.setText(R.string.btnConfirm);
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            CustomButton doneButton = (CustomButton) dialog
                    .findViewById(R.id.exit_warning_dialog_right_btn);
            doneButton.setVisibility(View.GONE);
            dialog.show();
        }
    }

    /**
     * First step of the intent-driven load. It fetches every freeway into feewayList and, unless
     * cancelled, chains LoadFreeWayDetailByIdTask.
     */
    private class LoadFeeWayItemsTask extends
            AsyncTask<Void, Void, List<Freeway>> {
        private AllFreeways object;
        private boolean cancel = false;
        private int mRetry = 0;

        @Override
        protected void onPreExecute() {
            // Kept on the activity rather than the task so onDestroy can dismiss it.
            allFeewayDialog = new ProgressDialog(mContext);
            allFeewayDialog
                    .setTitle(mContext.getResources().getString(R.string.loadingTitle));
            allFeewayDialog.setMessage(mContext.getResources().getString(
                    R.string.loadingContent));
            allFeewayDialog.setCanceledOnTouchOutside(false);
            allFeewayDialog.setCancelable(true);
            allFeewayDialog.show();

            allFeewayDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    cancel = true;
                }
            });
        }

        @Override
        protected List<Freeway> doInBackground(Void... params) {
            // Built without location parameters, unlike the route loads.
            List<BasicNameValuePair> http_params = APIUtils.setupAPIParams(mContext);
            http_params.add(new BasicNameValuePair("sortKey", ""));

            while ((object == null)
                    && (mRetry < mContext.getResources().getInteger(
                    R.integer.max_retry_number))) {
                object = GsonObjectLoader.loadObject(AllFreeways.class,
                        "GetAllFreeways", http_params);
                mRetry++;
            }

            if ((object != null) && (!object.getStatus().equals("error"))) {
                feewayList = object.getFreeways();
            }

            // Returns the activity field, so a list from an earlier successful load is returned
            // when this attempt yields none.
            return feewayList;
        }

        @Override
        protected void onPostExecute(List<Freeway> result) {
            allFeewayDialog.dismiss();
            if (cancel == false) {
                if (object == null) {
                    setupNoDataDialog();
                } else if (object.getStatus().equals("error")) {
                    PopupDialog.displayServerErrorToast(mContext);
                }

                // The detail load is chained only after the freeways loaded, unless the user
                // cancelled.
                if (feewayList != null) {
                    new LoadFreeWayDetailByIdTask().execute();
                }
            }

        }

        /**
         * Same retry dialog as the route task, except retry restarts the all-freeways load.
         */
        private void setupNoDataDialog() {
            final Dialog dialog = new Dialog(mContext,
                    android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
            dialog.setContentView(R.layout.exit_warning_dialog_layout);
            dialog.setCancelable(false);
            TextView msg = (TextView) dialog
                    .findViewById(R.id.exit_warning_dialog_body_txt);
            msg.setText(R.string.network_error);
            CustomButton retryButton = (CustomButton) dialog
                    .findViewById(R.id.exit_warning_dialog_left_btn);
            retryButton.setText(R.string.ecofootprint_upload_retry);
            retryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new LoadFeeWayItemsTask().execute();
                    dialog.dismiss();
                }
            });
            CustomButton cancelButton = (CustomButton) dialog
                    .findViewById(R.id.exit_warning_dialog_middle_btn);
            cancelButton.setText(R.string.btnConfirm);
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            CustomButton doneButton = (CustomButton) dialog
                    .findViewById(R.id.exit_warning_dialog_right_btn);
            doneButton.setVisibility(View.GONE);
            dialog.show();
        }
    }

    /**
     * Second step of the intent-driven load. It fetches routes for runFreeWayId, closes any open
     * camera popup, replaces the route page and styles the badge from the matching entry of
     * feewayList. It runs with no views and always returns null.
     */
    private class LoadFreeWayDetailByIdTask extends
            AsyncTask<View, Void, View> {
        private ProgressDialog mDialog;
        private FreewayRoutes object;
        private boolean cancel = false;
        private int mRetry = 0;
        private FreewayRoutes route_data;

        @Override
        protected void onPreExecute() {
            mDialog = new ProgressDialog(mContext);
            mDialog.setTitle(getResources().getString(R.string.loadingTitle));
            mDialog.setMessage(getResources().getString(R.string.loadingContent));
            mDialog.setCanceledOnTouchOutside(false);
            mDialog.setCancelable(true);
            mDialog.show();

            mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    cancel = true;
                }
            });
        }

        @Override
        protected View doInBackground(View... views) {
            http_params = APIUtils.setupAPIParamsWithLocation(RealTimeTrafficActivity.this);
            // The id comes from runFreeWayId, which runCSCCommand set from the intent.
            http_params.add(new BasicNameValuePair("id", runFreeWayId));

            http_params.add(new BasicNameValuePair("new", "true"));

            while ((object == null)
                    && (mRetry < getResources().getInteger(
                    R.integer.max_retry_number))) {
                object = GsonObjectLoader.loadObject(FreewayRoutes.class,
                        "GetFreewayRoutes", http_params);
                mRetry++;
            }
            if ((object != null) && (!object.getStatus().equals("error"))) {
                route_data = object;
            }

            return null;
        }

        @Override
        protected void onPostExecute(View result) {
            mDialog.dismiss();
            if (cancel == false) {
                if (object == null) {
                    setupNoDataDialog();
                } else if (object.getStatus().equals("error")) {
                    PopupDialog.displayServerErrorToast(mContext);
                }
                if (route_data != null) {
                    // Closes an open camera popup before the page is rebuilt; openUpDownCamera may
                    // open a new one while the rows are built.
                    if (mCameraDialog != null && mCameraDialog.isShowing()) {
                        Log.i("Camera",
                                "=====================================mCameraDialog.isShowing()="
                                        + mCameraDialog.isShowing());
                        mCameraDialog.dismiss();
                    }
                    // Detaches the old page if it is on screen, before its field is replaced.
                    if (mFreewaySpeedListLayout != null
                            && mFreewaySpeedListLayout.isShown()) {
                        ((ViewGroup) mFreewaySpeedListLayout.getParent())
                                .removeView(mFreewaySpeedListLayout);
                    }
                    mFreewaySpeedListLayout = (RelativeLayout) inflater
                            .inflate(R.layout.freeway_speed_list_layout, null);

                    TextView update_time_txt = (TextView) mFreewaySpeedListLayout
                            .findViewById(R.id.text_freeway_update_time);
                    update_time_txt.setText(route_data.getName());
                    // The first freeway whose id equals runFreeWayId sets the badge. Type "1" gets
                    // the plum icon with black text, any other type the shield with white text,
                    // and with no match the badge keeps its layout defaults.
                    for (Freeway fw : feewayList) {
                        if (runFreeWayId.equals(fw.getId())) {
                            String freeway_num_str = fw.getName();

                            boolean freeway_type_bool = fw.getType().equals("1");

                            int freeway_type_ic = freeway_type_bool ? R.drawable.ic_traffic_plum
                                    : R.drawable.ic_traffic_shield;

                            int freeway_type_color = getResources()
                                    .getColor(
                                            freeway_type_bool ? R.color.black
                                                    : R.color.white);
                            TextView freeway_icon_tv = (TextView) mFreewaySpeedListLayout
                                    .findViewById(R.id.freeway_icon_btn);
                            freeway_icon_tv.setText(freeway_num_str);
                            freeway_icon_tv.setTextColor(freeway_type_color);
                            freeway_icon_tv
                                    .setBackgroundResource(freeway_type_ic);
                            break;
                        }

                    }

                    freeway_scroll_sv = (ScrollView) mFreewaySpeedListLayout
                            .findViewById(R.id.freeway_scroll_sv);

                    itemListLayout = (LinearLayout) mFreewaySpeedListLayout
                            .findViewById(R.id.traffic_freeway_item_list);
                    Log.i("Camera",
                            "=====================================loadFreewayItemList2222");
                    loadFreewayItemList(itemListLayout, route_data);

                    addViewAndDisplay(mFreewaySpeedListLayout, 0);
                    pushWindowTitle(getString(R.string.freeWaySpeedInfo), 0);
                }

            }
        }

        /**
         * Same retry dialog again, except retry restarts this detail load.
         */
        private void setupNoDataDialog() {
            final Dialog dialog = new Dialog(mContext,
                    android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
            dialog.setContentView(R.layout.exit_warning_dialog_layout);
            dialog.setCancelable(false);
            TextView msg = (TextView) dialog
                    .findViewById(R.id.exit_warning_dialog_body_txt);
            msg.setText(R.string.network_error);
            CustomButton retryButton = (CustomButton) dialog
                    .findViewById(R.id.exit_warning_dialog_left_btn);
            retryButton.setText(R.string.ecofootprint_upload_retry);
            retryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new LoadFreeWayDetailByIdTask().execute();
                    dialog.dismiss();
                }
            });
            CustomButton cancelButton = (CustomButton) dialog
                    .findViewById(R.id.exit_warning_dialog_middle_btn);
            cancelButton.setText(R.string.btnConfirm);
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            CustomButton doneButton = (CustomButton) dialog
                    .findViewById(R.id.exit_warning_dialog_right_btn);
            doneButton.setVisibility(View.GONE);
            dialog.show();
        }
    }

    /**
     * Fills layput with one view per route: the first as a head row, the rest as speed rows, each
     * tagged with its route id for scrolling. A route whose up or down id equals runFreeWayRouteId
     * triggers a camera open.
     */
    private void loadFreewayItemList(LinearLayout layput,
                                     FreewayRoutes route_data) {
        // Starts empty, so an error status adds no rows.
        List<FreewayRoute> route_list = new ArrayList<FreewayRoute>();
        if ((route_data != null) && (!route_data.getStatus().equals("error"))) {
            route_list = route_data.getRoutes();
            speedUnit = route_data.getSpeedUnit();
        }
        int list_size = route_list.size();

        if (list_size > 0) {
            Log.i("Camera",
                    "=====================================loadFreewayItemList666 size="
                            + list_size);
            Log.i("Camera", "runFreeWayRouteId=" + runFreeWayRouteId
                    + "=============");
            FreewayRoute route = null;
            for (int i2 = 0; i2 < list_size; i2++) {
                route = route_list.get(i2);
                if (i2 == 0) {
                    addHeadView(layput, route);
                } else {
                    addItemView(layput, route);
                }
                // 找到指定路段時開啟對應方向的攝影機
                if (route.getUpRouteId().equals(runFreeWayRouteId)
                        || route.getDownRouteId().equals(runFreeWayRouteId)) {
                    // Stored as the up-side id whichever side matched, so later comparisons use
                    // the up id.
                    runFreeWayRouteId = route.getUpRouteId();
                    Log.i("Camera",
                            "=====================================loadFreewayItemList7777="
                                    + route.getId() + "***" + runFreeWayRouteId);
                    // Direction decides which side's first camera opens.
                    openUpDownCamera(route);
                }

            }
        }
        // Taken from the response whatever the list size, for onWindowFocusChanged to scroll to.
        curr_route_id = route_data.getNearRouteId();
        // A touch on the list stops polling so the list is no longer moved for the user; returning
        // true consumes the touch at this layout.
        layput.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View arg0, MotionEvent arg1) {

                if (nearFreeWayIdBackround != null) {
                    nearFreeWayIdBackround.stopThread();
                }

                return true;
            }
        });
    }

    /**
     * Head row. Screens at least 1080 px tall get the _1920 layout. It shows only the name and
     * camera buttons, with no speeds.
     */
    private void addHeadView(LinearLayout layout, FreewayRoute route) {
        Display display = getWindowManager().getDefaultDisplay();
        int screenHeight = display.getHeight();
        Log.w("test2", screenHeight + "------------screenHeight");

        if (screenHeight >= 1080) {
            item = inflater.inflate(R.layout.freeway_speed_list_head_1920,
                    null);
        } else {
            item = inflater.inflate(R.layout.freeway_speed_list_head, null);
        }
        item.setLayoutParams(head_lp);
        setLabelText(item, route.getName());

        List<Camera> downCameraList = route.getDownCameras();
        List<Camera> upCameraList = route.getUpCameras();

        if (downCameraList.size() > 0) {
            setDownCameraBtn(RealTimeTrafficActivity.this, item,
                    downCameraList);
        }

        if (upCameraList.size() > 0) {
            setUpCameraBtn(RealTimeTrafficActivity.this, item, upCameraList);
        }

        // The route id tag is what scrollToCurrentByFreeWayRouteId compares against.
        item.setTag(route.getId());

        layout.addView(item);
    }

    /**
     * Speed row. An empty speed string is treated as "0" before parsing, so a route with no
     * reading shows the images for speed 0. Text that is not an integer makes parseInt throw
     * NumberFormatException.
     */
    private void addItemView(LinearLayout layout, FreewayRoute route) {
        Display display = getWindowManager().getDefaultDisplay();
        int i = display.getHeight();

        if (i >= 1080) {
            item = inflater.inflate(R.layout.freeway_speed_list_item_1920,
                    null);
        } else {
            item = inflater.inflate(R.layout.freeway_speed_list_item, null);
        }
        item.setLayoutParams(lp);

        String down_speed = route.getDownSpeed();
        if (down_speed.equals("")) {
            down_speed = "0";
        }
        String up_speed = route.getUpSpeed();
        if (up_speed.equals("")) {
            up_speed = "0";
        }
        setLabelText(item, route.getName());
        // Images come from the integer speed through genDownSideImageResId and
        // genUpSideImageResId, while the text shows the string.
        setDownSideImage(item, genDownSideImageResId(Integer
                .parseInt(down_speed)));
        setUpSideImage(item,
                genUpSideImageResId(Integer.parseInt(up_speed)));
        setDownSideSpeed(item, down_speed);
        setUpSideSpeed(item, up_speed);
        setSpeedUnit(item, speedUnit);

        List<Camera> downCameraList = route.getDownCameras();
        List<Camera> upCameraList = route.getUpCameras();

        if (downCameraList.size() > 0) {
            setDownCameraBtn(RealTimeTrafficActivity.this, item,
                    downCameraList);
        }

        if (upCameraList.size() > 0) {
            setUpCameraBtn(RealTimeTrafficActivity.this, item, upCameraList);
        }
        item.setTag(route.getId());
        layout.addView(item);
    }

    /**
     * Left empty, so the reset call in scrollPoiList changes nothing here.
     */
    @Override
    public void resetPoiBackground() {
    }

    /**
     * Highlights the row at index in the traffic panel and scrolls to it. The scroll is posted so
     * it runs on a later turn of the UI thread, and the panel's children must be RelativeLayouts
     * for the cast.
     */
    @Override
    public void scrollPoiList(final int index) {
        final LinearLayout body = (LinearLayout) mTrafficScroll.getChildAt(0);
        resetPoiBackground();
        ((RelativeLayout) body.getChildAt(index))
                .setBackgroundResource(R.drawable.btn_left_panel_blue);
        mTrafficScroll.post(new Runnable() {
            @Override
            public void run() {
                mTrafficScroll.scrollTo(0, body.getChildAt(index).getTop());
            }
        });
    }

    /**
     * On regaining focus, scrolls to runFreeWayRouteId when one is set, otherwise to curr_route_id
     * if the route list is on screen.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            if (runFreeWayRouteId != null && runFreeWayRouteId != "") {
                scrollToCurrentByFreeWayRouteId(runFreeWayRouteId);
            } else if (itemListLayout != null) {
                if (itemListLayout.isShown()) {
                    scrollToCurrentByFreeWayRouteId(curr_route_id);
                }

            }

        }
    }

    /**
     * Walks every row of itemListLayout, showing the arrow on rows whose tag equals routeId and
     * hiding it on the rest. The target is the row top minus half its height, so a row from 600 to
     * 800 px scrolls to 600 - 100 = 500. routeId must not be null.
     */
    private void scrollToCurrentByFreeWayRouteId(String routeId) {

        if (itemListLayout != null) {
            int childcount = itemListLayout.getChildCount();

            for (int i = 0; i < childcount; i++) {
                final View currentView = itemListLayout.getChildAt(i);
                if (routeId.equals(currentView.getTag())) {
                    final int scrollTopVal = currentView.getTop();
                    final int scrollTobtmVal = currentView.getBottom();

                    int scrollToVal = scrollTopVal
                            - (scrollTobtmVal - scrollTopVal) / 2;
                    final int scrollToVal2 = scrollToVal;
                    Handler uiHandler2 = uiHandler;
                    // Posted because this method also runs on the polling thread, and views may
                    // only be touched on the UI thread.
                    uiHandler2.post(new Runnable() {

                        @Override
                        public void run() {
                            freeway_scroll_sv.scrollTo(0, scrollToVal2);
                        }
                    });

                    updateArrowUI(currentView, View.VISIBLE);
                } else {
                    updateArrowUI(currentView, View.INVISIBLE);
                }
            }
        }
    }

    /**
     * Posts the arrow change so setCurrentItem always runs on the UI thread.
     */
    private void updateArrowUI(final View currentView,
                               final int viewStatus) {

        uiHandler.post(new Runnable() {

            @Override
            public void run() {
                setCurrentItem(currentView, viewStatus);
            }
        });

    }

    /**
     * Direction "0" opens the first up-side camera and "1" the first down-side camera. Any other
     * direction, or an empty camera list, opens nothing.
     */
    private void openUpDownCamera(FreewayRoute route) {
        Log.i("Camera",
                "=====================================loadFreewayItemList4444"
                        + route.getId() + "---" + runFreeWayRouteId);
        Log.i("Camera",
                "=====================================loadFreewayItemList5555"
                        + runDirection);
        if ("0".equals(runDirection)) {

            Log.i("Camera",
                    "=====================================北/東"
                            + runDirection);
            List<Camera> caa = route.getUpCameras();
            if (caa.size() > 0) {
                Camera ca = caa.get(0);
                openCemera(ca);
            }
        }
        if ("1".equals(runDirection)) {
            Log.i("Camera",
                    "===================================== 南/西"
                            + runDirection);
            List<Camera> caa = route.getDownCameras();
            if (caa.size() > 0) {
                Camera ca = caa.get(0);
                openCemera(ca);

            }
        }

    }

    /**
     * Right-menu messages carry the pressed button id in what. Each tab sets mCurrentSelectIndex,
     * and tabs one and three also show the title on top of their own stack.
     */
    private void initHandler() {
        rightMenuHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case R.id.menu_first_btn:
                        mCurrentSelectIndex = 0;
                        setWindowTitle((String) firstWindowTitle.peek());
                        break;
                    case R.id.menu_second_btn:
                        mCurrentSelectIndex = 1;
                        break;
                    case R.id.menu_third_btn:
                        mCurrentSelectIndex = 2;
                        setWindowTitle((String) thirdWindowTitle.peek());
                        break;
                    // This case has no break and continues into the back case. With the index at 3
                    // neither pop applies, so only the reload happens.
                    case R.id.menu_fourth_btn:
                        mCurrentSelectIndex = 3;
                        bookmarkCameraListAdapter.loadItems();
                    // Back pops the current tab's title stack, but never its base entry, then
                    // shows the new top.
                    case R.id.btn_back:
                        if (mCurrentSelectIndex == 0 && firstWindowTitle.size() > 1) {
                            firstWindowTitle.pop();
                            setWindowTitle((String) firstWindowTitle.peek());
                        }
                        if (mCurrentSelectIndex == 2 && thirdWindowTitle.size() > 1) {
                            thirdWindowTitle.pop();
                            setWindowTitle((String) thirdWindowTitle.peek());
                        }
                }
            }
        };

        cameraDialogHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                }
            }
        };
    }

    /**
     * Receives what-codes from the event list adapter and shows one of three pages at flipper slot
     * 2: a no-events message, the event list from setInfoListData, or a data-updating message.
     * Each page gets the selected area name in its title.
     */
    public class EmptyViewHandler extends Handler {
        public static final int SHOW_EMPTY_VIEW = 0x101;
        public static final int SHOW_RESULT_VIEW = 0x102;
        public static final int SHOW_UPDATE_VIEW = 0x103;

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SHOW_EMPTY_VIEW: {
                    RelativeLayout noResultLayout = (RelativeLayout) inflater.inflate(R.layout.assistant_app_recommend_no_result_layout, null);
                    TextView noDataTxt = (TextView) noResultLayout.findViewById(R.id.assistant_app_recommend_no_result_txt);
                    noDataTxt.setText(R.string.noTrafficCondition);
                    addViewAndDisplay(noResultLayout, 2);
                    pushWindowTitle(mSelectedCounty + " " + getString(R.string.trafficCondition), 2);
                }
                break;
                case SHOW_RESULT_VIEW:
                    // Shows the list built for the most recent area pick in setInfoListData.
                    addViewAndDisplay(mTrafficInfoLayout, 2);
                    pushWindowTitle(mSelectedCounty + " " + getString(R.string.trafficCondition), 2);
                    break;
                case SHOW_UPDATE_VIEW: {
                    RelativeLayout noResultLayout = (RelativeLayout) inflater.inflate(R.layout.assistant_app_recommend_no_result_layout, null);
                    TextView noDataTxt = (TextView) noResultLayout.findViewById(R.id.assistant_app_recommend_no_result_txt);
                    noDataTxt.setText(R.string.data_updating);
                    addViewAndDisplay(noResultLayout, 2);
                    pushWindowTitle(mSelectedCounty + " " + getString(R.string.trafficCondition), 2);
                }
                break;
            }
        }
    }

    /**
     * Lets other code release the camera-open guard; it is static because the flag is.
     */
    public static void setFinishLoading() {
        dialog_loading = false;
    }

    /**
     * Looks the marker up in cameraMap by marker id. For a camera, every panel row whose tag text
     * equals the marker snippet is clicked and scrolled to; a null tag becomes the text null
     * through concatenation. Returning false keeps the map's default marker handling.
     */
    @Override
    public boolean onMarkerClick(Marker arg0) {
        Object np = cameraMap.get(arg0.getId());
        if (np instanceof Camera) {
            final LinearLayout body = (LinearLayout) mTrafficScroll.getChildAt(0);
            resetTrafficBackground();
            int childcount = body.getChildCount();
            for (int i = 0; i < childcount; i++) {
                View v = body.getChildAt(i);
                String sni = arg0.getSnippet();
                String tag = "" + v.getTag();
                if (sni.equals(tag)) {
                    v.performClick();
                    scrollPoiList(i);
                }
            }
        }
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Broadcasts a resume action and tells the application object that one more activity has
     * started.
     */
    @Override
    public void onStart() {
        super.onStart();
        sendBroadcast(new Intent("com.caltazo.action.lifego_resume"));
        IMoveApplication.activityStarted();
    }

    /**
     * Reports the stop before asking whether the whole application is now in the background, and
     * sends the pause broadcast only in that case.
     */
    @Override
    protected void onStop() {
        IMoveApplication.activityStopped();
        if (IMoveApplication.isApplicationOnBackground()) {
            Log.i("MonitorApps", "LifeGO+ 已在背景");
            sendBroadcast(new Intent("com.caltazo.action.lifego_pause"));
        }
        super.onStop();
    }

}
