/*
 * Fetches eco-driving tips from the remote "GetEcoDrivingTips" call inside the constructor and
 * shows each tip's title as a list row. The fetch runs synchronously on whatever thread builds the
 * adapter. On a network or server failure a toast is shown and the list stays empty, so getCount
 * reports zero.
 */
package tw.com.ralvivan.imove.component.ecodriving;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

import tw.com.ralvivan.imove.R;
import tw.com.ralvivan.imove.common.APIUtils;
import tw.com.ralvivan.imove.common.GsonObjectLoader;
import tw.com.ralvivan.imove.model.EcoTip;
import tw.com.ralvivan.imove.model.EcoTips;
import tw.com.ralvivan.imove.widget.PopupDialog;

public class EcoTipsAdapter extends BaseAdapter {

    /**
     * Starts empty so that getCount and getView still work when the fetch fails.
     */
    private List<EcoTip> list = new ArrayList<>();
    private LayoutInflater inflater;

    public EcoTipsAdapter(Context c) {
        List<BasicNameValuePair> params = APIUtils.setupAPIParams(c);

        int mRetry = 0;

        EcoTips object = null;
        // A null result counts as a failed attempt. The loop stops at the first non-null object,
        // or after max_retry_number attempts.
        while (object == null && mRetry < c.getResources().getInteger(R.integer.max_retry_number)) {
            object = GsonObjectLoader.loadObject(EcoTips.class, "GetEcoDrivingTips", params);
            mRetry++;
        }
        // Only a non-error status replaces the empty list. A null object here means every retry
        // failed.
        if (object != null && !object.getStatus().equals("error")) {
            list = object.getDataList();
        } else if (object == null) {
            PopupDialog.displayNetworkErrorToast(c);
        }
        else if (object.getStatus().equals("error")) {
            PopupDialog.displayServerErrorToast(c);
        }

        inflater = LayoutInflater.from(c);
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public EcoTip getItem(int pos) {
        return list.get(pos);
    }

    @Override
    public long getItemId(int pos) {
        return 0;
    }

    @Override
    public View getView(int pos, View view, ViewGroup parent) {

        if (view==null)
            view = (RelativeLayout) inflater.inflate(R.layout.box_list_item, null);
        ((TextView) view.findViewById(R.id.item_label)).setText(list.get(pos).getTitle());
        return view;
    }

}
