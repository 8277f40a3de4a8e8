/*
 * Builds and shows the app's popup dialogs and toasts through static factory methods:
 * point-of-interest info, traffic events, a generic list, live traffic cameras, a photo viewer,
 * sharing, likes and comments, and a camera name editor. Network work runs on plain threads.
 * Results land in static fields such as mBitmap, mHasGood, mGoodCount and mPoiComment, and a
 * Handler made on the calling thread posts a callback that updates the views, so callers need a
 * thread with a Looper, normally the UI thread. The POI flows share mContext, mPoiId and mPoiItem;
 * createAdditionalDialog or displayShareDialog must set these before displayCommentListDialog or
 * addCommentDialog reads them. Camera collect, uncollect and rename requests report back through
 * CameraCollectionHandler messages.
 */
package tw.com.ralvivan.imove.widget;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import de.mjpegsample.MjpegView.MjpegInputStream;
import de.mjpegsample.MjpegView.MjpegView;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.MessageFormat;
import java.util.List;

import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.message.BasicNameValuePair;

import tw.com.ralvivan.imove.R;
import tw.com.ralvivan.imove.common.APIUtils;
import tw.com.ralvivan.imove.common.GsonObjectLoader;
import tw.com.ralvivan.imove.common.JsonStringLoader;
import tw.com.ralvivan.imove.common.SystemObj;
import tw.com.ralvivan.imove.common.UtilsBitmap;
import tw.com.ralvivan.imove.component.CustomDialog;
import tw.com.ralvivan.imove.component.DefaultLayoutWithMapActivity;
import tw.com.ralvivan.imove.component.group.FriendRequestListAdapter;
import tw.com.ralvivan.imove.component.traffic.BookmarkCameraListAdapter;
import tw.com.ralvivan.imove.component.traffic.RealTimeTrafficActivity;
import tw.com.ralvivan.imove.component.traffic.RealTimeTrafficActivityUiHelper;
import tw.com.ralvivan.imove.login.UserInfo;
import tw.com.ralvivan.imove.model.BasicInstance;
import tw.com.ralvivan.imove.model.Camera;
import tw.com.ralvivan.imove.model.GoodCount;
import tw.com.ralvivan.imove.model.HasGood;
import tw.com.ralvivan.imove.model.NearPoi;
import tw.com.ralvivan.imove.model.Poi;
import tw.com.ralvivan.imove.model.PoiComment;

/**
 * Has no instance state; every member is static, so each dialog opened overwrites the shared
 * fields left by the one before.
 */
public class PopupDialog {
		
	/**
	 * Returns the dialog unshown, so the caller must call show(). The text goes to parking when
	 * parking is non-null and not "-1", and to the intro otherwise. For example, parking "120"
	 * formats sceneryInfoParking with "120", while parking "-1" or null shows getIntro().
	 */
	public static Dialog createSceneryDialog(Context context, NearPoi item) {
		Dialog dialog = new Dialog(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		dialog.setContentView(R.layout.scenery_dialog_view);	
		dialog.setCancelable(false);
		
		TextView title_txt = dialog.findViewById(R.id.scenery_dialog_title_txt);
		title_txt.setText(item.getName());
				
		TextView desc_txt = dialog.findViewById(R.id.scenery_dialog_desc_txt);
		if(item.getParking() != null && !item.getParking().equals("-1"))
			desc_txt.setText(String.format(context.getResources().getString(R.string.sceneryInfoParking), item.getParking()));
		else
			desc_txt.setText(item.getIntro());
		
		return dialog;
	}
	
	/**
	 * mContext, mPoiId and mPoiItem are written by displayShareDialog and createAdditionalDialog
	 * and read by the comment and share helpers. mContext keeps its Context referenced until the
	 * next call replaces it.
	 */
	static Context mContext;
	static String mPoiId;
	private static Poi mPoiItem;
	
	/**
	 * Fills the four text fields and returns the dialog unshown. Because setCancelable(false) is
	 * set, the back key does not close it, and only code that calls dismiss() can.
	 */
	public static Dialog createTrafficEventDialog(Context context, String place, String type, String desc, String update_time) {
		Dialog dialog = new Dialog(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		dialog.setContentView(R.layout.traffic_dialog_view);	
		dialog.setCancelable(false);
		// Place
		TextView place_txt = dialog.findViewById(R.id.traffic_dialog_place_content_txt);
		place_txt.setText(place);
		// Type		
		TextView type_txt = dialog.findViewById(R.id.traffic_dialog_type_content_txt);
		type_txt.setText(type);
		// Description		
		TextView desc_txt = dialog.findViewById(R.id.traffic_dialog_desc_content_txt);
		desc_txt.setText(desc);
		// Update time		
		TextView update_txt = dialog.findViewById(R.id.traffic_dialog_update_content_txt);
		update_txt.setText(update_time);
		
		return dialog;
	}
	
	/**
	 * Sets only the title and the close button. The dialog is returned unshown, and the caller
	 * fills the list from the layout.
	 */
	public static Dialog createGenericListDialog(Context context, String title) {
		Dialog dialog = new Dialog(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		dialog.setContentView(R.layout.generic_list_dialog_view);	
		dialog.setCancelable(false);
		
		TextView place_txt = dialog.findViewById(R.id.generic_list_title_txt);
		place_txt.setText(title);
				
		Button btnClose = dialog.findViewById(R.id.generic_list_dialog_close_btn);
	    btnClose.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				// The lambda-style capture works because dialog is never reassigned, which makes
				// it effectively final.
				dialog.dismiss();
			}
		});
		
		return dialog;
	}
	
	/**
	 * Shared by the JPG camera path and displayPhotoDialog. Each callback shows whatever value the
	 * field holds when the callback runs.
	 */
	private static Bitmap mBitmap;
	private static final String TAG = "PopupDialog";	
	
	/**
	 * Picks one of four surfaces by format, compared without case: MJPG, JPG/JPEG, RTSP or WEB. It
	 * hides the other surfaces, starts loading and shows the dialog. An unknown format returns
	 * null and nothing is shown, so callers must check for null. A null format throws. The
	 * collects flag sets the collect star.
	 */
	public static CustomDialog createTrafficCameraDialog(final Context context, final String url, final String cameraId, String cameraTitle, final String format, Boolean collects) {

		CustomDialog dialog;
		// CustomDialog is used so the collected state can be kept on the dialog with setCollected.
		dialog = (CustomDialog) new CustomDialog(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		dialog.setContentView(R.layout.real_time_traffic_dialog_view);	
		
		Button btnClose = dialog.findViewById(R.id.real_time_traffic_dialog_close_btn);
					
	    TextView title = dialog.findViewById(R.id.real_time_traffic_camera_title_txt);
	    title.setText(cameraTitle);

	    // The collect star: an uncollected camera asks for a name and is collected under it, a
	    // collected one asks before it is removed from the collection.
	    final ImageView btnCollect = dialog.findViewById(R.id.real_time_traffic_camera_collect_img);
	    // Final aliases like this one let the anonymous listeners below capture the dialog.
	    final CustomDialog collectDialog = dialog;
	    // Built on the calling thread, so its messages are handled on that thread's looper. In
	    // this method it is used only by the removal path through showRemindDialog.
	    final CameraCollectionHandler collectHandler = new CameraCollectionHandler();
	    collectHandler.setView(btnCollect);
	    // collects is a boxed Boolean, so a null value throws when it is unboxed on the next line.
	    dialog.setCollected(collects);
	    btnCollect.setBackgroundResource(collects ? R.drawable.ic_collect_on : R.drawable.ic_collect_off);
	    // Stored in a static field so showRemindDialog can put it back on the star after removal.
	    // The most recently opened camera dialog sets it.
	    cameraUncollectListener = new View.OnClickListener() {
	    	@Override
	    	public void onClick(View v) {
	    		displayEditCameraTitleDialog(context, btnCollect, cameraTitle, cameraId);
	    	}
	    };
	    final View.OnClickListener cameraCollectedListener = new View.OnClickListener() {
	    	@Override
	    	public void onClick(View v) {
	    		showRemindDialog(collectDialog, btnCollect, collectHandler, cameraId);
	    	}
	    };
	    // Run by the name dialog once the collect request is sent, so the star then offers removal.
	    btnCollect.setTag(R.id.real_time_traffic_camera_collect_img, new Runnable() {
	    	@Override
	    	public void run() {
	    		btnCollect.setOnClickListener(cameraCollectedListener);
	    		collectDialog.setCollected(true);
	    	}
	    });
	    // The first click action follows the incoming state: an uncollected camera opens the name
	    // editor, and a collected one opens the removal confirmation.
	    btnCollect.setOnClickListener(!collects ? cameraUncollectListener : cameraCollectedListener);
					
	    // The branches compare without case, so "mjpg" and "MJPG" both pick the MjpegView surface.
	    if (format.equalsIgnoreCase("MJPG")) {
    		// Use MjpegView for MJPG streams.
    		Log.d(TAG, url);
    		
    		//Turn off other camera surfaces.
    		
	    	ImageView cameraImg = (ImageView) dialog.findViewById(R.id.real_time_traffic_camera_view_jpg);	    	
	    	cameraImg.setVisibility(View.GONE);
	    	VideoView rtspView = (VideoView) dialog.findViewById(R.id.real_time_traffic_camera_view_rtsp);
	    	rtspView.setVisibility(View.GONE);
	    	WebView webView = (WebView) dialog.findViewById(R.id.real_time_traffic_camera_view_web);
	    	webView.setVisibility(View.GONE);
	    	
	    	final MjpegView mv = (MjpegView) dialog.findViewById(R.id.real_time_traffic_camera_view);	    	
    		mv.setVisibility(View.VISIBLE);

    		// The camera dialog is shown first so that the progress dialog shown afterwards sits
    		// on top of it.
    		dialog.show();
    		
    		final ProgressDialog progressDialog = new ProgressDialog(context);						
			progressDialog.setTitle(context.getString(R.string.loadingTitle));			
			progressDialog.setMessage(context.getString(R.string.loadingContent));
			progressDialog.show();	
	    				
			// Created on the calling thread, so the callback posted from the reader thread runs
			// there.
			final Handler cameraMjpgHandler = new Handler();
            final CustomDialog dialog1 = dialog;

			// Runs after the stream read finishes and checks the timeout flag that
			// MjpegInputStream keeps. On a timeout it clears the screens' loading flags, closes
			// the camera dialog and shows the network error toast.
			final Runnable callback = new Runnable() {
                @Override
                public void run() {	                	
                    if(MjpegInputStream.isTimeOut()) {	                  
                        Log.d(TAG, "Camera connection timeout occurs!");
                        resetLoadingFlag();
                        dialog1.dismiss();
                        
                        displayNetworkErrorToast(context);
                    }
                    else {
                    	Log.d(TAG, "Get camera successfully");              	
                    }                    
                }
            };
            
            // Opens the stream off the calling thread, because MjpegInputStream.read does network
            // I/O. It then hands the stream to the view, dismisses the progress dialog and posts
            // the callback.
            Thread t = new Thread() {
        		public void run() {
                    mv.setSource(MjpegInputStream.read(url));
                    mv.setDisplayMode(4);
                    mv.showFps(true);
                    progressDialog.dismiss();
                    cameraMjpgHandler.post(callback);
        		}
        	};
        	t.start();

			// Records a camera.view analytics event with the camera id. Each of the four supported
			// formats sends this event once per open.
			APIUtils.doAnalyze(context, "camera.view", cameraId);

	    	btnClose.setOnClickListener(new View.OnClickListener() {		
				@Override
				public void onClick(View v) {
					// Stops the stream playback before the dismiss, so the view is no longer fed
					// after the dialog closes.
					mv.stopPlayback();
					dialog1.dismiss();
				}
			});
	    	
    	} else if (format.equalsIgnoreCase("JPG") || format.equalsIgnoreCase("JPEG")) {
    		Log.d(TAG, url);    		
    		    		
	    	MjpegView mv = (MjpegView) dialog.findViewById(R.id.real_time_traffic_camera_view);
	    	mv.setVisibility(View.GONE);
	    	VideoView rtspView = (VideoView) dialog.findViewById(R.id.real_time_traffic_camera_view_rtsp);
	    	rtspView.setVisibility(View.GONE);
	    	WebView webView = (WebView) dialog.findViewById(R.id.real_time_traffic_camera_view_web);
	    	webView.setVisibility(View.GONE);
	    	
	    	final ImageView cameraImg = (ImageView) dialog.findViewById(R.id.real_time_traffic_camera_view_jpg);

	    	dialog.show();

	    	final ProgressDialog progressDialog = new ProgressDialog(context);
			progressDialog.setTitle(context.getString(R.string.loadingTitle));
			progressDialog.setMessage(context.getString(R.string.loadingContent));
			progressDialog.show();
			
			final Handler cameraImgHandler = new Handler();
            final CustomDialog dialog1 = dialog;
			
			final Runnable callback = new Runnable() {
                @Override
                public void run() {
                	progressDialog.dismiss();
                	// Both failure cases end here. A caught ConnectTimeoutException sets
                	// isLoadJpgTimeOut and leaves the bitmap null. Any other IOException leaves
                	// the bitmap null and the flag at its previous value.
                	if (mBitmap == null || isLoadJpgTimeOut == true) {
                        resetLoadingFlag();
                        dialog1.dismiss();                        
                        
                        displayNetworkErrorToast(context);                        
                	}                	
                    else {
        	    		cameraImg.setImageBitmap(mBitmap);
                    }
                }
			};

        	Thread t = new Thread() {
        		public void run() {
        			// Uses this class's loadWebBitmap, whose timeout flag the callback checks.
        			// displayPhotoDialog uses UtilsBitmap's loader instead.
        			mBitmap = loadWebBitmap(url);				
        			cameraImgHandler.post(callback);
        		}
        	};
			t.start();
			
			// The image view is made visible straight away, but its bitmap is only set later by
			// the callback.
			cameraImg.setVisibility(android.view.View.VISIBLE);

			APIUtils.doAnalyze(context, "camera.view", cameraId);

			btnClose.setOnClickListener(new View.OnClickListener() {		
				@Override
				public void onClick(View v) {
					dialog1.dismiss();
				}
			});
			
		} else if (format.equalsIgnoreCase("RTSP")) {
    		Log.d(TAG, url);
    		
    		MjpegView mv = (MjpegView) dialog.findViewById(R.id.real_time_traffic_camera_view);
	    	mv.setVisibility(View.GONE);
	    	ImageView cameraImg = (ImageView) dialog.findViewById(R.id.real_time_traffic_camera_view_jpg);	    	
	    	cameraImg.setVisibility(View.GONE);	    	
	    	WebView webView = (WebView) dialog.findViewById(R.id.real_time_traffic_camera_view_web);
	    	webView.setVisibility(View.GONE);
	    	
	    	final VideoView rtspView = (VideoView) dialog.findViewById(R.id.real_time_traffic_camera_view_rtsp);
	    	
	    	rtspView.setVideoURI(Uri.parse(url));
	    	rtspView.setMediaController(new MediaController(context));
	    	rtspView.requestFocus();

	    	dialog.show();

	    	final ProgressDialog progressDialog = new ProgressDialog(context);
			progressDialog.setTitle(context.getString(R.string.loadingTitle));
			progressDialog.setMessage(context.getString(R.string.loadingContent));
			progressDialog.show();

			rtspView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer player) {
					rtspView.start();
					progressDialog.dismiss();
				}
			});
			
			rtspView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			    @Override
			    public boolean onError(MediaPlayer mp, int what, int extra) {
			    	progressDialog.dismiss();
			    	return false;
			    }
			});

	    	rtspView.setVisibility(View.VISIBLE);

			APIUtils.doAnalyze(context, "camera.view", cameraId);

			final CustomDialog dialog1 = dialog;
	    	btnClose.setOnClickListener(new View.OnClickListener() {		
				@Override
				public void onClick(View v) {
					dialog1.dismiss();
				}
			});
		} else if (format.equalsIgnoreCase("WEB")) {
			Log.d(TAG, url);			
			
			// Use WebView to display the camera's web page.
			MjpegView mv = (MjpegView) dialog.findViewById(R.id.real_time_traffic_camera_view);	    	
	    	mv.setVisibility(View.GONE);
	    	
	    	// Turn off other surfaces.
	    	ImageView cameraImg = (ImageView) dialog.findViewById(R.id.real_time_traffic_camera_view_jpg);	    	
	    	cameraImg.setVisibility(View.GONE);
	    	VideoView rtspView = (VideoView) dialog.findViewById(R.id.real_time_traffic_camera_view_rtsp);
	    	rtspView.setVisibility(View.GONE);
	    	
	    	dialog.show();
	    	
	    	final ProgressDialog progressDialog = new ProgressDialog(context);
			progressDialog.setTitle(context.getString(R.string.loadingTitle));
			progressDialog.setMessage(context.getString(R.string.loadingContent));
			
			final WebView webView2 = (WebView) dialog.findViewById(R.id.real_time_traffic_camera_view_web);			
			webView2.setVisibility(View.VISIBLE);
			webView2.setBackgroundColor(Color.TRANSPARENT);
			webView2.getSettings().setJavaScriptEnabled(true);		
			
			webView2.setWebViewClient(new WebViewClient() {			   
			   public void onPageFinished(WebView view, String url) {
				   progressDialog.dismiss();
			   }					   
			   
			   // Loads every link in the same WebView and returns true, so navigation never leaves
			   // the dialog. The isShowing check keeps the progress dialog from being shown twice.
			   public boolean shouldOverrideUrlLoading(WebView webView, String url) {				   
				   if (!progressDialog.isShowing())
					   progressDialog.show();
				   
				   webView.loadUrl(url);
				   return true;
			   }
			   
			   public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				   super.onReceivedError(view, errorCode, description, failingUrl);
               }
			   
			   public void onPageStarted(WebView view, String url, Bitmap favicon) {				   
				    if (!progressDialog.isShowing())
				    	progressDialog.show();
				}
			});
			
			webView2.loadUrl(url);
			
			final CustomDialog dialog1 = dialog;
			btnClose.setOnClickListener(new View.OnClickListener() {		
				@Override
				public void onClick(View v) {
					dialog1.dismiss();
				}
			});

			APIUtils.doAnalyze(context, "camera.view", cameraId);
		} else {
			// For an unknown format nothing is shown and null is returned. The star's listeners
			// set above are discarded along with the dialog.
			dialog=null;
		}
		
    	return dialog;
	}
	
	/**
	 * Written only by loadWebBitmap: true when a ConnectTimeoutException is caught, and false
	 * after a successful read and decode. Other IOExceptions leave it unchanged.
	 */
	private static boolean isLoadJpgTimeOut = false;
	/**
	 * 4096 bytes, used as the size of both buffered streams and the copy chunk.
	 */
	private static final int IO_BUFFER_SIZE = 4 * 1024;
	
	/**
	 * Returns null without touching the network when the URL is null or empty. Otherwise it
	 * connects with 10-second connect and read timeouts, reads the whole body into memory and
	 * decodes it. A body that is not an image decodes to null.
	 */
	public static Bitmap loadWebBitmap(String url) {
        Bitmap bitmap = null;
        InputStream in = null;        
        BufferedOutputStream out = null;
        
        if (url != null && !url.equals("")) {
	        try {
				final URL aURL = new URL(url);	        
				final HttpURLConnection connection = (HttpURLConnection) aURL.openConnection();
				connection.setConnectTimeout(10000);
				connection.setReadTimeout(10000);
		        in = new BufferedInputStream(connection.getInputStream(), IO_BUFFER_SIZE);
		        final ByteArrayOutputStream output = new ByteArrayOutputStream();
		        out = new BufferedOutputStream(output, IO_BUFFER_SIZE);
		        // Reads in chunks of up to 4096 bytes. For example, a 200 KB image takes at least
		        // 50 reads, since 200 × 1024 / 4096 = 50.
		        copy(in, out);
		        // The BufferedOutputStream can still hold up to 4096 bytes, and without this flush
		        // those tail bytes would be missing from output before toByteArray.
		        out.flush();
		        final byte[] data = output.toByteArray();
		        bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
		        isLoadJpgTimeOut = false;		        
		    } catch (ConnectTimeoutException cte) {	
		    	isLoadJpgTimeOut = true;		    	
	        } catch (IOException e) {
	        	Log.e(TAG, "Could not load Bitmap from: " + url);
	        	e.printStackTrace();
	        } finally {
	            // Runs on success and on failure alike. closeStream skips nulls, so a stream that
	            // never opened is fine here.
	            closeStream(in);
	            closeStream(out);
	        }
        }
        return bitmap;
    }
		
	/**
	 * Closes the stream and logs any IOException instead of throwing it, so a failed close cannot
	 * hide the load result.
	 */
	private static void closeStream(Closeable stream) {
		
	      if (stream != null) {			
	         try {
	        	stream.close();
	         } catch (IOException e) {
	    	    Log.e(TAG, "Could not close stream", e);
	         }
	      }
	   }
	
	private static void copy(InputStream in, OutputStream out) throws IOException {
		
	      byte[] b = new byte[IO_BUFFER_SIZE];		
	      int read;
	      
	      // read may return fewer bytes than the buffer holds, so only the first read bytes are
	      // written each pass. The loop ends at -1, which marks end of stream.
	      while ((read = in.read(b)) != -1) {
	         out.write(b, 0, read);
	      }
	}
	
	/**
	 * Holds the most recent toast built by the error helpers, replaced on each call.
	 */
	private static Toast mToast;
	
	/**
	 * Returns the transition layout unshown and not cancelable by the back key.
	 */
	public static Dialog transitionDialog(Context context, String place, String desc) {
		Dialog dialog = new Dialog(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		dialog.setContentView(R.layout.transition_toast_layout);
		dialog.setCancelable(false);			
		
		return dialog;
	}
	
	public static Toast createCustomToast(Context context, String title, String content) {
		// Uses the defaults of the full overload: a short duration, centred and shifted by -60
		// horizontally and 30 vertically.
		return createCustomToast(context, title, content, Toast.LENGTH_SHORT, -60, 30);
	}
	
	/**
	 * Inflates the shared toast layout, shows the toast at once and also returns it, so callers
	 * can cancel it early.
	 */
	public static Toast createCustomToast(Context context, String title, String content, int duration, int offsetX, int offsetY) {
		mToast = new Toast(context);		
		
		LayoutInflater inflater = LayoutInflater.from(context);
		View layout = inflater.inflate(R.layout.customized_toast_layout, null);
		
		TextView title_txt = layout.findViewById(R.id.toast_title);	
		title_txt.setText(title);
		
		TextView content_txt = layout.findViewById(R.id.toast_content);		
		content_txt.setText(content);
		
		Toast myToast = new Toast(context);
		myToast.setGravity(Gravity.CENTER, offsetX, offsetY);
		myToast.setDuration(duration);
		myToast.setView(layout);
		myToast.show();
		
		return myToast;
	}
	
	/**
	 * Uses the same layout and placement as createCustomToast, with the error title and the
	 * network_error message.
	 */
	public static void displayNetworkErrorToast(Context context) {
		mToast = new Toast(context);		
		
		LayoutInflater inflater = LayoutInflater.from(context);
		View layout = inflater.inflate(R.layout.customized_toast_layout, null);
		
		TextView title_txt = layout.findViewById(R.id.toast_title);	
		title_txt.setText(context.getResources().getString(R.string.error));
		
		TextView content_txt = layout.findViewById(R.id.toast_content);		
		content_txt.setText(context.getResources().getString(R.string.network_error));
		
		mToast.setGravity(Gravity.CENTER, -60, 30);
		mToast.setDuration(Toast.LENGTH_SHORT);
		mToast.setView(layout);		
		mToast.show();
	}
	
	/**
	 * Identical to displayNetworkErrorToast except that the message is server_error.
	 */
	public static void displayServerErrorToast(Context context) {
		mToast = new Toast(context);		
		
		LayoutInflater inflater = LayoutInflater.from(context);
		View layout = inflater.inflate(R.layout.customized_toast_layout, null);
		
		TextView title_txt = layout.findViewById(R.id.toast_title);	
		title_txt.setText(context.getResources().getString(R.string.error));
		
		TextView content_txt = layout.findViewById(R.id.toast_content);		
		content_txt.setText(context.getResources().getString(R.string.server_error));
		
		mToast.setGravity(Gravity.CENTER, -60, 30);
		mToast.setDuration(Toast.LENGTH_SHORT);
		mToast.setView(layout);		
		mToast.show();
	}
	
	/**
	 * These codes tell CameraCollectionHandler what to do. CAMERA_COLLECT sets the off star and is
	 * sent after a delete. CAMERA_UNCOLLECT sets the on star and is sent after an add.
	 * CAMERA_RENAME updates a bookmark list row.
	 */
	private static final int CAMERA_COLLECT = 0x101;
	private static final int CAMERA_UNCOLLECT = 0x102;
	private static final int CAMERA_RENAME = 0x103;
	
	/**
	 * Runs on a worker thread and posts AddMyCamera with the camera id and the chosen name. The
	 * prepared message is sent whether or not the request threw, so the star changes regardless of
	 * the outcome.
	 */
	private static class SendCollectRequest implements Runnable {				
		private final CameraCollectionHandler handler;
		private final Message message;
		private final String cameraId;
		private final String cameraName;
		
		public SendCollectRequest(CameraCollectionHandler handler, Message message, String cameraId, String name) {
			this.handler = handler;
			this.message = message;
			this.cameraId = cameraId;
			this.cameraName = name;
		}
			
		@Override
		public void run() {
			List<BasicNameValuePair> http_params = APIUtils.setupAPIParams();			
			http_params.add(new BasicNameValuePair("cameraId", cameraId));
			http_params.add(new BasicNameValuePair("cameraName", cameraName));
			
			try {
				// The response body is not read; only an IOException changes the flow, and then
				// only by logging.
				JsonStringLoader.stringOfUrl(SystemObj.getApiBaseUrl() + "AddMyCamera", http_params);
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			// sendMessage may be called from this worker thread. The message is then handled on
			// the handler's looper thread, where touching views is allowed.
			handler.sendMessage(message);
		}
	}
	
	/**
	 * Same flow as SendCollectRequest, but it calls EditMyCameraName so the stored name of an
	 * already collected camera changes.
	 */
	private static class SendCollectionRenameRequest implements Runnable {		
		private final CameraCollectionHandler handler;
		private final Message message;
		private final String cameraId;
		private final String cameraName;
		
		public SendCollectionRenameRequest(CameraCollectionHandler handler, Message message, String cameraId, String name) {
			this.handler = handler;
			this.message = message;
			this.cameraId = cameraId;
			this.cameraName = name;
		}
			
		@Override
		public void run() {
			List<BasicNameValuePair> http_params = APIUtils.setupAPIParams();
			http_params.add(new BasicNameValuePair("cameraId", cameraId));
			http_params.add(new BasicNameValuePair("cameraName", cameraName));
			
			try {
				JsonStringLoader.stringOfUrl(SystemObj.getApiBaseUrl() + "EditMyCameraName", http_params);
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			handler.sendMessage(message);
		}
	}
	
	/**
	 * Posts DeleteMyCamera with only the camera id, then sends the prepared message whatever
	 * happened.
	 */
	private static class SendUncollectRequest implements Runnable {				
		private final CameraCollectionHandler handler;
		private final Message message;
		private final String cameraId;
		
		public SendUncollectRequest(CameraCollectionHandler handler, Message message, String cameraId) {
			this.handler = handler;
			this.message = message;
			this.cameraId = cameraId;
		}
		
		@Override
		public void run() {					
			List<BasicNameValuePair> http_params = APIUtils.setupAPIParams();			
			http_params.add(new BasicNameValuePair("cameraId", cameraId));
			
			try {
				JsonStringLoader.stringOfUrl(SystemObj.getApiBaseUrl() + "DeleteMyCamera", http_params);
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			handler.sendMessage(message);
		}
	}
	
	/**
	 * Applies the result of a collection request to one view on the thread that built the handler.
	 * Every case skips a null view.
	 */
	private static class CameraCollectionHandler extends Handler {
		private View view;
		
		// The view that gets updated once the request has finished.
		public void setView(View v) {
			view = v;
		}
		
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
				case CAMERA_COLLECT:
					if (view != null) {
						view.setBackgroundResource(R.drawable.ic_collect_off);
					}
					break;
				case CAMERA_UNCOLLECT:
					if (view != null)
					{
						view.setBackgroundResource(R.drawable.ic_collect_on);
					}
					break;
				case CAMERA_RENAME:
					if (view != null)
					{						
						// CAMERA_RENAME expects three tags on the view: the adapter under
						// item_label, the row position as an Integer under item_id, and the new
						// name under test_txt. A missing adapter or position tag throws here.
						BookmarkCameraListAdapter adapter = (BookmarkCameraListAdapter) view.getTag(R.id.item_label);
						Camera cam = adapter.getItem((int) view.getTag(R.id.item_id));
						cam.setName((String)view.getTag(R.id.test_txt));
						adapter.notifyDataSetChanged();
					}
					break;
			}
	    }
	}
	
	/**
	 * The click action for an uncollected star. It is set by createTrafficCameraDialog and put
	 * back by showRemindDialog after a removal.
	 */
	private static View.OnClickListener cameraUncollectListener;
	
	/**
	 * Opens a name editor seeded with title. On confirm, the exact class of view decides the
	 * action: an ImageView collects the camera, and a Button renames a bookmark. Subclasses match
	 * neither, because getClass is compared with ==, and in that case the dialog just closes.
	 */
	public static void displayEditCameraTitleDialog(Context context, View view, String title, String cameraId) {
		final Dialog dialog = new Dialog(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		dialog.setContentView(R.layout.edit_name_dialog);	    	
    	dialog.setCancelable(false);
    		    	
    	final EditText titleTxt = dialog.findViewById(R.id.edit_name_dialog_content_txt);
    	titleTxt.setText(title);
    	
    	Button confirmBtn = dialog.findViewById(R.id.edit_name_dialog_comfirm_btn);
    	confirmBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Requests run on a worker thread, and the handler updates the view once they
				// finish.
				CameraCollectionHandler handler = new CameraCollectionHandler();
				// The handler is built here inside onClick, so it is bound to the UI thread's
				// looper.
				handler.setView(view);
				// Collect the camera under the entered name.
				if (view != null && view.getClass() == ImageView.class) {
					Message message = Message.obtain();
					message.what = CAMERA_UNCOLLECT;
					new Thread(new SendCollectRequest(handler, message, cameraId, titleTxt.getText().toString())).start();
					// This Runnable was stored by createTrafficCameraDialog. It runs right after
					// the request thread starts, without waiting for the server, and switches the
					// star to the removal action.
					Object onCollected = view.getTag(R.id.real_time_traffic_camera_collect_img);
					if (onCollected instanceof Runnable) {
						((Runnable) onCollected).run();
					}
				}
				// Rename the bookmarked camera.
				else if (view != null && view.getClass() == Button.class) {
					Message message = Message.obtain();
					message.what = CAMERA_RENAME;	
					// The name is stored on the view before the thread starts, because the
					// CAMERA_RENAME handler reads it from this tag.
					view.setTag(R.id.test_txt, titleTxt.getText().toString());
					new Thread(new SendCollectionRenameRequest(handler, message, cameraId, titleTxt.getText().toString())).start();
				}
				
				// Closes the editor in every branch, including when no request was sent.
				dialog.cancel();
			}
		});
    	
    	Button cancelBtn = dialog.findViewById(R.id.edit_name_dialog_cancel_btn);
    	cancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.cancel();
			}
		});
	    
    	dialog.show();
	}
	
	/**
	 * Shows only a progress dialog at first. The photo dialog appears once the bitmap has loaded;
	 * if the load fails, the user sees only the network error toast and the photo dialog is never
	 * shown.
	 */
	public static void displayPhotoDialog(final Context context, final String url) {
		final Dialog dialog = new Dialog(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		dialog.setContentView(R.layout.display_photo_dialog_layout);	    	
	    dialog.setCancelable(false);

	    final ProgressDialog progressDialog = new ProgressDialog(context);
		progressDialog.setTitle(context.getString(R.string.loadingTitle));
		progressDialog.setMessage(context.getString(R.string.loadingContent));
		progressDialog.show();
		
		// Need to put after setting contentView.
	    Button close = dialog.findViewById(R.id.display_photo_dialog_close_btn);
	    close.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
	    
	    final ImageView img = dialog.findViewById(R.id.display_photo_dialog_content_img);

		// Created on the calling thread, so the callback that touches img and dialog runs there.
		final Handler handler = new Handler();
		final Runnable callback = new Runnable() {
			public void run() {
				progressDialog.dismiss();
				if (mBitmap != null) {
					img.setImageBitmap(mBitmap);
					dialog.show();
				}			
				else {
					displayNetworkErrorToast(context);
				}
			}
		};

    	Thread t = new Thread() {
    		public void run() {
    			mBitmap = UtilsBitmap.loadWebBitmap(url);				
				handler.post(callback);
    		}
    	};
		t.start();	    	
	}
	
	private static final String mIMoveUrl = "http://test.portal.example/portal/content/poiDetail/initial?brand=IMOVE&poiId=%s";
	/**
	 * Chooses the path in displayShareDialog: true opens the system share chooser, and false opens
	 * the in-app friend picker.
	 */
	private static final boolean isUseOriginalShare = true;
	
	/**
	 * Saves the context and POI into the static fields before building the share text, because
	 * getSharedContent reads them from there. The poi.share event is recorded once the chooser is
	 * launched, whether or not the user completes a share.
	 */
	public static void displayShareDialog(Context context, Poi item) {
		mContext = context;
				
		mPoiId = item.getId();
		mPoiItem = item;
		
		UserInfo.getUser(mContext);

		if (isUseOriginalShare) {			
			Intent sharingIntent = new Intent(Intent.ACTION_SEND);			
			sharingIntent.setType("text/plain");			
			sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, mContext.getString(R.string.shareTitle));
				
			// Must come after mPoiItem and mContext are assigned above, since getSharedContent
			// reads both.
			sharingIntent.putExtra(Intent.EXTRA_TEXT, getSharedContent());
				
			mContext.startActivity(Intent.createChooser(sharingIntent, "Choose Shared Client"));						
		}
		else
			displayMessageDialog();

		APIUtils.doAnalyze(mContext, "poi.share", mPoiId);
	}

	/**
	 * Lists friends from FriendRequestListAdapter, and tapping a row toggles its checkbox. Finish
	 * sends SharePoiByMsg with the checked users. An "error" status shows shareFail and keeps the
	 * list open, while success closes it and records poi.share.msg.
	 */
	private static void displayMessageDialog() {
		final Dialog dialog1 = new Dialog(mContext, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		dialog1.setContentView(R.layout.friend_list_dialog);
		dialog1.setCancelable(true);

		ListView friend_list = dialog1.findViewById(R.id.friend_list_dialog_list_view);
		final FriendRequestListAdapter friend_adapter = new FriendRequestListAdapter(mContext);
		friend_adapter.loadItems();
		friend_list.setAdapter(friend_adapter);
		friend_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				CheckBox chkBox = view.findViewById(R.id.friend_share_list_check_box);
				chkBox.setChecked(!chkBox.isChecked());
			}
		});
		Button finish = dialog1.findViewById(R.id.friend_list_dialog_finish_btn);
		finish.setOnClickListener(new View.OnClickListener() {
			// A field of this listener, written by the worker thread and read by the posted
			// callback. Each click overwrites it.
			BasicInstance mResponse;

			@Override
			public void onClick(View v) {
				
				final ProgressDialog progressDialog = new ProgressDialog(mContext);

        		progressDialog.setTitle(mContext.getString(R.string.loadingTitle));
        		progressDialog.setMessage(mContext.getString(R.string.loadingContent));
        		progressDialog.show();

				final Handler handler = new Handler();

				final Runnable callback = new Runnable() {
					public void run() {

						progressDialog.dismiss();

						if (mResponse == null) {
							displayNetworkErrorToast(mContext);

						} else if (mResponse.getStatus().equals("error")) {
							Toast.makeText(mContext, mContext.getString(R.string.shareFail), Toast.LENGTH_SHORT).show();
							
						} else {

							Toast.makeText(mContext, mContext.getString(R.string.shareSuccess), Toast.LENGTH_SHORT).show();
							dialog1.dismiss();
							
							APIUtils.doAnalyze(mContext, "poi.share.msg", mPoiId);
						}
					}
				};

		    	Thread t = new Thread() {
		    		public void run() {

		    			List<BasicNameValuePair> param = APIUtils.setupAPIParams(mContext);
		    			param.add(new BasicNameValuePair("poiId", mPoiId));
						param.add(new BasicNameValuePair("friends", friend_adapter.getCheckedUserList()));

                        mResponse = GsonObjectLoader.loadObject(BasicInstance.class, "SharePoiByMsg", param);
						handler.post(callback);

		    		}
		    	};
				t.start();
			}
		});
		Button close = dialog1.findViewById(R.id.friend_list_dialog_cancel_btn);
		close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog1.dismiss();
			}
		});
		dialog1.show();
	}

	/**
	 * Builds plain text: the name, then the phone and address lines when they are non-null and
	 * non-empty, then shareDetail formatted with the id. For example, name "Park", phone "123" and
	 * an empty address give "\nPark\n", then the phone label with "123\n", then the detail line.
	 */
	private static String getSharedContent() {
		String content = "";
		// Poi name
		content += "\n" + mPoiItem.getName() + "\n";
		// Phone
		if (mPoiItem.getPhone() != null && !mPoiItem.getPhone().equals(""))
			content += mContext.getString(R.string.phone) + mPoiItem.getPhone() + "\n";
		// Address
		if (mPoiItem.getAddr() != null && !mPoiItem.getAddr().equals(""))
			content += mContext.getString(R.string.address) + mPoiItem.getAddr() + "\n";
		// URL
		content += MessageFormat.format(mContext.getString(R.string.shareDetail), mPoiItem.getId());
		
		Log.i(TAG, content);
		return content;
	}
		
	/**
	 * Results of the last like and comment requests, read by callbacks on the UI thread.
	 * mAlreadyGood tracks whether the current POI is liked and decides which request the next tap
	 * sends.
	 */
	private static HasGood mHasGood;
	static GoodCount mGoodCount;	
	private static PoiComment mPoiComment;
	static boolean mAlreadyGood = false;

	/**
	 * Stores the POI in the static fields, then fetches HasGood and GetPoiGoodCount in one thread.
	 * Tapping the like row sends CancelGoodPoi if already liked and GoodPoi otherwise. On success
	 * the flag flips and the returned count is shown. For example, with the flag false and count
	 * "5", a tap sends GoodPoi; a reply of "6" sets the label to unlike and the count to 6.
	 */
	public static void createAdditionalDialog(final Context context, Poi item) {
		mContext = context;
		mPoiId = item.getId();
		mPoiItem = item;
		
		final Dialog dialog = new Dialog(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		dialog.setContentView(R.layout.scenery_additional_function_dialog_layout);
		dialog.setCancelable(false);						
		
		final ProgressDialog progressDialog = new ProgressDialog(context);						
		progressDialog.setTitle(context.getString(R.string.loadingTitle));			
		progressDialog.setMessage(context.getString(R.string.loadingContent));
		
		final TextView like = dialog.findViewById(R.id.scenery_additional_function_dialog_like_txt);
		final TextView like_count = dialog.findViewById(R.id.scenery_additional_function_dialog_like_count_txt);
		
		final Handler handler = new Handler();

		final Runnable callback = new Runnable() {
            @Override
            public void run(){
                // When HasGood fails or reports "error", the label keeps its layout text and
                // mAlreadyGood keeps the value left by any earlier POI.
                if(mHasGood == null || mHasGood.getStatus().equals("error")) {
                	
                }
                else {
                	if(mHasGood.getHasGood().equals("true")) {
                		like.setText(mContext.getString(R.string.unlike));
                		mAlreadyGood = true;	   
                	}
                	else {
                		like.setText(mContext.getString(R.string.poi_like));
                		mAlreadyGood = false;
                	}
                }					                  					
				                    					                    
				if (mGoodCount == null) {
					displayNetworkErrorToast(mContext);
					like_count.setText("");
				}
		        else if (mGoodCount.getStatus().equals("error")) {
		        	displayServerErrorToast(mContext);
		        	like_count.setText("");
		        }
                else {
                	// getCount must be a decimal integer string, because parseInt throws on
                	// anything else.
                	like_count.setText(MessageFormat.format(mContext.getString(R.string.displayLike), Integer.parseInt(mGoodCount.getCount())));
                }					                    					                   
            }
		};
				
		Thread t = new Thread() {
    		public void run() {
    			
				List<BasicNameValuePair> param = APIUtils.setupAPIParams(mContext);
		    	param.add(new BasicNameValuePair("poiId", mPoiId));
		    	
		    	mHasGood = GsonObjectLoader.loadObject(HasGood.class, "HasGood", param);				
				
		    	mGoodCount = GsonObjectLoader.loadObject(GoodCount.class, "GetPoiGoodCount", param);
				handler.post(callback);
    		}
    	};
		t.start();
		
		LinearLayout like_layout = dialog.findViewById(R.id.scenery_additional_function_dialog_like_layout);
		like_layout.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {

		    	progressDialog.show();

				final Handler handler = new Handler();

				final Runnable callback = new Runnable() {
					public void run() {

						progressDialog.dismiss();

						if (mGoodCount == null)
							displayNetworkErrorToast(mContext);
						else if (mGoodCount.getStatus().equals("error"))
							displayServerErrorToast(mContext);
						else {
							if (mAlreadyGood) {
								mAlreadyGood = false;
								like.setText(mContext.getString(R.string.poi_like));
							}
							else {
								mAlreadyGood = true;
								like.setText(mContext.getString(R.string.unlike));
							}
							
							like_count.setText(MessageFormat.format(mContext.getString(R.string.displayLike), Integer.parseInt(mGoodCount.getCount())));
							
							like_count.setText(MessageFormat.format(mContext.getString(R.string.displayLike), Integer.parseInt(mGoodCount.getCount())));
						}
					}
				};

		    	Thread t = new Thread() {
		    		public void run() {

		    			List<BasicNameValuePair> param = APIUtils.setupAPIParams(mContext);
		    			param.add(new BasicNameValuePair("poiId", mPoiId));
		    			// Read on the worker thread before the callback flips it, so the request
		    			// matches the state shown when the user tapped.
		    			if (mAlreadyGood)
		    				mGoodCount = GsonObjectLoader.loadObject(GoodCount.class, "CancelGoodPoi", param);
		    			else
		    				mGoodCount = GsonObjectLoader.loadObject(GoodCount.class, "GoodPoi", param);

                        handler.post(callback);

		    		}
		    	};
				t.start();
			}
		});
		
		Button comment = dialog.findViewById(R.id.scenery_additional_function_dialog_comment_btn);
		comment.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// Closes this dialog and opens the comment list, which reads the mPoiId and
				// mPoiItem set at the top of this method.
				dialog.dismiss();				
		    	displayCommentListDialog();							
			}
		});
		
		Button share = dialog.findViewById(R.id.scenery_additional_function_dialog_share_btn);		
		share.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				
				dialog.dismiss();
				displayShareDialog(mContext, mPoiItem);
			}
		});
		
		RelativeLayout ezfly = dialog.findViewById(R.id.scenery_additional_function_dialog_ezfly_layout);
		// The call row is hidden when the value is null or empty. Otherwise a tap places a call
		// with ACTION_CALL, which needs the CALL_PHONE permission, and records an analytics event.
		if(item.getEzfly()!=null) {			
			if(!item.getEzfly().equals("")) {
				ezfly.setOnClickListener(new View.OnClickListener() {
								
					@Override
					public void onClick(View v) {				
						Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + mContext.getString(R.string.ezflyPhone)));
						mContext.startActivity(callIntent);
						APIUtils.doAnalyze(mContext, "poi.dial.ezfly", mPoiId);
					}
				});	
			}
			else {
				ezfly.setVisibility(View.GONE);
			}
		}
		else {
			ezfly.setVisibility(View.GONE);
		}
		
		Button close = dialog.findViewById(R.id.scenery_additional_function_dialog_close_btn);
		close.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				dialog.dismiss();					
			}
		});
		
		dialog.show();
	}
	
	/**
	 * Shows the dialog at once with a count of 0 while GetPoiComment loads for mPoiId. On success
	 * the count and the list are filled in. An empty total count is treated as "0" before
	 * parseInt.
	 */
	static void displayCommentListDialog() {
		final Dialog dialog = new Dialog(mContext, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		dialog.setContentView(R.layout.scenery_display_comment_dialog_layout);
		dialog.setCancelable(true);
		
		final ProgressDialog progressDialog = new ProgressDialog(mContext);						
		progressDialog.setTitle(mContext.getString(R.string.loadingTitle));			
		progressDialog.setMessage(mContext.getString(R.string.loadingContent));
		
		final TextView comment_count = dialog.findViewById(R.id.scenery_display_comment_dialog_description_txt);
		comment_count.setText(MessageFormat.format(mContext.getString(R.string.displayComment), "0"));
						
		final ListView comment_list = dialog.findViewById(R.id.scenery_display_comment_dialog_list_view);			
				
		final Handler handler = new Handler();									
		final Runnable callback = new Runnable() {
            @Override
            public void run() {
                progressDialog.dismiss();
                // Calling show() again here does no harm, because the dialog was already shown at
                // the end of this method.
                dialog.show();

        		if (mPoiComment == null) {
        			displayNetworkErrorToast(mContext);        			
        		} else if (mPoiComment.getStatus().equals("error")) {
        			displayServerErrorToast(mContext);
        		} else {                   	       	        	
        			if (mPoiComment.getTotalCount().equals("")) {
        				mPoiComment.setTotalCount("0");
        			}

        			comment_count.setText(MessageFormat.format(mContext.getString(R.string.displayComment), Integer.parseInt(mPoiComment.getTotalCount())));
		
        			// The count view is passed to the adapter as well, so the adapter can update
        			// the header itself.
        			comment_list.setAdapter(new CommentListAdapter(mContext, mPoiComment.getComments(), comment_count));
        		}                    					                   
            }
		};
				
		Thread t = new Thread() {
    		public void run() {

    			List<BasicNameValuePair> param = APIUtils.setupAPIParams(mContext);
		    	param.add(new BasicNameValuePair("poiId", mPoiId));		    	
		    	
		    	mPoiComment = GsonObjectLoader.loadObject(PoiComment.class, "GetPoiComment", param);
				handler.post(callback);

    		}
    	};
		t.start();
		
		Button comment = dialog.findViewById(R.id.scenery_display_comment_dialog_comment_btn);
		comment.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {				
				// Opens the editor before this list closes, so the two swap without a gap.
				addCommentDialog();
				dialog.dismiss();						
			}
		});
		
		Button close = dialog.findViewById(R.id.scenery_display_comment_dialog_back_btn);
		close.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// Back rebuilds the like/share dialog from the stored POI, which also reloads its
				// like state.
				createAdditionalDialog(mContext, mPoiItem);
				dialog.dismiss();					
			}
		});
		
		dialog.show();
	}
	
	/**
	 * Empty text shows an error toast and sends nothing. Otherwise it posts AddMyPoiComment. On
	 * success it reopens the comment list, which reloads, and closes the editor. On a failure the
	 * editor stays open with its text intact.
	 */
	private static void addCommentDialog() {
		final Dialog dialog = new Dialog(mContext, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		dialog.setContentView(R.layout.scenery_add_comment_dialog_layout);
		dialog.setCancelable(true);
		
		final EditText comment = dialog.findViewById(R.id.scenery_add_comment_dialog_content_txt);
		comment.setText("");

		Button send = dialog.findViewById(R.id.scenery_add_comment_dialog_comment_btn);
		send.setOnClickListener(new View.OnClickListener() {
			BasicInstance mResponse;

			@Override
			public void onClick(View v) {
				
				if (comment.getText().toString().equals("")) {
					createCustomToast(mContext, mContext.getString(R.string.error), mContext.getString(R.string.addComment));
				}
				else {
					final ProgressDialog progressDialog = new ProgressDialog(mContext);
					progressDialog.setTitle(mContext.getString(R.string.loadingTitle));
	        		progressDialog.setMessage(mContext.getString(R.string.loadingContent));
					progressDialog.show();
					
					final Handler handler = new Handler();

					final Runnable callback = new Runnable() {
						public void run() {

							progressDialog.dismiss();

							dialog.show();

							if (mResponse == null)
								displayNetworkErrorToast(mContext);
							else if (mResponse.getStatus().equals("error"))
								displayServerErrorToast(mContext);
							else {
								displayCommentListDialog();
								dialog.dismiss();
							}
						}
					};
					
					Thread t = new Thread() {
				    		public void run() {

				    			List<BasicNameValuePair> param = APIUtils.setupAPIParams(mContext);
				    			param.add(new BasicNameValuePair("poiId", mPoiId));
				    			// The text is read on the worker thread, so it is the text present
				    			// when the thread runs.
				    			param.add(new BasicNameValuePair("content", comment.getText().toString()));

	                            mResponse = GsonObjectLoader.loadObject(BasicInstance.class, "AddMyPoiComment", param);
				    			handler.post(callback);

				    		}
				    };		
					t.start();
				}
			}
		});		
	
		Button close = dialog.findViewById(R.id.scenery_add_comment_dialog_back_btn);
		close.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				displayCommentListDialog();
				dialog.dismiss();					
			}
		});
		
		dialog.show();
	}
	
	/**
	 * Confirmation before uncollecting. On OK, it sends DeleteMyCamera on a worker thread, swaps the
	 * button's listener to cameraUncollectListener and marks the main dialog as not collected.
	 */
	private static void showRemindDialog(CustomDialog mainDialog, View btnCollect, CameraCollectionHandler handler, String cameraId) {
		final CustomDialog mainDialog2 = mainDialog;
		final Dialog dialog = new Dialog(mainDialog.getContext(), android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
    	dialog.setContentView(R.layout.exit_warning_dialog_layout);
    	dialog.setCancelable(false);
    	
    	TextView content = dialog.findViewById(R.id.exit_warning_dialog_body_txt);
    	content.setText(R.string.checkFavorite);
    	
    	final CustomButton exitButton = dialog.findViewById(R.id.exit_warning_dialog_left_btn);
    	exitButton.setText(R.string.btnOk);
    	exitButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {    		
				Log.w(TAG, "CAMERA_COLLECT");
				Message message = Message.obtain();
				message.what = CAMERA_COLLECT;					
				// The star goes back to the collect action immediately, before the delete request
				// finishes. The handler turns the icon off once the request ends.
				btnCollect.setOnClickListener(cameraUncollectListener);
				new Thread(new SendUncollectRequest(handler, message, cameraId)).start();
				
				// Clears the flag on the camera dialog too, so its state follows the star.
				mainDialog2.setCollected(false);
				
		    	dialog.dismiss();
			}
		});
    	
		final CustomButton cancelButton = dialog.findViewById(R.id.exit_warning_dialog_middle_btn);
    	cancelButton.setOnClickListener(new View.OnClickListener() {    		
			public void onClick(View v) {    		
		    	dialog.dismiss();
			}
		});
    	
    	// Hide the unused right button.
    	CustomButton okButton = (CustomButton) dialog.findViewById(R.id.exit_warning_dialog_right_btn);
    	okButton.setVisibility(View.GONE);    	    	
		
    	dialog.show();
	}
	
	/**
	 * Called on both camera failure paths before the dialog closes. It marks loading as finished
	 * on the three screens that open camera dialogs.
	 */
	private static void resetLoadingFlag() {		
		DefaultLayoutWithMapActivity.setFinishLoading();
		RealTimeTrafficActivityUiHelper.setFinishLoading();
		RealTimeTrafficActivity.setFinishLoading();
	}
}
