/*
 * Fills in the views of a traffic row: direction arrow icons coloured by speed band, speed and
 * unit text, the road label and the current-item arrows. The camera buttons hold either one
 * camera's details in view tags or a handler that opens a picker dialog. One static dialog_loading
 * flag is shared by both camera click listeners and setFinishLoading, and it blocks a second click
 * while a camera dialog is being set up.
 */
package tw.com.ralvivan.imove.component.traffic;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import tw.com.ralvivan.imove.R;
import tw.com.ralvivan.imove.component.DefaultLayoutWithMapActivity;
import tw.com.ralvivan.imove.model.Camera;
import tw.com.ralvivan.imove.widget.GenericListDialogAdapter;
import tw.com.ralvivan.imove.widget.PopupDialog;

/**
 * 使map的layout成為基本layout，在這基礎上，再自行添加layout項目
 */
public abstract class RealTimeTrafficActivityUiHelper extends DefaultLayoutWithMapActivity {

	/**
	 * Static, so every instance shares it; setCameraBtn overwrites it with the list from its
	 * latest call.
	 */
	private static List<Camera> mCameras;

	/**
	 * The down direction is drawn in the left-side image view, and the up direction in the
	 * right-side one.
	 */
	protected void setDownSideImage(View view, int resid) {
		setSideImage(view, R.id.leftside_image, resid);
	}

	protected void setUpSideImage(View view, int resid) {
		setSideImage(view, R.id.rightside_image, resid);
	}

	protected void setSideImage(View view, int obj_resid, int img_resid) {
		ImageView side_imageview = (ImageView) view.findViewById(obj_resid);
		side_imageview.setImageResource(img_resid);
	}

	/**
	 * Speed bands: below 40 is red, 40 to 79 is yellow, and 80 or more is green. For example, 39
	 * gives red, 40 gives yellow and 80 gives green; a negative speed falls into the red branch.
	 */
	protected int genDownSideImageResId(int speed) {
		// if speed is less than 40, red light .
		// between 40 and 80, yellow light .
		// 80 or more, green light .
		int res_id = R.drawable.ic_traffic_downside_grey;
		if (speed < 40) {
			res_id = R.drawable.ic_traffic_downside_red;
		} else if (speed >= 40 && speed < 80) {
			res_id = R.drawable.ic_traffic_downside_yellow;
		} else if (speed >= 80) {
			res_id = R.drawable.ic_traffic_downside_green;
		}

		return res_id;
	}

	/**
	 * Uses the same bands as genDownSideImageResId, with the up-side drawables: 79 gives yellow
	 * and 80 gives green.
	 */
	protected int genUpSideImageResId(int speed) {
		int res_id = R.drawable.ic_traffic_upside_grey;
		if (speed < 40) {
			res_id = R.drawable.ic_traffic_upside_red;
		} else if (speed >= 40 && speed < 80) {
			res_id = R.drawable.ic_traffic_upside_yellow;
		} else if (speed >= 80) {
			res_id = R.drawable.ic_traffic_upside_green;
		}

		return res_id;
	}

	protected void setDownSideSpeed(View view, String value) {
		setSideSpeed(view, R.id.leftside_text, value);
	}

	public void setUpSideSpeed(View view, String value) {
		setSideSpeed(view, R.id.rightside_text, value);
	}

	protected void setSideSpeed(View view, int resid, String value) {
		TextView speed_textview = (TextView) view.findViewById(resid);
		speed_textview.setText(value);
	}

	/**
	 * Writes the same unit text to both the left and right unit labels.
	 */
	protected void setSpeedUnit(View view, String value) {
		TextView left_unit_textview = (TextView) view
				.findViewById(R.id.left_unit_textview);
		left_unit_textview.setText(value);
		TextView right_unit_textview = (TextView) view
				.findViewById(R.id.right_unit_textview);
		right_unit_textview.setText(value);
	}

	protected void setDownCameraBtn(Context context, View view,
			List<Camera> cameras) {

		setCameraBtn(context, view, R.id.camera_down_dialog_btn, cameras);
	}

	protected void setUpCameraBtn(Context context, View view,
			List<Camera> cameras) {
		setCameraBtn(context, view, R.id.camera_up_dialog_btn, cameras);
	}

	/**
	 * The cameras list must be non-null. With one camera, its fields are stored as tags and
	 * cameraBtnClickListener reads them back on click. With more than one, a click opens a list
	 * dialog. With zero, the button's visibility and listener are left unchanged.
	 */
	private void setCameraBtn(final Context context, View view,
			int button_resid, final List<Camera> cameras) {
		View camera_btn = view.findViewById(button_resid);
		final int list_size = cameras.size();
		
		mCameras = cameras;
		
		if (list_size == 1) {
			camera_btn.setVisibility(View.VISIBLE);
			camera_btn.setTag(R.id.camera_id, cameras.get(0).getId());
			camera_btn.setTag(R.id.camera_url, cameras.get(0).getUrl());
			camera_btn.setTag(R.id.camera_title, cameras.get(0).getLocation());
			camera_btn.setTag(R.id.camera_format, cameras.get(0).getFormat());
			
			// Marked as collected unless getIsMyCamera() is exactly "false", so "False" or "true"
			// both give true. The value must be non-null.
			camera_btn.setTag(R.id.camera_collected, !(cameras.get(0)
					.getIsMyCamera().equals("false")));
			camera_btn.setOnClickListener(cameraBtnClickListener);

		} else if (list_size > 1) {
			camera_btn.setVisibility(View.VISIBLE);
			camera_btn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					// The dialog title is read from the freeway_name_bar button in the clicked
					// button's parent, so both views must share that parent.
					Dialog dialog = PopupDialog.createGenericListDialog(
							context,
							(String) ((Button) ((View) view.getParent())
									.findViewById(R.id.freeway_name_bar))
									.getText());
					ListView listview = (ListView) dialog
							.findViewById(R.id.generic_list);
					// The ids and names arrays are filled in list order, so an adapter position
					// matches the same index in cameras.
					String[] ids = new String[list_size];
					String[] names = new String[list_size];

					int pos = 0;
					for (Camera camera : cameras) {
						ids[pos] = camera.getId();
						names[pos] = camera.getLocation();
						pos++;
					}
					listview.setAdapter(new GenericListDialogAdapter(context,
							ids, names));

					listview.setOnItemClickListener(cameraBtnItemClickListener);
					// The list is tagged on the ListView so that cameraBtnItemClickListener can
					// look up the chosen camera by position through parent.getTag.
					listview.setTag(R.id.item_id, cameras);
					dialog.show();
				}
			});
		}
	}
	
	
	
	/**
	 * Static, so one open or loading camera dialog blocks camera clicks in every instance until
	 * the flag is cleared.
	 */
	private static boolean dialog_loading = false;
	protected View.OnClickListener cameraBtnClickListener = new View.OnClickListener() {

		public void onClick(View view) {
			
			if(!dialog_loading){
				dialog_loading = true;
				String Url= (String) view.getTag(R.id.camera_url);
				Log.i("cameraBtnClickListener", "CameraUrl=" + Url);
				if (Url != null){
					// The camera is rebuilt from the button tags, and the collected Boolean is
					// turned back into the string "true" or "false".
					mCameraItem = new tw.com.ralvivan.imove.model.Camera();
					mCameraItem.setId((String) view.getTag(R.id.camera_id));
					mCameraItem.setUrl((String) view.getTag(R.id.camera_url));
					mCameraItem.setLocation((String) view
							.getTag(R.id.camera_title));
					mCameraItem.setFormat((String) view
							.getTag(R.id.camera_format));
					mCameraItem.setIsMyCamera(Boolean.toString((Boolean) view
							.getTag(R.id.camera_collected)));
					
					mCameraDialog = PopupDialog.createTrafficCameraDialog(
							RealTimeTrafficActivityUiHelper.this,
							(String) view.getTag(R.id.camera_url),
							(String) view.getTag(R.id.camera_id),
							(String) view.getTag(R.id.camera_title),
							(String) view.getTag(R.id.camera_format),
							(Boolean) view.getTag(R.id.camera_collected));
			
					// On dismiss, the dialog reference is cleared and both flags are reset, so the
					// next click can open a new dialog.
					mCameraDialog
							.setOnDismissListener(new DialogInterface.OnDismissListener() {
								public void onDismiss(DialogInterface dialogInterface) {
									mCameraDialog = null;
									IS_DISPLAY_CAMERA = false;
									dialog_loading = false;
								}
							});
			
					// A camera whose format is "web" (any letter case) gets a dialog that is
					// created but not shown here.
					if (!mCameraDialog.isShowing() && !((String) view.getTag(R.id.camera_format)).equalsIgnoreCase("web")) {
						IS_DISPLAY_CAMERA = true;
						mCameraDialog.show();
					}
					if (((String) view.getTag(R.id.camera_format)).equalsIgnoreCase("web")){
						dialog_loading = false;;
					}
				} 
				// Runs whether or not a URL tag was present, so the guard is cleared before
				// onClick returns.
				IS_DISPLAY_CAMERA = true;
				dialog_loading = false;;
			}
		}
	};
	protected AdapterView.OnItemClickListener cameraBtnItemClickListener = new AdapterView.OnItemClickListener() {

		public void onItemClick(AdapterView<?> parent,
				View view, int position, long id) {
			
			if (!dialog_loading) {
				dialog_loading = true;
				@SuppressWarnings("unchecked")
				List<Camera> cameras = (List<Camera>) parent
						.getTag(R.id.item_id);

				// The position indexes the tagged list, so it must be within the size of that
				// list.
				Camera camera = cameras.get(position);
				if (camera != null) {
					mCameraDialog = PopupDialog.createTrafficCameraDialog(
							RealTimeTrafficActivityUiHelper.this,
							camera.getUrl(), camera.getId(),
							camera.getLocation(), camera.getFormat(),
							!(camera.getIsMyCamera().equals("false")));
					mCameraDialog
							.setOnDismissListener(new DialogInterface.OnDismissListener() {
								// Unlike the single-camera listener, this one also clears mLoading
								// but keeps the mCameraDialog reference.
								public void onDismiss(DialogInterface dialogInterface) {
									dialog_loading = false;;
									mLoading = false;
									IS_DISPLAY_CAMERA = false;
								}
							});
					if (!mCameraDialog.isShowing() && !(camera.getFormat().equalsIgnoreCase("web")))
						mCameraDialog.show();
					if ((camera.getFormat().equalsIgnoreCase("web"))){
						dialog_loading = false;;
					}
					// Set even for "web" cameras, whose dialog is not shown.
					IS_DISPLAY_CAMERA = true;
				}
			}
		}
	};

	/**
	 * view_status is passed straight to setVisibility, for example View.VISIBLE or View.GONE, and
	 * is applied to both arrows.
	 */
	protected void setCurrentItem(View view, int view_status) {
		ImageView current_item_left = (ImageView) view
				.findViewById(R.id.traffic_left_arrow);
		current_item_left.setVisibility(view_status);
		ImageView current_item_right = (ImageView) view
				.findViewById(R.id.traffic_right_arrow);
		current_item_right.setVisibility(view_status);
	}

	/**
	 * Returns the label button so the caller can use it further.
	 */
	protected Button setLabelText(View view, String text) {
		Button LableBtn = (Button) view.findViewById(R.id.freeway_name_bar);
		LableBtn.setText(text);
		return LableBtn;
	}

	protected void setCameraURL(View view, String url) {
	}
	
	/**
	 * Lets code outside the two listeners clear the shared click guard.
	 */
	public static void setFinishLoading(){
		dialog_loading = false;
	}
	
}
