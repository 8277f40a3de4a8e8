/*
 * Shows a list of counties fetched with the GetAllCounties API call. loadItems starts a background
 * task that builds the request parameters and retries the loader up to a count set in resources.
 * On the UI thread, the task hands any county list to setItems, which swaps the adapter's list and
 * refreshes the bound view. When every attempt returns nothing, a full-screen dialog offers a
 * retry that runs a new task. An error status shows a toast and leaves the current rows in place.
 */
package tw.com.ralvivan.imove.component.traffic;

import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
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
import tw.com.ralvivan.imove.model.AllCounties;
import tw.com.ralvivan.imove.model.Name;
import tw.com.ralvivan.imove.widget.CustomButton;
import tw.com.ralvivan.imove.widget.PopupDialog;

public class FreewayInfoAreaListAdapter extends BaseAdapter {
    private static final String TAG = FreewayInfoAreaListAdapter.class.getSimpleName();
    private LayoutInflater inflater;
    private List<Name> data_list;
    private Context mContext;
    /**
     * Lets the inner task reach this adapter so it can call setItems.
     */
    private FreewayInfoAreaListAdapter adapter = this;

    public FreewayInfoAreaListAdapter(Context c) {
        super();
        this.inflater = LayoutInflater.from(c);
        this.mContext = c;
        // Starts empty, so getCount is 0 and nothing is drawn before the first load.
        this.data_list = Collections.emptyList();
    }

    @Override
    public int getCount() {
        return this.data_list.size();
    }

    @Override
    public Name getItem(int pos) {
        return this.data_list.get(pos);
    }

    @Override
    public long getItemId(int pos) {
        // Every row reports id 0; the county id travels on the row view's item_id tag set in
        // getView.
        return 0;
    }

    public void setItems(List<Name> data_list) {
        // Keeps the given list itself rather than a copy, and notifyDataSetChanged makes the
        // attached list redraw from it, so call this on the UI thread.
        this.data_list = data_list;
        notifyDataSetChanged();
    }

    @Override
    public View getView(int pos, View view, ViewGroup group) {
        // A new row is inflated on every call; the view argument is not reused.
        RelativeLayout mListItem = (RelativeLayout) inflater.inflate(R.layout.box_list_item, null);
        TextView tv = (TextView) mListItem.findViewById(R.id.item_label);

        tv.setText(data_list.get(pos).getName());
        // The county id is stored on the row so code holding only the view can recover which
        // county it shows.
        mListItem.setTag(R.id.item_id, data_list.get(pos).getId());
        return mListItem;
    }

    public void loadItems() {
        LoadItemsTask mLoadItemsTask = new LoadItemsTask();
        mLoadItemsTask.execute();
    }

    private class LoadItemsTask extends AsyncTask<Void, Void, Void> {

        /**
         * Shadows the adapter's list: the result is held here until onPostExecute, because
         * setItems touches views and must not run on doInBackground's worker thread.
         */
        private List<Name> data_list;
        private AllCounties object;
        private boolean cancel = false;
        private int mRetry = 0;

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Void doInBackground(Void... params) {
            List<BasicNameValuePair> http_params = APIUtils.setupAPIParams(mContext);
            // The loader is retried only while nothing has come back. With a max_retry_number of
            // 3, two null results and then a good one stop after the third call. Three nulls leave
            // object null.
            while (object == null && mRetry < mContext.getResources().getInteger(R.integer.max_retry_number)) {
                object = GsonObjectLoader.loadObject(AllCounties.class, "GetAllCounties", http_params);
                mRetry++;
            }

            // An "error" status leaves data_list null, so onPostExecute does not replace the
            // adapter's rows.
            if (object != null && !object.getStatus().equals("error")) {
                this.data_list = object.getCounties();
            }

            return null;
        }

        protected void onPostExecute(Void result) {

            if (!cancel) {
                // Only a null object opens the retry dialog. The rows are replaced whenever
                // doInBackground stored a non-null county list, independent of the toast.
                if (object == null) {
                    setupNoDataDialog();
                } else if (object.getStatus().equals("error")) {
                    PopupDialog.displayServerErrorToast(mContext);
                }

                if (this.data_list != null) {
                    adapter.setItems(data_list);
                }
            }
        }

        private void setupNoDataDialog() {
            final Dialog dialog = new Dialog(mContext, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
            dialog.setContentView(R.layout.exit_warning_dialog_layout);
            // It cannot be cancelled, so the user has to press one of the visible buttons to close
            // it.
            dialog.setCancelable(false);

            TextView body_txt = (TextView) dialog.findViewById(R.id.exit_warning_dialog_body_txt);
            body_txt.setText(R.string.network_error);

            CustomButton retry_btn = (CustomButton) dialog.findViewById(R.id.exit_warning_dialog_left_btn);
            retry_btn.setText(R.string.ecofootprint_upload_retry);
            retry_btn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // An AsyncTask instance can be executed only once, so a retry builds a new
                    // task, which also rebuilds the request parameters.
                    LoadItemsTask mLoadItemsTask = new LoadItemsTask();
                    mLoadItemsTask.execute();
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
