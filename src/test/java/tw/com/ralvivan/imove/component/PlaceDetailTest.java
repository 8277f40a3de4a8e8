/*
 * Drives the place detail screen, which is SearchPlaceActivity2 opened with a "pid" extra, against
 * the StubServer's place data, with USER signed in at Taipei 101 by the rule. Each test opens a
 * screen through open, clicks its buttons and reads the dialogs they raise through dialogWith.
 * UiWait is used throughout because loading finishes on later turns of the main looper. Server
 * state (favourites, likes, comments, the Analyze log) is checked both on screen and through
 * PlaceMethods and State.log, so a change that only redraws the screen does not pass.
 */
package tw.com.ralvivan.imove.component;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;
import static tw.com.ralvivan.imove.TestState.dialogWith;
import static tw.com.ralvivan.imove.TestState.toast;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubserver.PlaceMethods;
import stubserver.State;
import stubserver.StubServer;
import tw.com.ralvivan.imove.R;
import tw.com.ralvivan.imove.TestState;
import tw.com.ralvivan.imove.UiWait;
import tw.com.ralvivan.imove.component.place.SearchPlaceActivity2;

/** Details as a message's place action opens them ("pid"), and their buttons' dialogs for the place. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class PlaceDetailTest {

	/**
	 * The screen that open (or a direct build) made last; text(int) reads from it, so reassigning
	 * it redirects every later lookup.
	 */
	private SearchPlaceActivity2 mScreen;

	@Rule
	public final TestState mRun = TestState.userAtTaipei101();

	@Test
	public void detailShowsThePlaceItsPhotosCallNavigationAndSpecialEvents() {
		open("P001");
		assertEquals("鼎泰豐 101店", text(R.id.scenery_detail_view_title_txt));
		assertEquals("地址：台北市信義區市府路45號B1", text(R.id.scenery_detail_view_address_btn));
		assertEquals("電話：02-8101-7799", text(R.id.scenery_detail_view_phone_btn));
		assertEquals("停車資訊：台北101地下停車場", text(R.id.scenery_detail_view_parking_txt));
		assertEquals("小籠包名店", text(R.id.scenery_detail_view_official_blog_title_txt));
		assertEquals("招牌小籠包皮薄餡多，十八摺工法；建議避開用餐尖峰。", text(R.id.scenery_detail_view_official_blog_content_txt));
		// Low and high are joined, so one assert checks both fields and which one holds which.
		assertEquals("19°C/26°C", text(R.id.scenery_detail_view_weather_local_low_temperature_txt) + text(R.id.scenery_detail_view_weather_local_high_temperature_txt));
		assertEquals("景點資訊", text(R.id.menu_title_txt));

		GridView photos = mScreen.findViewById(R.id.scenery_detail_view_photo_grid_view);
		assertEquals(2, photos.getAdapter().getCount());
		// Clicking the photo at position 1 opens the photo dialog; viewing also logs an Analyze
		// call with id "poi.view.pic", which arrives asynchronously, hence the wait.
		photos.performItemClick(photos.getAdapter().getView(1, null, photos), 1, 1);
		Dialog photo = dialogWith(R.id.display_photo_dialog_content_img);
		assertNotNull(((ImageView) photo.findViewById(R.id.display_photo_dialog_content_img)).getDrawable());
		UiWait.until(() -> State.log("Analyze").stream().anyMatch(a -> a.get("id").getAsString().equals("poi.view.pic")));

		mScreen.findViewById(R.id.scenery_detail_view_phone_btn).performClick();
		// Robolectric records started intents instead of running them, and getNextStartedActivity
		// takes the recorded one off, so each button's intent has to be read before the next
		// click.
		assertEquals("tel:02-8101-7799", shadowOf(mScreen).getNextStartedActivity().getDataString());
		mScreen.findViewById(R.id.scenery_detail_view_address_btn).performClick();
		Intent navi = shadowOf(mScreen).getNextStartedActivity();
		assertEquals("com.caltazo.navi", navi.getComponent().getPackageName());
		// The navigation command joins the place name and two coordinate numbers with "$_$"
		// separators.
		assertEquals("$_$鼎泰豐 101店$_$12156413$_$2503397", navi.getStringExtra("NAVI_CMD"));

		// For P008 the title changes to the offer heading only once its event has loaded, so the
		// test waits for it before reading the offer fields.
		open("P008");
		UiWait.until(() -> "優惠資訊".equals(text(R.id.menu_title_txt)));
		assertEquals("憑車主卡，定期保養工資 8 折。", text(R.id.scenery_detail_view_special_info_txt));
		assertEquals("2024/01/01 2030/12/31", text(R.id.scenery_detail_view_start_date_txt) + " " + text(R.id.scenery_detail_view_end_date_txt));
	}

	@Test
	public void collectLikeCommentAndShareKeepTheirStateOnTheServer() {
		open("P001");
		mScreen.findViewById(R.id.scenery_detail_view_collect_btn).performClick();
		// Checking myPois for USER shows that collect stored the favourite on the server, not just
		// on screen.
		UiWait.until(() -> PlaceMethods.myPois(TestState.USER).toString().contains("P001"));
		Dialog more = additional();
		// The like count starts at 128 in the data; liking raises it to 129 and flips the label to
		// "收回讚".
		UiWait.until(() -> "128 人說讚".equals(text(more, R.id.scenery_additional_function_dialog_like_count_txt)));
		assertEquals("讚", text(more, R.id.scenery_additional_function_dialog_like_txt));
		more.findViewById(R.id.scenery_additional_function_dialog_like_layout).performClick();
		UiWait.until(() -> "129 人說讚".equals(text(more, R.id.scenery_additional_function_dialog_like_count_txt)));
		assertEquals("收回讚", text(more, R.id.scenery_additional_function_dialog_like_txt));
		more.findViewById(R.id.scenery_additional_function_dialog_close_btn).performClick();

		// A reopened dialog reads the like state again, so "收回讚" here shows that the like
		// persisted; a second click withdraws it, back to 128.
		Dialog again = additional();
		UiWait.until(() -> "收回讚".equals(text(again, R.id.scenery_additional_function_dialog_like_txt)));
		again.findViewById(R.id.scenery_additional_function_dialog_like_layout).performClick();
		UiWait.until(() -> "128 人說讚".equals(text(again, R.id.scenery_additional_function_dialog_like_count_txt)));
		assertEquals("讚", text(again, R.id.scenery_additional_function_dialog_like_txt));

		again.findViewById(R.id.scenery_additional_function_dialog_comment_btn).performClick();
		Dialog comments = commentsShowing("留言（2）");
		assertEquals("王小明:", row(comments, 0, R.id.scenery_display_comment_list_item_user_txt));
		// The delete button is hidden on the row at position 1, while the comment USER adds below
		// can be deleted through its own row.
		assertEquals(View.GONE, rowView(comments, 1).findViewById(R.id.scenery_display_comment_list_item_delete_btn).getVisibility());
		comments.findViewById(R.id.scenery_display_comment_dialog_comment_btn).performClick();
		Dialog add = dialogWith(R.id.scenery_add_comment_dialog_content_txt);
		add.findViewById(R.id.scenery_add_comment_dialog_comment_btn).performClick();
		// Posting empty text is refused with a toast; toast() also clears the toast record for
		// later checks.
		assertEquals("請輸入留言內容", toast());
		((TextView) add.findViewById(R.id.scenery_add_comment_dialog_content_txt)).setText("湯包很好吃");
		add.findViewById(R.id.scenery_add_comment_dialog_comment_btn).performClick();
		// The new comment is listed first and the header count rises from 2 to 3.
		Dialog updated = commentsShowing("留言（3）");
		assertEquals("湯包很好吃", row(updated, 0, R.id.scenery_display_comment_list_item_content_txt));
		rowView(updated, 0).findViewById(R.id.scenery_display_comment_list_item_delete_btn).performClick();
		UiWait.until(() -> "留言（2）".equals(text(updated, R.id.scenery_display_comment_dialog_description_txt)));
		// After the delete, row 0 is again the older comment.
		assertEquals("蝦仁炒飯也很推薦！", row(updated, 0, R.id.scenery_display_comment_list_item_content_txt));

		updated.findViewById(R.id.scenery_display_comment_dialog_back_btn).performClick();
		// Back returns to the dialog that holds the share button; dialogWith waits until it shows
		// again.
		dialogWith(R.id.scenery_additional_function_dialog_share_btn).findViewById(R.id.scenery_additional_function_dialog_share_btn).performClick();
		Intent chooser = shadowOf(mScreen).getNextStartedActivity();
		// Sharing starts a chooser, so the text sits in the wrapped intent's EXTRA_TEXT: a leading
		// newline, then the name, phone, address and a detail link carrying the place id.
		String shared = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
		assertEquals("\n鼎泰豐 101店\n電話：02-8101-7799\n地址：台北市信義區市府路45號B1\n詳細資訊：http://localhost:18765/poiDetail?poiId=P001", shared);
	}

	@Test
	public void unknownPlaceEventlessOfferAndFailedCollectAndLikeAreReported() {
		open("P999");
		// An unknown pid only gives the server-busy toast and no detail view, which is why open
		// skips its wait for P999.
		assertEquals("伺服器忙碌中，請稍後再試", toast());

		// Removing the first placeEvents entry leaves P008 with no event; the screen is built here
		// without open's wait for a detail title.
		StubServer.data().getAsJsonArray("placeEvents").remove(0);
		mScreen = Robolectric.buildActivity(SearchPlaceActivity2.class, new Intent().putExtra("pid", "P008")).setup().get();
		assertEquals("目前沒有優惠資料", toast());

		open("P003");
		// down makes the named method fail; a failed collect is reported in a warning dialog, not
		// a toast.
		StubServer.down("AddMyPoi");
		mScreen.findViewById(R.id.scenery_detail_view_collect_btn).performClick();
		assertEquals("網路連線異常，請稍後再試", text(dialogWith(R.id.exit_warning_dialog_body_txt), R.id.exit_warning_dialog_body_txt));
		StubServer.down("GoodPoi");
		Dialog more = additional();
		// P003 starts with 0 likes; with GoodPoi down, a like click gives the error toast and the
		// label stays "讚".
		UiWait.until(() -> "0 人說讚".equals(text(more, R.id.scenery_additional_function_dialog_like_count_txt)));
		more.findViewById(R.id.scenery_additional_function_dialog_like_layout).performClick();
		assertEquals("網路連線異常，請稍後再試", toast());
		assertEquals("讚", text(more, R.id.scenery_additional_function_dialog_like_txt));
	}

	/**
	 * Waits for the detail title view to exist, except for "P999", which never gets one, so
	 * waiting would time out.
	 */
	private void open(String pid) {
		mScreen = Robolectric.buildActivity(SearchPlaceActivity2.class, new Intent().putExtra("pid", pid)).setup().get();
		if (!pid.equals("P999")) {
			UiWait.until(() -> mScreen.findViewById(R.id.scenery_detail_view_title_txt) != null);
		}
	}

	/** The detail place's dialog of likes, comments and sharing. */
	private Dialog additional() {
		// dialogWith waits past any progress dialog until the one holding the like layout is
		// showing.
		mScreen.findViewById(R.id.scenery_detail_view_more_btn).performClick();
		return dialogWith(R.id.scenery_additional_function_dialog_like_layout);
	}

	/**
	 * The list fills after a request, so the header text is awaited until it matches the expected
	 * count.
	 */
	private static Dialog commentsShowing(String count) {
		Dialog dialog = dialogWith(R.id.scenery_display_comment_dialog_list_view);
		UiWait.until(() -> count.equals(text(dialog, R.id.scenery_display_comment_dialog_description_txt)));
		return dialog;
	}

	/**
	 * Builds a fresh row from the adapter instead of reading on-screen children, so it works
	 * whether or not the list has been laid out.
	 */
	private static View rowView(Dialog dialog, int position) {
		ListView list = dialog.findViewById(R.id.scenery_display_comment_dialog_list_view);
		return list.getAdapter().getView(position, null, list);
	}

	private static String row(Dialog dialog, int position, int id) {
		return ((TextView) rowView(dialog, position).findViewById(id)).getText().toString();
	}

	private String text(int id) {
		return ((TextView) mScreen.findViewById(id)).getText().toString();
	}

	/**
	 * Dialog counterpart of text(int), for views that live in a dialog's window.
	 */
	private static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}
}
