/*
 * Records one eco-driving session into the local database and uploads it. A header row in
 * eco_record gets a new recordId. Two handler loops then run every 5 s on the main looper. One
 * rebuilds the CAN agent, whose updates set the latest speed and instant-fuel values. The other
 * reads the location and writes one eco_record_detail row when both values are fresh and speed is
 * nonzero. Every 720 rows the record is closed, turned into JSON by createEcoRecordJson, uploaded
 * by UploadEcoRecordTask and replaced by a new one. Clearing isRecording, which the stop button,
 * the exit dialog, onPause and onStop all do, ends both loops; a failed upload opens a
 * retry-or-discard dialog.
 */
package tw.com.ralvivan.imove.component.ecodriving;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.gson.Gson;
import com.htc.CANMesgClient.CANMesgAgent;
import com.htc.CANMesgClient.CANMesgAgent.CANMesgUpdateListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.apache.http.message.BasicNameValuePair;

import tw.com.ralvivan.imove.R;
import tw.com.ralvivan.imove.common.APIUtils;
import tw.com.ralvivan.imove.common.GsonObjectLoader;
import tw.com.ralvivan.imove.common.SqliteDbManager;
import tw.com.ralvivan.imove.common.SystemLocation;
import tw.com.ralvivan.imove.login.UserInfo;
import tw.com.ralvivan.imove.model.UploadEcoFootPrintResult;
import tw.com.ralvivan.imove.widget.CustomButton;
import tw.com.ralvivan.imove.widget.PopupDialog;

/*
 * Receive FUEL_INSTANT,SPEED message
 * update GPS location every 5 seconds
 * Record FUEL_INSTANT by location every 5 seconds
 * 
 * */
public class EcoDrivingRecordActivity extends Activity {
   	
	private final String TAG = "EcoDrivingRecordActivity"; 
	/* Location record interval. The unit is ms */
	private static final int GET_LOCATION_INTERVEL = 5000; // 1000 is one second
	
    /* Number of detail records after which the current record is closed and uploaded */
    private static final int MAX_RECORD_INTERVAL = 720;
    /**
     * Counts detail rows inserted since the last rollover; it is compared with MAX_RECORD_INTERVAL
     * and reset to zero when the two match.
     */
    private int mRecordCount = 0;
    
    /* Message Type */
    private static final int MESSAGE_GPS = 1;
    
    /* Current location parameter*/
    private GeoPoint mCurrentPosition;
    
    /**
     * Built with the no-argument Handler constructor in onCreate, so the timer runs and the row
     * inserts it triggers all run on the main looper.
     */
    private Handler mGPSHandler;
    /* Handler for CAN Message */
    private Handler mCanMsgHandler;

    /* Literal FUEL_INSTANT from CAN message */
    private float mFUELINSTANT = -1;
    /* Literal SPEED from CAN message */
    private float mSPEED = -1;

    /* Object for CAN Agent */
    private CANMesgAgent mAgent;
    
    /* Local Database Instance */
    private SqliteDbManager localDB;
    /* Record ID */
    private int mRecordId;
    /* Record ID of the last upload that failed */
    private int mFailedRecordId;
    private ProgressDialog mUploadProgressDialog;
    
	/**
	 * Polled by both timer runnables; once it is false, neither reposts itself, so each loop stops
	 * after its current run.
	 */
	private boolean isRecording = true;
	/**
	 * Stays true until the first location tick whose fuel value is neither 0 nor above 1000,
	 * including a tick with no reading yet (-1); only while it is true does a 0 or over-1000
	 * reading discard the record and close the activity.
	 */
	private boolean FIRST_RECORD = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
        		WindowManager.LayoutParams.FLAG_FULLSCREEN);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.ecodriving_stop_record_layout);
        
        CustomButton close = (CustomButton)findViewById(R.id.ecodriving_stop_record_btn);
        close.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				// Clearing the flag first stops both loops; the stop time is written before the
				// JSON is built, and finish set to true makes the task close the activity on
				// success.
				isRecording = false;
                writeStopTime();
				new UploadEcoRecordTask(true).execute(createEcoRecordJson());
			}
        	
        });
		
		// Must be set before startRecording, because addNewRecord queries it at once.
		localDB = new SqliteDbManager(this);
		
		/* Start to record data */
        startRecording();
        
        mUploadProgressDialog = new ProgressDialog(this);
        mUploadProgressDialog.setTitle(getResources().getString(R.string.loadingTitle));
    	mUploadProgressDialog.setMessage(getResources().getString(R.string.uploadingContent));
    }
    
    /**
     * Order matters: addNewRecord sets mRecordId before any detail row can be written, and each
     * handler exists before its timer is posted; the posted runnables first run on a later looper
     * pass, after onCreate returns.
     */
    private void startRecording(){
        addNewRecord();
        
		/* Launch GPS getter */
        initGPSHandler();
        
        /* Run Timer to get GPS location */
		mGPSHandler.post(updateGPSTimer);
		
		/* Launch CAN message receiver */
        initCanMsgHandler();
        
        /* Start to record the data */
        initAgent();
        
        // The first run of this timer deInits the agent made just above and builds a fresh one;
        // after that a new agent is built every 5 s.
        mCanMsgHandler.post(updateCanMessageTimer);
    }
    
    /**
     * The next recordId is one more than the largest in eco_record, or 1 when the table is empty
     * (ids 1 to 3 give 4). The header row then gets user, car and start time; endTime is filled
     * later by writeStopTime.
     */
    private void addNewRecord() {
        String sql = String.format("SELECT ifnull(max(recordId),0)+1 as maxId FROM eco_record;");
        Cursor cursor = localDB.query(sql, null);
        if (cursor.moveToFirst()) {
            mRecordId = cursor.getInt(cursor.getColumnIndex("maxId"));
                
        }
        cursor.close();
    	
    	String table  = "eco_record";
        
		Date date = new Date();
    	// The kk pattern gives hours 1 to 24, so the midnight hour is written as 24, for example
    	// 2020-01-01 24:05:00.
    	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss");
		String startTime    = String.valueOf(sdf.format(date));
		
		ContentValues values = new ContentValues();
    	
		UserInfo user = UserInfo.getUser(this);
    	values.put("userId", user.getAccount());
    	values.put("carId", user.getCarId());
    	values.put("startTime", startTime);
    	values.put("recordId", mRecordId);
    	
    	localDB.insert(table, values);
    }
    
    /**
     * Sets endTime on the header row of whatever mRecordId holds now, and does nothing when no
     * such row exists.
     */
    private void writeStopTime(){
        String sql = String.format("SELECT * FROM eco_record where recordId = " + mRecordId + ";");
    	Log.i(TAG, sql);
    	
    	Cursor cursor = localDB.query(sql, null);
    	if (cursor.moveToFirst()) {
        	String table  = "eco_record";
            
    		Date endDate = new Date();
        	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss");
        	String endTime    = String.valueOf(sdf.format(endDate));
    		
        	ContentValues values = new ContentValues();
        	
        	values.put("endTime", endTime);
        	
        	localDB.update(table, values, "recordId = " + mRecordId );
    		
    	}
        cursor.close();
    }
    
    /**
     * Deletes the header and all detail rows of the recordId held at call time, so callers set
     * mRecordId first when they target another record, as the upload error dialog does.
     */
    private void disardRecord(){
    	localDB.delete("eco_record", "recordId == '" + mRecordId + "'");
    	localDB.delete("eco_record_detail", "recordId == '" + mRecordId + "'");
    	Log.i(TAG, "Delete Records with RecordId = " + mRecordId);
    }
    
    private void initGPSHandler(){

        mGPSHandler = new Handler() {
	        public void handleMessage(Message paramMessage) {
		
		            // Coordinates arrive as degrees times one million, so 121.5 degrees comes in
		            // as 121500000 and is stored in that form.
		            int longitudeE6 = paramMessage.arg1;
		            int latitudeE6  = paramMessage.arg2; 

		            if((mFUELINSTANT == 0 || mFUELINSTANT > 1000) && FIRST_RECORD){
		            	PopupDialog.createCustomToast(EcoDrivingRecordActivity.this, getString(R.string.error), getString(R.string.ecofootprint_no_gas_info));
		            	disardRecord();
		            	finish();
		            }else
		            	FIRST_RECORD = false;
	            
		            // A row is written only when both values have arrived since the last write and
		            // speed is nonzero, so stops and ticks with no fresh CAN data add nothing.
		            if (mFUELINSTANT != -1 && mSPEED != -1 && mSPEED != 0) {
		                String table  = "eco_record_detail";
		               
                		Date date = new Date();
                	    
                    	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss");
                		String recordTime    = String.valueOf(sdf.format(date));
		        		Log.i(TAG, String.format("Insert new record recordId = %s, lng = %s, lat = %s, recordTime = %s, fuel = %f", 
		        				mRecordId, longitudeE6, latitudeE6, recordTime, mFUELINSTANT));
                		ContentValues values = new ContentValues();
			        	UserInfo user = UserInfo.getUser(EcoDrivingRecordActivity.this);
			        	values.put("userId", user.getAccount());
			        	values.put("carId", user.getCarId());
                		values.put("recordId", mRecordId);
                		values.put("lng", longitudeE6);
                		values.put("lat", latitudeE6);
                		values.put("recordTime", recordTime);
                		values.put("fuelConsuming", mFUELINSTANT);
                		values.put("speed", mSPEED);

		        	    localDB.insert(table, values);
                		
		        	    /* Reset Values */
                		mFUELINSTANT = -1;
                		mSPEED = -1;
                		
                		//upload and start a new record after MAX_RECORD_INTERVAL detail rows
                		mRecordCount++;
                		// With one row per 5 s interval at most, 720 rows cover at least one hour
                		// of driving. The record is closed, uploaded, then a new recordId is
                		// started. The upload runs with finish set to false, so recording
                		// continues with the new record.
                		if(mRecordCount == MAX_RECORD_INTERVAL){           		
                		    mRecordCount = 0;
                		    writeStopTime();
        					// The task stores mRecordId when it is built, and the JSON is built
        					// here before addNewRecord moves mRecordId, so this upload carries the
        					// record that was just closed.
        					new UploadEcoRecordTask(false).execute(createEcoRecordJson());
    	           		    addNewRecord();
                        }
		            }

	            }
	        };
    }
    
    private void initCanMsgHandler() {
	    mCanMsgHandler = new Handler() {
	        public void handleMessage(Message paramMessage) {
	        	
	        	SimpleDateFormat sdfmt1 = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss ");
	        	TimeZone timeZone = TimeZone.getTimeZone("Asia/Taipei");
	        	sdfmt1.setTimeZone(timeZone);
	        	
	        	// what carries the CAN command code and arg1 the value truncated to int; codes not
	        	// listed leave both fields unchanged.
	        	switch (paramMessage.what) {
	        	    case 8532487: // speed
	        	        // Each raw unit is 0.125, so arg1 = 480 gives 60.0.
	        	        mSPEED = (float) (0 + (0.125 * paramMessage.arg1));
	        	        break;
	        	    case 8523777: // instant fuel
	        	    	// Each raw unit is 0.1, so arg1 = 75 gives 7.5.
	        	    	mFUELINSTANT = (float) (0 + (0.1 * paramMessage.arg1));
	        	        break;
	        	}
	        	
	        }
	    };
	}
    
    /**
     * Reposts itself every 5 s whether or not a location is available; a null location only skips
     * the message for that tick.
     */
    private Runnable updateGPSTimer = new Runnable(){

        @Override
        public void run() {
        	if(isRecording){
	        	mCurrentPosition = SystemLocation.getInstance(EcoDrivingRecordActivity.this).getLocation();
	        	if(mCurrentPosition == null){
	    	        mGPSHandler.postDelayed(updateGPSTimer, GET_LOCATION_INTERVEL);
	            }else{
		        	Message GPSMessage = new Message();
		        	GPSMessage.what = MESSAGE_GPS;
		        	GPSMessage.arg1 = mCurrentPosition.getLongitudeE6();
		        	GPSMessage.arg2 = mCurrentPosition.getLatitudeE6();
		            // sendMessage queues the message, so the row insert runs in a later pass of
		            // the same looper, after this runnable returns.
		            mGPSHandler.sendMessage(GPSMessage);
		    	    mGPSHandler.postDelayed(updateGPSTimer, GET_LOCATION_INTERVEL);
	            }  
        	}
        }
	};
	
	/**
	 * Each run tears down the current agent, builds a new one and reposts; once isRecording is
	 * false the cycle ends and the last agent is left for onPause to deInit.
	 */
	private Runnable updateCanMessageTimer = new Runnable(){

        @Override
        public void run() {
        	if(isRecording){
	        	if(mAgent != null){
	    	        mAgent.deInit();
	                mAgent = null;
	        	}
	        		
	        	initAgent();
	            mCanMsgHandler.postDelayed(updateCanMessageTimer, GET_LOCATION_INTERVEL);
        	}
        }
	};
	
	
	private void initAgent() {

		CANMesgUpdateListener updateListener = new CANMesgUpdateListener() {
			
			@Override
			public void onUpdate(int iCmd, long lVal, byte[] aryVal, long lTick) {
			    // Turns each agent callback into a Message, so the value is applied on the main
			    // looper and not on the agent's callback thread.
			    Message msgObj = new Message();
			    msgObj.what = iCmd;
			    msgObj.arg1 = (int)lVal;
			    mCanMsgHandler.sendMessage(msgObj);
			
			}
		};
		
		// mAgent must be assigned before the task is built, because the task's agent field copies
		// mAgent when the task is constructed.
		mAgent = new CANMesgAgent();
		new InitAgentTask(updateListener).execute();
	}
	
	/**
	 * init runs on a background thread, and registration runs afterwards on the main thread only
	 * if this agent is still the current one.
	 */
	private class InitAgentTask extends AsyncTask<Void,Void,Void>{
		
		CANMesgUpdateListener updateListener = null;
		boolean bolResult = false;
		/* The agent made with this task: the timer or onPause may drop mAgent before the task ends */
		CANMesgAgent agent = mAgent;
		
		public InitAgentTask(CANMesgUpdateListener updateListener){
			this.updateListener = updateListener;
		}
		
		@Override
		protected void onPreExecute() {
			
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			bolResult = agent.init(updateListener);	        

			return null;
		}
		
		@Override
		protected void onPostExecute(Void result){
			// If the timer or onPause replaced or cleared mAgent while init ran, this agent is
			// stale, so it is released and not registered.
			if (agent != mAgent) {
				agent.deInit();
				return;
			}
			
			// A failed init is only logged; registration is still attempted.
			if (!bolResult) {
	            Log.d(TAG, "AgentInit Failure!");
	        }

	        bolResult = mAgent.registerMesg(new int[] {
	                8523777, // instant fuel
	                8532487  // speed
	                });
	        if (!bolResult) {
	            Log.d(TAG, "Agent registerMesg Failure!");
	        }
		}
	}
	
	/**
	 * Reads every detail row of the current mRecordId in cursor order and truncates fuel toward
	 * zero ("7.5" becomes "7"). It then serializes the list with Gson; a record with no detail
	 * rows gives an empty list.
	 */
	private String createEcoRecordJson(){
		ArrayList<JsonEcoRecordDetail> aryRecord =
        		new ArrayList<JsonEcoRecordDetail>();
		localDB = new SqliteDbManager(this);

        String sql = "SELECT * FROM eco_record_detail Where recordId = "+mRecordId+";";
        Log.w(TAG, "curRecord loop SQL: " + sql); 
        Cursor curRecordDetail = localDB.query(sql, null);
        while (curRecordDetail.moveToNext()) {
	        //convert to json object
        	JsonEcoRecordDetail itemDetail = new JsonEcoRecordDetail(
	        		curRecordDetail.getString(curRecordDetail.getColumnIndex("lng")),
	        		curRecordDetail.getString(curRecordDetail.getColumnIndex("lat")),
	        		curRecordDetail.getString(curRecordDetail.getColumnIndex("recordTime")),
	        		curRecordDetail.getString(curRecordDetail.getColumnIndex("fuelConsuming")),
	        		curRecordDetail.getString(curRecordDetail.getColumnIndex("speed")));
			//remove decimal number
        	itemDetail.fuel = Integer.toString((int)Float.parseFloat(itemDetail.fuel));
	        aryRecord.add(itemDetail);
        }
        curRecordDetail.close();
        Log.w(TAG, "aryRecord size: "+aryRecord.size());

    	JsonEcoRecord records = new JsonEcoRecord(aryRecord);
    	Gson gson = new Gson();
    	String strJson = gson.toJson(records);
    	return strJson;
	}
	
	/**
	 * finish_activity chooses between the exit path (progress dialog, close on success) and silent
	 * uploads during recording; cancel can only be set through that dialog.
	 */
	private class UploadEcoRecordTask extends AsyncTask<String, Void, Void> {
		
		private ProgressDialog mDialog;
    	private UploadEcoFootPrintResult object;
    	private boolean cancel = false;
    	private int mRetry = 0;
    	private boolean finish_activity;
    	/* The record this task uploads */
    	private final int mUploadRecordId = mRecordId;
    	
		public UploadEcoRecordTask(boolean finish){
			finish_activity = finish;
		}

		@Override
		protected void onPreExecute() {
			if(finish_activity){
				mDialog = new ProgressDialog(EcoDrivingRecordActivity.this);
				mDialog.setTitle(getResources().getString(R.string.loadingTitle));
				mDialog.setMessage(getResources().getString(R.string.loadingContent));
				mDialog.setCanceledOnTouchOutside(false);
				mDialog.setCancelable(true);
				mDialog.show();
				mDialog.setOnCancelListener(new OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling only stops the result handling in onPostExecute;
						// doInBackground keeps running its attempts.
						cancel = true;
					}
				});
			}
		}

		@Override
		protected Void doInBackground(String... params) {
			String strJson = params[0];
			List<BasicNameValuePair> http_params = APIUtils .setupAPIParams(EcoDrivingRecordActivity.this);
			http_params.add(new BasicNameValuePair("records", strJson));
			// Stops at the first non-null result or after max_retry_number calls; with 3, at most
			// three calls are made, and a result whose status is "error" still ends the loop.
			while (object == null && mRetry < getResources().getInteger(R.integer.max_retry_number)){
				object = GsonObjectLoader.loadObject(
						UploadEcoFootPrintResult.class, "UploadEcoFootPrint", http_params);
				mRetry++;
			}
			
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// the progress dialog only exists when the activity is to be finished
			if(mDialog != null)
				mDialog.dismiss();
			if(!cancel){
			    // With finish_activity false, a successful upload shows nothing.
			    if (object != null && !object.getStatus().equals("error")){
			    	if(finish_activity){
			    		PopupDialog.createCustomToast(EcoDrivingRecordActivity.this, getString(R.string.complete), getString(R.string.done_record));
			    		Intent intent = new Intent();
                        setResult(Activity.RESULT_OK, intent);
		    	    	finish();
			    	}
			    }
			    else{
			    	// Keeps the failed record's id, so the dialog's retry and discard act on it
			    	// even after a rollover has moved mRecordId.
			    	mFailedRecordId = mUploadRecordId;
			    	// When the activity is already closing, a toast takes the place of the dialog.
			    	if(isFinishing())
			    		PopupDialog.createCustomToast(EcoDrivingRecordActivity.this, getString(R.string.error), getString(R.string.ecofootprint_upload_fail));
			    	else
			    		showUploadErrorDialog();
			    }
			}
			
		}
	};
	
	private void showUploadErrorDialog(){
        final Dialog dialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        dialog.setContentView(R.layout.exit_warning_dialog_layout);
        dialog.setCancelable(false);
        
        TextView tw = (TextView)dialog.findViewById(R.id.exit_warning_dialog_body_txt);
        tw.setText(R.string.ecofootprint_upload_fail);
        // Copied when the dialog opens, so a later failure that changes mFailedRecordId does not
        // redirect this dialog's buttons.
        final int failedRecordId = mFailedRecordId;
        
        CustomButton confirmButton = (CustomButton)dialog.findViewById(R.id.exit_warning_dialog_left_btn);
        confirmButton.setText(getString(R.string.ecofootprint_upload_retry));
        confirmButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
				// A retry from the error dialog uses finish set to false, so a successful retry
				// leaves the activity open.
				int recordId = mRecordId;
				// mRecordId is swapped only while the task is built and the JSON is read, both of
				// which happen at once; restoring it keeps live recording on its own record.
				mRecordId = failedRecordId;
				new UploadEcoRecordTask(false).execute(createEcoRecordJson());
				mRecordId = recordId;
            }
        });
        
        CustomButton cancelButton = (CustomButton)dialog.findViewById(R.id.exit_warning_dialog_middle_btn);
        cancelButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
            	dialog.dismiss();
            }
        });
        
        CustomButton discardButton = (CustomButton)dialog.findViewById(R.id.exit_warning_dialog_right_btn);
        discardButton.setText(getString(R.string.ecofootprint_upload_abandon));
        discardButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
            	// Stops recording and deletes only the failed record; the current record, if it is
            	// another one, stays in the database.
            	isRecording = false;
            	mRecordId = failedRecordId;
            	disardRecord();
            	finish();
            }
        });
        dialog.show();
	}
	
	/**
	 * keycode is KEYCODE_BACK, KEYCODE_HOME or the R.id.btn_back view id, and it decides whether a
	 * chosen button finishes the activity or opens the home screen.
	 */
	private void showRemindDialog(final int keycode){
        final Dialog dialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        dialog.setContentView(R.layout.exit_warning_dialog_layout);
        dialog.setCancelable(false);
        
        TextView tw = (TextView)dialog.findViewById(R.id.exit_warning_dialog_body_txt);
        tw.setText(R.string.exit_record);
        
        CustomButton confirmButton = (CustomButton)dialog.findViewById(R.id.exit_warning_dialog_left_btn);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	isRecording = false;
                dialog.dismiss();
				// The upload runs with finish set to false while a back exit closes the activity
				// at once, so on failure the task finds isFinishing true and shows a toast.
				new UploadEcoRecordTask(false).execute(createEcoRecordJson());
                if (keycode == KeyEvent.KEYCODE_BACK || keycode == R.id.btn_back){
               		Intent intent = new Intent();
		            setResult(Activity.RESULT_CANCELED, intent);
            		finish();
                }
                else if(keycode == KeyEvent.KEYCODE_HOME){
	                // Opening the home screen pauses this activity, and onPause then finishes it.
	                Intent i = new Intent(Intent.ACTION_MAIN);
	                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	                i.addCategory(Intent.CATEGORY_HOME); 
	                startActivity(i);
                }
                    
            }
        });
        
        CustomButton cancelButton = (CustomButton)dialog.findViewById(R.id.exit_warning_dialog_middle_btn);
        cancelButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
            	dialog.dismiss();
            }
        });
        
        CustomButton discardButton = (CustomButton)dialog.findViewById(R.id.exit_warning_dialog_right_btn);
        discardButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
            	isRecording = false;
            	// Deletes the current record and its detail rows before leaving.
            	disardRecord();
            	if (keycode == KeyEvent.KEYCODE_BACK || keycode == R.id.btn_back){
            		dialog.dismiss();
            		finish();
                }
                else if(keycode == KeyEvent.KEYCODE_HOME){
	                Intent i = new Intent(Intent.ACTION_MAIN);
	                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	                i.addCategory(Intent.CATEGORY_HOME); 
	                startActivity(i);
                }
	        }
        });
        dialog.show();
	}
	
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	// Both keys open the same dialog, which then decides between upload, cancel and discard.
    	if(keyCode == KeyEvent.KEYCODE_HOME)
    		showRemindDialog(keyCode);
    	else if(keyCode == KeyEvent.KEYCODE_BACK)
    		showRemindDialog(keyCode);
        // The default handling is skipped when the dialog is shown, so the choice decides.
        if(keyCode == KeyEvent.KEYCODE_HOME || keyCode == KeyEvent.KEYCODE_BACK)
            return true;
        return super.onKeyDown(keyCode, event);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        UserInfo.setForeground(true);
    }
    
    @Override
    protected void onPause() {
    	super.onPause();
    	// Leaving the screen always ends the session: the loops stop, the agent is released and
    	// the activity finishes if it is not already finishing, with no upload made here.
    	isRecording = false;
        if (mAgent != null) {
            mAgent.deInit();
            mAgent = null;
        }
        UserInfo.setForeground(false);
        if (!isFinishing())
        {
        	finish();
        }    
    }
    
    @Override
    protected void onStop() {
    	super.onStop();
    	// Stopping also clears the flag, so no timer reposts even if onPause did not run first.
    	isRecording = false;
        if(!UserInfo.isForeground())
            UserInfo.setForeground(false);
    }

}
