package tw.com.ralvivan.imove.component.phone;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import tw.com.ralvivan.imove.R;

/**
 * 車機24H呼叫：撥打服務專線後結束。
 */
public class PhoneCallActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The car's caller sends no number, so the call goes to the service line.
		startActivity(new Intent("android.intent.action.CALL", Uri.parse("tel:"
				+ getResources().getString(R.string.serverPhone))));
		finish();
	}
}
