/*
 * Lists the signed-in user's recorded eco-driving trips for the current car, read from the local
 * eco_record table, as one centred text cell per record showing its date and time. loadItems
 * starts a background task that runs the query. On the main thread, the task then hands the rows
 * to setItems, which swaps the list and refreshes the view, and finally notifies the callback.
 * setCallback must be called before loadItems, because onPostExecute calls the callback
 * unconditionally.
 */
package tw.com.ralvivan.imove.component.ecodriving;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import tw.com.ralvivan.imove.R;
import tw.com.ralvivan.imove.common.MessageCallback;
import tw.com.ralvivan.imove.common.SqliteDbManager;
import tw.com.ralvivan.imove.login.UserInfo;
import tw.com.ralvivan.imove.model.FootPrint;

public class FootPrintHistoryAdapter extends BaseAdapter {
    private static final String TAG = "FootPrintAdapter";
    /**
     * Lets the inner task reach the outer adapter when it calls setItems.
     */
    private FootPrintHistoryAdapter adapter = this;

    private Context mContext;
    private List<FootPrint> data_list;
    private MessageCallback callback;

    public FootPrintHistoryAdapter(Context c) {
        mContext = c;
        data_list = Collections.emptyList();
    }

    public void setCallback(MessageCallback callback) {
        this.callback = callback;
    }

    @Override
    public int getCount() {
        return data_list.size();
    }

    @Override
    public FootPrint getItem(int pos) {
        return data_list.get(pos);
    }

    @Override
    public long getItemId(int pos) {
        return 0;
    }

    public void setItems(List<FootPrint> data_list) {
        this.data_list = data_list;
        notifyDataSetChanged();
    }

    @Override
    public View getView(int pos, View view, ViewGroup parent) {
        FootPrint fp = data_list.get(pos);
        TextView tv = new TextView(mContext);
        // recordTime must contain a space. The date goes on the first line and the time loses its
        // last three characters, so "yyyy-MM-dd HH:mm:ss" shows as "yyyy-MM-dd" over "HH:mm".
        String date_arr[] = fp.getRecordTime().split(" ");
        tv.setText(date_arr[0] + "\n" + date_arr[1].subSequence(0, date_arr[1].length()-3));
        // Stores the record id on the cell so it can be read back from the view.
        tv.setTag(R.id.item_id, fp.getId());
        tv.setGravity(Gravity.CENTER);
        tv.setBackgroundResource(R.drawable.btn_left_panel_bkg);
        return tv;
    }

    public void loadItems() {
        new LoadItemsTask().execute();
    }

    // Escapes a value for use inside a double-quoted SQL literal
    private static String escapeSql(String value) {
        // Doubling each double quote keeps the value inside the quoted literal. A null value
        // becomes the text "null".
        return String.valueOf((Object) value).replace("\"", "\"\"");
    }

    private class LoadItemsTask extends AsyncTask<Void, Void, Void> {

        SqliteDbManager localDB;
        private List<FootPrint> data_list;

        @Override
        protected void onPreExecute() {
            localDB = new SqliteDbManager(mContext);
        }

        @Override
        protected Void doInBackground(Void... params) {
            data_list = new ArrayList<>();
            UserInfo user = UserInfo.getUser(mContext);

            // Query eco_record table
            String sql = String.format("SELECT * FROM eco_record where userId = \"%s\" and carId = \"%s\" ORDER BY startTime DESC", escapeSql(user.getAccount()), escapeSql(user.getCarId()));
            Log.i(TAG, sql);
            Cursor cursor = localDB.query(sql, null);
            try {
                Log.i(TAG, "Contains " + cursor.getCount() + " records");
                // Rows arrive newest first because of the ORDER BY on startTime. Each row becomes
                // a FootPrint built from recordId and startTime.
                while (cursor.moveToNext()) {
                    FootPrint footPrint = new FootPrint(cursor.getString(cursor.getColumnIndex("recordId")), cursor.getString(cursor.getColumnIndex("startTime")));
                    data_list.add(footPrint);
                }
            } finally {
                // Closing in finally releases the cursor even if reading a column throws.
                cursor.close();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // An empty result keeps whatever list was shown before, and the callback still fires.
            if (data_list.size() != 0) {
                adapter.setItems(data_list);
            }
            callback.onSuccess();
        }
    }
}
