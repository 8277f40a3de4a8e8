/*
 * Runs a test screen that shows live vehicle signal values. A background task initializes a
 * CANMesgAgent with a listener and, on success, registers eleven command ids. Each update is
 * posted as a Message (what = command id, arg1 = value) to a Handler created on the main thread,
 * which converts the raw value and writes it into the matching TextView. Starting five seconds
 * after creation, a timer releases the agent and builds a new one every second until the activity
 * is finishing. onDestroy cancels the timer and releases the current agent.
 */
package com.htc.CANMesgClient;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import tw.com.ralvivan.imove.R;
import tw.com.ralvivan.imove.login.UserInfo;

public class TestCanAgentActivity extends Activity {
	static final String TAG = "TestCanAgentActivity";
	private Map<Integer, String> mapping = new HashMap<Integer, String>();
	private CANMesgAgent agent;
	private TextView tvABS_Failed ;
	private TextView tvOilPressureLED ;
	private TextView tvCharge ;
	private TextView tvSRSLED ; 
	private TextView tvLowBrakeFluid ;
	private TextView tvCAN_ETCU_SVL ;
	private TextView tvODOMETER ;
	private TextView tvSta_Out_Temp ;
	private TextView tvFuelInstant ;
	private TextView tvFuelAverage ;
 	private TextView tvCAN_N ; 
 	private TextView tvUSB_CONNECT ; 
	private TextView tvNow ; 
	
	private Handler mHandler;		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
		WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    
		setContentView(R.layout.canmesgtest);
	
		Button btnClose=(Button)findViewById(R.id.btnClose);
		btnClose.setOnClickListener(new Button.OnClickListener(){
	        @Override
			public void onClick(View v) {
	        	TestCanAgentActivity.this.finish();
	        }
		});		
		
		tvABS_Failed = (TextView)findViewById(R.id.tvABS_Failed);
		tvOilPressureLED = (TextView)findViewById(R.id.tvOilPressureLED);
		tvCharge = (TextView)findViewById(R.id.tvCharge);
		tvSRSLED = (TextView)findViewById(R.id.tvSRSLED); 
		tvLowBrakeFluid = (TextView)findViewById(R.id.tvLowBrakeFluid);
		tvCAN_ETCU_SVL = (TextView)findViewById(R.id.tvCAN_ETCU_SVL);
		tvODOMETER = (TextView)findViewById(R.id.tvODOMETER);
		tvSta_Out_Temp = (TextView)findViewById(R.id.tvSta_Out_Temp);
		tvFuelInstant = (TextView)findViewById(R.id.tvFuelInstant);
		tvFuelAverage = (TextView)findViewById(R.id.tvFuelAverage);
		tvCAN_N = (TextView)findViewById(R.id.tvCAN_N);
		tvUSB_CONNECT = (TextView)findViewById(R.id.tvUSB_CONNECT);
		tvNow = (TextView)findViewById(R.id.tvNow);	
		
		initHandler();
		initMapping();
		initAgent();
		
		UserInfo aUserInfo = UserInfo.getUser(this.getBaseContext());
		tvUSB_CONNECT.setText(""+aUserInfo.getUsbConnection());
		
        // Restart the agent periodically, starting after 5 seconds
		mHandler.postDelayed(updateTimer, 5000);
	}

	@Override
	protected void onDestroy() {
		// The timer is cancelled first so it cannot create another agent after the current one is
		// released.
		mHandler.removeCallbacks(updateTimer);
		if(agent != null)
			agent.deInit();
		super.onDestroy();
	}
	
	void initHandler(){
		// Created on the UI thread in onCreate, so handleMessage runs there and may touch the
		// views.
		mHandler = new Handler(){
			@Override
			public void handleMessage(Message paramMessage) {
		        // Every message refreshes the USB connection text and the timestamp before showing
		        // its own value.
		        UserInfo aUserInfo = UserInfo.getUser(TestCanAgentActivity.this.getBaseContext());
		        tvUSB_CONNECT.setText(""+aUserInfo.getUsbConnection());

				// Get Local Time
				SimpleDateFormat localSimpleDateFormat 
				= new SimpleDateFormat("yyyy-MM-dd kk:mm:ss "); 
				TimeZone localTimeZone = TimeZone.getTimeZone("Asia/Taipei");
				localSimpleDateFormat.setTimeZone(localTimeZone); 
				Date localDate = new Date();
				String strNow = String.valueOf(localSimpleDateFormat.format(localDate));
				tvNow.setText(strNow);
								
					
				// Rawdata 
				Integer RawData = paramMessage.arg1;
				String msg = ""+paramMessage.arg1;

				// Show the value of the updated command
				switch (paramMessage.what) {
					case 0x821000:
						RawData = RawData * 1 -40;
						msg = RawData + " Deg C";
						tvSta_Out_Temp.setText(msg);
						break;
					case 0x821001:
						double batVal = 0.0 + RawData * 0.1;
						msg = batVal + " L/100km" ;
						tvFuelInstant.setText(msg);
						break;
					case 0x821100:
						double  fuelAver= 0.0 + RawData * 0.1; 
						msg = fuelAver + " L/100km" ;
						tvFuelAverage.setText(msg);
						break;
					case 0x823200:
						tvABS_Failed.setText(msg);
						break;
					case 0x823201:
						tvOilPressureLED.setText(msg);
						break;
					case 0x823202:
						tvCharge.setText(msg);
						break;
					case 0x823203:
						tvSRSLED.setText(msg);
						break;
					case 0x823204:
						tvLowBrakeFluid.setText(msg);
						break;
					case 0x823205:
						tvCAN_ETCU_SVL.setText(msg);
						break;
					case 0x823206:
						RawData = RawData * 1 + 0 ;
						msg = RawData + " km" ;
						tvODOMETER.setText(msg);
						break;
					case 0x823207:
						double valRPM= 0.0 + RawData * 0.125;
						msg = valRPM + " RPM" ;
						tvCAN_N.setText(msg);
						break;
				}
			}
		};	
	}
	
	/**
	 * Keys are the same command ids that InitAgentTask registers and handleMessage handles.
	 */
	void initMapping(){
		mapping.put(0x823200, "ABS_Failed : ABS防鎖死煞車系統異常");
		mapping.put(0x823201, "OilPressureLED : 機油油壓異常");
		mapping.put(0x823202, "Charge : 電池無法充電");
		mapping.put(0x823203, "SRSLED: SRS安全氣囊異常");
		mapping.put(0x823204, "LowBrakeFluid_Sta : 煞車油量過低");
		mapping.put(0x823205, "CAN_ETCU_SVL : 引擎或變速箱單元異常");
		mapping.put(0x823206, "ODOMETER : 總里程數");
			
 		mapping.put(0x821000, "Sta_Out_Temp : 車外温度");
		mapping.put(0x821001, "FuelInstant : 瞬間油耗");
		mapping.put(0x821100, "FuelAverage : 平均油耗");
 
		mapping.put(0x823207, "CAN_N : 轉速");		
	}
	
    @SuppressWarnings("deprecation")
	void initAgent(){
    	// 訊號監聽物件初始化
    	CANMesgAgent.CANMesgUpdateListener updateListener = new CANMesgAgent.CANMesgUpdateListener() {
			@Override
			public void onUpdate(int iCmd, long lVal,
					byte[] aryVal, long lTick) {
				Message localMessage = new Message();
				localMessage.what = iCmd;
				// The cast keeps only the low 32 bits of the value.
				localMessage.arg1 = (int) lVal;
				mHandler.sendMessage(localMessage);
			}
		};	
		// The field is set before the task is built, because the task captures it at construction.
		agent = new CANMesgAgent();
		
		new InitAgentTask(updateListener).execute(new Void[0]);
		

		
	}

    private class InitAgentTask extends AsyncTask<Void, Void, Void> {
    	CANMesgAgent.CANMesgUpdateListener updateListener = null;
    	/**
    	 * Captured when the task is created, so it names the agent this task is responsible for
    	 * even if the field changes later.
    	 */
    	CANMesgAgent taskAgent = agent;
    	boolean bolResult=false;
 
    	public InitAgentTask(CANMesgAgent.CANMesgUpdateListener updateListener){
    		this.updateListener = updateListener;
    	}
    	
		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Void doInBackground(Void... arg0) {
	
			// This uses the agent captured when the task was created, so a later timer tick
			// cannot swap it out underneath.
			bolResult = taskAgent.init(updateListener);
			
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {		
			// Runs on the UI thread; on init failure nothing is registered and the agent is left
			// as it is.
			if(bolResult != true){
				Log.d(TAG,"AgentInit Failure!");
				return;
			}
			// If the timer has replaced the agent in the meantime, this one is stale and is
			// released instead of registered.
			if(taskAgent != agent) {
				taskAgent.deInit();
				return;
			}
			// 註冊要監控的訊號
			bolResult = taskAgent.registerMesg(new int[] { 0x823200, 0x823201, 0x823202,0x823203,0x823204,0x823205,0x823206,0x821000,0x821001,0x821100,0x823207});
			if (bolResult != true) {
				Log.d(TAG,"Agent registerMesg Failure!");
			}		
		}
	}  
    
    private Runnable updateTimer=new Runnable(){
	        @Override
			public void run() {
	        	// The old agent is released and cleared before initAgent creates a new one and
	        	// starts its background init.
	        	if(agent!=null){
	        		agent.deInit();	
	        		agent = null;
	        	}
	        	initAgent();
	        	// Rescheduling stops once finish has been called, so no new cycle is queued for a
	        	// closing screen.
	        	if(!isFinishing()) {
	        		mHandler.postDelayed(updateTimer, 1000);	// every 1 seconds
	        	}
	        }
 	};     
}
