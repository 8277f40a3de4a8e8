/*
 * Shows comments as list rows with name, text and date, and shows a delete button only on rows
 * whose own-comment flag is the string "true". Tapping delete starts a background task that keeps
 * the comment at that row, shows a progress dialog and sends a DeleteMyPoiComment request with the
 * comment id. On success, the task removes that comment from the list the caller passed in,
 * refreshes the rows and rewrites the caller's count label with the new list size. Both the list
 * and the count label belong to the caller and are changed in place here.
 */
package tw.com.ralvivan.imove.widget;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import java.text.MessageFormat;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

import tw.com.ralvivan.imove.R;
import tw.com.ralvivan.imove.common.APIUtils;
import tw.com.ralvivan.imove.common.GsonObjectLoader;
import tw.com.ralvivan.imove.model.BasicInstance;
import tw.com.ralvivan.imove.model.Comment;

public class CommentListAdapter extends BaseAdapter {

	private LayoutInflater mInflater = null;
	private List<Comment> mCommentList = null;
	private Context mContext;
	private TextView mCountText;

	public CommentListAdapter(Context c, List<Comment> list, TextView text) {
		mContext = c;
		mInflater = LayoutInflater.from(c);
		mCommentList = list;
		this.mCountText = text;
	}

	public int getCount() {
		return mCommentList.size();
	}

	public Object getItem(int position) {
		return mCommentList.get(position);
	}

	/**
	 * Every row reports id 0, so callers cannot tell rows apart by id.
	 */
	public long getItemId(int position) {
		return 0;
	}

	public View getView(final int position, View convertView,
			ViewGroup parent) {
		
		// A recycled row view is reused as is, and a new row is inflated only when none is given;
		// every field is reset below so no old data stays on a reused row.
		if (convertView == null) {
		convertView = mInflater.inflate(
				R.layout.scenery_display_comment_list_item_layout, null);
		}
		final Comment data = mCommentList.get(position);
		TextView userText = (TextView) convertView
				.findViewById(R.id.scenery_display_comment_list_item_user_txt);
		userText.setText(data.getName() + ":");

		TextView contentText = (TextView) convertView
				.findViewById(R.id.scenery_display_comment_list_item_content_txt);
		contentText.setText(data.getComment());

		TextView dateText = (TextView) convertView
				.findViewById(R.id.scenery_display_comment_list_item_date_txt);
		dateText.setText(data.getDate());

		Button deleteBtn = (Button) convertView
				.findViewById(R.id.scenery_display_comment_list_item_delete_btn);
		if (data.getIsMyComment().equals("true")) {
			deleteBtn.setVisibility(View.VISIBLE);
			deleteBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					new DeleteMyPoiCommentTask(position).execute();
				}
			});
		} else {
			// Clearing the listener matters because rows are recycled: a reused row that once held
			// the user's own comment would otherwise keep a listener that deletes whatever comment
			// sits at that old position.
			deleteBtn.setVisibility(View.GONE);
			deleteBtn.setOnClickListener(null);
		}
		

		return convertView;
	}

	private class DeleteMyPoiCommentTask extends
			AsyncTask<Void, Void, BasicInstance> {

		private ProgressDialog mProgressDialog;
		/**
		 * Holds the row position captured at click time; if the list changes before the task runs,
		 * this index can point at another comment or past the end, so the comment itself is kept.
		 */
		private int mPosition;
		private Comment mComment;

		public DeleteMyPoiCommentTask(int position) {

			mPosition = position;
			// The comment is looked up when the button is clicked, so onPostExecute removes this
			// object and not whatever later sits at the same index.
			mComment = mCommentList.get(position);
			mProgressDialog = new ProgressDialog(mContext);
			mProgressDialog
					.setTitle(mContext.getString(R.string.loadingTitle));
			mProgressDialog.setMessage(mContext
					.getString(R.string.loadingContent));
		}

		protected void onPreExecute() {
			mProgressDialog.show();
		}

		/**
		 * Runs off the UI thread, adding the comment id to the shared API parameters; a null
		 * response is later shown as a network error and a status of "error" as a server error.
		 */
		protected BasicInstance doInBackground(Void... arg0) {

			List<BasicNameValuePair> param = APIUtils.setupAPIParams(mContext);
			param.add(new BasicNameValuePair("commentId", mComment.getId()));

			BasicInstance response = GsonObjectLoader
					.loadObject(BasicInstance.class, "DeleteMyPoiComment",
							param);

			return response;
		}

		protected void onPostExecute(BasicInstance result) {

			// The dialog is dismissed before the result is checked, so it closes on every outcome.
			mProgressDialog.dismiss();

			if (result == null)
				PopupDialog.displayNetworkErrorToast(mContext);
			else if (result.getStatus().equals("error")) {
				PopupDialog.displayServerErrorToast(mContext);
			} else {
				// Removal goes by object identity and equality, so a comment already gone from the
				// list leaves it unchanged; for example, 5 comments become 4 and 4 is passed as
				// the first argument of the displayComment message pattern.
				mCommentList.remove(mComment);
				notifyDataSetChanged();
				mCountText.setText(MessageFormat.format(
						mContext.getString(R.string.displayComment),
						mCommentList.size()));
			}
		}

	}
}
