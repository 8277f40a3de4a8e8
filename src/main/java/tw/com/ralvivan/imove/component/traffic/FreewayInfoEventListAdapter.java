/*
 * Shows traffic events for one county and reports each load's outcome through two Handlers the
 * caller supplies. loadItems stores request parameters, the location set plus the county id, on
 * the adapter. It then runs a task that shows a cancellable progress dialog and retries the
 * GetTrafficEventsByCounty call up to a count set in resources. On the UI thread, the task updates
 * the rows and posts message codes to the handlers. setHandler must be called before a load
 * finishes, because onPostExecute uses both handlers without checking them.
 */
package tw.com.ralvivan.imove.component.traffic;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Collections;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

import tw.com.ralvivan.imove.R;
import tw.com.ralvivan.imove.common.APIUtils;
import tw.com.ralvivan.imove.common.GsonObjectLoader;
import tw.com.ralvivan.imove.model.Event;
import tw.com.ralvivan.imove.model.NearTrafficEvents;
import tw.com.ralvivan.imove.widget.CustomButton;
import tw.com.ralvivan.imove.widget.PopupDialog;

public class FreewayInfoEventListAdapter extends BaseAdapter {
    private static final String TAG = FreewayInfoEventListAdapter.class.getSimpleName();
    private LayoutInflater inflater;
    private List<Event> data_list;
    private Context mContext;
    private FreewayInfoEventListAdapter adapter = this;
    /**
     * emptyHandler receives 0x101, 0x102 or 0x103 depending on the result; handler receives 0x101
     * after every load that was not cancelled.
     */
    private Handler emptyHandler;
    private Handler handler;
    /**
     * Shared by every task this adapter starts, so the retry dialog's new task sends the same
     * county id as the last loadItems call.
     */
    private List<BasicNameValuePair> http_params;

    public FreewayInfoEventListAdapter(Context c) {
        super();
        this.inflater = LayoutInflater.from(c);
        this.mContext = c;
        this.data_list = Collections.emptyList();
    }

    @Override
    public int getCount() {
        return this.data_list.size();
    }

    @Override
    public Event getItem(int pos) {
        return this.data_list.get(pos);
    }

    @Override
    public long getItemId(int pos) {
        // Every row reports id 0; the event's fields are carried as tags on the row view instead.
        return 0;
    }

    public void setItems(List<Event> data_list) {
        this.data_list = data_list;
        notifyDataSetChanged();
    }

    public void setHandler(Handler handler, Handler emptyHandler) {
        this.handler = handler;
        this.emptyHandler = emptyHandler;
    }

    @Override
    public View getView(int pos, View view, ViewGroup group) {
        // A new row is inflated on every call; the view argument is not reused.
        RelativeLayout mListItem = (RelativeLayout) inflater.inflate(R.layout.freeway_info_list_item, null);

        TextView tv = (TextView) mListItem.findViewById(R.id.info_item_name);
        tv.setText(data_list.get(pos).getLocation());

        // These tags let code holding only the row view read the event's place, type, description
        // and update time back.
        mListItem.setTag(R.id.event_place, data_list.get(pos).getLocation());
        mListItem.setTag(R.id.event_type, data_list.get(pos).getType());
        mListItem.setTag(R.id.event_desc, data_list.get(pos).getDesc());
        mListItem.setTag(R.id.event_updatetime, data_list.get(pos).getUpdateTime());
        return mListItem;
    }

    public void loadItems(String countyId) {
        this.http_params = APIUtils.setupAPIParamsWithLocation(mContext);

        // The county id is appended to the location parameters, and the task reads http_params
        // from this field when it runs.
        this.http_params.add(new BasicNameValuePair("countyId", countyId));
        LoadItemsTask mLoadItemsTask = new LoadItemsTask();
        mLoadItemsTask.execute();
    }

    private class LoadItemsTask extends AsyncTask<Void, Void, Void> {

        /**
         * Shadows the adapter's list and holds the result until onPostExecute, so setItems runs on
         * the UI thread only.
         */
        private List<Event> data_list;
        private NearTrafficEvents object;
        private boolean cancel = false;
        private ProgressDialog mDialog;
        private int mRetry = 0;

        @Override
        protected void onPreExecute() {

            mDialog = new ProgressDialog(mContext);
            mDialog.setTitle(mContext.getResources().getString(R.string.loadingTitle));
            mDialog.setMessage(mContext.getResources().getString(R.string.loadingContent));
            mDialog.setCanceledOnTouchOutside(false);
            // Pressing back fires the cancel listener, which sets cancel so onPostExecute ignores
            // the result. The background calls still run to completion, and a touch outside the
            // dialog does not cancel it.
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
        protected Void doInBackground(Void... params) {
            // The loader is retried only while nothing has come back; with a max_retry_number of
            // 3, at most three calls are made.
            while (object == null && mRetry < mContext.getResources().getInteger(R.integer.max_retry_number)) {
                object = GsonObjectLoader.loadObject(NearTrafficEvents.class, "GetTrafficEventsByCounty", http_params);
                mRetry++;
            }

            if (object != null && !object.getStatus().equals("error")) {
                this.data_list = object.getEvents();
            }

            return null;
        }

        protected void onPostExecute(Void result) {

            // The progress dialog is dismissed first so that it closes on every path, including a
            // cancelled load.
            mDialog.dismiss();
            if (!cancel) {
                // A missing list means there was no usable response. A null object offers the
                // retry dialog and an error status shows a toast; handler still gets 0x101 further
                // down.
                if (this.data_list == null) {
                    if (object == null) {
                        setupNoDataDialog();
                    } else if (object.getStatus().equals("error")) {
                        PopupDialog.displayServerErrorToast(mContext);
                    }

                } else {

                    // A single event of type "update" sends 0x103 to emptyHandler and 0x101 to
                    // handler. It then returns before setItems, so the previous rows stay on
                    // screen.
                    if (data_list.size() == 1 && data_list.get(0).getType().equals("update")) {
                        Message message1 = Message.obtain();
                        message1.what = 0x103;
                        emptyHandler.sendMessage(message1);

                        Message message = Message.obtain();
                        message.what = 0x101;
                        handler.sendMessage(message);
                        return;
                    }

                    // A non-empty list replaces the rows and sends 0x102. An empty list leaves the
                    // old rows in place and sends 0x101 to emptyHandler.
                    if (this.data_list != null && !this.data_list.isEmpty()) {
                        adapter.setItems(data_list);
                        Message message2 = Message.obtain();
                        message2.what = 0x102;
                        emptyHandler.sendMessage(message2);
                    } else if (this.data_list.isEmpty()) {
                        Message message1 = Message.obtain();
                        message1.what = 0x101;
                        emptyHandler.sendMessage(message1);
                    }
                }

                // Reached by every non-cancelled path except the "update" case, which has already
                // sent this message and returned.
                Message message = Message.obtain();
                message.what = 0x101;
                handler.sendMessage(message);

            }

        }

        private void setupNoDataDialog() {
            final Dialog dialog = new Dialog(mContext, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
            dialog.setContentView(R.layout.exit_warning_dialog_layout);
            dialog.setCancelable(false);

            TextView body_txt = (TextView) dialog.findViewById(R.id.exit_warning_dialog_body_txt);
            body_txt.setText(R.string.network_error);

            CustomButton retry_btn = (CustomButton) dialog.findViewById(R.id.exit_warning_dialog_left_btn);
            retry_btn.setText(R.string.ecofootprint_upload_retry);
            retry_btn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // An AsyncTask runs only once, so a retry needs a new task; it reuses the
                    // stored http_params and the progress dialog shows again.
                    LoadItemsTask mTrackRecordUploadTask = new LoadItemsTask();
                    mTrackRecordUploadTask.execute();
                    dialog.dismiss();

                }
            });

            CustomButton cancel_btn = (CustomButton) dialog.findViewById(R.id.exit_warning_dialog_middle_btn);
            cancel_btn.setText(R.string.btnConfirm);
            cancel_btn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    dialog.dismiss();

                }
            });

            // The right button is hidden, leaving retry and confirm; confirm only closes the
            // dialog and loads nothing.
            CustomButton exit_btn = (CustomButton) dialog.findViewById(R.id.exit_warning_dialog_right_btn);
            exit_btn.setVisibility(View.GONE);
            dialog.show();
        }

    }
}
