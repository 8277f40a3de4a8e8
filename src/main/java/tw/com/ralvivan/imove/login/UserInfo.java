/*
 * Keeps the signed-in user's profile, vehicle device status values and login preferences in one
 * process-wide object, backed by a private SharedPreferences file. getUser creates the single
 * instance on its first call. The constructor loads each stored key through its matching setter,
 * so loading also writes each value back to the file. Every instance setter updates its field and
 * then commits the value under its key, which keeps the fields and the file in step. The generic
 * get and set helpers read or write any key in the same file directly. clearUserInfo resets the
 * profile and device fields but leaves the saved login, auto-login and USB fields unchanged.
 */
package tw.com.ralvivan.imove.login;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;

/**
 * The constructor is private, so getUser is the only way to obtain an instance.
 */
public class UserInfo {

    /**
     * Name of the preferences file; every read and write below opens this same file in private
     * mode.
     */
    private static final String PREFERENCE_NAME = "USER_INFO";
    private static final String ACCOUNT = "ACCOUNT";
    private static final String LICENSE_NO = "LICENSE_NO";
    private static final String TYPE = "TYPE";
    private static final String ID = "ID";
    private static final String CAR_ID = "CAR_ID";
    private static final String C2DM_REGISTRATION_ID = "C2DM_REGISTRATION_ID";
    private static final String CMD_ABS_FAILED = "CMD_ABS_FAILED";
    private static final String CMD_CHARGE = "CMD_CHARGE";
    private static final String CMD_LOWBRAKEFLUID_STA = "CMD_LOWBRAKEFLUID_STA";
    private static final String CMD_CAN_ETCU_SVL = "CMD_CAN_ETCU_SVL";
    private static final String CMD_OILPRESSURELED = "CMD_OILPRESSURELED";
    private static final String CMD_SRSLED = "CMD_SRSLED";
    private static final String USB_CONNECTION = "USB_CONNECTION";
    private static final String SAVE_ACCOUNT_PASSWORD = "SAVE_ACCOUNT_PASSWORD";
    private static final String SAVED_ACCOUNT = "SAVED_ACCOUNT";
    private static final String SAVED_PASSWORD = "SAVED_PASSWORD";
    private static final String AUTO_LOGIN = "AUTO_LOGIN";
    private static final String SALES = "SALES";
    private static final String REGISTER_STATUS = "REGISTER_STATUS";
    private static final String APP_CHECK_SET = "APP_CHECK_SET";
    /**
     * Public key names that nothing in this class reads or writes; they only work through the
     * generic getSharedPreferences and setSharedPreferencesValue methods.
     */
    public static String PLURK_ACCESS_TOKEN = "PLURK_ACCESS_TOKEN";
    public static String PLURK_ACCESS_SECRET = "PLURK_ACCESS_SECRET";

    private String account;
    private String license_no;
    private String type;                // 如果會員帳號不是車聯網會員卡類型, TYPE不等於4
    private String id;
    private String carId;
    private String c2dmRegistrationId;
    private String obuABSFailed;        // 裝置防死鎖煞車燈狀態
    private String obuOilPressureLED;   // 裝置機油壓力燈狀態
    private String obuCharge;           // 裝置充電狀態
    private String obuSRSLED;           // 裝置SRS燈狀態
    private String obuLowerBreakFluidSTA;// 裝置煞車液面低指示燈狀態
    private String obuCanETCUSVL;       // 裝置引擎與車身運作狀態
    private int usbConnection;          // 是否與OBU連線(1) or 離線(0)
    private boolean saveAccountAndPassword; // 是否記住帳號密碼
    private String savedAccount;            // 儲存的帳號
    private String savedPassword;           // 儲存的密碼
    private boolean autoLogin;              // 是否自動登入
    private String salesPhone;                   // 業務人員
    /**
     * Kept only in memory and shared at class level; it is never written to preferences, so it
     * starts false in each new process.
     */
    private static boolean isForeground= false;   //app是否在前景
    private boolean registerStatus; //是否已經註冊進入APP
    /**
     * Holds the set obtained at load or passed to setAppCheckSet; getAppCheckSet may add default
     * entries to it in place.
     */
    private Set<String> appCheckSet; //白名單


    /**
     * Only this exact type string marks a car member in isCarMember.
     */
    private static final String TYPE_CAR = "4";
    /**
     * The single shared instance, which keeps the Context given when it was first created.
     */
    private static UserInfo mUserInfo;

    /**
     * 可呼叫的Interface, 用以取得UserInfo物件
     */
    public static UserInfo getUser(Context context) {
        // The first call loads everything from preferences; later calls return the same object and
        // ignore their context argument.
        if (mUserInfo == null) {
            mUserInfo = new UserInfo(context);
        }
        return mUserInfo;
    }

    private Context mContext;

    /**
     * 建構子, 以初始化變數
     */
    private UserInfo(Context context) {
        // Stored so that every later setter and helper can reopen the preferences file.
        mContext = context;
        SharedPreferences settings = mContext.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        // Each value goes through its setter, which rewrites it to the file; on first run this
        // stores the defaults shown here (empty strings, 0 and false), except that remembering the
        // account and password defaults to true.
        setAccount(settings.getString(ACCOUNT, ""));
        setLicense_no(settings.getString(LICENSE_NO,""));
        setType(settings.getString(TYPE, ""));
        setId(settings.getString(ID, ""));
        setCarId(settings.getString(CAR_ID, ""));
        setC2dmRegistrationId(settings.getString(C2DM_REGISTRATION_ID, ""));
        setObuABSFailed(settings.getString(CMD_ABS_FAILED, ""));
        setObuOilPressureLED(settings.getString(CMD_OILPRESSURELED, ""));
        setObuCharge(settings.getString(CMD_CHARGE, ""));
        setObuSRSLED(settings.getString(CMD_SRSLED, ""));
        setObuLowerBreakFluidSTA(settings.getString(CMD_LOWBRAKEFLUID_STA, ""));
        setObuCanETCUSVL(settings.getString(CMD_CAN_ETCU_SVL, ""));
        setUsbConnection(settings.getInt(USB_CONNECTION, 0));
        setSaveAccountAndPassword(settings.getBoolean(SAVE_ACCOUNT_PASSWORD, true));
        setSavedAccount(settings.getString(SAVED_ACCOUNT, ""));
        setSavedPassword(settings.getString(SAVED_PASSWORD, ""));
        setAutoLogin(settings.getBoolean(AUTO_LOGIN, false));
        setSalesPhone(settings.getString(SALES, ""));
        setRegisterStatus(settings.getBoolean(REGISTER_STATUS,false));
        // An empty new set is the default when the key is absent, so appCheckSet is not null after
        // loading.
        setAppCheckSet(settings.getStringSet(APP_CHECK_SET,new HashSet<String>()));
    }

    /**
     * 清空資料
     */
    public void clearUserInfo() {
        setAccount("");
        setLicense_no("");
        setType("");
        setId("");
        setCarId("");
        setSalesPhone("");
        setC2dmRegistrationId("");
        setObuABSFailed("");
        setObuOilPressureLED("");
        setObuCharge("");
        setObuSRSLED("");
        setObuLowerBreakFluidSTA("");
        setObuCanETCUSVL("");
        // After this reset to an empty set, the next getAppCheckSet call fills in its two default
        // entries.
        setRegisterStatus(false);
        setAppCheckSet(new HashSet<String>());
    }

    /**
     * 將String 儲存進入data/data/[package name]/shared_prefs
     */
    public void setSharedPreferencesValue(String key, String value) {
        // Opens the file on each call and uses commit, which writes synchronously, so the value is
        // stored before the method returns and the calling thread waits for the write.
        SharedPreferences settings = mContext.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = settings.edit();
        editor.putString(key, value);
        editor.commit();
    }

    /**
     * 將int 儲存進入data/data/[package name]/shared_prefs
     */
    public void setSharedPreferencesValue(String key, int value) {
        SharedPreferences settings = mContext.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(key, value);
        editor.commit();
    }

    /**
     * 將boolean 儲存進入data/data/[package name]/shared_prefs
     */
    public void setSharedPreferencesValue(String key, boolean value) {
        SharedPreferences settings = mContext.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    /**
     * 將Set<String> 儲存進入data/data/[package name]/shared_prefs
     */
    private void setSharedPreferencesValue(String key, Set<String> value) {
        // Only setAppCheckSet calls this, and because it is private, outside callers cannot store
        // string sets through this class.
        SharedPreferences settings = mContext.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = settings.edit();
        editor.putStringSet(key, value);
        editor.commit();
    }

    /**
     * 提供取得String, 從 data/data/[package name]/shared_prefs
     */
    public String getSharedPreferencesString(String key) {
        SharedPreferences settings = mContext.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);

        // A missing key gives an empty string rather than null.
        return settings.getString(key, "");
    }

    /**
     * 提供取得Int, 從 data/data/[package name]/shared_prefs
     */
    public int getSharedPreferencesInt(String key) {
        SharedPreferences settings = mContext.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);

        // A missing key gives 0, the same value isUsbConnected treats as offline.
        return settings.getInt(key, 0);
    }

    /**
     * 提供取得Boolean, 從 data/data/[package name]/shared_prefs
     */
    public boolean getSharedPreferencesBoolean(String key) {
        SharedPreferences settings = mContext.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);

        // A missing key gives false.
        return settings.getBoolean(key, false);
    }

    /**
     * 如果會員帳號不是車聯網會員卡類型, TYPE不等於4
     * 提供其他Activity判斷是否為車聯網會員
     */
    public boolean isCarMember() {
        // A null type counts as false, and only the exact string "4" counts as true; for example
        // "04" or " 4" both return false.
        if (type != null && type.equals(TYPE_CAR))
            return true;
        else
            return false;
    }

    /**
     * 是否已註冊C2DM
     */
    public boolean isC2DMRegistered() {
        // Null or empty counts as not registered, and clearUserInfo sets this value to empty, so a
        // cleared user reports false here.
        if (c2dmRegistrationId != null && !c2dmRegistrationId.isEmpty())
            return true;
        else
            return false;
    }

    /**
     * 提供其他Activity判斷裝置是否經由USB連接到ImoveApp
     */
    public boolean isUsbConnected() {
        // Only 1 means connected; 0 and any other number mean not connected.
        if (usbConnection == 1)
            return true;
        else
            return false;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
        setSharedPreferencesValue(ID, id);
    }

    public String getAccount() {
        // An empty or null account falls back to a fixed anonymous name. The fallback is set on
        // the field only, not saved through setAccount, so the file keeps the empty value and a
        // fresh load repeats this fallback.
        if (("".equals(account)) || (account == null))
            account = "imoveAnonymous";

        return account;
    }

    public void setAccount(String account) {
        this.account = account;
        setSharedPreferencesValue(ACCOUNT, account);
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
        setSharedPreferencesValue(TYPE, type);
    }

    public String getCarId() {
        // Uses the same fallback pattern as getAccount with a fixed car id; the field changes, but
        // the file still holds the empty value.
        if (("".equals(carId)) || (carId == null))
            carId = "AAA108";

        return carId;
    }

    public void setCarId(String carId) {
        this.carId = carId;
        setSharedPreferencesValue(CAR_ID, carId);
    }

    public String getC2dmRegistrationId() {
        return c2dmRegistrationId;
    }

    public void setC2dmRegistrationId(String c2dmRegistrationId) {
        this.c2dmRegistrationId = c2dmRegistrationId;
        setSharedPreferencesValue(C2DM_REGISTRATION_ID, c2dmRegistrationId);
    }

    public String getObuABSFailed() {
        return obuABSFailed;
    }

    public void setObuABSFailed(String obuABSFailed) {
        this.obuABSFailed = obuABSFailed;
        setSharedPreferencesValue(CMD_ABS_FAILED, obuABSFailed);
    }

    public String getObuOilPressureLED() {
        return obuOilPressureLED;
    }

    public void setObuOilPressureLED(String obuOilPressureLED) {
        this.obuOilPressureLED = obuOilPressureLED;
        setSharedPreferencesValue(CMD_OILPRESSURELED, obuOilPressureLED);
    }

    public String getObuCharge() {
        return obuCharge;
    }

    public void setObuCharge(String obuCharge) {
        this.obuCharge = obuCharge;
        setSharedPreferencesValue(CMD_CHARGE, obuCharge);
    }

    public String getObuSRSLED() {
        return obuSRSLED;
    }

    public void setObuSRSLED(String obuSRSLED) {
        this.obuSRSLED = obuSRSLED;
        setSharedPreferencesValue(CMD_SRSLED, obuSRSLED);
    }

    public String getObuLowerBreakFluidSTA() {
        return obuLowerBreakFluidSTA;
    }

    public void setObuLowerBreakFluidSTA(String obuLowerBreakFluidSTA) {
        this.obuLowerBreakFluidSTA = obuLowerBreakFluidSTA;
        setSharedPreferencesValue(CMD_LOWBRAKEFLUID_STA, obuLowerBreakFluidSTA);
    }

    public String getObuCanETCUSVL() {
        return obuCanETCUSVL;
    }

    public void setObuCanETCUSVL(String obuCanETCUSVL) {
        this.obuCanETCUSVL = obuCanETCUSVL;
        setSharedPreferencesValue(CMD_CAN_ETCU_SVL, obuCanETCUSVL);
    }

    public int getUsbConnection() {
        return usbConnection;
    }

    public void setUsbConnection(int usbConnection) {
        this.usbConnection = usbConnection;
        setSharedPreferencesValue(USB_CONNECTION, usbConnection);
    }

    public boolean getSaveAccountAndPassword() {
        return saveAccountAndPassword;
    }

    public void setSaveAccountAndPassword(boolean save) {
        this.saveAccountAndPassword = save;
        setSharedPreferencesValue(SAVE_ACCOUNT_PASSWORD, save);
    }

    public boolean getAutoLogin() {
        return autoLogin;
    }

    public void setAutoLogin(boolean isAutoLogin) {
        this.autoLogin = isAutoLogin;
        setSharedPreferencesValue(AUTO_LOGIN, autoLogin);
    }

    public String getSavedAccount() {
        return savedAccount;
    }

    public void setSavedAccount(String savedAccount) {
        this.savedAccount = savedAccount;
        setSharedPreferencesValue(SAVED_ACCOUNT, savedAccount);
    }

    public String getSavedPassword() {
        return savedPassword;
    }

    public void setSavedPassword(String savedPassword) {
        this.savedPassword = savedPassword;
        setSharedPreferencesValue(SAVED_PASSWORD, savedPassword);
    }

    public void setSalesPhone(String SalesPhone) {
        this.salesPhone = SalesPhone;
        setSharedPreferencesValue(SALES, SalesPhone);
    }

    public String getSalesPhone() {
        return salesPhone;
    }

    /**
     * Static and memory-only, unlike the instance getters, which reflect values persisted to the
     * file.
     */
    public static boolean isForeground() {
        return isForeground;
    }

    /**
     * Does not write to preferences, unlike every instance setter.
     */
    public static void setForeground(boolean isForeground) {
        UserInfo.isForeground = isForeground;
    }


    public boolean isRegisterStatus() {
        return registerStatus;
    }

    public void setRegisterStatus(boolean registerStatus) {
        this.registerStatus = registerStatus;
        setSharedPreferencesValue(REGISTER_STATUS,registerStatus);
    }

    public String getLicense_no() {
        return license_no;
    }

    public void setLicense_no(String license_no) {
        this.license_no = license_no;
        setSharedPreferencesValue(LICENSE_NO,license_no);
    }

    public Set<String> getAppCheckSet() {
        // When the set is empty, two fixed package names are added to it in place without
        // committing them. For example, after clearUserInfo the set holds these two entries in
        // memory while the file stores an empty set.
        if (appCheckSet.isEmpty()){
            appCheckSet.add("tw.com.ralvivan.imove");
            appCheckSet.add("com.caltazo.navi");
        }
        // Logs the whole set at warning level on every call.
        Log.w("AppCheckSet",appCheckSet +"===appCheckSet");
        return appCheckSet;
    }

    public void setAppCheckSet(Set<String> appCheckSet) {
        // Keeps the passed set object itself, so later changes made by the caller or by
        // getAppCheckSet show up in this field.
        this.appCheckSet = appCheckSet;
        setSharedPreferencesValue(APP_CHECK_SET,appCheckSet);
    }
}
