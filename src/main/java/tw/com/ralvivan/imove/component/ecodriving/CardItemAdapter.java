/*
 * Shows the cards of one category as fixed-size tiles that flip between a picture face and an info
 * face. loadItems(categoryId) adds the category to the request parameters and runs a task that
 * calls "GetMyEcoCardByCategory" with retries. Unlike a cancellable load, it shows no progress
 * dialog, so its result is always applied. The task hands the cards to setItems and then always
 * sends message 257 to the handler from setHandler. Each card's face is stored on the card through
 * setShowInfo, so getView can show the right face when tiles are recycled.
 */
package tw.com.ralvivan.imove.component.ecodriving;

import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.imageloader.ImageLoader;

import java.util.Collections;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

import tw.com.ralvivan.imove.R;
import tw.com.ralvivan.imove.common.APIUtils;
import tw.com.ralvivan.imove.common.GsonObjectLoader;
import tw.com.ralvivan.imove.model.Card;
import tw.com.ralvivan.imove.model.EcoCard;
import tw.com.ralvivan.imove.widget.CustomButton;
import tw.com.ralvivan.imove.widget.PopupDialog;

public class CardItemAdapter extends BaseAdapter {
	/* view holder */
    static class ViewHolder {
		ImageView iv1, iv2;
		TextView tv1, tv2;
		FrameLayout flip1, flip2;
		/**
		 * Rewritten on every bind, so a recycled tile's click listeners act on the row it now
		 * shows, not the one it first showed.
		 */
		int pos;
    }
	
    /* params */
	private Context mContext;
	private LayoutInflater inflater;
	private CardItemAdapter adapter = this;
	private List<Card> data_list;
	private ImageLoader mImageLoader;
	private List<BasicNameValuePair> http_params;
	private Handler handler;
	/**
	 * One pair of animations is shared by all tiles; a flip shrinks the outgoing face and grows
	 * the incoming one.
	 */
	private Animation shrinkAnimation, growAnimation;
	private int mCardWidth, mCardHeight;
		
	/* constructor */
	public CardItemAdapter(Context c) {
		inflater = (LayoutInflater) LayoutInflater.from(c);
		mContext = c;
		mImageLoader = ImageLoader.get(mContext);
		// Empty until a load succeeds, so getCount starts at 0.
		data_list = Collections.emptyList();
		shrinkAnimation = AnimationUtils.loadAnimation(mContext, R.anim.shrink_to_middle_x);
		growAnimation = AnimationUtils.loadAnimation(mContext, R.anim.grow_from_middle_x);
		
		/* card's width and height in pixels */
		mCardWidth = mContext.getResources().getDimensionPixelSize(R.dimen.ecocard_width);
		mCardHeight = mContext.getResources().getDimensionPixelSize(R.dimen.ecocard_height);
	}

	/* override functions */
	@Override
	public int getCount() {
		return data_list.size();
	}

	@Override
	public Card getItem(int pos) {
		return data_list.get(pos);
	}

	@Override
	public long getItemId(int pos) {
		// All rows report id 0.
		return 0;
	}
	
	public void setItems(List<Card> data_list) {
		this.data_list = data_list;
		notifyDataSetChanged(); /* redraw screen */
	}
	
	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	/* main view */
	@Override
	public View getView(int pos, View rl, ViewGroup group) {
		// holder1 is the alias the click listeners capture to reach the tile's views and current
		// position.
		final ViewHolder holder1;
	    final Card card = data_list.get(pos);
	    final ViewHolder holder;
		
	    // A tile is only inflated when no recycled view is offered; otherwise its holder is read
	    // back from the tag.
	    if (rl == null) {
	    	/* recycled view is null, creates new layout */
	    	rl = (RelativeLayout) inflater.inflate(R.layout.ecodriving_cards_item_layout, null);
	    	rl.setLayoutParams(new AbsListView.LayoutParams(mCardWidth, mCardHeight));
			holder = new ViewHolder();
			holder.iv1 = (ImageView) rl.findViewById(R.id.ecodriving_cards_item_img1);
			holder.tv1 = (TextView) rl.findViewById(R.id.ecodriving_cards_item_txt1);
			holder.iv2 = (ImageView) rl.findViewById(R.id.ecodriving_cards_item_img2);
			holder.tv2 = (TextView) rl.findViewById(R.id.ecodriving_cards_item_txt2);
			holder.flip1 = (FrameLayout) rl.findViewById(R.id.ecodriving_card_flip1);
			holder.flip2 = (FrameLayout) rl.findViewById(R.id.ecodriving_card_flip2);
			rl.setTag(holder);
		} else {
			/* recycled view is not null */
			holder = (ViewHolder) rl.getTag();
		}
		
	    /* set text and image */
		if (card.getImage().equals("")) {
			// A card with an empty image string gets the local card-back drawable instead of a
			// download.
			holder.iv1.setImageResource(R.drawable.bkg_ecocards_small_back);
		} else {
			mImageLoader.bind(holder.iv1, card.getImage(), null);
		}
	    holder.tv2.setText(card.getTitle() + "\n" + card.getReceiveDate());
	    // Must be set before the listeners below run, since they look the card up through
	    // holder1.pos.
	    holder.pos = pos;
	    holder1 = holder;
	    	    
		// The listeners are replaced on each bind, so a recycled tile holds only the ones for its
		// current card.
		holder.flip1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				/* don't flip a card that has no receive date */
				if (!card.getReceiveDate().equals("")) {
					// Recording the face on the card, not the view, lets getView restore it after
					// the tile scrolls away and comes back.
					data_list.get(holder1.pos).setShowInfo(true);

					holder1.flip1.startAnimation(shrinkAnimation);
					// Visibility switches at once while the animation runs on the outgoing face;
					// the flip is blocked above when the receive date is empty.
					holder1.flip1.setVisibility(View.GONE);
					holder1.flip2.setVisibility(View.VISIBLE);
					holder1.flip2.startAnimation(growAnimation);
				}
			}
		});
		
		holder.flip2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The info face can always flip back, with no check on the receive date.
				data_list.get(holder1.pos).setShowInfo(false);
				
				holder1.flip2.startAnimation(shrinkAnimation);
				holder1.flip2.setVisibility(View.GONE);
				holder1.flip1.setVisibility(View.VISIBLE);
				holder1.flip1.startAnimation(growAnimation);
			}
		});
		
		// Resets both faces from the card's flag, so a recycled tile never keeps the face of the
		// card it showed before.
		if (card.isShowInfo()) {
			holder.flip1.setVisibility(View.GONE);
			holder.flip2.setVisibility(View.VISIBLE);
		} else {
			holder.flip2.setVisibility(View.GONE);
			holder.flip1.setVisibility(View.VISIBLE);
		}
		
		return rl;
	}
	
	public void loadItems(String categoryId) {
		/* setup API params before loading data */
		http_params = APIUtils.setupAPIParams(mContext);
		// The category id is appended after the common parameters, and a retry sends the same
		// category again.
		http_params.add(new BasicNameValuePair("categoryId", categoryId));
		(new LoadItemsTask()).execute();
	}

	/* load cards of a category asynchronously */
	private class LoadItemsTask extends AsyncTask<Void, Void, Void> {
		/**
		 * Stays null unless the response came without status "error"; onPostExecute branches on
		 * it.
		 */
		private List<Card> data_list;
		private EcoCard object;
		/**
		 * Caps attempts at max_retry_number, stopping early once the loader returns an object.
		 */
		private int mRetry = 0;
			
		@Override
		protected Void doInBackground(Void... params) {
			/* retry until loaded or retry limit reached */
			while (object == null && mRetry < mContext.getResources().getInteger(R.integer.max_retry_number)) {
				/* request data from server */
				object = GsonObjectLoader.loadObject(EcoCard.class, "GetMyEcoCardByCategory", http_params);
				mRetry++;
			}
			
			if (object != null && !object.getStatus().equals("error")) {
				data_list = object.getCards();
		    } 
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			if (data_list != null)
				adapter.setItems(data_list);
			else {
				if (object == null) {
					/* nothing loaded after retries */
					setupNoDataDialog();
				} else if (object.getStatus().equals("error")) {
					PopupDialog.displayServerErrorToast(mContext);
			    }
			}
			Message message = Message.obtain(); 
			message.what = 257; 
			// Sent after every load, whether it succeeded or failed, and setHandler must have been
			// called first.
			handler.sendMessage(message);
		}

		/**
		 * Retry starts a new task with its counter back at 0 and the same http_params, so it asks
		 * for the same category.
		 */
		private void setupNoDataDialog() {
			final Dialog dialog = new Dialog(mContext, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
 			dialog.setContentView(R.layout.exit_warning_dialog_layout);
 			dialog.setCancelable(false);
 			((TextView) dialog.findViewById(R.id.exit_warning_dialog_body_txt)).setText(R.string.network_error);
 			
 			CustomButton retryButton = ((CustomButton) dialog.findViewById(R.id.exit_warning_dialog_left_btn));
 			retryButton.setText(R.string.ecofootprint_upload_retry);
 			retryButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					(new LoadItemsTask()).execute();
					dialog.dismiss();
				}
			});
 			
 			CustomButton cancelButton = ((CustomButton) dialog.findViewById(R.id.exit_warning_dialog_middle_btn));
 			cancelButton.setText(R.string.btnConfirm);
 			cancelButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});

 			((CustomButton) dialog.findViewById(R.id.exit_warning_dialog_right_btn)).setVisibility(View.GONE);
 			
 			dialog.show();
 		}
	}
}
