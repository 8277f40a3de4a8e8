/*
 * Runs a long-lived service that accepts one RFCOMM Bluetooth connection at a time from a remote
 * peer and bridges it to up to four allowed client apps that bind through the IMMService stub.
 * BTServerThread reads newline-framed "APIMM_<id>" messages and posts them to ServiceHandler. That
 * handler's single looper thread applies state changes, calls back bound listeners and does most
 * outbound writes. Each outbound state message arms a retry on the handler 2000 ms later, and an
 * inbound acknowledgement cancels it. Install, foreground, screen, keyguard, CAN and NMEA state is
 * pushed on connect and on every change. An alarm, keep-alives and system receivers keep the link
 * and schedule current.
 */
package com.prilaren.MobileManager;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.Process;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.SparseBooleanArray;

import com.prilaren.apiserver.PrivateConsts;
import com.prilaren.utility.LocalBroadcastManager;
import com.prilaren.utility.Log;
import com.prilaren.utility.ToolKit;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

public class MMService extends Service {

    /**
     * Result codes returned by the binder methods and the send helpers: SUCCESS is 0 and every
     * error is negative. The write helpers only ever yield SUCCESS or ERR_NO_CONNECTION.
     */
    public static final int SUCCESS = 0;
    public static final int ERR_NOT_INIT = -1;
    public static final int ERR_ILLEGAL_PARAM = -2;
    public static final int ERR_NO_CONNECTION = -3;
    public static final int ERR_NO_PERMISSION = -4;
    public static final int ERR_NOT_SUPPORT = -5;

    /**
     * Sent to the peer as the payload of message 190 and logged at startup.
     */
    private static final String VERSION = "1.0.151228";

    /**
     * Service record name passed to listenUsingRfcommWithServiceRecord together with the UUID from
     * PrivateConsts.
     */
    private static final String NAME_SECURE = "com.prilaren.MobileManager.Bluetooth";

    /**
     * Local handler message IDs in the range 10 to 42. They share ServiceHandler's what space with
     * peer message IDs 200 to 310, retry IDs 1100 to 1190 and CAN retry IDs at or above
     * 0x10000000, so new constants must stay clear of those ranges.
     */
    private static final int MSG_ON_CREATE = 10;
    private static final int MSG_LIFEGO_OPENING_CHANGE = 20;
    private static final int MSG_NAVI_OPENING_CHANGE = 21;
    private static final int MSG_AQUA_OPENING_CHANGE = 22;
    private static final int MSG_IMOVE_OPENING_CHANGE = 23;
    private static final int MSG_APP_INSTALL_STATE_CHANGE = 25;
    private static final int MSG_SERVER_SOCKET_STATE_LISTEN = 30;
    private static final int MSG_REMOTE_CONNECT = 31;
    private static final int MSG_REMOTE_DISCONNECT = 32;
    private static final int MSG_DELAY_CALLBACK_CONNECT = 34;
    private static final int MSG_SEND_KEEP_ALIVE = 35;
    private static final int MSG_KEEP_ALIVE_TIMEOUT = 36;
    private static final int MSG_CHECK_FOREGROUND_APP = 37;
    private static final int MSG_SEND_ACK = 38;
    private static final int MSG_PHONE_STATE_IDLE = 39;
    private static final int MSG_CHECK_NAVI_OPEN = 40;
    private static final int MSG_CHECK_AQUA_OPEN = 41;
    private static final int MSG_CHECK_IMOVE_OPEN = 42;

    /**
     * Delay in milliseconds between foreground-package polls on SDK levels below 21; polling only
     * continues while the peer is connected and the screen is on.
     */
    private static final int FOREGROUND_PACKAGE_CHECK_TIME = 360;
    /**
     * Period in milliseconds between outbound keep-alive messages (ID 300) while connected.
     */
    private static final int KEEP_ALIVE_INTERVAL = 1000;
    /**
     * 13 times the 1000 ms interval, so 13000 ms without an inbound keep-alive makes the handler
     * restart the server thread.
     */
    private static final int KEEP_ALIVE_TIMEOUT_TIME = KEEP_ALIVE_INTERVAL * 13;
    /**
     * Bases added to a CAN ID to form the handler what of its retry: a request retries under
     * 0x10000000 plus the ID, a removal under 0x20000000 plus the ID. For example CAN ID 8520192
     * gives request retry 276955648. An ACK 1160 or 1161 carrying the CAN ID rebuilds the same sum
     * to cancel it; the two ranges stay apart while CAN IDs stay below 0x10000000.
     */
    private static final int ACK_MSG_BASE_REQUEST_CAN = 0x10000000;
    private static final int ACK_MSG_BASE_REMOVE_CAN  = 0x20000000;

    /**
     * SharedPreferences keys, in the file named by MOBILE_MANAGER_PREF, that hold each app's last
     * reported opening state; handleStartCommand writes them and the opening-change messages read
     * them back.
     */
    private static final String AQUA_OPENING_SETTING = "AquaOpening";
    private static final String LIFEGO_OPENING_SETTING = "LifeGoOpening";
    private static final String NAVI_OPENING_SETTING = "NaviOpening";
    private static final String IMOVE_OPENING_SETTING = "IMoveOpening";
    private static final String MOBILE_MANAGER_PREF = "MobileManager";

    /**
     * Volatile because they are created in onCreate but read from binder threads, broadcast
     * receivers and the Bluetooth thread, all of which post to the handler.
     */
    private volatile HandlerThread m_oServiceThread = null;
    private volatile ServiceHandler m_oServiceHandler = null;

    private BluetoothAdapter m_oBluetoothAdapter = null;
    /**
     * Set by stopBTServerThread and cleared only by startBTServerThread. The server thread checks
     * it after accept and on every loop pass, and the disconnect and keep-alive cases check it to
     * decide whether to start a new thread.
     */
    private volatile boolean m_bStopBTServerThread = false;
    /**
     * Replaced and read only inside the synchronized start, stop, write and isRemoteConnected
     * methods, which all lock on the service instance.
     */
    private BTServerThread m_oBTServerThread = null;
    private BluetoothStateReceiver m_oBluetoothStateReceiver = null;
    private SystemReceiver m_oSystemReceiver = null;

    /**
     * Install flags probed in onCreate and re-probed on package broadcasts; the handler compares
     * fresh probes against them to send only changes.
     */
    private volatile boolean m_bNaviInstalled = false;
    private volatile boolean m_bLifeGoInstalled = false;
    private volatile boolean m_bAquaInstalled = false;
    private volatile boolean m_bIMoveInstalled = false;

    /**
     * Opening flags. Below SDK 21, Navi, Aqua and IMove come from foreground polling; from SDK 21
     * they come from the persisted resume/pause values. LifeGo always comes from the persisted
     * value or the onCreate foreground check.
     */
    private volatile boolean m_bNaviOpening = false;
    private volatile boolean m_bLifeGoOpening = false;
    private volatile boolean m_bAquaOpening = false;
    private volatile boolean m_bIMoveOpening = false;

    private volatile boolean m_bScreenOn = false;
    private volatile boolean m_bKeyguardLocked = false;

    private volatile boolean m_bBluetoothOn = false;

    /**
     * Launcher activity class names filled by updateAppClassName on the handler thread; they stay
     * empty until then and build the ComponentName for open requests 200 to 202.
     */
    private volatile String m_sNaviClassName = "";
    private volatile String m_sLifeGoClassName= "";
    private volatile String m_sAquaClassName= "";
    private volatile String m_sIMoveClassName= "";

    private LocalBroadcastManager m_oLocalBroadcastManager = null;
    private PackageManager m_oPackageManager = null;
    /**
     * Registered clients keyed by the package name of the calling UID. init adds entries; release,
     * uninstall detection and onUnbind remove them. Each entry is also the lock for its own
     * fields.
     */
    private ConcurrentHashMap<String, ValidPackage> m_mapValidPackage = new ConcurrentHashMap<String, ValidPackage>();
    /**
     * Created in onCreate without reference counting, so one release drops every earlier acquire;
     * it is acquired only on peer requests 240 and 241.
     */
    private PowerManager.WakeLock m_oWakeLock = null;
    /**
     * CAN IDs that the handler's default case scans to recognise CAN request and removal retry
     * messages.
     */
    private int[] m_naCanID = com.caltazo.OBU.CanMessage.getIDs();

    /**
     * Startup order matters: the handler thread is started first because receivers, the Bluetooth
     * thread and binder calls all post to it. State is probed next, then receivers are registered
     * and the server thread and alarm are started. Without a Bluetooth adapter the service stops
     * itself, although the phone listener at the end is still registered.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        Log.setDebugMode(true);
        Log.i("MMService Service onCreate(), version = " + VERSION);

        m_oPackageManager = getPackageManager();
        m_oLocalBroadcastManager = LocalBroadcastManager.getInstance(this);
        m_oServiceThread = new HandlerThread("MMServiceThread", Process.THREAD_PRIORITY_URGENT_DISPLAY);
        m_oServiceThread.start();
        m_oServiceHandler = new ServiceHandler(m_oServiceThread.getLooper());

        // ToolKit.isScreenOn returns an int, and only 1 counts as on.
        m_bScreenOn = ToolKit.isScreenOn(this) == 1 ? true : false;
        m_bKeyguardLocked = ToolKit.isKeyguardLocked(this);
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        // SCREEN_BRIGHT_WAKE_LOCK with ACQUIRE_CAUSES_WAKEUP turns the screen on bright when the
        // lock is acquired.
        m_oWakeLock = pm.newWakeLock(
                PowerManager.SCREEN_BRIGHT_WAKE_LOCK |
                PowerManager.ACQUIRE_CAUSES_WAKEUP
                , getClass().getName());
        m_oWakeLock.setReferenceCounted(false);

        m_bNaviInstalled = ToolKit.isPackageInstalled(this, "com.caltazo.navi");
        m_bAquaInstalled = ToolKit.isPackageInstalled(this, "com.answerstek.LuxgenFishTank3D");
        m_bLifeGoInstalled = ToolKit.isPackageInstalled(this, "tw.com.ralvivan.imove");
        m_bIMoveInstalled = ToolKit.isPackageInstalled(this, "com.imove");
        localBroadcast("Navi+ is " + (m_bNaviInstalled ? "installed." : "not installed."));
        localBroadcast("Aqua+ is " + (m_bAquaInstalled ? "installed." : "not installed."));
        localBroadcast("LifeGo+ is " + (m_bLifeGoInstalled ? "installed." : "not installed."));
        localBroadcast("IMove is " + (m_bIMoveInstalled ? "installed." : "not installed."));

        // Below SDK 21 this sets the Navi, Aqua and IMove opening flags from the current
        // foreground package; from SDK 21 it does nothing and those flags start false.
        updateAppOpeningState();

        // check LifeGo foreground state
        if (ToolKit.getForegroundPackageName(this).compareTo("tw.com.ralvivan.imove") == 0) {
            m_bLifeGoOpening = true;
            saveAppOpeningState(LIFEGO_OPENING_SETTING, m_bLifeGoOpening);
        }
        else {
            m_bLifeGoOpening = getAppOpeningState(LIFEGO_OPENING_SETTING);
        }

        m_oSystemReceiver = new SystemReceiver();
        IntentFilter oFilter = new IntentFilter();
        oFilter.addAction(Intent.ACTION_SCREEN_ON);
        oFilter.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(m_oSystemReceiver, oFilter);

        m_oBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (m_oBluetoothAdapter != null) {
            // MSG_ON_CREATE fills the launcher class names on the handler thread.
            m_oServiceHandler.sendEmptyMessage(MSG_ON_CREATE);
            if (m_oBluetoothStateReceiver == null) {
                m_oBluetoothStateReceiver = new BluetoothStateReceiver();
                IntentFilter oIntentFilter = new IntentFilter();
                oIntentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
                registerReceiver(m_oBluetoothStateReceiver, oIntentFilter);
            }
            // If Bluetooth is already on, the server starts now; otherwise BluetoothStateReceiver
            // starts it when STATE_ON arrives.
            if (m_oBluetoothAdapter.isEnabled()) {
                startBTServerThread();
                m_bBluetoothOn = true;
            }
            // Starts the foreground poll chain; on SDK 21 and above that message does nothing.
            m_oServiceHandler.sendEmptyMessage(MSG_CHECK_FOREGROUND_APP);
            setRepeatPendingIntent();
        } else {
            Log.w("This device doesn't have Bluetooth hardware!");
            stopSelf();
        }

        registerPhoneStateListener();
    }

    /**
     * Teardown runs in reverse: listeners and receivers go first so nothing new is posted, then
     * the wake lock, then the server thread, which can block for about 3.3 s. The handler queue is
     * cleared and its looper quit only after that, so the MSG_REMOTE_DISCONNECT posted by the
     * exiting thread is discarded.
     */
    @Override
    public void onDestroy() {
        Log.i("MMService Service onDestroy() +++");

        unregisterPhoneStateListener();

        if (m_oBluetoothStateReceiver != null) {
            unregisterReceiver(m_oBluetoothStateReceiver);
            m_oBluetoothStateReceiver = null;
        }

        if (m_oSystemReceiver != null) {
            unregisterReceiver(m_oSystemReceiver);
            m_oSystemReceiver = null;
        }

        if (m_oWakeLock != null && m_oWakeLock.isHeld()) {
            m_oWakeLock.release();
        }

        stopBTServerThread();

        if (m_oServiceHandler != null) {
            m_oServiceHandler.removeCallbacksAndMessages(null);
            m_oServiceThread.getLooper().quit();
        }

        // Sends the same action that the repeating alarm carries.
        sendBroadcast(new Intent("com.caltazo.action.Mobile_Manager"));

        Log.i("MMService Service onDestroy() ---");
        super.onDestroy();
    }

    /**
     * Legacy start entry point; both start callbacks funnel into handleStartCommand.
     */
    @Override public void onStart(Intent intent, int startId) {
        handleStartCommand(intent);
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        handleStartCommand(intent);
        // START_STICKY lets the system restart the service with a null intent, which
        // handleStartCommand logs as having no action.
        return START_STICKY;
    }

    /**
     * Dispatches start intents by action. Package add/remove and external-storage changes re-probe
     * install state. ACTION_USER_PRESENT marks the keyguard unlocked. Resume/pause actions persist
     * the app's opening state and then post its change message, which reads that value back. Navi,
     * Aqua and IMove resume/pause are ignored below SDK 21, where foreground polling sets those
     * flags instead; LifeGo is handled on every level.
     */
    public void handleStartCommand(Intent intent) {

        String sAction = "";

        if (intent != null) {
            sAction = intent.getAction();
        }

        // Covers a null intent as well as a null or empty action.
        if (TextUtils.isEmpty(sAction)) {
            Log.i("MMService onStart no action");
        }
        else  if(sAction.equals("com.caltazo.action.Mobile_Manager")) {
            // repeating alarm, nothing to handle
        }
        else {
            Log.i("MMService onStart action = %s", sAction);
            if (sAction.equals(Intent.ACTION_PACKAGE_ADDED) || (sAction.equals(Intent.ACTION_PACKAGE_REMOVED)) ||
                    (sAction.equals(Intent.ACTION_EXTERNAL_APPLICATIONS_AVAILABLE)) || (sAction.equals(Intent.ACTION_EXTERNAL_APPLICATIONS_UNAVAILABLE))) {
                m_oServiceHandler.sendEmptyMessage(MSG_APP_INSTALL_STATE_CHANGE);
            }
            else  if (sAction.equals(Intent.ACTION_USER_PRESENT)) {
                // Unlocking is reported to the peer at once. The poll chain is removed before it
                // is re-posted so that only one chain runs.
                m_bKeyguardLocked = false;
                sendKeyquardState(m_bKeyguardLocked);
                m_oServiceHandler.removeMessages(MSG_CHECK_FOREGROUND_APP);
                m_oServiceHandler.sendEmptyMessage(MSG_CHECK_FOREGROUND_APP);
            }
            else if (sAction.equals("com.caltazo.action.lifego_resume")) {
                // commit writes the value before the change message is posted, and the handler
                // then reads it back through getAppOpeningState.
                saveAppOpeningState(LIFEGO_OPENING_SETTING, true);
                m_oServiceHandler.sendEmptyMessage(MSG_LIFEGO_OPENING_CHANGE);
            }
            else if (sAction.equals("com.caltazo.action.lifego_pause")) {
                saveAppOpeningState(LIFEGO_OPENING_SETTING, false);
                m_oServiceHandler.sendEmptyMessage(MSG_LIFEGO_OPENING_CHANGE);
            }
            else if (sAction.equals("com.caltazo.action.navi_resume")) {
                if (Build.VERSION.SDK_INT >= 21) {
                    saveAppOpeningState(NAVI_OPENING_SETTING, true);
                    m_oServiceHandler.sendEmptyMessage(MSG_NAVI_OPENING_CHANGE);
                }
            }
            else if (sAction.equals("com.caltazo.action.navi_pause")) {
                if (Build.VERSION.SDK_INT >= 21) {
                    saveAppOpeningState(NAVI_OPENING_SETTING, false);
                    m_oServiceHandler.sendEmptyMessage(MSG_NAVI_OPENING_CHANGE);
                }
            }
            else if (sAction.equals("com.caltazo.action.aqua_resume")) {
                if (Build.VERSION.SDK_INT >= 21) {
                    saveAppOpeningState(AQUA_OPENING_SETTING, true);
                    m_oServiceHandler.sendEmptyMessage(MSG_AQUA_OPENING_CHANGE);
                }
            }
            else if (sAction.equals("com.caltazo.action.aqua_pause")) {
                if (Build.VERSION.SDK_INT >= 21) {
                    saveAppOpeningState(AQUA_OPENING_SETTING, false);
                    m_oServiceHandler.sendEmptyMessage(MSG_AQUA_OPENING_CHANGE);
                }
            }
            else if (sAction.equals("com.caltazo.action.imove_resume")) {
                if (Build.VERSION.SDK_INT >= 21) {
                    saveAppOpeningState(IMOVE_OPENING_SETTING, true);
                    m_oServiceHandler.sendEmptyMessage(MSG_IMOVE_OPENING_CHANGE);
                }
            }
            else if (sAction.equals("com.caltazo.action.imove_pause")) {
                if (Build.VERSION.SDK_INT >= 21) {
                    saveAppOpeningState(IMOVE_OPENING_SETTING, false);
                    m_oServiceHandler.sendEmptyMessage(MSG_IMOVE_OPENING_CHANGE);
                }
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Clears every client registration locally without sending CAN removals or NMEA stops to the
     * peer. Returning true asks the system to call onRebind for later binds.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        Log.i("onUnbind()");
        m_mapValidPackage.clear();
        return true;
    }

    /**
     * Whitelist of CAN IDs. registerCanMessages only stores and requests IDs that pass it, and the
     * connect handler skips any stored ID that fails it.
     */
    private static boolean isSupportCan(int nCanID) {
        boolean bSupport = false;
        switch (nCanID) {
            case 4344598:
            case 4346624:
            case 4346634:
            case 4348673:
            case 4348677:
            case 4348682:
            case 8520192:
            case 8523779:
            case 8523780:
            case 8524032:
            case 8524291:
            case 8524298:
            case 8524300:
            case 8524301:
            case 8526338:
            case 8532482:
            case 8532487:
            case 8532490:
            case 8532491:
            case 8559104:
                bSupport = true;
                break;
        }
        return bSupport;
    }

    /**
     * Registered in onCreate for screen on and off and runs on the main thread; it only updates
     * flags and posts work to the handler.
     */
    private class SystemReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                Log.d("Get NULL intent!");
            } else {
                String sAction = intent.getAction();
                if (sAction == null) {
                    Log.d("Get NULL action!");
                } else if (sAction.compareTo(Intent.ACTION_SCREEN_ON) == 0) {
                    m_bScreenOn = true;
                    sendScreenState(m_bScreenOn);
                    // Removing before re-posting restarts polling from now without leaving a
                    // second chain. After SCREEN_OFF the poll runs once and then stops, because
                    // m_bScreenOn is false.
                    m_oServiceHandler.removeMessages(MSG_CHECK_FOREGROUND_APP);
                    m_oServiceHandler.sendEmptyMessage(MSG_CHECK_FOREGROUND_APP);
                    // Screen state is one input to the alarm interval, so the alarm is
                    // rescheduled.
                    setRepeatPendingIntent();
                } else if (sAction.compareTo(Intent.ACTION_SCREEN_OFF) == 0) {
                    m_bScreenOn = false;
                    sendScreenState(m_bScreenOn);
                    m_oServiceHandler.removeMessages(MSG_CHECK_FOREGROUND_APP);
                    m_oServiceHandler.sendEmptyMessage(MSG_CHECK_FOREGROUND_APP);
                    setRepeatPendingIntent();
                }
            }
        }
    }

    /**
     * Picks the alarm period: 3000 ms while connected, 5000 ms when Bluetooth and the screen are
     * both on but nothing is connected, otherwise 600000 ms. For example, with Bluetooth on and
     * the screen off but no peer, the period is 600000 ms.
     */
    private void setRepeatPendingIntent() {
        int nDelay = 600000;
        if (isRemoteConnected()) {
            nDelay = 3000;
        }
        else if (m_bBluetoothOn && m_bScreenOn) {
            nDelay = 5000;
        }
        Intent oIntent = new Intent("com.caltazo.action.Mobile_Manager");
        AlarmManager oAlarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // Same request code 0 and the same action every time, so FLAG_CANCEL_CURRENT cancels the
        // previous PendingIntent and only the latest schedule stays live.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, oIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        // The first broadcast is about 5000 ms from now and then every nDelay ms, inexactly.
        // ELAPSED_REALTIME alarms do not wake a sleeping device.
        oAlarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 5000, nDelay, pendingIntent);
    }

    /**
     * Below SDK 21, the else-if chain sets at most one of the three flags true. All three are
     * overwritten, so an app that left the foreground becomes false. LifeGo is not included.
     */
    private void updateAppOpeningState() {
        if (Build.VERSION.SDK_INT < 21) {
            String sForegroundPackageName = ToolKit.getForegroundPackageName(this);
            boolean bNaviOpening = false;
            boolean bAquaOpening = false;
            boolean bIMoveOpening = false;

            if (sForegroundPackageName.compareTo("com.caltazo.navi") == 0) {
                bNaviOpening = true;
            }
            else if (sForegroundPackageName.compareTo("com.answerstek.LuxgenFishTank3D") == 0) {
                bAquaOpening = true;
            }
            else if (sForegroundPackageName.compareTo("com.imove") == 0){
                bIMoveOpening = true;
            }

            m_bNaviOpening = bNaviOpening;
            m_bAquaOpening = bAquaOpening;
            m_bIMoveOpening = bIMoveOpening;
        }
    }

    /**
     * Returns false for a key that was never stored.
     */
    private boolean getAppOpeningState(String sAppSetting) {
        SharedPreferences mySharedPreferences = getApplicationContext().getSharedPreferences(MOBILE_MANAGER_PREF, Context.MODE_PRIVATE);
        return mySharedPreferences.getBoolean(sAppSetting, false);
    }

    private void saveAppOpeningState(String sAppSetting, boolean bOpening) {
        SharedPreferences mySharedPreferences = getApplicationContext().getSharedPreferences(MOBILE_MANAGER_PREF, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = mySharedPreferences.edit();
        // Save the app opening state
        editor.putBoolean(sAppSetting, bOpening);
        editor.commit();
    }

    /**
     * Starts a new thread only when none is alive, so repeated STATE_ON broadcasts or restart
     * calls cannot create a second listener; a finished thread is replaced. The stop flag is
     * cleared before start so the new thread does not exit at once.
     */
    private synchronized void startBTServerThread() {
        if (m_oBTServerThread != null && m_oBTServerThread.isAlive())
            Log.i("m_oBTServerThread is alive!");
        else {
            m_oBTServerThread = new BTServerThread();
            m_bStopBTServerThread = false;
            m_oBTServerThread.start();
        }
    }

    /**
     * Sets the stop flag and then closes the streams, client socket and server socket, so a
     * blocking read or accept in the thread throws and the thread exits. It waits 3000 ms, then
     * interrupts and waits another 300 ms. Callers can block for about 3.3 s, including the
     * handler thread during keep-alive restarts.
     */
    private synchronized void stopBTServerThread() {
        Log.d("stopBTServerThread() ++");
        if (m_oBTServerThread != null) {
            m_bStopBTServerThread = true;
            try {
                Log.d("stopBTServerThread() closeSocketStream()");
                m_oBTServerThread.closeSocketStream();
                Log.d("stopBTServerThread() closeBTSocket()");
                m_oBTServerThread.closeBTSocket();
                Log.d("stopBTServerThread() closeServerSocket()");
                m_oBTServerThread.closeServerSocket();
                // Close and join exceptions are swallowed; the isAlive check below decides whether
                // to escalate.
                m_oBTServerThread.join(3000);
            } catch (Exception e) {
            }
            if (m_oBTServerThread.isAlive()) {
                Log.w("Fail to wait BTServerThread end by close socket!");
                m_oBTServerThread.interrupt();
                try {
                    m_oBTServerThread.join(300);
                } catch (Exception e) {
                    Log.w("Fail to wait BTServerThread end by interrpt thread!");
                }
            }
            // The reference is dropped even if the thread is still alive after both waits.
            m_oBTServerThread = null;
        }
        Log.d("stopBTServerThread() --");
    }

    /**
     * Reports false when no server thread exists.
     */
    private synchronized boolean isRemoteConnected() {
        return m_oBTServerThread != null ?
                m_oBTServerThread.isRemoteConnected() : false;
    }

    /**
     * Returns SUCCESS only when a thread exists and its stream write succeeded. With no session
     * the thread's output stream is null, so the result is ERR_NO_CONNECTION.
     */
    private synchronized int write(String sData) {
        return m_oBTServerThread != null && m_oBTServerThread.write(sData) ?
                SUCCESS : ERR_NO_CONNECTION;
    }

    private synchronized int write(byte[] byaData) {
        return m_oBTServerThread != null && m_oBTServerThread.write(byaData) ?
                SUCCESS : ERR_NO_CONNECTION;
    }

    /**
     * Frames a bare message: sendMessageToRemote(300) writes "\nAPIMM_300\n". The leading newline
     * yields an empty line on a line reader, and this service's own reader skips empty lines.
     */
    protected int sendMessageToRemote(int nMsgID) {
        StringBuffer oStrBuf = new StringBuffer();
        oStrBuf.append("\n");
        oStrBuf.append("APIMM_");
        oStrBuf.append(Integer.toString(nMsgID));
        oStrBuf.append("\n");
        return write(oStrBuf.toString());
    }

    /**
     * Writes the ID line followed by one payload line: (111, "1") writes "\nAPIMM_111\n1\n".
     * sInfor must not contain '\n', because a line-based reader would split it into extra lines.
     */
    protected int sendMessageToRemote(int nMsgID, String sInfor) {
        StringBuffer oStrBuf = new StringBuffer();
        oStrBuf.append("\n");
        oStrBuf.append("APIMM_");
        oStrBuf.append(Integer.toString(nMsgID));
        oStrBuf.append("\n");
        oStrBuf.append(sInfor);
        oStrBuf.append("\n");
        return write(oStrBuf.toString());
    }

    protected int sendMessageToRemote(int nMsgID, int nData) {
        return sendMessageToRemote(nMsgID, Integer.toString(nData));
    }

    /**
     * The ACK is not written from the reader thread. It is posted as MSG_SEND_ACK with the ACK ID
     * in arg1 and written by the handler 100 ms later. The return value is always SUCCESS, whether
     * or not the write later succeeds.
     */
    protected int sendAckMessage(int nMsgID) {
        m_oServiceHandler.sendMessageDelayed(
                m_oServiceHandler.obtainMessage(
                        MSG_SEND_ACK, nMsgID, 0), 100);
        return SUCCESS;
    }

    /**
     * Maps app IDs 0 to 3 to messages 100 to 103 with a "1"/"0" payload. For example app 2 becomes
     * message 102, and a retry under 1102 fires 2000 ms later unless ACK 1102 arrives. The retry
     * case calls this again, so resends continue every 2 s until an ACK arrives or a send fails.
     * It returns ERR_NO_CONNECTION when offline and ERR_ILLEGAL_PARAM for other IDs.
     */
    private int sendAppInstalled(int nAppID, boolean bInstalled) {
        int nRet = ERR_NO_CONNECTION;
        if (isRemoteConnected()) {
            int nMMMsg = 100;
            if (nAppID == 0) {
                nMMMsg = 100;
                Log.d("Send Navi+ " + (bInstalled ? "Install" : "Un-install"));
            } else if (nAppID == 1) {
                nMMMsg = 101;
                Log.d("Send LifeGo+ " + (bInstalled ? "Install" : "Un-install"));
            } else if (nAppID == 2) {
                nMMMsg = 102;
                Log.d("Send Aqua+ " + (bInstalled ? "Install" : "Un-install"));
            } else if (nAppID == 3) {
                nMMMsg = 103;
                Log.d("Send iMove " + (bInstalled ? "Install" : "Un-install"));
            }
            else {
                return ERR_ILLEGAL_PARAM;
            }

            nRet = sendMessageToRemote(nMMMsg, bInstalled ? "1" : "0");
            if (nRet == SUCCESS) {
                // Removing before re-arming keeps exactly one pending retry per message ID.
                m_oServiceHandler.removeMessages(nMMMsg + 1000);
                m_oServiceHandler.sendEmptyMessageDelayed(nMMMsg + 1000, 2000);
            }

        }
        return nRet;
    }

    /**
     * Same pattern as sendAppInstalled with messages 110 to 113 and retries 1110 to 1113. For
     * example LifeGo opening sends "\nAPIMM_111\n1\n" and arms 1111.
     */
    private int sendAppOpening(int nAppID, boolean bOpening) {
        int nRet = ERR_NO_CONNECTION;
        if (isRemoteConnected()) {
            int nMMMsg = 110;
            if (nAppID == 0) {
                nMMMsg = 110;
                Log.d("Send Navi+ " + (bOpening ? "Open" : "Close"));
            } else if (nAppID == 1) {
                nMMMsg = 111;
                Log.d("Send LifeGo+ " + (bOpening ? "Open" : "Close"));
            } else if (nAppID == 2) {
                nMMMsg = 112;
                Log.d("Send Aqua+ " + (bOpening ? "Open" : "Close"));
            } else if (nAppID == 3) {
                nMMMsg = 113;
                Log.d("Send iMove " + (bOpening ? "Open" : "Close"));
            }
            else {
                return ERR_ILLEGAL_PARAM;
            }

            nRet = sendMessageToRemote(nMMMsg, bOpening ? "1" : "0");
            if (nRet == SUCCESS) {
                m_oServiceHandler.removeMessages(nMMMsg + 1000);
                m_oServiceHandler.sendEmptyMessageDelayed(nMMMsg + 1000, 2000);
            }

        }
        return nRet;
    }

    /**
     * Message 140 carries two payload lines, the default time-zone ID and then
     * System.currentTimeMillis() in decimal. Its retry is 1140. There is no connection check; the
     * write simply fails when nothing is connected.
     */
    private int sendTime() {
        int nMMMsg = 140;
        StringBuffer oStrBuf = new StringBuffer();
        TimeZone oTimeZone = TimeZone.getDefault();
        long lTime = System.currentTimeMillis();
        oStrBuf.append("\n");
        oStrBuf.append("APIMM_");
        oStrBuf.append(Integer.toString(nMMMsg));
        oStrBuf.append("\n");
        oStrBuf.append(oTimeZone.getID());
        oStrBuf.append("\n");
        oStrBuf.append(Long.toString(lTime));
        oStrBuf.append("\n");
        int nRet = write(oStrBuf.toString());
        if (nRet == SUCCESS) {
            Log.d("Send time OK.");
            m_oServiceHandler.removeMessages(1140);
            m_oServiceHandler.sendEmptyMessageDelayed(1140, 2000);
        }
        else {
            Log.d("Send time fail!");
        }

        return nRet;
    }

    /**
     * Message 120 asks the peer for NMEA and 121 asks it to stop. On a successful send, both the
     * new and the opposite retry are removed and only the new one is re-armed. For example,
     * requestNmea(false) clears 1120 and 1121 and arms 1121, so an older start request is not
     * resent after a stop.
     */
    private int requestNmea(boolean bNeed) {
        int nMMMsg = bNeed ? 120 : 121;
        int nRet = sendMessageToRemote(nMMMsg);
        if (nRet == SUCCESS) {
            m_oServiceHandler.removeMessages(nMMMsg + 1000);
            if (nMMMsg == 121)
                m_oServiceHandler.removeMessages(1120);
            else
                m_oServiceHandler.removeMessages(1121);
            m_oServiceHandler.sendEmptyMessageDelayed(nMMMsg + 1000, 2000);
        }
        return nRet;
    }

    /**
     * Message 150 with no payload, retried under 1150.
     */
    private int requestProjectionToRemote() {
        int nMMMsg = 150;
        int nRet = sendMessageToRemote(nMMMsg);
        if (nRet == SUCCESS) {
            m_oServiceHandler.removeMessages(1150);
            m_oServiceHandler.sendEmptyMessageDelayed(1150, 2000);
        }

        return nRet;
    }

    /**
     * Message 130 with a CAN ID line and a value line. Unlike the other senders, it arms no retry.
     */
    private int sendCanMessageToRemote(int nCanMsgID, long lCanData) {
        StringBuffer oStrBuf = new StringBuffer();
        oStrBuf.append("\n");
        oStrBuf.append("APIMM_");
        oStrBuf.append(Integer.toString(130));
        oStrBuf.append("\n");
        oStrBuf.append(Integer.toString(nCanMsgID));
        oStrBuf.append("\n");
        oStrBuf.append(Long.toString(lCanData));
        oStrBuf.append("\n");
        return write(oStrBuf.toString());
    }

    /**
     * Message 300 with no payload and no retry; returns true only when the bytes were written.
     */
    private boolean sendKeepAlive() {
        return sendMessageToRemote(300) == SUCCESS;
    }

    /**
     * Message 170 with "1" for on and "0" for off, retried under 1170.
     */
    private int sendScreenState(boolean bOn) {
        int nMMMsg = 170;
        int nRet = sendMessageToRemote(nMMMsg, bOn ? "1" : "0");
        if (nRet == SUCCESS) {
            m_oServiceHandler.removeMessages(1170);
            m_oServiceHandler.sendEmptyMessageDelayed(1170, 2000);
        }

        return nRet;
    }

    /**
     * Message 180 with "1" for locked and "0" for unlocked, retried under 1180.
     */
    private int sendKeyquardState(boolean bLocked) {
        int nMMMsg = 180;
        int nRet = sendMessageToRemote(nMMMsg, bLocked ? "1" : "0");
        if (nRet == SUCCESS) {
            m_oServiceHandler.removeMessages(1180);
            m_oServiceHandler.sendEmptyMessageDelayed(1180, 2000);
        }

        return nRet;
    }

    /**
     * Message 160 with the CAN ID as payload. Both the request and the removal retry for that ID
     * are cancelled before the request retry is armed, so whichever of request or remove was sent
     * last is the only one resent.
     */
    private int sendRequestCan(int nCanID) {
        int nMMMsg = 160;
        int nRet = sendMessageToRemote(nMMMsg, nCanID);
        if (nRet == SUCCESS) {
            m_oServiceHandler.removeMessages(ACK_MSG_BASE_REQUEST_CAN + nCanID);
            m_oServiceHandler.removeMessages(ACK_MSG_BASE_REMOVE_CAN + nCanID);
            m_oServiceHandler.sendEmptyMessageDelayed(ACK_MSG_BASE_REQUEST_CAN + nCanID, 2000);
        }

        return nRet;
    }

    /**
     * Mirror of sendRequestCan for message 161, arming the removal retry instead.
     */
    private int sendRemoveCan(int nCanID) {
        int nMMMsg = 161;
        int nRet = sendMessageToRemote(nMMMsg, nCanID);
        if (nRet == SUCCESS) {
            m_oServiceHandler.removeMessages(ACK_MSG_BASE_REQUEST_CAN + nCanID);
            m_oServiceHandler.removeMessages(ACK_MSG_BASE_REMOVE_CAN + nCanID);
            m_oServiceHandler.sendEmptyMessageDelayed(ACK_MSG_BASE_REMOVE_CAN + nCanID, 2000);
        }

        return nRet;
    }

    /**
     * Message 190 with VERSION as payload, retried under 1190.
     */
    private int sendVersionMessage() {
        int nMMMsg = 190;
        int nRet = sendMessageToRemote(nMMMsg, VERSION);
        if (nRet == SUCCESS) {
            Log.d("Send Mobile Manager version = " + VERSION);
            m_oServiceHandler.removeMessages(1190);
            m_oServiceHandler.sendMessageDelayed(m_oServiceHandler.obtainMessage(1190, 0), 2000);
        }

        return nRet;
    }

    /**
     * STATE_ON starts the server thread. Every other state, including turning on, turning off and
     * a missing extra (-1), stops it. The alarm is then rescheduled because its period depends on
     * m_bBluetoothOn.
     */
    private class BluetoothStateReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                Log.d("Get NULL intent!");
            } else {
                String sAction = intent.getAction();
                if (sAction == null) {
                    Log.d("Get NULL action!");
                } else if (sAction.compareTo(BluetoothAdapter.ACTION_STATE_CHANGED) == 0) {
                    int nConnectionState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                    Log.d("ACTION_STATE_CHANGED, nConnectionState = %d", nConnectionState);
                    if (nConnectionState == BluetoothAdapter.STATE_ON) {
                        Log.d("Bluetooth is ON, call startBTServerThread().");
                        startBTServerThread();
                        m_bBluetoothOn = true;
                        setRepeatPendingIntent();
                    } else {
                        Log.d("Bluetooth is not ON, call stopBTServerThread().");
                        stopBTServerThread();
                        m_bBluetoothOn = false;
                        setRepeatPendingIntent();
                    }
                }
            }
        }
    }

    /**
     * Each instance runs one listen, accept and session cycle. When the session ends or fails, the
     * thread closes everything and posts MSG_REMOTE_DISCONNECT, and the handler starts a fresh
     * instance. The read-ahead buffer fields are touched only by this thread.
     */
    private class BTServerThread extends Thread {
        BluetoothServerSocket m_oBTServerSocket = null;
        BluetoothSocket m_oBTSocket = null;
        OutputStream m_oBTSocketOutStream = null;
        InputStream m_oBTSocketInStream =null;
        /**
         * Read-ahead buffer shared by ReceiveLine and ReceiveByteArray: m_nDataIndex is the next
         * unread byte and m_nDataCount is how many unread bytes remain from that index.
         */
        byte[] m_byaDataBuf = new byte[256];
        int m_nDataIndex = 0;
        int m_nDataCount = 0;
        /**
         * Set true once the streams are obtained, and cleared by handleConnectError or at thread
         * exit. Other threads read it through isRemoteConnected.
         */
        boolean m_bRemoteConnected = false;

        public boolean isRemoteConnected() {
            return m_bRemoteConnected;
        }

        /**
         * The close methods synchronize on the thread object, so they cannot interleave with the
         * setup blocks in run or with write. Each nulls its field, so repeated calls do nothing.
         */
        public synchronized void closeBTSocket() {
            Log.d("closeBTSocket() ++");
            if (null != m_oBTSocket) {
                Log.d("m_oBTSocket is not null.");
                try {
                    m_oBTSocket.close();
                } catch (Exception e) {
                }
                m_oBTSocket = null;
            }
            Log.d("closeBTSocket() --");
        }

        /**
         * The output stream is flushed before it is closed; close failures are ignored.
         */
        public synchronized void closeSocketStream() {
            Log.d("closeSocketStream() ++");
            Log.d("m_oBTSocketOutStream.close()");
            if (null != m_oBTSocketOutStream) {
                Log.d("m_oBTSocketOutStream is not null.");
                try {
                    m_oBTSocketOutStream.flush();
                    m_oBTSocketOutStream.close();
                } catch (Exception e) {
                }
                m_oBTSocketOutStream = null;
            }

            Log.d("m_oBTSocketInStream.close()");
            if (null != m_oBTSocketInStream) {
                Log.d("m_oBTSocketInStream is not null.");
                try {
                    m_oBTSocketInStream.close();
                } catch (Exception e) {
                }
                m_oBTSocketInStream = null;
            }
            Log.d("closeSocketStream() --");
        }

        public synchronized void closeServerSocket() {
            Log.d("closeServerSocket() ++");
            if (null != m_oBTServerSocket) {
                Log.d("m_oBTServerSocket is not null.");
                try {
                    m_oBTServerSocket.close();
                } catch (Exception e) {
                }
                m_oBTServerSocket = null;
            }
            Log.d("closeServerSocket() --");
        }

        /**
         * Locks on the thread, and the outer MMService.write also locks on the service, so bytes
         * from different callers are never interleaved. Java requires UTF-8 support, so the
         * encoding exception branch only logs.
         */
        public synchronized boolean write(String sOut) {
            boolean bRet = false;
            try {
                bRet = write(sOut.getBytes("UTF-8"));
            }
            catch (UnsupportedEncodingException e) {
                Log.w("UnsupportedEncodingException!");
            }
            return bRet;
        }

        /**
         * A failed write marks the connection lost, and the run loop exits on its next check.
         */
        private synchronized boolean write(byte[] out) {
            boolean bRet = false;
            if (null != m_oBTSocketOutStream) {
                try {
                    m_oBTSocketOutStream.write(out);
                    bRet = true;
                }
                catch (Exception e) {
                    Log.w("" + e);
                    handleConnectError();
                }
            }

            return bRet;
        }

        /**
         * Returns the bytes before the next '\n', decoded as UTF-8, refilling the 256-byte buffer
         * only when it is empty. For example, if the buffer holds "APIMM_300\nAP", the call
         * returns "APIMM_300" and leaves "AP" (index 10, count 2) for the next call. It returns
         * null when there is no stream or on an I/O error; at end of stream it returns what was
         * collected, possibly "".
         */
        private String ReceiveLine() {
            String sResult = null;
            if (m_oBTSocketInStream != null) {
                sResult = "";
                ByteArrayOutputStream obyaOutStream = new ByteArrayOutputStream();
                try {
                    for (;;) {
                        if (m_nDataCount > 0) {
                            byte byTemp = m_byaDataBuf[m_nDataIndex];
                            m_nDataIndex++;
                            m_nDataCount--;
                            if (byTemp != '\n') {
                                obyaOutStream.write(byTemp);
                            }
                            else {
                                break;
                            }
                        }
                        else {
                            // A blocking read. When stopBTServerThread closes the socket, the
                            // IOException lands in the generic catch and marks the connection
                            // lost.
                            int n = m_oBTSocketInStream.read(m_byaDataBuf);
                            if (n >= 0) {
                                m_nDataIndex = 0;
                                m_nDataCount = n;
                            }
                            else {
                                // end of stream, return what was read so far
                                break;
                            }
                        }
                    }
                    byte[] result = obyaOutStream.toByteArray();
                    sResult = new String(result, "UTF-8");
                }
                catch (UnsupportedEncodingException e) {
                    Log.w("UnsupportedEncodingException!");
                }
                catch (Exception e) {
                    Log.w("Error condition : " + e);
                    handleConnectError();
                    sResult = null;
                }
            }
            return sResult;
        }

        /**
         * Reads exactly nCount raw bytes. It drains unread bytes from the read-ahead buffer first
         * and then reads from the stream in chunks of at most 256. For example, with nCount 300
         * and 20 bytes buffered, it copies 20, then reads up to 256, then up to 24. It returns a
         * shorter array at end of stream, an empty array for 0, and null for a negative count, a
         * missing stream or a read error.
         */
        private byte[] ReceiveByteArray(int nCount) {
            byte[] byaResult = null;
            if (m_oBTSocketInStream != null && nCount >= 0) {
                // grow with the bytes actually received instead of trusting the announced count
                ByteArrayOutputStream obyaOutStream = new ByteArrayOutputStream(Math.min(nCount, m_byaDataBuf.length));
                int nIndex = 0;
                boolean bError = false;

                if (m_nDataCount > 0) {
                    int nCopyCount = Math.min(m_nDataCount, nCount);
                    obyaOutStream.write(m_byaDataBuf, m_nDataIndex, nCopyCount);
                    m_nDataCount -= nCopyCount;
                    m_nDataIndex += nCopyCount;
                    nIndex += nCopyCount;
                }

                byte[] byaChunk = new byte[m_byaDataBuf.length];
                while (nIndex < nCount) {
                    try {
                        // Each read is capped at the bytes still owed, so bytes of the following
                        // message stay in the stream for ReceiveLine.
                        int n = m_oBTSocketInStream.read(byaChunk, 0, Math.min(byaChunk.length, nCount - nIndex));
                        if (n < 0) {
                            break;
                        }
                        else {
                            obyaOutStream.write(byaChunk, 0, n);
                            nIndex += n;
                        }
                    }
                    catch (Exception e) {
                        handleConnectError();
                        bError = true;
                        Log.w("" + e);
                        break;
                    }
                }
                if (!bError) {
                    byaResult = obyaOutStream.toByteArray();
                }
            }
            return byaResult;
        }

        /**
         * Only clears the flag; the code after the run loop does the closing.
         */
        private void handleConnectError() {
            Log.i("Lost connection");
            m_bRemoteConnected = false;
        }

        /**
         * Any "break session" jumps straight to the cleanup after the labelled block, so a failed
         * listen, accept or stream setup still closes everything and posts MSG_REMOTE_DISCONNECT.
         * That handler starts another thread about 1 s later if Bluetooth is on.
         */
        public void run() {
            session: {
                // Holding the thread lock means closeServerSocket cannot run while the server
                // socket is being assigned.
                synchronized (this) {
                    try {
                        m_oBTServerSocket = m_oBluetoothAdapter.listenUsingRfcommWithServiceRecord(NAME_SECURE, PrivateConsts.API_MM_UUID_SECURE);
                    } catch (IOException e) {
                        Log.w("Listen() failed", e);
                        break session;
                    }
                }

                try {
                    m_oServiceHandler.sendEmptyMessage(MSG_SERVER_SOCKET_STATE_LISTEN);
                    // accept blocks outside the lock, so stopBTServerThread can take the lock and
                    // close the server socket, which makes accept throw. Only one client is
                    // accepted per thread.
                    m_oBTSocket = m_oBTServerSocket.accept();
                }
                catch (Exception e) {
                    Log.w("" + e);
                    break session;
                }
                // A stop may be requested while accept was returning; the new socket is then
                // closed by the cleanup.
                if (m_bStopBTServerThread) {
                    break session;
                }

                synchronized (this) {
                    try {
                        m_oBTSocketInStream = m_oBTSocket.getInputStream();
                        m_oBTSocketOutStream = m_oBTSocket.getOutputStream();
                        ToolKit.sleep(100);
                    } catch (Exception e) {
                        Log.w("" + e);
                        break session;
                    }
                }

                Log.i("Connect OK");

                m_bRemoteConnected = true;
                // Tells the handler to push the full state to the peer.
                m_oServiceHandler.sendEmptyMessage(MSG_REMOTE_CONNECT);

                // Runs until the connection is marked lost or a stop is requested. Empty lines,
                // such as the one produced by each frame's leading newline, and lines without the
                // APIMM_ prefix are skipped.
                while (m_bRemoteConnected && !m_bStopBTServerThread) {
                    String sMsgID = ReceiveLine();
                    if (TextUtils.isEmpty(sMsgID)) {
                        continue;
                    }
                    if (!sMsgID.startsWith("APIMM_")) {
                        continue;
                    }

                    int nMsgID = -1;
                    try {
                        // For example "APIMM_1110" parses to 1110; a non-numeric suffix is logged
                        // and the line is skipped.
                        nMsgID = Integer.parseInt(sMsgID.substring("APIMM_".length()));
                    }
                    catch (Exception e) {
                        Log.w("Fail to parse sMsgID: " + sMsgID);
                        continue;
                    }

                    switch (nMsgID) {
                        // parameter is view ID
                        case 200:
                        case 201:
                        case 202:
                        case 203: {
                            String sViewID = ReceiveLine();
                            int nViewID = -1;
                            try {
                                nViewID = Integer.parseInt(sViewID);
                            } catch (Exception e) {
                                Log.w("Can't decode sViewID!");
                                Log.w("    sViewID = " + sViewID);
                                continue;
                            }

                            Log.d("Get open APP msg(%d, %d)", nMsgID, nViewID);
                            m_oServiceHandler.sendMessage(m_oServiceHandler.obtainMessage(nMsgID, nViewID, 0));
                            sendAckMessage(nMsgID + 1000);
                            break;
                        }
                        // time request and wake up, no parameter
                        case 210:
                        // No payload: the ID is posted as is and acknowledged with ID plus 1000.
                        case 240: {
                            m_oServiceHandler.sendEmptyMessage(nMsgID);
                            sendAckMessage(nMsgID + 1000);
                            break;
                        }
                        // parameter is CAN message ID and value
                        case 220: {
                            String sCanID = ReceiveLine();
                            String sCanData = ReceiveLine();
                            try {
                                int nCanID = Integer.parseInt(sCanID);
                                long lCanData = Long.parseLong(sCanData);
                                m_mapCanMsgData.put(nCanID, lCanData);
                                m_oServiceHandler.sendMessage(m_oServiceHandler.obtainMessage(nMsgID, nCanID, 0));
                                m_oServiceHandler.sendMessageDelayed(m_oServiceHandler.obtainMessage(nMsgID, nCanID, 0), 2000);
                                m_oServiceHandler.sendMessageDelayed(m_oServiceHandler.obtainMessage(nMsgID, nCanID, 0), 4000);
                                m_oServiceHandler.sendMessageDelayed(m_oServiceHandler.obtainMessage(nMsgID, nCanID, 0), 6000);
                                m_oServiceHandler.sendMessageDelayed(m_oServiceHandler.obtainMessage(nMsgID, nCanID, 0), 8000);
                                sendAckMessage(nCanID);
                            } catch (Exception e) {
                                Log.d("");
                            }
                            break;
                        }
                        // parameter is NMEA byte count and NMEA string
                        case 230: {
                            String sNmeaByteCount = ReceiveLine();
                            int nNmeaByteCount = -1;
                            try {
                                nNmeaByteCount = Integer.parseInt(sNmeaByteCount);
                            } catch (Exception e) {
                                Log.w("Can't decode NMEA byte count!");
                                Log.w("    sNmeaByteCount = " + sNmeaByteCount);
                                continue;
                            }

                            byte[] byaNmea = ReceiveByteArray(nNmeaByteCount);
                            if (byaNmea == null) {
                                Log.w("Can't receive NMEA byte array!");
                                continue;
                            }
                            if (byaNmea.length != nNmeaByteCount) {
                                Log.w("Can't receive complete NMEA byte array!");
                                Log.w("    Expect NMEA byte count = " + nNmeaByteCount);
                                Log.w("    Reveive NMEA byte count = " + byaNmea.length);
                                continue;
                            }

                            String sNmea = null;
                            try {
                                sNmea = new String(byaNmea, "UTF-8");
                            } catch (Exception e) {
                                Log.w("Can't decode NMEA string from received byte array!");
                                continue;
                            }

                            m_oServiceHandler.sendMessage(m_oServiceHandler.obtainMessage(nMsgID, sNmea));
                            break;
                        }
                        // wake up control by parameter
                        case 241: {
                            String sVal = ReceiveLine();
                            int nVal = -1;
                            try {
                                nVal = Integer.parseInt(sVal);
                            } catch (Exception e) {
                                Log.w("Can't decode sVal!");
                                Log.w("    sVal = " + sVal);
                                continue;
                            }

                            Log.d("Get API_MSG_CONTROL_WAKE_UP(%d)", nVal);
                            m_oServiceHandler.sendMessage(m_oServiceHandler.obtainMessage(nMsgID, nVal, 0));
                            sendAckMessage(nMsgID + 1000);

                            break;
                        }
                        // API server version
                        case 250: {
                            String sVal = ReceiveLine();
                            m_oServiceHandler.sendMessage(m_oServiceHandler.obtainMessage(nMsgID, sVal));
                            sendAckMessage(nMsgID + 1000);

                            break;
                        }
                        // remote requests a state to be sent
                        case 260: {
                            String sVal = ReceiveLine();
                            try {
                                int nRequestState = Integer.parseInt(sVal);
                                m_oServiceHandler.sendMessage(m_oServiceHandler.obtainMessage(nMsgID, nRequestState, 0));
                            } catch (Exception e) {
                                Log.d("");
                            }

                            sendAckMessage(nMsgID + 1000);
                            break;
                        }
                        // remote require close APP
                        case 270:
                        case 271:
                        case 272:
                        case 273: {
                            m_oServiceHandler.sendEmptyMessage(nMsgID);
                            sendAckMessage(nMsgID + 1000);
                            break;
                        }
                        // for keep alive
                        case 300: {
                            m_oServiceHandler.sendEmptyMessage(nMsgID);
                            break;
                        }
                        // data message
                        case 310: {
                            String sDataMsgId = ReceiveLine();
                            String sVal = ReceiveLine();
                            int nDataMsgId = -1;
                            int nDataMsgLength = -1;
                            try {
                                nDataMsgId = Integer.parseInt(sDataMsgId);
                                nDataMsgLength = Integer.parseInt(sVal);
                            }
                            catch (Exception e) {
                                Log.w("" + e);
                                continue;
                            }
                            Log.d("Get data message ID = %d", nDataMsgId);

                            byte[] byaData = null;
                            if (nDataMsgLength > 0) {
                                byaData = ReceiveByteArray(nDataMsgLength);
                                if (byaData == null) {
                                    Log.w("Can't receive data byte array!");
                                    continue;
                                }
                                else if (byaData.length != nDataMsgLength) {
                                    Log.w("Can't receive complete data byte array!");
                                    Log.w("    Expect data byte count = " + nDataMsgLength);
                                    Log.w("    Reveive data byte count = " + byaData.length);
                                    continue;
                                }
                            }

                            m_oServiceHandler.sendMessage(m_oServiceHandler.obtainMessage(nMsgID, nDataMsgId, nDataMsgLength, byaData));
                            Log.d("Get data message OK.");

                            break;
                        }
                        // ACK
                        case 1100:
                        case 1101:
                        case 1102:
                        case 1103:
                        case 1110:
                        case 1111:
                        case 1112:
                        case 1113:
                        case 1120:
                        case 1121:
                        case 1140:
                        case 1150:
                        case 1170:
                        case 1180:
                        case 1190:{
                            m_oServiceHandler.removeMessages(nMsgID);
                            Log.d("Receive ack message %d.", nMsgID);
                            break;
                        }
                        // CAN ACKs carry the CAN ID on the next line; adding the matching base
                        // rebuilds the retry's what value so it can be removed.
                        case 1160:
                        case 1161: {
                            String s = ReceiveLine();
                            int nCanID = -1;
                            try {
                                nCanID = Integer.parseInt(s);
                                if (nMsgID == 1160) {
                                    nCanID += ACK_MSG_BASE_REQUEST_CAN;
                                }
                                else {
                                    nCanID += ACK_MSG_BASE_REMOVE_CAN;
                                }
                            } catch (Exception e) {
                                Log.w("Can't decode API_ACK_MM_MSG_XXX_CAN ID!");
                                continue;
                            }
                            m_oServiceHandler.removeMessages(nCanID);
                            Log.d("Receive ack message %d.", nMsgID);
                            break;
                        }
                        // Unknown IDs below 1000 are still acknowledged with ID plus 1000; unknown
                        // IDs of 1000 or more are only logged.
                        default: {
                            Log.w("Receive un-handle message ID = %d.", nMsgID);
                            // if message ID < 1000 then send ack to remote
                            if (nMsgID < 1000) {
                                sendAckMessage(nMsgID + 1000);
                            }
                            break;
                        }
                    }
                }
            }

            // Reached after every session or failure. The disconnect message is posted even when
            // no client ever connected.
            m_bRemoteConnected = false;
            closeSocketStream();
            closeBTSocket();
            closeServerSocket();
            m_oServiceHandler.sendEmptyMessage(MSG_REMOTE_DISCONNECT);
            Log.d("End BTServerThread");
        }
    }

    /**
     * Binder calls run on binder threads and identify the caller by the package name of
     * getCallingUid. Every method except init, release and isRemoteConnected looks up the caller's
     * entry and returns ERR_NOT_INIT when there is none.
     */
    private final IMMService.Stub mBinder = new IMMService.Stub() {
        // Rejects a null listener with ERR_ILLEGAL_PARAM and packages outside isValidPackage with
        // ERR_NO_PERMISSION. Otherwise it stores a fresh entry, so a second init replaces the
        // earlier listener and CAN registrations.
        public int init(OnMobileManagerListener onMobileManagerListener) {
            int nRet = SUCCESS;
            String sPackageName = m_oPackageManager.getNameForUid(getCallingUid());
            Log.d("Package name : " + sPackageName);
            if (onMobileManagerListener == null) {
                nRet = ERR_ILLEGAL_PARAM;
            } else if (!isValidPackage(sPackageName)) {
                Log.i("Illigal package!");
                nRet = ERR_NO_PERMISSION;
            } else {
                ValidPackage oValidPackage = new ValidPackage();
                oValidPackage.sPackageName = sPackageName;
                oValidPackage.onMobileManagerListener = onMobileManagerListener;
                m_mapValidPackage.put(sPackageName, oValidPackage);

                // Reports the current link state at once; exceptions thrown by the remote callback
                // are ignored.
                try {
                    if (isRemoteConnected()) {
                        onMobileManagerListener.onRemoteConnect();
                    } else {
                        onMobileManagerListener.onRemoteDisconnect();
                    }
                } catch (Exception e) {
                }
            }
            return nRet;
        }

        // Unregisters CAN and NMEA first, while the caller's entry still exists, then removes the
        // entry. The nested stub calls run inside the same binder call, so getCallingUid still
        // names the same caller. Their return codes are ignored.
        public int release() {
            int nRet = SUCCESS;
            String sPackageName = m_oPackageManager.getNameForUid(getCallingUid());
            if (!isValidPackage(sPackageName)) {
                nRet = ERR_NO_PERMISSION;
            } else {
                unregisterCanMessages();
                unregisterNmea();

                ValidPackage oValidPackage = m_mapValidPackage.remove(sPackageName);
                if (oValidPackage == null) {
                    nRet = ERR_NOT_INIT;
                } else {
                    // The removed entry is cleared under its own lock in case a handler loop
                    // fetched it before the removal.
                    synchronized (oValidPackage) {
                        oValidPackage.onMobileManagerListener = null;
                        oValidPackage.bNeedNmea = false;
                        oValidPackage.m_mapMsgID.clear();
                    }
                }
            }
            return nRet;
        }

        public boolean isRemoteConnected() {
            return MMService.this.isRemoteConnected();
        }

        // A null array does nothing. Unsupported IDs are logged and skipped, and supported ones
        // are marked needed and requested at once. The return is SUCCESS even if nothing was sent;
        // when offline the stored flag lets MSG_REMOTE_CONNECT request the ID later.
        public int registerCanMessages(int[] naCanMsgID) {
            int nRet = SUCCESS;
            String sPackageName = m_oPackageManager.getNameForUid(getCallingUid());
            ValidPackage oValidPackage = m_mapValidPackage.get(sPackageName);
            if (oValidPackage == null) {
                nRet = ERR_NOT_INIT;
            } else {
                synchronized (oValidPackage) {
                    if (naCanMsgID != null) {
                        for (int i = 0; i < naCanMsgID.length; i++) {
                            if (!isSupportCan(naCanMsgID[i])) {
                                Log.w("This CAN message 0x%X is not support.", naCanMsgID[i]);
                            } else {
                                oValidPackage.m_mapMsgID.put(naCanMsgID[i], true);
                                sendRequestCan(naCanMsgID[i]);
                            }
                        }
                    }
                }
            }
            return nRet;
        }

        // Resolves the caller, then runs the shared removal logic.
        public int unregisterCanMessages() {
            String sPackageName = m_oPackageManager.getNameForUid(getCallingUid());
            return MMService.this.unregisterCanMessages(sPackageName);
        }

        // Only the Navi package may subscribe. The flag is set before the request so that a later
        // connect resends it. The return is the send result, so it is ERR_NO_CONNECTION while
        // offline even though the flag is stored.
        public int registerNmea() {
            int nRet = SUCCESS;
            String sPackageName = m_oPackageManager.getNameForUid(getCallingUid());
            ValidPackage oValidPackage = m_mapValidPackage.get(sPackageName);
            Log.d("Package name : " + sPackageName);
            if (oValidPackage == null) {
                nRet = ERR_NOT_INIT;
            }
            else if ("com.caltazo.navi".compareTo(sPackageName) != 0) {
                nRet = ERR_NO_PERMISSION;
            }
            else {
                synchronized (oValidPackage) {
                    oValidPackage.bNeedNmea = true;
                }
                nRet = requestNmea(true);
            }
            return nRet;
        }

        // Reverse of registerNmea with the same permission rule.
        public int unregisterNmea() {
            int nRet = SUCCESS;
            String sPackageName = m_oPackageManager.getNameForUid(getCallingUid());
            ValidPackage oValidPackage = m_mapValidPackage.get(sPackageName);
            if (oValidPackage == null) {
                Log.i("ERR_NOT_INIT for " + sPackageName);
                nRet = ERR_NOT_INIT;
            }
            else {
                Log.d("Package name : " + sPackageName);
                if ("com.caltazo.navi".compareTo(sPackageName) != 0) {
                    Log.i("ERR_NO_PERMISSION");
                    nRet = ERR_NO_PERMISSION;
                }
                else {
                    synchronized (oValidPackage) {
                        oValidPackage.bNeedNmea = false;
                    }
                    nRet = requestNmea(false);
                }
            }
            return nRet;
        }

        // Allowed for the Navi and LifeGo packages only. The connection is checked before message
        // 150 is sent.
        public int requestProjection() {
            int nRet = SUCCESS;
            String sPackageName = m_oPackageManager.getNameForUid(getCallingUid());

            ValidPackage oValidPackage = m_mapValidPackage.get(sPackageName);
            if (oValidPackage == null) {
                nRet = ERR_NOT_INIT;
            }
            else {
                if (("com.caltazo.navi".compareTo(sPackageName) != 0) && ("tw.com.ralvivan.imove".compareTo(sPackageName) != 0)) {
                    Log.d("Package name : " + sPackageName);
                    nRet = ERR_NO_PERMISSION;
                }
                else {
                    if (!isRemoteConnected()) {
                        Log.d("No connection with remote.");
                        nRet = ERR_NO_CONNECTION;
                    }
                    else {
                        nRet = requestProjectionToRemote();
                    }
                }
            }
            return nRet;
        }

        // Only the Navi package may send, only when connected, and only CAN ID 4344598. The value
        // is kept in lSpeedWarning so that uninstall handling can send 0 for that ID; no retry is
        // armed.
        public int sendCanMessage(int nCanMsgID, long lCanData) {
            int nRet = SUCCESS;
            String sPackageName = m_oPackageManager.getNameForUid(getCallingUid());
            ValidPackage oValidPackage = m_mapValidPackage.get(sPackageName);
            if (oValidPackage == null) {
                nRet = ERR_NOT_INIT;
            }
            else {
                Log.d("Package name : " + sPackageName);
                if ("com.caltazo.navi".compareTo(sPackageName) != 0) {
                    nRet = ERR_NO_PERMISSION;
                }
                else if (!isRemoteConnected()) {
                    nRet = ERR_NO_CONNECTION;
                }
                else if (nCanMsgID != 4344598) {
                    nRet = ERR_NOT_SUPPORT;
                }
                else {
                    synchronized (oValidPackage) {
                        oValidPackage.lSpeedWarning = lCanData;
                    }
                    nRet = sendCanMessageToRemote(nCanMsgID, lCanData);
                }
            }
            return nRet;
        }

        // Writes message 310, a data ID line and a length line ("0" for null), then the raw bytes.
        // For example 5 bytes with ID 7 send "\nAPIMM_310\n7\n5\n" and then the 5 bytes.
        public int sendDataMessage(int nMsgID, byte[] byaData) {
            int nRet = SUCCESS;
            String sPackageName = m_oPackageManager.getNameForUid(getCallingUid());
            ValidPackage oValidPackage = m_mapValidPackage.get(sPackageName);
            if (oValidPackage == null) {
                nRet = ERR_NOT_INIT;
            }
            else {
                Log.d("Package name : " + sPackageName);
                if (!isRemoteConnected()) {
                    nRet = ERR_NO_CONNECTION;
                }
                else {
                    StringBuffer oStrBuf = new StringBuffer();
                    oStrBuf.append("\n");
                    oStrBuf.append("APIMM_");
                    oStrBuf.append(Integer.toString(310));
                    oStrBuf.append("\n");
                    oStrBuf.append(Integer.toString(nMsgID));
                    oStrBuf.append("\n");
                    if (byaData != null) {
                        oStrBuf.append(Integer.toString(byaData.length));
                    } else {
                        oStrBuf.append("0");
                    }
                    oStrBuf.append("\n");

                    // Locking on the service spans both writes, because the write helpers also
                    // lock on it and the lock is reentrant. No other sender can slip a message
                    // between header and payload. nRet ends up as the result of the last write.
                    synchronized (MMService.this) {
                        nRet = write(oStrBuf.toString());
                        if ((byaData != null) && (byaData.length > 0)) {
                            nRet = write(byaData);
                        }
                    }
                }
            }
            return nRet;
        }
    };

    /**
     * Scans all launcher activities and records the class name for each known package; if a
     * package has several, the last one wins. A name is not cleared when its package disappears.
     */
    private void updateAppClassName() {
        Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> resolveInfos = m_oPackageManager.queryIntentActivities(mainIntent, 0);
        for (ResolveInfo resolve : resolveInfos) {
            try {
                if (resolve.activityInfo.packageName.compareTo("com.caltazo.navi") == 0) {
                    m_sNaviClassName = resolve.activityInfo.name;
                }
                else if (resolve.activityInfo.packageName.compareTo("tw.com.ralvivan.imove") == 0) {
                    m_sLifeGoClassName = resolve.activityInfo.name;
                }
                else if (resolve.activityInfo.packageName.compareTo("com.answerstek.LuxgenFishTank3D") == 0) {
                    m_sAquaClassName = resolve.activityInfo.name;
                }
                else if (resolve.activityInfo.packageName.compareTo("com.imove") == 0) {
                    m_sIMoveClassName = resolve.activityInfo.name;
                    Log.d("m_sIMoveClassName = " + m_sIMoveClassName);
                }
            } catch (Exception e) {
                Log.w("", e);
            }
        }
    }

    /**
     * Publishes a status text in the "MSG" extra under action ACTION_MSG through the utility
     * LocalBroadcastManager.
     */
    private void localBroadcast(String sMsg) {
        Intent in = new Intent("com.prilaren.MobileManager.ACTION_MSG");
        in.putExtra("MSG", sMsg);
        m_oLocalBroadcastManager.sendBroadcast(in);
    }

    /**
     * Whitelist of the four client packages accepted by init and release.
     */
    private boolean isValidPackage(String sPackageName) {
        return "com.caltazo.navi".compareTo(sPackageName) == 0 ||
                "tw.com.ralvivan.imove".compareTo(sPackageName) == 0 ||
                "com.answerstek.LuxgenFishTank3D".compareTo(sPackageName) == 0 ||
                "com.imove".compareTo(sPackageName) == 0;
    }

    /**
     * Marks every CAN ID of this package as not needed, then re-marks any ID that another package
     * also holds as a key, whatever that package's flag. It sends a removal only for IDs still
     * unmarked and then clears the package's set. For example, if A holds {X, Y} and B holds {Y},
     * releasing A removes only X.
     */
    private int unregisterCanMessages(String sPackageName) {
        int nRet = SUCCESS;
        ValidPackage oAppValidPackage = m_mapValidPackage.get(sPackageName);
        if (oAppValidPackage == null) {
            nRet = ERR_NOT_INIT;
        }
        else {
            synchronized (oAppValidPackage) {
                for (int i = 0; i < oAppValidPackage.m_mapMsgID.size(); i++) {
                    oAppValidPackage.m_mapMsgID.put(oAppValidPackage.m_mapMsgID.keyAt(i), false);
                }

                for (ValidPackage oValidPackage : m_mapValidPackage.values()) {
                    if ((oValidPackage == null) || (oValidPackage.sPackageName.compareTo(sPackageName) == 0)) {
                        continue;
                    }
                    synchronized (oValidPackage) {
                        for (int i = 0; i < oValidPackage.m_mapMsgID.size(); i++) {
                            int nCanID = oValidPackage.m_mapMsgID.keyAt(i);
                            int nIndex = oAppValidPackage.m_mapMsgID.indexOfKey(nCanID);
                            if (nIndex >= 0) {
                                oAppValidPackage.m_mapMsgID.put(nCanID, true);
                            }
                        }
                    }
                }

                for (int i = 0; i < oAppValidPackage.m_mapMsgID.size(); i++) {
                    int nCanID = oAppValidPackage.m_mapMsgID.keyAt(i);
                    // SparseBooleanArray.get returns false for a missing key; here every key
                    // exists because it comes from keyAt.
                    if (!oAppValidPackage.m_mapMsgID.get(nCanID)) {
                        sendRemoveCan(nCanID);
                    }
                }
                oAppValidPackage.m_mapMsgID.clear();
            }
        }
        return nRet;
    }

    /**
     * Every state change and callback runs on this single service thread, so handler cases never
     * run concurrently with each other. A case that sets sMsg gets that text broadcast and logged
     * once at the end.
     */
    private class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @SuppressLint("Wakelock")
        public void handleMessage(Message msg) {
            String sMsg = null;

            switch (msg.what) {
                case MSG_ON_CREATE: {
                    updateAppClassName();
                    break;
                }
                case MSG_LIFEGO_OPENING_CHANGE: {
                    // Skips this message if another of the same kind is still queued. Because the
                    // state is re-read from preferences, the last queued message applies the
                    // newest value once.
                    if (!hasMessages(msg.what)) {
                        boolean bLifeGoOpening = m_bLifeGoOpening;
                        m_bLifeGoOpening = getAppOpeningState(LIFEGO_OPENING_SETTING);
                        if (bLifeGoOpening != m_bLifeGoOpening) {

                            // When LifeGo opens, Navi and Aqua are marked closed. When Navi opens,
                            // Aqua is closed, and when Aqua opens, Navi is closed; IMove is never
                            // closed by another app. Closures are not sent while the phone is
                            // busy.
                            if (m_bLifeGoOpening) {
                                if (m_bNaviOpening) {
                                    m_bNaviOpening = false;
                                    if (!ToolKit.isPhoneBusy(MMService.this)) {
                                        sendAppOpening(0, m_bNaviOpening);
                                    }
                                }
                                if (m_bAquaOpening) {
                                    m_bAquaOpening = false;
                                    if (!ToolKit.isPhoneBusy(MMService.this)) {
                                        sendAppOpening(2, m_bAquaOpening);
                                    }
                                }
                            }

                            sMsg = "Get LifeGo+ is " + (m_bLifeGoOpening ? "opening." : "go to background.");
                            // A closing is not reported while a call is active;
                            // MSG_PHONE_STATE_IDLE resends all four states after the call.
                            if (bLifeGoOpening && ToolKit.isPhoneBusy(MMService.this)) {
                                // If call state is not idle, don't send LifeGo+ "Close"
                                Log.d("LifeGo+ goto background and phone busy, don't send LifeGo+ Close");
                            } else {
                                sendAppOpening(1, m_bLifeGoOpening);
                            }
                        }
                    }
                    break;
                }
                case MSG_NAVI_OPENING_CHANGE: {
                    if (!hasMessages(msg.what)) {
                        boolean bNaviOpening = m_bNaviOpening;
                        m_bNaviOpening = getAppOpeningState(NAVI_OPENING_SETTING);
                        if (bNaviOpening != m_bNaviOpening) {
                            if (m_bNaviOpening && m_bAquaOpening) {
                                m_bAquaOpening = false;
                                if (!ToolKit.isPhoneBusy(MMService.this)) {
                                    sendAppOpening(2, m_bAquaOpening);
                                }
                            }

                            sMsg = "Get Navi+ is " + (m_bNaviOpening ? "opening." : "go to background.");
                            if (bNaviOpening && ToolKit.isPhoneBusy(MMService.this)) {
                                // If call state is not idle, don't send Navi+ "Close"
                                Log.d("Navi+ goto background and phone busy, don't send Navi+ Close");
                            } else {
                                sendAppOpening(0, m_bNaviOpening);
                            }
                        }
                    }
                    break;
                }
                case MSG_AQUA_OPENING_CHANGE: {
                    if (!hasMessages(msg.what)) {
                        boolean bAquaOpening = m_bAquaOpening;
                        m_bAquaOpening = getAppOpeningState(AQUA_OPENING_SETTING);
                        if (bAquaOpening != m_bAquaOpening) {
                            if (m_bAquaOpening && m_bNaviOpening) {
                                m_bNaviOpening = false;
                                if (!ToolKit.isPhoneBusy(MMService.this)) {
                                    sendAppOpening(0, m_bNaviOpening);
                                }
                            }

                            sMsg = "Get Aqua+ is " + (m_bAquaOpening ? "opening." : "go to background.");
                            if (bAquaOpening && ToolKit.isPhoneBusy(MMService.this)) {
                                // If call state is not idle, don't send Aqua+ "Close"
                                Log.d("Aqua+ goto background and phone busy, don't send Aqua+ Close");
                            } else {
                                sendAppOpening(2, m_bAquaOpening);
                            }
                        }
                    }
                    break;
                }
                case MSG_IMOVE_OPENING_CHANGE: {
                    if (!hasMessages(msg.what)) {
                        boolean bIMoveOpening = m_bIMoveOpening;
                        m_bIMoveOpening = getAppOpeningState(IMOVE_OPENING_SETTING);
                        if (bIMoveOpening != m_bIMoveOpening) {
                            sMsg = "Get IMove is " + (m_bIMoveOpening ? "opening." : "go to background.");
                            if (bIMoveOpening && ToolKit.isPhoneBusy(MMService.this)) {
                                // If call state is not idle, don't send IMove "Close"
                                Log.d("IMove goto background and phone busy, don't send IMove Close");
                            } else {
                                sendAppOpening(3, m_bIMoveOpening);
                            }
                        }
                    }
                    break;
                }
                // Re-probes all four packages and reports each change with a retried message,
                // refreshing class names on any change. Cleanup then runs for every package that
                // is not installed, changed or not: its CAN IDs are removed and its entry dropped.
                // For Navi, a remembered CAN value is reset to 0 and NMEA is stopped as well.
                case MSG_APP_INSTALL_STATE_CHANGE: {
                    boolean bNaviInstalled = ToolKit.isPackageInstalled(MMService.this, "com.caltazo.navi");
                    boolean bAquaInstalled = ToolKit.isPackageInstalled(MMService.this, "com.answerstek.LuxgenFishTank3D");
                    boolean bLifeGoInstalled = ToolKit.isPackageInstalled(MMService.this, "tw.com.ralvivan.imove");
                    boolean bIMoveInstalled = ToolKit.isPackageInstalled(MMService.this, "com.imove");

                    if (bNaviInstalled != m_bNaviInstalled) {
                        m_bNaviInstalled = bNaviInstalled;
                        sendAppInstalled(0, m_bNaviInstalled);
                        sMsg = "Detect Navi+ is " + (m_bNaviInstalled ? "installed." : "uninstalled.");
                        updateAppClassName();
                    }

                    if (bAquaInstalled != m_bAquaInstalled) {
                        m_bAquaInstalled = bAquaInstalled;
                        sendAppInstalled(2, m_bAquaInstalled);
                        sMsg = "Detect Aqua+ is " + (m_bAquaInstalled ? "installed." : "uninstalled.");
                        updateAppClassName();
                    }

                    if (bLifeGoInstalled != m_bLifeGoInstalled) {
                        m_bLifeGoInstalled = bLifeGoInstalled;
                        sendAppInstalled(1, m_bLifeGoInstalled);
                        sMsg = "Detect LifeGo+ is " + (m_bLifeGoInstalled ? "installed." : "uninstalled.");
                        updateAppClassName();
                    }

                    if (bIMoveInstalled != m_bIMoveInstalled) {
                        m_bIMoveInstalled = bIMoveInstalled;
                        sendAppInstalled(3, m_bIMoveInstalled);
                        sMsg = "Detect IMove is " + (m_bIMoveInstalled ? "installed." : "uninstalled.");
                        updateAppClassName();
                    }

                    if (!m_bNaviInstalled) {
                        unregisterCanMessages("com.caltazo.navi");
                        ValidPackage oValidPackage = m_mapValidPackage.get("com.caltazo.navi");
                        if ((oValidPackage != null) && (oValidPackage.lSpeedWarning != -1)) {
                            sendCanMessageToRemote(4344598, 0);
                        }
                        requestNmea(false);
                        m_mapValidPackage.remove("com.caltazo.navi");
                    }
                    if (!m_bAquaInstalled) {
                        unregisterCanMessages("com.answerstek.LuxgenFishTank3D");
                        m_mapValidPackage.remove("com.answerstek.LuxgenFishTank3D");
                    }
                    if (!m_bLifeGoInstalled) {
                        unregisterCanMessages("tw.com.ralvivan.imove");
                        m_mapValidPackage.remove("tw.com.ralvivan.imove");
                    }

                    if (!m_bIMoveInstalled) {
                        unregisterCanMessages("com.imove");
                        m_mapValidPackage.remove("com.imove");
                    }

                    break;
                }
                case MSG_SERVER_SOCKET_STATE_LISTEN: {
                    sMsg = "Bluetooth STATE_LISTENE";
                    break;
                }
                // Pushes the full state to a new peer: time, install and opening states, screen
                // and keyguard state, every still-needed supported CAN ID and the NMEA wish. It
                // also restarts foreground polling, sends the version, schedules client
                // onRemoteConnect callbacks 1000 ms later and starts keep-alive sending (first
                // after 100 ms) and the 13000 ms timeout.
                case MSG_REMOTE_CONNECT: {
                    sMsg = "Bluetooth STATE_CONNECTED";
                    sendTime();
                    sendAppInstalled(0, m_bNaviInstalled);
                    sendAppInstalled(1, m_bLifeGoInstalled);
                    sendAppInstalled(2, m_bAquaInstalled);
                    sendAppInstalled(3, m_bIMoveInstalled);

                    updateAppOpeningState();
                    sendAppOpening(0, m_bNaviOpening);
                    sendAppOpening(1, m_bLifeGoOpening);
                    sendAppOpening(2, m_bAquaOpening);
                    sendAppOpening(3, m_bIMoveOpening);

                    removeMessages(MSG_CHECK_FOREGROUND_APP);
                    sendEmptyMessageDelayed(MSG_CHECK_FOREGROUND_APP, FOREGROUND_PACKAGE_CHECK_TIME);

                    sendScreenState(m_bScreenOn);
                    m_bKeyguardLocked = ToolKit.isKeyguardLocked(getApplicationContext());
                    sendKeyquardState(m_bKeyguardLocked);

                    // Re-requests every CAN ID that any client still marks as needed, including
                    // those registered while offline.
                    for (ValidPackage oValidPackage : m_mapValidPackage.values()) {
                        synchronized (oValidPackage) {
                            if (oValidPackage.m_mapMsgID != null) {
                                for (int i = 0; i < oValidPackage.m_mapMsgID.size(); i++) {
                                    int nCanMsgID = oValidPackage.m_mapMsgID.keyAt(i);
                                    boolean bNeed = oValidPackage.m_mapMsgID.valueAt(i);
                                    if (!isSupportCan(nCanMsgID)) {
                                        Log.w("This CAN message 0x%X is not support.", nCanMsgID);
                                    } else if (bNeed) {
                                        sendRequestCan(nCanMsgID);
                                    }
                                }
                            }
                        }
                    }

                    // The NMEA wish follows the Navi entry's flag; without a Navi entry an
                    // explicit stop is sent.
                    ValidPackage oValidPackage = m_mapValidPackage.get("com.caltazo.navi");
                    if (oValidPackage != null) {
                        synchronized (oValidPackage) {
                            try {
                                requestNmea(oValidPackage.bNeedNmea);
                            } catch (Exception e) {
                            }
                        }
                    } else {
                        requestNmea(false);
                    }

                    sendVersionMessage();

                    sendEmptyMessageDelayed(MSG_DELAY_CALLBACK_CONNECT, 1000);
                    sendEmptyMessageDelayed(MSG_SEND_KEEP_ALIVE, KEEP_ALIVE_INTERVAL / 10);
                    sendEmptyMessageDelayed(MSG_KEEP_ALIVE_TIMEOUT, KEEP_ALIVE_TIMEOUT_TIME);

                    setRepeatPendingIntent();
                    break;
                }
                // Cancels connection timers and tells every client the link is down, resetting
                // lSpeedWarning. It then sleeps 1000 ms on the handler thread before starting a
                // new server thread, unless a stop was requested. Any wake lock is released and
                // the alarm period recalculated.
                case MSG_REMOTE_DISCONNECT: {
                    sMsg = "Bluetooth STATE_DISCONNECTED";
                    removeMessages(MSG_DELAY_CALLBACK_CONNECT);
                    removeMessages(MSG_SEND_KEEP_ALIVE);
                    removeMessages(MSG_KEEP_ALIVE_TIMEOUT);

                    for (ValidPackage oValidPackage : m_mapValidPackage.values()) {
                        if (oValidPackage != null) {
                            synchronized (oValidPackage) {
                                try {
                                    oValidPackage.onMobileManagerListener.onRemoteDisconnect();
                                    oValidPackage.lSpeedWarning = -1;
                                } catch (Exception e) {
                                }
                            }
                        }
                    }

                    ToolKit.sleep(1000);
                    if (m_oBluetoothAdapter.isEnabled() && !m_bStopBTServerThread) {
                        startBTServerThread();
                    }
                    if (m_oWakeLock.isHeld()) {
                        m_oWakeLock.release();
                    }

                    setRepeatPendingIntent();
                    break;
                }
                case MSG_DELAY_CALLBACK_CONNECT: {
                    for (ValidPackage oValidPackage : m_mapValidPackage.values()) {
                        if (oValidPackage != null) {
                            synchronized (oValidPackage) {
                                try {
                                    oValidPackage.onMobileManagerListener.onRemoteConnect();
                                } catch (Exception e) {
                                }
                            }
                        }
                    }
                    break;
                }
                // On a successful send, the next keep-alive is scheduled in 1000 ms. While the
                // screen is off and the keyguard was last seen unlocked, the keyguard is
                // re-checked each tick so a lock is reported. A failed send restarts the server
                // thread if Bluetooth is on and no stop is pending.
                case MSG_SEND_KEEP_ALIVE: {
                    if (sendKeepAlive()) {
                        sendEmptyMessageDelayed(MSG_SEND_KEEP_ALIVE, KEEP_ALIVE_INTERVAL);
                        if (!m_bScreenOn && !m_bKeyguardLocked) {
                            boolean bKeyguardLocked = ToolKit.isKeyguardLocked(getApplicationContext());
                            if (bKeyguardLocked != m_bKeyguardLocked) {
                                m_bKeyguardLocked = bKeyguardLocked;
                                sendKeyquardState(m_bKeyguardLocked);
                            }
                        }
                    } else {
                        if (m_oBluetoothAdapter.isEnabled() && !m_bStopBTServerThread) {
                            Log.w("Send keep alive fail! We re-start BT server thread.");
                            stopBTServerThread();
                            ToolKit.sleep(1000);
                            startBTServerThread();
                        }
                    }
                    break;
                }
                // Fires when no inbound keep-alive arrived for 13000 ms. The thread is stopped
                // and, after 1 s, started again if Bluetooth is still on.
                case MSG_KEEP_ALIVE_TIMEOUT: {
                    removeMessages(MSG_KEEP_ALIVE_TIMEOUT);
                    if (!m_bStopBTServerThread) {
                        Log.w("Keep alive timeout! We re-start BT server thread.");
                        stopBTServerThread();
                        ToolKit.sleep(1000);
                        if (m_oBluetoothAdapter.isEnabled()) {
                            startBTServerThread();
                        }
                    }
                    break;
                }
                // Below SDK 21, compares the foreground-derived flags before and after
                // updateAppOpeningState and reports each change. Closings are held back while the
                // phone is busy. Each change is broadcast here directly, so sMsg is nulled
                // afterwards to avoid a second broadcast.
                case MSG_CHECK_FOREGROUND_APP: {
                    if (Build.VERSION.SDK_INT < 21) {
                        boolean bAquaOpening = m_bAquaOpening;
                        boolean bNaviOpening = m_bNaviOpening;
                        boolean bIMoveOpening = m_bIMoveOpening;
                        updateAppOpeningState();

                        if (bNaviOpening != m_bNaviOpening) {
                            sMsg = "Detect Navi+ is " + (m_bNaviOpening ? "opening." : "go to background.");
                            localBroadcast(sMsg);
                            if (bNaviOpening && ToolKit.isPhoneBusy(MMService.this)) {
                                // If call state is not idle, don't send Navi+ "Close"
                                Log.d("Navi+ goto background and phone busy, don't send Navi+ Close");
                            } else {
                                sendAppOpening(0, m_bNaviOpening);
                            }
                        }

                        if (bAquaOpening != m_bAquaOpening) {
                            sMsg = "Detect Aqua+ is " + (m_bAquaOpening ? "opening." : "go to background.");
                            localBroadcast(sMsg);
                            if (bAquaOpening && ToolKit.isPhoneBusy(MMService.this)) {
                                // If call state is not idle, don't send Aqua+ "Close"
                                Log.d("Aqua+ goto background and phone busy, don't send Aqua+ Close");
                            } else {
                                sendAppOpening(2, m_bAquaOpening);
                            }
                        }
                        if (bIMoveOpening != m_bIMoveOpening) {
                            sMsg = "Detect IMove is " + (m_bIMoveOpening ? "opening." : "go to background.");
                            localBroadcast(sMsg);
                            if (bIMoveOpening && ToolKit.isPhoneBusy(MMService.this)) {
                                // If call state is not idle, don't send IMove "Close"
                                Log.d("IMove goto background and phone busy, don't send IMove Close");
                            } else {
                                sendAppOpening(3, m_bIMoveOpening);
                            }
                        }
                        sMsg = null;

                        // Polling reschedules itself every 360 ms only while connected with the
                        // screen on. Screen on, unlock and connect restart the chain.
                        if (isRemoteConnected() && m_bScreenOn) {
                            sendEmptyMessageDelayed(MSG_CHECK_FOREGROUND_APP, FOREGROUND_PACKAGE_CHECK_TIME);
                        } else {
                            Log.d("Stop MSG_CHECK_FOREGROUND_APP, m_bScreenOn = %b, isRemoteConnected() = %b ", m_bScreenOn, isRemoteConnected());
                        }
                    }
                    break;
                }
                // arg1 holds the ACK ID chosen by sendAckMessage.
                case MSG_SEND_ACK: {
                    sendMessageToRemote(msg.arg1);
                    break;
                }
                // Posted 1000 ms after the call state returns to idle. It resends all four opening
                // states, including closings held back during the call.
                case MSG_PHONE_STATE_IDLE: {
                    Log.w("Phone idle, update all App opening state and send to APIServer.");
                    updateAppOpeningState();
                    sendAppOpening(0, m_bNaviOpening);
                    sendAppOpening(1, m_bLifeGoOpening);
                    sendAppOpening(2, m_bAquaOpening);
                    sendAppOpening(3, m_bIMoveOpening);
                    break;
                }
                // Fallback after an open request: if no resume was reported within 2000 ms,
                // opening is persisted as true and the change message reports it.
                case MSG_CHECK_NAVI_OPEN: {
                    if (!m_bNaviOpening) {
                        saveAppOpeningState(NAVI_OPENING_SETTING, true);
                        m_oServiceHandler.sendEmptyMessage(MSG_NAVI_OPENING_CHANGE);
                    }
                    break;
                }
                case MSG_CHECK_AQUA_OPEN: {
                    if (!m_bAquaOpening) {
                        saveAppOpeningState(AQUA_OPENING_SETTING, true);
                        m_oServiceHandler.sendEmptyMessage(MSG_AQUA_OPENING_CHANGE);
                    }
                    break;
                }

                case MSG_CHECK_IMOVE_OPEN: {
                    if (!m_bIMoveOpening) {
                        saveAppOpeningState(IMOVE_OPENING_SETTING, true);
                        m_oServiceHandler.sendEmptyMessage(MSG_IMOVE_OPENING_CHANGE);
                    }
                    break;
                }

                // Launches the recorded launcher activity in a new task. When ToolKit.getOSVer()
                // returns 500 or more, the open check is scheduled for 2000 ms later. Launch
                // failures, such as an empty class name, are only logged.
                case 200: {
                    sMsg = "Get open Navi+ request.";
                    try {
                        Intent in = new Intent();
                        in.setComponent(new ComponentName("com.caltazo.navi", m_sNaviClassName));
                        in.addCategory(Intent.CATEGORY_LAUNCHER);
                        in.setAction(Intent.ACTION_MAIN);
                        in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        in.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                        startActivity(in);
                        if (ToolKit.getOSVer() >= 500)
                            m_oServiceHandler.sendEmptyMessageDelayed(MSG_CHECK_NAVI_OPEN, 2000);
                    } catch (Exception e) {
                        Log.w(e.toString());
                    }
                    break;
                }
                // arg1 1 starts ACTION_CALL to a fixed tel URI, which needs the CALL_PHONE
                // permission. Any other value launches the LifeGo activity. No open check is
                // scheduled here.
                case 201: {
                    try {
                        switch (msg.arg1) {
                            case 1: {
                                sMsg = "Get open LifeGo+ Call Service request.";
                                Intent in = new Intent(Intent.ACTION_CALL, Uri.parse("tel:0800000000"));
                                in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(in);
                                break;
                            }
                            default: {
                                sMsg = "Get open LifeGo+ request.";
                                Intent in = new Intent();
                                in.setComponent(new ComponentName("tw.com.ralvivan.imove", m_sLifeGoClassName));
                                in.addCategory(Intent.CATEGORY_LAUNCHER);
                                in.setAction(Intent.ACTION_MAIN);
                                in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                in.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                                startActivity(in);
                                break;
                            }
                        }
                    } catch (Exception e) {
                        Log.w(e.toString());
                    }
                    break;
                }
                case 202: {
                    sMsg = "Get open Aqua+ request.";
                    try {
                        Intent in = new Intent();
                        in.setComponent(new ComponentName("com.answerstek.LuxgenFishTank3D", m_sAquaClassName));
                        in.addCategory(Intent.CATEGORY_LAUNCHER);
                        in.setAction(Intent.ACTION_MAIN);
                        in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        in.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                        startActivity(in);
                        if (ToolKit.getOSVer() >= 500) {
                            m_oServiceHandler.sendEmptyMessageDelayed(MSG_CHECK_AQUA_OPEN, 2000);
                        }
                    } catch (Exception e) {
                        Log.w(e.toString());
                    }
                    break;
                }

                // Uses a fixed class name. arg1 values 1 to 3 add a START_COMMAND extra, and any
                // other value starts the activity without an extra.
                case 203: {
                    try {
                        Intent in = new Intent();
                        Bundle bundle= new Bundle();
                        in.setClassName("com.imove","com.imove.activity.IMove");
                        in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                        switch (msg.arg1) {
                            case 1: {
                                sMsg = "Get open IMove Call Service request.";
                                bundle.putString("START_COMMAND", "CUSTOMER_SERVICE_CENTER");
                                in.putExtras(bundle);
                                break;
                            }
                            case 2: {
                                sMsg = "Get open IMove Road Assistance request.";
                                bundle.putString("START_COMMAND", "CMD_DAOLUJIUYUAN");
                                in.putExtras(bundle);
                                break;
                            }
                            case 3: {
                                sMsg = "Get open IMove Maintenance request.";
                                bundle.putString("START_COMMAND", "CMD_REPAIR");
                                in.putExtras(bundle);
                                break;
                            }
                            default: {
                                sMsg = "Get open IMove Call Service request.";
                                break;
                            }
                        }
                        startActivity(in);
                        if (ToolKit.getOSVer() >= 500) {
                            m_oServiceHandler.sendEmptyMessageDelayed(MSG_CHECK_IMOVE_OPEN, 2000);
                        }

                    } catch (Exception e) {
                        Log.w(e.toString());
                    }
                    break;
                }

                case 210: {
                    sMsg = "Get time request.";
                    sendTime();
                    break;
                }
                // Delivers the stored value to every client whose set marks this ID as needed and
                // logs when no client wanted it. The map entry exists because the reader thread
                // stores it before posting.
                case 220: {
                    int nCanID = msg.arg1;
                    long lCanData = m_mapCanMsgData.get(nCanID);
                    boolean bAppNeedThisCan = false;
                    sMsg = String.format(Locale.getDefault(), "Get CAN = %s, data = %d", com.caltazo.OBU.CanMessage.getName(nCanID), lCanData);
                    for (ValidPackage oValidPackage : m_mapValidPackage.values()) {
                        if (oValidPackage != null) {
                            synchronized (oValidPackage) {
                                try {
                                    if (oValidPackage.m_mapMsgID.get(nCanID)) {
                                        Log.i("Callback to " + oValidPackage.sPackageName + " with " + sMsg);
                                        oValidPackage.onMobileManagerListener.onCanMessage(nCanID, lCanData);
                                        bAppNeedThisCan = true;
                                    }
                                } catch (Exception e) {
                                    Log.w("Fail to callback to " + oValidPackage.sPackageName + ", " + e);
                                }
                            }
                        }
                    }

                    if (!bAppNeedThisCan) {
                        Log.i(sMsg + ", but no APP need this CAN!");
                    }

                    break;
                }
                // NMEA goes only to the Navi client, and only while its bNeedNmea flag is set and
                // a listener is present.
                case 230: {
                    String sNmea = (String) msg.obj;
                    sMsg = "Get NMEA: " + sNmea;
                    ValidPackage oValidPackage = m_mapValidPackage.get("com.caltazo.navi");
                    if (oValidPackage != null) {
                        synchronized (oValidPackage) {
                            try {
                                if (oValidPackage.bNeedNmea && oValidPackage.onMobileManagerListener != null) {
                                    oValidPackage.onMobileManagerListener.onNmea(sNmea);
                                }
                            } catch (Exception e) {
                            }
                        }
                    }
                    break;
                }
                // Acquires the wake lock without a timeout; it stays held until a 241 with value
                // 0, a disconnect or onDestroy.
                case 240: {
                    sMsg = "Get wake up request.";
                    m_oWakeLock.acquire();
                    break;
                }
                // 2 acquires indefinitely and 0 releases if held. Any other value acquires for the
                // system screen-off timeout, or 10000 ms when that setting is missing.
                case 241: {
                    sMsg = "Get control wake up request.";
                    switch (msg.arg1) {
                        case 2: {
                            m_oWakeLock.acquire();
                            break;
                        }
                        case 0: {
                            if (m_oWakeLock.isHeld()) {
                                m_oWakeLock.release();
                            }
                            break;
                        }
                        default: {
                            int nDefTimeOut = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 10000);
                            m_oWakeLock.acquire(nDefTimeOut);
                            break;
                        }
                    }
                    break;
                }
                case 250: {
                    sMsg = "API Server Version = " + (String)msg.obj + "\n" + "Mobile Manager Version = " + VERSION;
                    break;
                }
                // arg1 names the outbound message the peer wants again, such as 111 for the LifeGo
                // opening state; each resend arms its usual retry.
                case 260: {
                    switch (msg.arg1) {
                        case 100: {
                            sendAppInstalled(0, m_bNaviInstalled);
                            break;
                        }
                        case 101: {
                            sendAppInstalled(1, m_bLifeGoInstalled);
                            break;
                        }
                        case 102: {
                            sendAppInstalled(2, m_bAquaInstalled);
                            break;
                        }
                        case 103: {
                            sendAppInstalled(3, m_bIMoveInstalled);
                            break;
                        }
                        case 110: {
                            sendAppOpening(0, m_bNaviOpening);
                            break;
                        }
                        case 111: {
                            sendAppOpening(1, m_bLifeGoOpening);
                            break;
                        }
                        case 112: {
                            sendAppOpening(2, m_bAquaOpening);
                            break;
                        }
                        case 113: {
                            sendAppOpening(3, m_bIMoveOpening);
                            break;
                        }
                        case 170: {
                            sendScreenState(m_bScreenOn);
                            break;
                        }
                        case 180: {
                            m_bKeyguardLocked = ToolKit.isKeyguardLocked(MMService.this);
                            sendKeyquardState(m_bKeyguardLocked);
                            break;
                        }
                        default: {
                            Log.w("Unhandle API_MSG_REQUEST_STATE = " + msg.arg1);
                            break;
                        }
                    }
                    break;
                }
                // Only the package matching the request ID (270 Navi, 271 LifeGo, 272 Aqua, 273
                // IMove) is asked to close itself.
                case 270:
                case 271:
                case 272:
                case 273: {
                    for (ValidPackage oValidPackage : m_mapValidPackage.values()) {
                        if (oValidPackage != null) {
                            synchronized (oValidPackage) {
                                try {
                                    if ((msg.what == 270) && (oValidPackage.sPackageName.equalsIgnoreCase("com.caltazo.navi"))) {
                                        oValidPackage.onMobileManagerListener.onRequestAppCloseSelf();
                                    } else if ((msg.what == 271) && (oValidPackage.sPackageName.equalsIgnoreCase("tw.com.ralvivan.imove"))) {
                                        oValidPackage.onMobileManagerListener.onRequestAppCloseSelf();
                                    } else if ((msg.what == 272) && (oValidPackage.sPackageName.equalsIgnoreCase("com.answerstek.LuxgenFishTank3D"))) {
                                        oValidPackage.onMobileManagerListener.onRequestAppCloseSelf();
                                    } else if ((msg.what == 273) && (oValidPackage.sPackageName.equalsIgnoreCase("com.imove"))) {
                                        oValidPackage.onMobileManagerListener.onRequestAppCloseSelf();
                                    }
                                } catch (Exception e) {
                                }
                            }
                        }
                    }
                    break;
                }
                // An inbound keep-alive pushes the timeout back another 13000 ms, but only while
                // still connected.
                case 300: {
                    removeMessages(MSG_KEEP_ALIVE_TIMEOUT);
                    if (isRemoteConnected()) {
                        sendEmptyMessageDelayed(MSG_KEEP_ALIVE_TIMEOUT, KEEP_ALIVE_TIMEOUT_TIME);
                    }
                    break;
                }
                // Data messages go to every registered client, without filtering by message ID.
                case 310: {
                    for (ValidPackage oValidPackage : m_mapValidPackage.values()) {
                        if (oValidPackage != null) {
                            synchronized (oValidPackage) {
                                try {
                                    oValidPackage.onMobileManagerListener.onDataMessage(msg.arg1, (byte[]) msg.obj);
                                } catch (Exception e) {
                                }
                            }
                        }
                    }
                    break;
                }
                // Retry handlers: each resend re-arms its own retry on success, so the chain ends
                // only when the ACK arrives or a send fails for lack of a connection.
                case 1100: {
                    Log.i("Resend NAVI_INSTALL_STATE");
                    sendAppInstalled(0, m_bNaviInstalled);
                    break;
                }
                case 1101: {
                    Log.i("Resend LIFEGO_INSTALL_STATE");
                    sendAppInstalled(1, m_bLifeGoInstalled);
                    break;
                }
                case 1102: {
                    Log.i("Resend AQUA_INSTALL_STATE");
                    sendAppInstalled(2, m_bAquaInstalled);
                    break;
                }
                case 1103: {
                    Log.i("Resend IMOVE_INSTALL_STATE");
                    sendAppInstalled(3, m_bIMoveInstalled);
                    break;
                }
                case 1110: {
                    Log.i("Resend NAVI_FOREGROUND_STATE");
                    sendAppOpening(0, m_bNaviOpening);
                    break;
                }
                case 1111: {
                    Log.i("Resend LIFEGO_FOREGROUND_STATE");
                    sendAppOpening(1, m_bLifeGoOpening);
                    break;
                }
                case 1112: {
                    Log.i("Resend AQUA_FOREGROUND_STATE");
                    sendAppOpening(2, m_bAquaOpening);
                    break;
                }
                case 1113: {
                    Log.i("Resend IMOVE_FOREGROUND_STATE");
                    sendAppOpening(3, m_bIMoveOpening);
                    break;
                }
                case 1120: {
                    Log.i("Resend REQUEST_NMEA");
                    requestNmea(true);
                    break;
                }
                case 1121: {
                    Log.i("Resend REMOVE_NMEA");
                    requestNmea(false);
                    break;
                }
                case 1140: {
                    Log.i("Resend SEND_TIME");
                    sendTime();
                    break;
                }
                case 1150: {
                    Log.i("Resend REQUEST_PROJECTION");
                    requestProjectionToRemote();
                    break;
                }
                case 1170: {
                    Log.i("Resend SCREEN_STATE");
                    sendScreenState(m_bScreenOn);
                    break;
                }
                case 1180: {
                    Log.i("Resend KEYGUARD_STATE");
                    sendKeyquardState(m_bKeyguardLocked);
                    break;
                }
                case 1190: {
                    Log.i("Resend MM_MSG_VERSION");
                    sendVersionMessage();
                    break;
                }
                // Anything else is treated as a CAN retry: the what value is compared with each
                // known CAN ID plus either base, and the matching request or removal is resent.
                // Only when no ID matches is it logged as unhandled.
                default: {
                    int i = 0;
                    for (; i < m_naCanID.length; i++) {
                        if (msg.what == (ACK_MSG_BASE_REQUEST_CAN + m_naCanID[i])) {
                            Log.i("Resend REQUEST_CAN, CAN Msg = " + com.caltazo.OBU.CanMessage.getName(m_naCanID[i]));
                            sendRequestCan(m_naCanID[i]);
                            break;
                        } else if (msg.what == (ACK_MSG_BASE_REMOVE_CAN + m_naCanID[i])) {
                            Log.i("Resend REMOVE_CAN, CAN Msg = " + com.caltazo.OBU.CanMessage.getName(m_naCanID[i]));
                            sendRemoveCan(m_naCanID[i]);
                            break;
                        }
                    }
                    if (i == m_naCanID.length) {
                        Log.w("Unhandle message = " + msg.what);
                    }
                    break;
                }
            }

            // One local broadcast and log line per handled message that set sMsg.
            if (sMsg != null) {
                localBroadcast(sMsg);
                Log.d(sMsg);
            }

            super.handleMessage(msg);
        }
    }

    /**
     * Per-client record, used as its own lock by the binder methods and the handler.
     */
    static class ValidPackage {
        String sPackageName = null;
        OnMobileManagerListener onMobileManagerListener = null;
        boolean bNeedNmea = false;
        /**
         * Last CAN value sent through sendCanMessage; -1 means none since the last disconnect.
         */
        long lSpeedWarning = -1;
        /**
         * CAN ID mapped to a still-needed flag; unregisterCanMessages uses false entries while it
         * works out which IDs to remove.
         */
        SparseBooleanArray m_mapMsgID = new SparseBooleanArray(64);

        ValidPackage() {
        }
    }


    /**
     * Latest value per CAN ID, written by the reader thread and read by the handler at delivery
     * time. Entries are overwritten but never removed.
     */
    ConcurrentHashMap<Integer, Long> m_mapCanMsgData = new ConcurrentHashMap<>();

    /**
     * Only call state is requested, so a return to idle posts MSG_PHONE_STATE_IDLE after 1000 ms.
     */
    private PhoneStateListener mPhoneStateListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            Log.d("onCallStateChanged(%d, %s)", state, incomingNumber);
            if (TelephonyManager.CALL_STATE_IDLE == state) {
                m_oServiceHandler.sendEmptyMessageDelayed(MSG_PHONE_STATE_IDLE, 1000);
            }
            super.onCallStateChanged(state, incomingNumber);
        }

        @Override
        public void onDataConnectionStateChanged(int state) {
            Log.d("[onDataConnectionStateChanged] (%d)", state);
            super.onDataConnectionStateChanged(state);
        }
    };

    /**
     * Registers for LISTEN_CALL_STATE only, so onDataConnectionStateChanged is not triggered by
     * this registration.
     */
    private void registerPhoneStateListener() {
        TelephonyManager telMgr = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        telMgr.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    /**
     * LISTEN_NONE stops all callbacks for this listener.
     */
    private void unregisterPhoneStateListener() {
        TelephonyManager telMgr = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        telMgr.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
    }

}
