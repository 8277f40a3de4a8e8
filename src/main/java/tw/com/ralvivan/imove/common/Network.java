package tw.com.ralvivan.imove.common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

//判斷網路有沒有連線
public class Network {

	//判斷目前是否有可用的網路連線
	public static boolean haveNetworkConnection(Context context)
	{
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();

		return netInfo != null && netInfo.isConnected();
	}

}
