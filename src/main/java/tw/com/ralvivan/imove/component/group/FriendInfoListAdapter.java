/*
 * Shows friends as one name label per row, filled by a background call to the GetFriends API.
 * loadItems builds the request parameters and starts LoadItemsTask, which shows a cancellable
 * progress dialog and retries the call up to a resource-defined limit. Then, on the UI thread, it
 * either passes the friends to setItems or reports the failure. Until a load succeeds the adapter
 * holds an empty list, so it shows no rows.
 */
package tw.com.ralvivan.imove.component.group;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.Collections;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

import tw.com.ralvivan.imove.R;
import tw.com.ralvivan.imove.common.APIUtils;
import tw.com.ralvivan.imove.common.GsonObjectLoader;
import tw.com.ralvivan.imove.model.Friend;
import tw.com.ralvivan.imove.model.FriendList;
import tw.com.ralvivan.imove.widget.CustomButton;
import tw.com.ralvivan.imove.widget.PopupDialog;

public class FriendInfoListAdapter extends BaseAdapter  {
    private static final String TAG = "FriendInfoListAdapter";
    private LayoutInflater inflater;
    private List<Friend> data_list;
    private List<BasicNameValuePair> http_params;
    private Context mContext;
    private Handler progressHandler;
    /**
     * Lets the inner task reach this adapter's context and setItems.
     */
    private FriendInfoListAdapter adapter = this;

    public FriendInfoListAdapter(Context c) {
        setContext(c);
        init();
    }

    public FriendInfoListAdapter(Context c,Handler progressHandler,Handler buttonHanderl)  {
        setContext(c);
        init();
    }

    // Implement this in sub-classes to initialize a new list.
    public void init() {
        data_list = Collections.emptyList();
    }

    // Update the context to use when inflating views.
    public void setContext(Context c) {
        inflater = LayoutInflater.from(c);
        mContext = c;
    }

    public int getCount() {
        return data_list.size();
    }
    public Friend getItem(int pos) {
        return data_list.get(pos);
    }

    public long getItemId(int pos) {
        return 0;
    }

    /**
     * Keeps the given list itself rather than a copy and asks attached views to redraw; clear and
     * getView then act on that list.
     */
    public void setItems(List<Friend> data_list){
        this.data_list = data_list;
        notifyDataSetChanged();
    }

    public int size() {
        return data_list.size();
    }

    public void clear(){
        data_list.clear();
    }

    public View getView(final int pos, View view, ViewGroup group) {
        // Reuses a recycled row when the list passes one, inflating only when none is given.
        if (view == null) {
            view = inflater.inflate(R.layout.box_list_item, null);
        }

        TextView tv = (TextView)view.findViewById(R.id.item_label);
        tv.setText(data_list.get(pos).getName());

        return view;
    }

    /**
     * Parameters are built here, before the task starts, because the task only reads http_params;
     * a retry from the error dialog reuses them.
     */
    public void loadItems(){
        http_params = APIUtils.setupAPIParams(this.mContext);
        new LoadItemsTask().execute();
    }

    private class LoadItemsTask extends AsyncTask<Void, Void, Void> {

        private boolean loading = false;
        private boolean cancel = false;
        private ProgressDialog mDialog;
        private FriendList object;
        /**
         * Shadows the adapter's list and stays null unless a response arrived with a status other
         * than "error".
         */
        private List<Friend> data_list;
        private int mRetry = 0;

        @Override
        protected void onPreExecute() {
            mDialog = new ProgressDialog(adapter.mContext);
            mDialog.setTitle(adapter.mContext.getResources().getString(R.string.loadingTitle));
            mDialog.setMessage(adapter.mContext.getResources().getString(R.string.loadingContent));
            mDialog.setCanceledOnTouchOutside(false);
            mDialog.setCancelable(true);
            mDialog.show();
            // Cancelling only sets the flag the result check reads; the background call keeps
            // running and its result is dropped.
            mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override

                public void onCancel(DialogInterface dialog) {
                    loading = false;
                    cancel = true;
                }
            });
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            loading = true;
            // Stops at the first non-null response or after max_retry_number tries; with a limit
            // of 3, three null responses leave object null.
            while(object == null && mRetry < adapter.mContext.getResources().getInteger(R.integer.max_retry_number)){
                object = GsonObjectLoader.loadObject(FriendList.class,"GetFriends",http_params);
                mRetry++;
            }
            if(object != null && !object.getStatus().equals("error")){
                data_list = object.getFriends();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            loading = false;
            mDialog.dismiss();
            // There are four outcomes: a cancel shows nothing, friends go to setItems, no response
            // opens the retry dialog, and an "error" status shows a server-error toast. A
            // non-error response without a friend list shows nothing.
            if (cancel == false) {
                if (data_list != null) {
                    adapter.setItems(data_list);
                } else {
                    if(object == null){
                        setupNoDataDialog();
                    }else{
                        if(object.getStatus().equals("error")){
                            PopupDialog.displayServerErrorToast(adapter.mContext);
                        }
                    }

                }
            }

        }

        /**
         * Network-error dialog offering retry or confirm; it cannot be dismissed except through
         * its buttons.
         */
        private void setupNoDataDialog() {
            final Dialog dialog = new Dialog(adapter.mContext, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
            dialog.setContentView(R.layout.exit_warning_dialog_layout);
            dialog.setCancelable(false);
            TextView textView = (TextView)dialog.findViewById(R.id.exit_warning_dialog_body_txt);
            textView.setText(R.string.network_error);
            CustomButton btn = (CustomButton) dialog.findViewById(R.id.exit_warning_dialog_left_btn);
            btn.setText(R.string.ecofootprint_upload_retry);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {


                    // A new task is needed because an AsyncTask runs only once; it starts with
                    // zero retries and no cancel flag.
                    new LoadItemsTask().execute();
                    dialog.dismiss();

                }
            });

            btn = (CustomButton) dialog.findViewById(R.id.exit_warning_dialog_middle_btn);
            btn.setText(R.string.btnConfirm);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();

                }
            });
            btn = (CustomButton) dialog.findViewById(R.id.exit_warning_dialog_right_btn);
            btn.setVisibility(View.GONE);
            dialog.show();
        }
    }
}
