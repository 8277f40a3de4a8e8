/*
 * Subscribes to one vehicle CAN message id through CANMesgAgent and reports each received value to
 * a listener as a formatted string. init stores the listener and message id, creates a Handler on
 * the calling thread and posts updateTimer. updateTimer builds a new agent, initialises it on a
 * background task and then registers the message. Agent callbacks are turned into Handler
 * messages, so formatting and the listener call happen on the Handler's thread.
 */
package tw.com.ralvivan.imove.common;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.htc.CANMesgClient.CANMesgAgent;

public class CANMesgManager {
	
	private CANMesgManagerUpdateListener	mUpdateListener = null;
	private CANMesgAgent		agent;
	private int			mMessage;
	private Handler			mHandler;	
	
	private static final String TAG = "CANMesgManager";
	
	public interface CANMesgManagerUpdateListener
    {
        public void onUpdate( String szVal, int iCmd);
    }
	
	
	
	/**
	 * Must run on a thread with a Looper, because initHandler uses the no-argument Handler
	 * constructor; it always returns true.
	 */
	public boolean init(	CANMesgManagerUpdateListener updateListener,
							int Message
						)
	{
		mUpdateListener = updateListener;
		mMessage = Message;
		initHandler();
		mHandler.postDelayed(updateTimer, 0);	
		return true;

	}
	
	public boolean deInit()
	{
		return true;
	}

	private void initHandler()
    {
        mHandler = new Handler()
        {
            public void handleMessage( Message paramMessage )
            {
            	// arg1 holds the raw value already truncated to int by the agent callback; the
            	// default case shows it as is.
            	Integer accValue = (paramMessage.arg1 );				
				String   outStr  = "" + paramMessage.arg1;
				double tmp;
				int value;
				switch( paramMessage.what )
                {
				/*Environment Data*/				
				case 8523776:
					// Applies an offset of -40, so a raw 65 becomes "25 Deg C".
					value = accValue.intValue() * 1 - 40;
					outStr = value + " Deg C";
					break;
					
				case 8523777:
					 // Applies a scale of 0.1, so a raw 50 becomes "5.0 L/100km".
					 tmp = accValue.intValue() * 0.1;
					tmp = 0 + tmp;					
					outStr = tmp + " L/100km";	
					break;
					
				case 8524032:
					 tmp = accValue.intValue() * 0.1;
					tmp = 0 + tmp;					
					outStr = tmp + " L/100km";	
					break;
					
				case 8532486:
					value = accValue.intValue() * 1 + 0;
					outStr = value + " km" ;		
					break;

				case 8532487:
					 // Applies a scale of 0.125, so a raw 6400 becomes "800.0 RPM".
					 tmp = accValue.intValue() * 0.125;
					tmp = 0 + tmp;					
					outStr = tmp + " RPM";	
					break;
					
				default:
                	break;
                }
				// The agent is de-initialised after every handled message, before the listener is
				// told.
				agent.deInit();
				if(mUpdateListener != null) {
					mUpdateListener.onUpdate(outStr, paramMessage.what);
				}
            }
        };
    }
	
	private Runnable updateTimer = new Runnable() {
		@Override
		public void run() {
			initAgent();
		}
	};
	
  private void initAgent() {  
    	/* Setup CANMesg update listener to get new values in each register index */
    	CANMesgAgent.CANMesgUpdateListener	updateListener = new CANMesgAgent.CANMesgUpdateListener(){
    		public void onUpdate( int iCmd, long lVal, byte[] aryVal, long lTick ) 
		    {         	
			// Runs on the agent's callback thread; sending to mHandler moves the work to the
			// Handler's thread. The long value is cast to int, so values outside int range wrap.
			Message localMessage = new Message();
			localMessage.what    = iCmd ;						
			localMessage.arg1    = (int)lVal;  
			mHandler.sendMessage(localMessage);
		    }
    	};  	
    	// Each run replaces the agent field with a fresh agent, and its init runs off the main
    	// thread.
    	agent = new CANMesgAgent();	
    	new InitAgentTask(updateListener).execute();
  }
  
  private class InitAgentTask extends AsyncTask<Void, Void, Void> 
	{
	  	CANMesgAgent.CANMesgUpdateListener updateListener = null;
		boolean	bolResult = false;  
	  
	  	public InitAgentTask(
	  		CANMesgAgent.CANMesgUpdateListener listener
	  	)
	  	{
	  		updateListener = listener;
	  	}
	  
		@Override
		protected void onPreExecute()
		{
		}

		@Override
		protected Void doInBackground( Void... args )
		{
			bolResult = agent.init( updateListener );
			return null;
		}

		@Override
		protected void onPostExecute( Void result )
		{
			// registerMesg is called whether or not init succeeded, since only the first log line
			// belongs to this if.
			if (bolResult == false)
				Log.d(TAG, "AgentInit Failure!");
				bolResult = agent.registerMesg(mMessage);
			if (bolResult == false)
				Log.d(TAG, "Agent registerMesg Failure!");
		}
	}

}
