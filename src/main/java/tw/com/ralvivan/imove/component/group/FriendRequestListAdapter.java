/*
 * Shows friends as rows with a name and a checkbox, loaded from the GetFriends API by a retrying
 * background task, and records which friends the user checks. Checked state is kept as user ids in
 * chkSet, not in the row views. getView therefore resets every recycled checkbox from the set, and
 * a selection follows the friend even after setItems changes positions. getCheckedUserList turns
 * the set into one comma-separated string for callers.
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
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

import tw.com.ralvivan.imove.R;
import tw.com.ralvivan.imove.common.APIUtils;
import tw.com.ralvivan.imove.common.GsonObjectLoader;
import tw.com.ralvivan.imove.model.Friend;
import tw.com.ralvivan.imove.model.FriendList;
import tw.com.ralvivan.imove.widget.CustomButton;
import tw.com.ralvivan.imove.widget.PopupDialog;

public class FriendRequestListAdapter extends BaseAdapter {
    private static final String TAG = "FriendInfoListAdapter";
    private LayoutInflater inflater;
    private List<Friend> data_list;
    private List<BasicNameValuePair> http_params;
    private Context mContext;
    private Handler progressHandler;
    private FriendRequestListAdapter adapter = this;
    private boolean loading = false;
    /**
     * Holds user ids, so checking a friend twice stores one entry; HashSet order is unspecified,
     * so the joined list need not follow row order.
     */
    private HashSet<String> chkSet = new HashSet<String>();
    /**
     * Reused by getCheckedUserList, which resets its length at each call.
     */
    private StringBuffer sb = new StringBuffer();
    private Iterator<String> iterator;

    public FriendRequestListAdapter(Context c) {
        setContext(c);
        init();
    }

    public FriendRequestListAdapter(Context c, Handler progressHandler, Handler buttonHanderl) {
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

    public void setItems(List<Friend> data_list) {
        this.data_list = data_list;
        notifyDataSetChanged();
    }

    public int size() {
        return data_list.size();
    }

    public void clear() {
        data_list.clear();
    }

    public View getView(final int pos, View view, ViewGroup group) {
        if (view == null) {
            view = inflater.inflate(R.layout.friend_share_list_item_layout, null);
        }

        TextView tv = (TextView) view.findViewById(R.id.friend_share_list_body_txt);
        tv.setText(data_list.get(pos).getName());

        CheckBox cb = (CheckBox) view.findViewById(R.id.friend_share_list_check_box);
        // The position tag is set before setChecked: a recycled box still carries the shared
        // listener, which fires on that change and must read this row's position. Because the
        // state is set to match the set, that add or remove changes nothing.
        cb.setTag(R.id.item_id, pos);

        if (chkSet.contains(data_list.get(pos).getUserId())) {
            //check
            cb.setChecked(true);
        } else {
            //not check
            cb.setChecked(false);
        }
        // One shared listener for all rows; it finds its friend through the position tag.
        cb.setOnCheckedChangeListener(friendCheckedListener);

        return view;
    }

    /**
     * Maps the box's position tag to a friend and adds or removes that friend's user id.
     */
    private CompoundButton.OnCheckedChangeListener friendCheckedListener =
            new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView,
                                             boolean isChecked) {
                    if (isChecked) {
                        chkSet.add(getItem((Integer) buttonView.getTag(R.id.item_id)).getUserId());
                    } else {
                        chkSet.remove(getItem((Integer) buttonView.getTag(R.id.item_id)).getUserId());
                    }
                }
            };

    /**
     * Joins the ids with commas and trims the last one, e.g. ids a and b give "a,b," then "a,b"
     * (in either order); an empty set gives the empty string.
     */
    public String getCheckedUserList() {
        sb.setLength(0);
        iterator = chkSet.iterator();
        while (iterator.hasNext()) {
            sb.append(iterator.next()).append(",");
        }
        if (sb.length() > 0)
            sb.setLength(sb.length() - 1);
        return sb.toString();
    }

    /**
     * Builds the shared request parameters before starting the task that reads them.
     */
    public void loadItems() {
        http_params = APIUtils.setupAPIParams(this.mContext);
        new LoadItemsTask().execute();
    }

    /**
     * Returns the live set, not a copy, so changes made by the caller show on rows at their next
     * getView.
     */
    public HashSet<String> getCheckSet() {
        return chkSet;
    }

    private class LoadItemsTask extends AsyncTask<Void, Void, Void> {

        private boolean loading = false;
        private boolean cancel = false;
        private ProgressDialog mDialog;
        private FriendList object;
        /**
         * Null unless a response came back without an "error" status; onPostExecute reads it to
         * choose the outcome.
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
            // A cancel does not stop the background call; it only makes onPostExecute skip the
            // result.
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
            // Tries until a response parses or max_retry_number attempts are spent; a limit of 0
            // makes no attempt and leads to the network-error dialog.
            while (object == null && mRetry < adapter.mContext.getResources().getInteger(R.integer.max_retry_number)) {
                object = GsonObjectLoader.loadObject(FriendList.class, "GetFriends", http_params);
                mRetry++;
            }
            if (object != null && !object.getStatus().equals("error")) {
                data_list = object.getFriends();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            loading = false;
            mDialog.dismiss();
            // When not cancelled, a friend list goes to setItems, no response at all opens the
            // retry dialog, and an "error" status shows a server-error toast.
            if (cancel == false) {
                if (data_list != null) {
                    adapter.setItems(data_list);
                } else {
                    if (object == null) {
                        setupNoDataDialog();
                    } else {
                        if (object.getStatus().equals("error")) {
                            PopupDialog.displayServerErrorToast(adapter.mContext);
                        }
                    }

                }
            }

        }

        /**
         * Full-screen, non-cancellable dialog reporting a network error, with retry and confirm
         * buttons and the right button hidden.
         */
        private void setupNoDataDialog() {
            final Dialog dialog = new Dialog(adapter.mContext, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
            dialog.setContentView(R.layout.exit_warning_dialog_layout);
            dialog.setCancelable(false);
            TextView textView = (TextView) dialog.findViewById(R.id.exit_warning_dialog_body_txt);
            textView.setText(R.string.network_error);
            CustomButton btn = (CustomButton) dialog.findViewById(R.id.exit_warning_dialog_left_btn);
            btn.setText(R.string.ecofootprint_upload_retry);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {


                    // Retries with a fresh task, since one AsyncTask instance cannot execute
                    // twice; the fresh task reuses the adapter's http_params.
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
