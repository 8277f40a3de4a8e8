/*
 * Entry activity that routes launches from outside by the CALLER extra. One caller value opens the
 * phone call screen in a new task, clearing anything above it. "openMap" opens the traffic map
 * with the task cleared. Any other value, or no extras, leaves this activity open with no layout
 * set.
 */
package tw.com.ralvivan.imove.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import tw.com.ralvivan.imove.component.phone.PhoneCallActivity;

/**
 * 處理CALL到iMove的Activity
 *
 */

public class LoginActivity extends Activity {

    private String strCaller = "";
    private String strAction = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // get Bundle from Intent
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {

            // Either value is null when absent. Comparisons are made on the constants, so a null
            // caller simply matches neither branch.
            strCaller = bundle.getString("CALLER");
            strAction = bundle.getString("ACTION");

            if ("com.htc.android.ralvivan".equalsIgnoreCase(strCaller)) {
                Log.d("test24H", "***********************************************************************");
                Log.d("test24H", "LoginActivity onCreate caller=" + strCaller + ", strAction=" + strAction);
                Intent screenIntent = new Intent(getApplicationContext(), PhoneCallActivity.class);
                screenIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                screenIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                screenIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(screenIntent);
                finish();
            }

            // Checked separately from the first branch. The two values differ, so at most one
            // launch happens per create.
            if ("openMap".equalsIgnoreCase(strCaller)) {
                Intent intent = new Intent(LoginActivity.this, DisplayTrafficActivity2.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
            }
        }
    }

}
