package tw.com.ralvivan.imove;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

/**
 * 推播訊息對話框：顯示Title與Description，
 * ACTION為OpenMessage且帶有packageName時（未安裝該APP），開啟按鈕前往市集下載該APP。
 */
public class C2DMDialog extends Activity {

	private String mAction;
	private String mPackageName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.c2dm_dialog_layout);

		String title = null;
		String description = null;
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			mAction = bundle.getString("ACTION");
			mPackageName = bundle.getString("packageName");
			title = bundle.getString("Title");
			description = bundle.getString("Description");
		}
		// An empty title falls back to the dialog's own title.
		if (title == null || title.equals(""))
			title = getString(R.string.c2dmDialogTitle);

		((TextView) findViewById(R.id.tvTitle)).setText(title);
		((TextView) findViewById(R.id.tvDescription)).setText(description);

		Button btnOpen = (Button) findViewById(R.id.btnOpen);
		btnOpen.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if ("OpenMessage".equals(mAction) && mPackageName != null && !mPackageName.equals("")) {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + mPackageName));
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
				}
				finish();
			}
		});

		Button btnClose = (Button) findViewById(R.id.btnClose);
		btnClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
