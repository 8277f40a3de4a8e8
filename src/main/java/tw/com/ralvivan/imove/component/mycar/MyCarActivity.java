/*
 * Builds a car-owner screen on top of a map-based base activity, with three right-menu pages:
 * contact people for the car, the car's basic data, and accessory catalogues. onCreate inflates
 * each page and registers it with the page flipper. It also starts background tasks that fetch the
 * contact data, car info and car count from named server calls through GsonObjectLoader, each
 * retrying up to the max_retry_number resource. Task results come back on the UI thread and are
 * written into the inflated views held in fields, so each view must be inflated before its task
 * starts. Accessory detail and car list views are swapped in on demand through addViewAndDisplay,
 * and buy requests run on a plain thread that reports back through the shared Handler.
 */
package tw.com.ralvivan.imove.component.mycar;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;
import android.widget.ViewFlipper;

import java.util.List;

import org.apache.http.message.BasicNameValuePair;

import tw.com.ralvivan.imove.R;
import tw.com.ralvivan.imove.common.APIUtils;
import tw.com.ralvivan.imove.common.GsonObjectLoader;
import tw.com.ralvivan.imove.component.DefaultLayoutWithMapActivity;
import tw.com.ralvivan.imove.login.UserInfo;
import tw.com.ralvivan.imove.model.BasicInstance;
import tw.com.ralvivan.imove.model.CarAccessory;
import tw.com.ralvivan.imove.model.CarInfo;
import tw.com.ralvivan.imove.model.MyCars;
import tw.com.ralvivan.imove.model.MyNanny;
import tw.com.ralvivan.imove.utils.lazyloading.ImageLoader;
import tw.com.ralvivan.imove.widget.CustomButton;
import tw.com.ralvivan.imove.widget.PopupDialog;

public class MyCarActivity extends DefaultLayoutWithMapActivity
{
  private static final String TAG = MyCarActivity.class.getSimpleName();
  public static final String INTENT_TO_24HR_CARE = "INTENT_TO_24HR_CARE";
  /**
   * Passed as the last argument of the accessory-detail and buy loads. It is never reassigned in
   * this class, so those calls always receive false, the same value the car-info and car-list
   * loads pass literally.
   */
  private boolean isTest = false;
  // variables for ViewFlipper (left up menu)
  private View mVBabySitter;
  /**
   * Page roots inflated once in onCreate. The tasks and click handlers look up their child views
   * inside these, so each must be set before any task that writes into it finishes.
   */
  private View mVBasicData;
  private View mVCarList;
  private View mVAccessory;
  /**
   * ViewFlipper inside the contact page, found only when the contact data loads successfully in
   * setUpMyBabySitter. It and the four mLeftUpMenu toggles stay null until then.
   */
  private ViewFlipper mVFData;
  protected ToggleButton mLeftUpMenuFirst;
  protected ToggleButton mLeftUpMenuSecond;
  protected ToggleButton mLeftUpMenuThird;
  protected ToggleButton mLeftUpMenuFourth;
  /**
   * One shared accessory-detail view. Every successful detail load rebinds its title, text, image
   * and buy button, so only the latest accessory is shown.
   */
  private View mAccDetailInfo;
  /**
   * Counterparts of the contact-page tab fields for the accessory page, wired in setupAccessory.
   * Child index 0 to 3 of mVFData_2 matches the four category lists eq1 to eq4.
   */
  private ViewFlipper mVFData_2;
  protected ToggleButton mLeftUpMenuFirst_2;
  protected ToggleButton mLeftUpMenuSecond_2;
  protected ToggleButton mLeftUpMenuThird_2;
  protected ToggleButton mLeftUpMenuFourth_2;
  private ListView mAccList_1;
  private ListView mAccList_2;
  private ListView mAccList_3;
  private ListView mAccList_4;
  private LayoutInflater inflater;
  //car list
  private ListView lv_car;
  /**
   * Created when the activity is constructed, so it posts to the main thread's looper.
   * BuyRequestSender uses it to show toasts from its worker thread.
   */
  private Handler handler = new Handler();
  
  /**
   * Image loader used for the car photo and the accessory detail image. It is set at the start of
   * onCreate so every later callback finds it set.
   */
  private ImageLoader loader;

  /**
   * Order matters here: each page is inflated before the task or setup that writes into it, and
   * lv_car is found before the car-list button can be pressed. Three AsyncTasks start from here,
   * two of them with their own progress dialogs, and their results arrive later on the UI thread.
   */
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    loader = ImageLoader.getInstance(this);
    
    // construct the right menu
    setRightMenuNum(3);
    // The same text is set as plain, on and off text because a ToggleButton otherwise shows its
    // own on or off label depending on its checked state. The first label doubles as the window
    // title.
    String strTmp = getString(R.string.mycarBabySitter);
    setWindowTitle(strTmp);
    mButtonMenuFirst.setText(strTmp);
    mButtonMenuFirst.setTextOn(strTmp);
    mButtonMenuFirst.setTextOff(strTmp);
    strTmp = getString(R.string.mycarBasicData);
    mButtonMenuSecond.setText(strTmp);
    mButtonMenuSecond.setTextOn(strTmp);
    mButtonMenuSecond.setTextOff(strTmp);
    strTmp = getString(R.string.mycarAccessory);
    mButtonMenuThird.setText(strTmp);
    mButtonMenuThird.setTextOn(strTmp);
    mButtonMenuThird.setTextOff(strTmp);
    
    inflater = LayoutInflater.from(this);
    // view & view switcher
    mVBasicData = inflater.inflate(R.layout.mycar_basic_data, null);
    // The car-list page is inflated here but only shown when the basic-data page's list button is
    // pressed.
    mVCarList = inflater.inflate(R.layout.box_list_layout, null);
    lv_car = (ListView) mVCarList.findViewById(R.id.box_list_listview);
    // Fills the basic-data labels with empty values so the page reads sensibly before
    // SetCarInfoTask returns. It also wires the car-list button to lv_car, which is why lv_car is
    // looked up first.
    initMyCarInfoData();
    
    // Must be inflated before the task starts, since its onPostExecute binds the tabs and contact
    // fields into this view.
    mVBabySitter = inflater.inflate(R.layout.mycar_baby_sitter, null);
    new LoadMyBabySitterTask().execute();
    
    //車子基本資料 from API
    new SetCarInfoTask().execute();
    
    // Page indexes 0 to 2 match the three right-menu buttons configured above.
    addViewToFlipper(mVBabySitter, 0);
    addViewToFlipper(mVBasicData, 1);
    // The accessory page is inflated and set up before it is added. setupAccessory starts the
    // loads of all four category lists at once.
    mVAccessory = inflater.inflate(R.layout.mycar_accessory, null);
    setupAccessory();
    addViewToFlipper(mVAccessory, 2);
    
    // Only decides whether the car-list button stays visible. It writes into mVBasicData, which is
    // already inflated above.
    new LoadCarListTask().execute();
    // if onCreate with 24hr shortcut
    Bundle bundle = getIntent().getExtras();
    // A launching intent whose ACTION extra matches the shortcut value, ignoring case, simulates a
    // click on the first right-menu button. A missing extra gives null, equalsIgnoreCase returns
    // false, and nothing happens.
    if (bundle != null && "24H_ShortCut".equalsIgnoreCase(bundle.getString("ACTION")))
      mButtonMenuFirst.performClick();
  }

  /**
   * Builds the accessory page: four toggles act as a tab bar over mVFData_2, and each of the four
   * ListViews gets its own AccessoryAdapter with a type id from 1 to 4 before loadItems is called.
   * The tab handlers refer to toggles assigned further down this method, which works because
   * clicks can only arrive after the method has returned.
   */
  private void setupAccessory()
  {
    // Inflated once here and reused by LoadAccDetailTask for every accessory clicked.
    mAccDetailInfo = inflater.inflate(R.layout.acc_detail_view_layout, null);
    mVFData_2 = (ViewFlipper) mVAccessory.findViewById(R.id.vf_data);
    mLeftUpMenuFirst_2 = (ToggleButton) mVAccessory.findViewById(R.id.menu_first_btn);
    // The first tab starts checked to match the flipper's initial child 0.
    mLeftUpMenuFirst_2.setChecked(true);
    mLeftUpMenuFirst_2.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        // A ToggleButton flips its own state on click before this listener runs. The handler
        // forces itself back to checked and clears the other three, so the four behave like radio
        // buttons. Clicking an already checked tab therefore leaves it checked.
        mLeftUpMenuFirst_2.setChecked(true);
        mLeftUpMenuSecond_2.setChecked(false);
        mLeftUpMenuThird_2.setChecked(false);
        mLeftUpMenuFourth_2.setChecked(false);
        mVFData_2.setDisplayedChild(0);
      }
    });
    String strTmp = getString(R.string.mycarEq1);
    mLeftUpMenuFirst_2.setText(strTmp);
    mLeftUpMenuFirst_2.setTextOn(strTmp);
    mLeftUpMenuFirst_2.setTextOff(strTmp);

    mLeftUpMenuSecond_2 = (ToggleButton) mVAccessory.findViewById(R.id.menu_second_btn);
    mLeftUpMenuSecond_2.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        mLeftUpMenuFirst_2.setChecked(false);
        mLeftUpMenuSecond_2.setChecked(true);
        mLeftUpMenuThird_2.setChecked(false);
        mLeftUpMenuFourth_2.setChecked(false);
        mVFData_2.setDisplayedChild(1);
      }
    });
    strTmp = getString(R.string.mycarEq2);
    mLeftUpMenuSecond_2.setText(strTmp);
    mLeftUpMenuSecond_2.setTextOn(strTmp);
    mLeftUpMenuSecond_2.setTextOff(strTmp);

    mLeftUpMenuThird_2 = (ToggleButton) mVAccessory.findViewById(R.id.menu_third_btn);
    mLeftUpMenuThird_2.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        mLeftUpMenuFirst_2.setChecked(false);
        mLeftUpMenuSecond_2.setChecked(false);
        mLeftUpMenuThird_2.setChecked(true);
        mLeftUpMenuFourth_2.setChecked(false);
        mVFData_2.setDisplayedChild(2);
      }
    });
    strTmp = getString(R.string.mycarEq3);
    mLeftUpMenuThird_2.setText(strTmp);
    mLeftUpMenuThird_2.setTextOn(strTmp);
    mLeftUpMenuThird_2.setTextOff(strTmp);

    mLeftUpMenuFourth_2 = (ToggleButton) mVAccessory.findViewById(R.id.menu_fourth_btn);
    mLeftUpMenuFourth_2.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        mLeftUpMenuFirst_2.setChecked(false);
        mLeftUpMenuSecond_2.setChecked(false);
        mLeftUpMenuThird_2.setChecked(false);
        mLeftUpMenuFourth_2.setChecked(true);
        mVFData_2.setDisplayedChild(3);
      }
    });
    strTmp = getString(R.string.mycarEq4);
    mLeftUpMenuFourth_2.setText(strTmp);
    mLeftUpMenuFourth_2.setTextOn(strTmp);
    mLeftUpMenuFourth_2.setTextOff(strTmp);
    
    // one accessory list per category tab
    AccessoryAdapter adapter1 = new AccessoryAdapter(this);
    AccessoryAdapter adapter2 = new AccessoryAdapter(this);
    AccessoryAdapter adapter3 = new AccessoryAdapter(this);
    AccessoryAdapter adapter4 = new AccessoryAdapter(this);
    // All four lists share accListItemClickListener, which reads the clicked item back from the
    // list's adapter and casts it. Each adapter must therefore return CarAccessory items.
    mAccList_1 = (ListView) mVAccessory.findViewById(R.id.eq1_listview);
    mAccList_1.setOnItemClickListener(accListItemClickListener);
    mAccList_1.setAdapter(adapter1);
    // The adapter is attached before setTypeId and loadItems, so the ListView is already bound to
    // it when the items for type 1 are requested.
    adapter1.setTypeId("1");
    adapter1.loadItems();
    mAccList_2 = (ListView) mVAccessory.findViewById(R.id.eq2_listview);
    mAccList_2.setOnItemClickListener(accListItemClickListener);
    mAccList_2.setAdapter(adapter2);
    adapter2.setTypeId("2");
    adapter2.loadItems();
    mAccList_3 = (ListView) mVAccessory.findViewById(R.id.eq3_listview);
    mAccList_3.setOnItemClickListener(accListItemClickListener);
    mAccList_3.setAdapter(adapter3);
    adapter3.setTypeId("3");
    adapter3.loadItems();
    mAccList_4 = (ListView) mVAccessory.findViewById(R.id.eq4_listview);
    mAccList_4.setOnItemClickListener(accListItemClickListener);
    mAccList_4.setAdapter(adapter4);
    adapter4.setTypeId("4");
    adapter4.loadItems();
  }

  /**
   * Wires the contact page once contact data has loaded: four toggles switch mVFData between the
   * tabs labelled from the mycarBabySitter_ strings, and each phone and address button acts on
   * values in result. The listeners keep a reference to result, so later clicks use the data from
   * this load. A retry that succeeds calls this again and replaces every listener.
   */
  private void setUpMyBabySitter(final MyNanny result)
  {
    // setup ViewFlipper (left up menu)
    mVFData = (ViewFlipper) mVBabySitter.findViewById(R.id.vf_data);
    mLeftUpMenuFirst = (ToggleButton) mVBabySitter.findViewById(R.id.menu_first_btn);
    // As on the accessory page, the first tab starts checked and each handler below forces exactly
    // one toggle to be checked.
    mLeftUpMenuFirst.setChecked(true);
    mLeftUpMenuFirst.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        mLeftUpMenuFirst.setChecked(true);
        mLeftUpMenuSecond.setChecked(false);
        mLeftUpMenuThird.setChecked(false);
        mLeftUpMenuFourth.setChecked(false);
        mVFData.setDisplayedChild(0);
      }
    });
    String strTmp = getString(R.string.mycarBabySitter_Sales);
    mLeftUpMenuFirst.setText(strTmp);
    mLeftUpMenuFirst.setTextOn(strTmp);
    mLeftUpMenuFirst.setTextOff(strTmp);

    mLeftUpMenuSecond = (ToggleButton) mVBabySitter.findViewById(R.id.menu_second_btn);
    mLeftUpMenuSecond.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        mLeftUpMenuFirst.setChecked(false);
        mLeftUpMenuSecond.setChecked(true);
        mLeftUpMenuThird.setChecked(false);
        mLeftUpMenuFourth.setChecked(false);
        mVFData.setDisplayedChild(1);
      }
    });
    strTmp = getString(R.string.mycarBabySitter_SalesManager);
    mLeftUpMenuSecond.setText(strTmp);
    mLeftUpMenuSecond.setTextOn(strTmp);
    mLeftUpMenuSecond.setTextOff(strTmp);

    mLeftUpMenuThird = (ToggleButton) mVBabySitter.findViewById(R.id.menu_third_btn);
    mLeftUpMenuThird.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        mLeftUpMenuFirst.setChecked(false);
        mLeftUpMenuSecond.setChecked(false);
        mLeftUpMenuThird.setChecked(true);
        mLeftUpMenuFourth.setChecked(false);
        mVFData.setDisplayedChild(2);
      }
    });
    strTmp = getString(R.string.mycarBabySitter_FactoryManager);
    mLeftUpMenuThird.setText(strTmp);
    mLeftUpMenuThird.setTextOn(strTmp);
    mLeftUpMenuThird.setTextOff(strTmp);

    mLeftUpMenuFourth = (ToggleButton) mVBabySitter.findViewById(R.id.menu_fourth_btn);
    mLeftUpMenuFourth.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        mLeftUpMenuFirst.setChecked(false);
        mLeftUpMenuSecond.setChecked(false);
        mLeftUpMenuThird.setChecked(false);
        mLeftUpMenuFourth.setChecked(true);
        mVFData.setDisplayedChild(3);
      }
    });
    strTmp = getString(R.string.mycarBabySitter_Factory);
    mLeftUpMenuFourth.setText(strTmp);
    mLeftUpMenuFourth.setTextOn(strTmp);
    mLeftUpMenuFourth.setTextOff(strTmp);

    Button btn_consultant_tel = (Button) mVBabySitter
        .findViewById(R.id.btn_consultant_tel);
    btn_consultant_tel.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // ACTION_CALL dials straight away without a confirmation screen, which needs the
        // phone-call permission. The number is taken from the loaded contact data.
        Intent callIntent = new Intent(Intent.ACTION_CALL);
        callIntent.setData(Uri.parse("tel:" + result.getSalesPhone()));
        startActivity(callIntent);
      }
    });
    
    Button btn_consultant_address = (Button) mVBabySitter.findViewById(R.id.btn_consultant_address);
    btn_consultant_address.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View arg0)
      {
        try
        {
          // Coordinates arrive as integer strings and are divided by 10 with integer division, so
          // "253456789" becomes 25345678. A decimal string such as "25.03", a null or a blank
          // value makes parseInt throw NumberFormatException, which is caught below so the click
          // does nothing.
          int salesLat = (int) (Integer.parseInt(result.getSalesLat()) / 10);
          int salesLng = (int) (Integer.parseInt(result.getSalesLng()) / 10);
          // Verify Latitude / Longitude
          if (salesLat == 0 || salesLng == 0)
            return;
          // launch the external navigation app
          try
          {
            // The navigation app is started by explicit package and class name. If it is not
            // installed, startActivity throws ActivityNotFoundException, which is swallowed, so
            // the click has no effect.
            Intent intent = new Intent();
            intent.setClassName("com.caltazo.navi", "com.caltazo.navi.MainActivity");
            // The extra holds the address, then the longitude, then the latitude, each preceded by
            // the $_$ marker. With address A, longitude 12134567 and latitude 2503456, it reads
            // $_$A$_$12134567$_$2503456.
            String strExtra = String.format("$_$%s$_$%d$_$%d", result.getSalesAddress(), salesLng, salesLat);
            intent.putExtra("NAVI_CMD", strExtra);
            // NEW_TASK starts the navigation activity in its own task instead of on this
            // activity's back stack.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            MyCarActivity.this.startActivity(intent);
          }
          catch (ActivityNotFoundException ex)
          {
            // 手機裡面沒導航程式的處理...
          }
        }
        catch (NumberFormatException ex)
        {
          return;
        }
      }
    });
    
    // The sales-manager, factory-director and factory buttons below repeat the same call and
    // navigation pattern, each with its own fields from result.
    Button btn_sale_manager_tel = (Button) mVBabySitter
        .findViewById(R.id.btn_sale_manager_tel);
    btn_sale_manager_tel.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent callIntent = new Intent(Intent.ACTION_CALL);
        callIntent.setData(Uri.parse("tel:" + result.getSaleManagerPhone()));
        startActivity(callIntent);
      }
    });
    
    Button btn_sale_manager_address = (Button) mVBabySitter.findViewById(R.id.btn_sale_manager_address);
    btn_sale_manager_address.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View arg0)
      {
        try
        {
          int saleManagerLat = (int) (Integer.parseInt(result.getSaleManagerLat()) / 10);
          int saleManagerLng = (int) (Integer.parseInt(result.getSaleManagerLng()) / 10);
          // Verify Latitude / Longitude
          if (saleManagerLat == 0 || saleManagerLng == 0)
            return;
          // launch the external navigation app
          try
          {
            Intent intent = new Intent();
            intent.setClassName("com.caltazo.navi", "com.caltazo.navi.MainActivity");
            String strExtra = String.format("$_$%s$_$%d$_$%d", result.getSaleManagerAddress(), saleManagerLng, saleManagerLat);
            intent.putExtra("NAVI_CMD", strExtra);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            MyCarActivity.this.startActivity(intent);
          }
          catch (ActivityNotFoundException ex)
          {
            // 手機裡面沒導航程式的處理...
          }
        }
        catch (NumberFormatException ex)
        {
          return;
        }
      }
    });
    
    Button btn_factory_director_tel = (Button) mVBabySitter
        .findViewById(R.id.btn_factory_director_tel);
    btn_factory_director_tel.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent callIntent = new Intent(Intent.ACTION_CALL);
        callIntent.setData(Uri.parse("tel:" + result.getFactoryDirectorPhone()));
        startActivity(callIntent);
      }
    });
    
    Button btn_factory_director_address = (Button) mVBabySitter.findViewById(R.id.btn_factory_director_address);
    btn_factory_director_address.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View arg0)
      {
        try
        {
          int factoryDirectLat = (int) (Integer.parseInt(result.getFactoryDirectorLat()) / 10);
          int factoryDirectLng = (int) (Integer.parseInt(result.getFactoryDirectorLng()) / 10);
          // Verify Latitude / Longitude
          if (factoryDirectLat == 0 || factoryDirectLng == 0)
            return;
          // launch the external navigation app
          try
          {
            Intent intent = new Intent();
            intent.setClassName("com.caltazo.navi", "com.caltazo.navi.MainActivity");
            String strExtra = String.format("$_$%s$_$%d$_$%d", result.getFactoryDirectorAddress(), factoryDirectLng, factoryDirectLat);
            intent.putExtra("NAVI_CMD", strExtra);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            MyCarActivity.this.startActivity(intent);
          }
          catch (ActivityNotFoundException ex)
          {
            // 手機裡面沒導航程式的處理...
          }
        }
        catch (NumberFormatException ex)
        {
          return;
        }
      }
    });
    
    Button btn_factory_address = (Button) mVBabySitter
        .findViewById(R.id.btn_factory_address);
    btn_factory_address.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        try {
          int factoryLat = (int) (Integer.parseInt(result
              .getFactoryLat()) / 10);
          int factoryLng = (int) (Integer.parseInt(result
              .getFactoryLng()) / 10);
          // Verify Latitude / Longitude
          if (factoryLat == 0 || factoryLng == 0)
            return;
          // launch the external navigation app
          try {
            Intent intent = new Intent();
            intent.setClassName("com.caltazo.navi","com.caltazo.navi.MainActivity");
            // Unlike the three person addresses, the factory's navigation extra carries
            // getFactoryTitle in the text slot, while the label set in setMyBabySitterData shows
            // getFactoryAddress.
            String strExtra = String.format("$_$%s$_$%d$_$%d",
                result.getFactoryTitle(),
                factoryLng, factoryLat);
            intent.putExtra("NAVI_CMD", strExtra);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
          } catch (ActivityNotFoundException ex) {
            // 手機裡面沒導航程式的處理...
          }
        } catch (NumberFormatException ex) {
          return;
        }
      }
    });
    
    Button btn_factory_tel = (Button) mVBabySitter
        .findViewById(R.id.btn_factory_tel);
    btn_factory_tel.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent callIntent = new Intent(Intent.ACTION_CALL);
        callIntent.setData(Uri.parse("tel:" + result.getFactoryPhone()));
        startActivity(callIntent);
      }
    });
  }
  
  /**
   * Resets every basic-data label to its format string with an empty value, such as the brand
   * label with an empty brand, and installs the car-list button handler. It runs from onCreate and
   * again from setUpCarInfo, so the handler is simply replaced on repeat calls.
   */
  private void initMyCarInfoData()
  {
    TextView tv_car_brand = (TextView) mVBasicData.findViewById(R.id.mycar_car_brand);
    tv_car_brand.setText(getString(R.string.mycarCarBrand, ""));

    TextView tv_car_type = (TextView) mVBasicData.findViewById(R.id.mycar_car_type);
    tv_car_type.setText(getString(R.string.mycarCarType, ""));

    TextView tv_car_id = (TextView) mVBasicData.findViewById(R.id.mycar_car_id);
    tv_car_id.setText(getString(R.string.mycarCarId, ""));

    TextView tv_displacement = (TextView) mVBasicData.findViewById(R.id.mycar_displacement);
    tv_displacement.setText(getString(R.string.mycarEngineDisplacement, ""));

    TextView tv_driving_permit_expire = (TextView) mVBasicData.findViewById(R.id.mycar_driving_permit_expire);
    tv_driving_permit_expire.setText(getString(R.string.mycarDrivingPermitExpire, ""));

    TextView tv_next_periodic_maintenance_date = (TextView) mVBasicData.findViewById(R.id.mycar_next_periodic_maintenance_date);
    tv_next_periodic_maintenance_date.setText(getString(R.string.mycarNextPeriodicMaintainDate, ""));

    TextView tv_next_periodic_maintenance_distance = (TextView) mVBasicData.findViewById(R.id.mycar_next_periodic_maintenance_distance);
    tv_next_periodic_maintenance_distance.setText(getString(R.string.mycarNextPeriodicMaintainDistance, ""));

    TextView tv_insurance_company = (TextView) mVBasicData.findViewById(R.id.mycar_insurance_company);
    tv_insurance_company.setText(getString(R.string.mycarInsuranceCompany, ""));

    TextView tv_insurance_expire = (TextView) mVBasicData.findViewById(R.id.mycar_insurance_expire);
    tv_insurance_expire.setText(getString(R.string.mycarInsuranceExpire, ""));

    TextView tv_insurance_tel = (TextView) mVBasicData.findViewById(R.id.mycar_insurance_tel);
    tv_insurance_tel.setText(getString(R.string.mycarInsuranceTel, ""));
    
    Button btn_car_list = (Button) mVBasicData.findViewById(R.id.btn_car_list);
    btn_car_list.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View view)
      {
        // Each press builds a fresh CarListAdapter for the user's account type and requests its
        // items again. addViewAndDisplay is given index 1, the basic-data page's index.
        CarListAdapter adapter = new CarListAdapter(MyCarActivity.this, UserInfo.getUser(MyCarActivity.this).getType());
        lv_car.setAdapter(adapter);
        adapter.loadItems();
        addViewAndDisplay(mVCarList,1);
      }
    });
    
  }
  
  /**
   * Writes a loaded CarInfo into the basic-data labels, each through its format string resource.
   * It runs on the UI thread from SetCarInfoTask.onPostExecute, or from setUpCarInfo.
   */
  private void setCarInfoData(CarInfo object) 
  {
      // A brand string that merely contains the fixed marker text is shown as the marker alone, so
      // a longer model string containing it collapses to just the marker. A null brand skips the
      // check and is passed through as it is.
      String carBrand = object.getCarBrand();
      if (null != object.getCarBrand()) {
        if (object.getCarBrand().indexOf("LUXGEN") != -1) {
          carBrand = "LUXGEN";
        }
      }

      TextView tv_car_brand = (TextView) mVBasicData.findViewById(R.id.mycar_car_brand);
      tv_car_brand.setText(getString(R.string.mycarCarBrand, carBrand));

      TextView tv_car_type = (TextView) mVBasicData.findViewById(R.id.mycar_car_type);
      tv_car_type.setText(getString(R.string.mycarCarType, object.getCarType()));

      TextView tv_car_id = (TextView) mVBasicData.findViewById(R.id.mycar_car_id);
      tv_car_id.setText(getString(R.string.mycarCarId, object.getCarId()));

      TextView tv_displacement = (TextView) mVBasicData.findViewById(R.id.mycar_displacement);
      tv_displacement.setText(getString(R.string.mycarEngineDisplacement, object.getDisplacement()));

      TextView tv_driving_permit_expire = (TextView) mVBasicData.findViewById(R.id.mycar_driving_permit_expire);
      tv_driving_permit_expire.setText(getString(R.string.mycarDrivingPermitExpire, object.getDrivingPermitExpire()));

      TextView tv_next_periodic_maintenance_date = (TextView) mVBasicData.findViewById(R.id.mycar_next_periodic_maintenance_date);
      tv_next_periodic_maintenance_date.setText(getString(R.string.mycarNextPeriodicMaintainDate, object.getNextPeriodicMaintenanceDate()));

      TextView tv_next_periodic_maintenance_distance = (TextView) mVBasicData.findViewById(R.id.mycar_next_periodic_maintenance_distance);
      tv_next_periodic_maintenance_distance.setText(getString(R.string.mycarNextPeriodicMaintainDistance, object.getNextPeriodicMaintenanceDistance()));

      TextView tv_insurance_company = (TextView) mVBasicData.findViewById(R.id.mycar_insurance_company);
      tv_insurance_company.setText(getString(R.string.mycarInsuranceCompany, object.getInsuranceCompany()));

      TextView tv_insurance_expire = (TextView) mVBasicData.findViewById(R.id.mycar_insurance_expire);
      tv_insurance_expire.setText(getString(R.string.mycarInsuranceExpire, object.getInsuranceExpire()));

      TextView tv_insurance_tel = (TextView) mVBasicData.findViewById(R.id.mycar_insurance_tel);
      tv_insurance_tel.setText(getString(R.string.mycarInsuranceTel, object.getInsuranceTel()));
      
      // An empty image path leaves the layout's own image in place. getImage must not return null
      // here, since equals is called on it.
      if(!object.getImage().equals(""))
      {
        ImageView iv = (ImageView)mVBasicData.findViewById(R.id.mycar_info_photo);
        loader.DisplayImage(object.getImage(), this, iv);
      }
  }

  /**
   * Fills the contact page text from a loaded MyNanny. Names go in as they are, while phones and
   * addresses are prefixed with the phone and address strings. The phone and address entries are
   * the same buttons wired in setUpMyBabySitter, looked up here as TextView, which Button extends.
   */
  private void setMyBabySitterData(MyNanny object)
  {
    TextView tv_consultant = (TextView) mVBabySitter.findViewById(R.id.tv_consultant);
    tv_consultant.setText(object.getSalesName());

    TextView tv_consultant_tel = (TextView) mVBabySitter.findViewById(R.id.btn_consultant_tel);
    tv_consultant_tel.setText(getResources().getString(R.string.phone) + object.getSalesPhone());
    
    TextView tv_consultant_address = (TextView) mVBabySitter.findViewById(R.id.btn_consultant_address);
    tv_consultant_address.setText(getResources().getString(R.string.address) + object.getSalesAddress());

    TextView tv_sale_manager = (TextView) mVBabySitter.findViewById(R.id.tv_sale_manager);
    tv_sale_manager.setText(object.getSaleManager());

    TextView tv_sale_manager_tel = (TextView) mVBabySitter.findViewById(R.id.btn_sale_manager_tel);
    tv_sale_manager_tel.setText(getResources().getString(R.string.phone) + object.getSaleManagerPhone());
    
    TextView tv_sale_manager_address = (TextView) mVBabySitter.findViewById(R.id.btn_sale_manager_address);
    tv_sale_manager_address.setText(getResources().getString(R.string.address) + object.getSaleManagerAddress());

    TextView tv_factory_director = (TextView) mVBabySitter.findViewById(R.id.tv_factory_director);
    tv_factory_director.setText(object.getFactoryDirector());

    TextView tv_factory_director_tel = (TextView) mVBabySitter.findViewById(R.id.btn_factory_director_tel);
    tv_factory_director_tel.setText(getResources().getString(R.string.phone) + object.getFactoryDirectorPhone());
    
    TextView tv_factory_director_address = (TextView) mVBabySitter.findViewById(R.id.btn_factory_director_address);
    tv_factory_director_address.setText(getResources().getString(R.string.address) + object.getFactoryDirectorAddress());

    TextView tv_factory = (TextView) mVBabySitter.findViewById(R.id.btn_factory_tel);
    tv_factory.setText(getResources().getString(R.string.phone) + object.getFactoryPhone());
    
    TextView tv_factory_title = (TextView) mVBabySitter.findViewById(R.id.tv_factory_title);
    tv_factory_title.setText(object.getFactoryTitle());

    TextView tv_factory_address = (TextView) mVBabySitter.findViewById(R.id.btn_factory_address);
    tv_factory_address.setText(getResources().getString(R.string.address) + object.getFactoryAddress());
    
    // Fetches the loader through getInstance again, the same call that set the loader field in
    // onCreate.
    ImageLoader loader = ImageLoader.getInstance(this);
    
    // Each of the four photos is loaded only when its path is non-empty. As with the car photo,
    // these getters must not return null.
    if(!object.getSalesImage().equals(""))
    {
      ImageView iv = (ImageView)mVBabySitter.findViewById(R.id.iv_sales);
      loader.DisplayImage(object.getSalesImage(), this, iv);
    }
    
    if(!object.getSaleManagerImage().equals(""))
    {
      ImageView iv = (ImageView)mVBabySitter.findViewById(R.id.iv_sales_manager);
      loader.DisplayImage(object.getSaleManagerImage(), this, iv);
    }
    
    if(!object.getFactoryDirectorImage().equals(""))
    {
      ImageView iv = (ImageView)mVBabySitter.findViewById(R.id.iv_factory_director);
      loader.DisplayImage(object.getFactoryDirectorImage(), this, iv);
    }
    
    if(!object.getFactoryImage().equals(""))
    {
      ImageView iv = (ImageView)mVBabySitter.findViewById(R.id.iv_factory);
      loader.DisplayImage(object.getFactoryImage(), this, iv);
    }
    
  }
  
  /**
   * Loads and shows car info in one call: it resets the labels, makes up to max_retry_number
   * GetCarInfo attempts that stop at the first non-null result, then binds the result unless its
   * status is error. The loads run on the calling thread, whereas SetCarInfoTask does the same
   * work in the background.
   */
  private void setUpCarInfo()
  {
    initMyCarInfoData();

    CarInfo carInfo = null;
    // retry as most maximum times
    int mRetry = 0;
    List<BasicNameValuePair> http_params = APIUtils.setupAPIParams(this);
    // With max_retry_number at 3, a loader that returns null twice and then an object makes three
    // calls. If the resource is 0, no call is made and carInfo stays null.
    while (carInfo == null && mRetry < getResources().getInteger(R.integer.max_retry_number))
    {
      // load data
      carInfo = GsonObjectLoader.loadObject(CarInfo.class, "GetCarInfo", http_params, false);
      mRetry++;
    }
    if (carInfo != null && !carInfo.getStatus().equals("error"))
    {
      setCarInfoData(carInfo);
    }
  }

  @Override
  protected void onPause()
  {
    super.onPause();
  }

  /**
   * Besides the base resume handling, sends a fixed broadcast action on every return to the
   * foreground, including the first one after onCreate.
   */
  @Override
  protected void onResume()
  {
    super.onResume();
    // Broadcast: Resume
    sendBroadcast(new Intent("com.caltazo.action.lifego_resume"));
  }

  /**
   * Both POI hooks are overridden as no-ops. This activity declares no POI list of its own to
   * reset or scroll.
   */
  @Override
  public void resetPoiBackground()
  {
  }

  @Override
  public void scrollPoiList(int idx)
  {
  }
  
  /**
   * Shared by all four accessory lists. The clicked row's item is cast to CarAccessory, and its id
   * starts a LoadAccDetailTask that shows a progress dialog until the detail arrives. Quick
   * repeated clicks each start their own task.
   */
  private AdapterView.OnItemClickListener accListItemClickListener = new AdapterView.OnItemClickListener()
  {

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
      final CarAccessory acc = (CarAccessory) parent.getItemAtPosition(position);
      new LoadAccDetailTask(MyCarActivity.this, acc.getId()).execute();

    }
  };

  /**
   * Fetches one accessory's detail with GetCarAccDetail and the accId parameter, shows it in
   * mAccDetailInfo on page 2, and offers a retry dialog when every attempt returned null. An
   * AsyncTask instance runs only once, so the retry builds a new task with the same context and
   * id.
   */
  private class LoadAccDetailTask extends AsyncTask<Void, Void, Void>
  {
    private ProgressDialog mDialog;
    /**
     * Set when the user backs out of the progress dialog. The background loop keeps running, but
     * onPostExecute then skips every UI change.
     */
    private boolean cancel = false;
    private Context mContext;
    private String accId;
    private List<BasicNameValuePair> http_params;
    /**
     * Counts load attempts. object stays null until one attempt returns non-null.
     */
    private int mRetry = 0;
    private CarAccessory object;

    public LoadAccDetailTask(Context context, String accId)
    {
      this.mContext = context;
      this.accId = accId;
      // The parameters are built in the constructor on the UI thread, before execute, by appending
      // the accId pair to the common API parameters.
      http_params = APIUtils.setupAPIParams(mContext);
      http_params.add(new BasicNameValuePair("accId", accId));
    }

    @Override
    protected void onPreExecute()
    {
      mDialog = new ProgressDialog(MyCarActivity.this);
      mDialog.setTitle(MyCarActivity.this.getResources().getString(R.string.loadingTitle));
      mDialog.setMessage(MyCarActivity.this.getResources().getString(R.string.loadingContent));
      mDialog.setCanceledOnTouchOutside(false);
      // Back can cancel the dialog but a touch outside cannot, so the only way out before the load
      // ends goes through the cancel listener below.
      mDialog.setCancelable(true);
      mDialog.show();
      mDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        public void onCancel(DialogInterface dialog)
        {
          // Clears the inherited mLoading flag at once, before the background loop ends. The
          // AsyncTask itself is not cancelled.
          mLoading = false;
          cancel = true;
        }
      });
    }

    @Override
    protected Void doInBackground(Void... arg0)
    {
      // mLoading is raised from the worker thread here and cleared on the UI thread, in
      // onPostExecute or in the cancel listener.
      mLoading = true;

      while (object == null && mRetry < getResources().getInteger(R.integer.max_retry_number))
      {
        object = GsonObjectLoader.loadObject(CarAccessory.class, "GetCarAccDetail", http_params, isTest);
        mRetry++;
      }
      return null;
    }

    @Override
    protected void onPostExecute(Void result)
    {
      mLoading = false;
      mDialog.dismiss();
      // A cancelled load is dropped entirely, even when data arrived.
      if (!cancel)
      {
        // Success means a non-null result with any status other than error. The failure branch
        // separates a null result, which offers a retry, from an error status, which only shows a
        // toast.
        if (object != null && !object.getStatus().equals("error"))
        {
          Button btn_buy = (Button) mAccDetailInfo.findViewById(R.id.btn_acc_buy);
          // The buy handler captures this task's object. A later detail load replaces the
          // listener, so pressing buy always sends the id of the accessory shown last.
          btn_buy.setOnClickListener(new View.OnClickListener()
          {
            @Override
            public void onClick(View view)
            {
              // The buy request runs on a new plain thread rather than an AsyncTask and reports
              // back through handler.
              new Thread(new BuyRequestSender(MyCarActivity.this, object.getId())).start();
            }
          });
          TextView tv_title = (TextView) mAccDetailInfo.findViewById(R.id.acc_detail_title);
          tv_title.setText(object.getTitle());

          TextView tv_content = (TextView) mAccDetailInfo.findViewById(R.id.acc_detail_content);

          // The intro is parsed as HTML, so its tags become styled text instead of being shown
          // literally.
          tv_content.setText(Html.fromHtml(object.getIntro()));

          ImageView iv_image = (ImageView) mAccDetailInfo.findViewById(R.id.acc_detail_view_thumb_img);

          loader.DisplayImage(object.getImage(), MyCarActivity.this, iv_image);
          // replace object on this activity
          addViewAndDisplay(mAccDetailInfo, 2);

        }
        else
        {
          if (object == null)
          {
            setupNoDataDialog();
          }
          else if (object.getStatus().equals("error"))
          {
            PopupDialog.displayServerErrorToast(mContext);
          }
        }
      }
    }

    /**
     * Shows a full-screen translucent dialog with the network error text. The left button retries,
     * the middle one only closes the dialog, and the right one is hidden. setCancelable(false)
     * means back does not close it, so one of the two buttons must be pressed.
     */
    private void setupNoDataDialog()
    {
      Dialog dialog = new Dialog(MyCarActivity.this, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
      dialog.setContentView(R.layout.exit_warning_dialog_layout);
      dialog.setCancelable(false);
      TextView tv = (TextView) dialog.findViewById(R.id.exit_warning_dialog_body_txt);
      tv.setText(R.string.network_error);

      CustomButton retryButton = (CustomButton) dialog.findViewById(R.id.exit_warning_dialog_left_btn);
      retryButton.setText(R.string.ecofootprint_upload_retry);
      retryButton.setOnClickListener(new View.OnClickListener()
      {
        public void onClick(View v)
        {
          // Starts the retry before dismissing the dialog. The new task shows its own progress
          // dialog.
          new LoadAccDetailTask(mContext, accId).execute();
          dialog.dismiss();
        }
      });

      CustomButton cancelButton = (CustomButton) dialog.findViewById(R.id.exit_warning_dialog_middle_btn);
      cancelButton.setText(R.string.btnConfirm);
      cancelButton.setOnClickListener(new View.OnClickListener()
      {
        public void onClick(View v)
        {
          dialog.dismiss();
        }
      });

      CustomButton postponeButton = (CustomButton) dialog.findViewById(R.id.exit_warning_dialog_right_btn);
      postponeButton.setVisibility(View.GONE);

      dialog.show();
    }
  }

  /**
   * Sends a BuyCarAcc request for one accessory on a worker thread and shows the outcome as a
   * toast. The toast is posted through handler because it is UI work.
   */
  private class BuyRequestSender implements Runnable
  {
    private Context mContext;
    private List<BasicNameValuePair> http_params;

    public BuyRequestSender(Context mContext, String accId)
    {
      this.mContext = mContext;
      // Built with the no-argument setupAPIParams overload, unlike every other request here, which
      // passes a Context.
      http_params = APIUtils.setupAPIParams();
      http_params.add(new BasicNameValuePair("accId", accId));
    }

    @Override
    public void run()
    {
      // A single attempt with no retry loop. The result must have status exactly success to count,
      // whereas the loads elsewhere only reject error.
      final BasicInstance result = GsonObjectLoader.loadObject(BasicInstance.class, "BuyCarAcc", http_params, isTest);
      if (result != null && result.getStatus().equals("success"))
      {
        handler.post(new Runnable()
        {
          @Override
          public void run()
          {
            PopupDialog.createCustomToast(mContext, getString(R.string.mycarAccessory), getString(R.string.mycarAcc_ItemBuy_Success));
          }
        });
      }
      else
      {
        // result is final so both posted runnables can read it. A null result gives the network
        // error toast, and any status other than success gives the server error toast.
        handler.post(new Runnable()
        {
          @Override
          public void run()
          {
            if (result == null)
              PopupDialog.displayNetworkErrorToast(mContext);
            else if (!result.getStatus().equals("success"))
              PopupDialog.displayServerErrorToast(mContext);
          }

        });
      }
    }
  }
  
  //-----------------------------------------------------------
  private class LoadMyBabySitterTask extends AsyncTask<Void, Void, MyNanny>
  {
    /**
     * Loads the contact data with GetMyNanny behind a cancelable progress dialog, retrying up to
     * max_retry_number times, and on success wires and fills the contact page. carNanny and mRetry
     * live on the task, so each retry from the no-data dialog starts from zero in a new instance.
     */
    private MyNanny carNanny = null;
    private ProgressDialog mDialog;
    private boolean cancel = false;
    private int mRetry = 0;

    @Override
    protected void onPreExecute()
    {
      // display progress dialog
      mDialog = new ProgressDialog(MyCarActivity.this);
      mDialog.setTitle(MyCarActivity.this.getResources().getString(R.string.loadingTitle));
      mDialog.setMessage(MyCarActivity.this.getResources().getString(R.string.loadingContent));
      mDialog.setCanceledOnTouchOutside(false);
      mDialog.setCancelable(true);
      mDialog.show();
      mDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        public void onCancel(DialogInterface dialog)
        {
          mLoading = false;
          cancel = true;
        }
      });
    }

    @Override
    protected MyNanny doInBackground(Void... params)
    {
      // As in the other tasks, mLoading is raised from the worker thread.
      mLoading = true;
      // parameter for http
      List<BasicNameValuePair> http_params = APIUtils.setupAPIParams(MyCarActivity.this);
      while (carNanny == null && mRetry < getResources().getInteger(R.integer.max_retry_number))
      {
        // load data
        carNanny = GsonObjectLoader.loadObject(MyNanny.class, "GetMyNanny", http_params);
        mRetry++;
      }
      return carNanny;
    }

    @Override
    protected void onPostExecute(MyNanny result)
    {
      mLoading = false;
      mDialog.dismiss();

      // The checks run in order: a cancelled load is ignored, a null means every attempt failed,
      // and only after that is getStatus called, so it is never called on null.
      if (!cancel)
      {
        if (result == null)
        {
          setupNoDataDialog();
        }
        else if (result.getStatus().equals("error"))
        {
          PopupDialog.displayServerErrorToast(MyCarActivity.this);
        }
        else
        {
          // Both calls read the same result. A later successful retry runs both again, replacing
          // the listeners and the text.
          setUpMyBabySitter(result);
          setMyBabySitterData(result);
        }
      }
    }
    
    /**
     * Same retry dialog as in LoadAccDetailTask, except that the retry starts a fresh
     * LoadMyBabySitterTask.
     */
    private void setupNoDataDialog()
    {
      Dialog dialog = new Dialog(MyCarActivity.this, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
      dialog.setContentView(R.layout.exit_warning_dialog_layout);
      dialog.setCancelable(false);
      TextView tv = (TextView) dialog.findViewById(R.id.exit_warning_dialog_body_txt);
      tv.setText(R.string.network_error);
      // Retry button
      CustomButton retryButton = (CustomButton) dialog.findViewById(R.id.exit_warning_dialog_left_btn);
      retryButton.setText(R.string.ecofootprint_upload_retry);
      retryButton.setOnClickListener(new View.OnClickListener()
      {
        public void onClick(View v)
        {
          // reload the nanny data
          new LoadMyBabySitterTask().execute();
          dialog.dismiss();
        }
      });
      // Cancel button
      CustomButton cancelButton = (CustomButton) dialog.findViewById(R.id.exit_warning_dialog_middle_btn);
      cancelButton.setText(R.string.btnConfirm);
      cancelButton.setOnClickListener(new View.OnClickListener() 
      {
        public void onClick(View v)
        {
          dialog.dismiss();
        }
      });
      // Postpone button
      CustomButton postponeButton = (CustomButton) dialog.findViewById(R.id.exit_warning_dialog_right_btn);
      postponeButton.setVisibility(View.GONE);

      dialog.show();
    }
  }
  
  //set car info
    private class SetCarInfoTask extends AsyncTask<Void, Void, CarInfo>
    {
      /**
       * Background form of setUpCarInfo: GetCarInfo with the common parameters, retried up to
       * max_retry_number times behind a cancelable progress dialog, then bound through
       * setCarInfoData. Unlike setUpCarInfo it does not reset the labels first and relies on the
       * empty labels set in onCreate.
       */
      private CarInfo carInfo = null;
      private ProgressDialog mDialog;
      private boolean cancel = false;
      private int mRetry = 0;

      @Override
      protected void onPreExecute()
      {
        // display progress dialog
        mDialog = new ProgressDialog(MyCarActivity.this);
        mDialog.setTitle(MyCarActivity.this.getResources().getString(R.string.loadingTitle));
        mDialog.setMessage(MyCarActivity.this.getResources().getString(R.string.loadingContent));
        mDialog.setCanceledOnTouchOutside(false);
        mDialog.setCancelable(true);
        mDialog.show();
        mDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
          public void onCancel(DialogInterface dialog)
          {
            mLoading = false;
            cancel = true;
          }
        });
      }

      @Override
      protected CarInfo doInBackground(Void... params)
      {
        mLoading = true;
        // parameter for http
        List<BasicNameValuePair> http_params = APIUtils.setupAPIParams(MyCarActivity.this);
        // retry as most maximum times
        while (carInfo == null && mRetry < getResources().getInteger(R.integer.max_retry_number))
        {
          // load data
          carInfo = GsonObjectLoader.loadObject(CarInfo.class, "GetCarInfo", http_params, false);
          mRetry++;
        }
        return carInfo;
      }

      @Override
      protected void onPostExecute(CarInfo result)
      {
        mLoading = false;
        mDialog.dismiss();

        // A null result offers the retry dialog, an error status shows a toast, and anything else
        // is bound to the basic-data page.
        if (!cancel)
        {
          if (result == null)
          {
            setupNoDataDialog();
          }
          else if (result.getStatus().equals("error"))
          {
            PopupDialog.displayServerErrorToast(MyCarActivity.this);
          }
          else
          {
            setCarInfoData(result);
          }
        }
      }
      
      /**
       * Retry starts a new SetCarInfoTask. The middle button only closes the dialog and leaves the
       * empty labels from onCreate.
       */
      private void setupNoDataDialog()
      {
        Dialog dialog = new Dialog(MyCarActivity.this, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        dialog.setContentView(R.layout.exit_warning_dialog_layout);
        dialog.setCancelable(false);
        TextView tv = (TextView) dialog.findViewById(R.id.exit_warning_dialog_body_txt);
        tv.setText(R.string.network_error);
        // Retry button
        CustomButton retryButton = (CustomButton) dialog.findViewById(R.id.exit_warning_dialog_left_btn);
        retryButton.setText(R.string.ecofootprint_upload_retry);
        retryButton.setOnClickListener(new View.OnClickListener()
        {
          public void onClick(View v)
          {
            // reload the car info
            new SetCarInfoTask().execute();
            dialog.dismiss();
          }
        });
        // Cancel button
        CustomButton cancelButton = (CustomButton) dialog.findViewById(R.id.exit_warning_dialog_middle_btn);
        cancelButton.setText(R.string.btnConfirm);
        cancelButton.setOnClickListener(new View.OnClickListener() 
        {
          public void onClick(View v)
          {
            dialog.dismiss();
          }
        });
        // Postpone button
        CustomButton postponeButton = (CustomButton) dialog.findViewById(R.id.exit_warning_dialog_right_btn);
        postponeButton.setVisibility(View.GONE);

        dialog.show();
      }
    }
    
    /**
     * Fetches the user's cars with GetMyCars, sending the account type as accType, under the same
     * retry limit. It shows no dialog and gives no error feedback; its only effect is on the
     * car-list button.
     */
    private class LoadCarListTask extends AsyncTask<Void, Void, Void>
    {
      private MyCars object;
      private int mRetry = 0;

      @Override
      protected Void doInBackground(Void... params)
      {
        UserInfo mUserInfo = UserInfo.getUser(MyCarActivity.this);
        List<BasicNameValuePair> http_params = APIUtils.setupAPIParams(MyCarActivity.this);
        // The account type comes from the same UserInfo.getUser call that the car-list button uses
        // when it builds CarListAdapter.
        http_params.add(new BasicNameValuePair("accType", mUserInfo.getType()));
        while (object == null && mRetry < getResources().getInteger(R.integer.max_retry_number))
        {
          object = GsonObjectLoader.loadObject(MyCars.class, "GetMyCars", http_params, false);

          mRetry++;
        }
        return null;
      }

      @Override
      protected void onPostExecute(Void result)
      {
        // The car-list button is hidden when the server reported an error, or when exactly one car
        // came back. So it stays visible for several cars, or when every attempt returned null.
        if (object != null && (object.getStatus().equals("error") || object.getCars().size() ==1))
        {
          // The size is compared with exactly 1, so an empty list keeps the button visible as
          // well. getCars must be non-null whenever the status is not error.
          Button btn_car_list = (Button) mVBasicData.findViewById(R.id.btn_car_list);
          btn_car_list.setVisibility(View.GONE);
        }
       
      }
    }
    
    /**
     * Loads accessory detail with GetCarAccDetail keyed by carId instead of accId, in a single
     * attempt. On success it fills the same detail view as LoadAccDetailTask, plus the
     * car_type_content field, and shows it on page 2. It uses the inherited mProgressDialog rather
     * than its own, shown in onPreExecute and dismissed at the end of onPostExecute.
     */
    private class LoadCarInfoTask extends AsyncTask<Void, Void, Void>
    {
      private Context mContext;
      private List<BasicNameValuePair> http_params;
      private CarAccessory object;

      public LoadCarInfoTask(Context context, String carId)
      {
        this.mContext = context;
        http_params = APIUtils.setupAPIParams(mContext);
        http_params.add(new BasicNameValuePair("carId", carId));
      }

      @Override
      protected void onPreExecute()
      {
        mProgressDialog.show();
      }

      @Override
      protected Void doInBackground(Void... arg0)
      {
        
        // One attempt only: a null result goes straight to the network error toast.
        object = GsonObjectLoader.loadObject(CarAccessory.class, "GetCarAccDetail", http_params, isTest);
        return null;
      }

      @Override
      protected void onPostExecute(Void result)
      {
        if (object != null && !object.getStatus().equals("error"))
        {
          Button btn_buy = (Button) mAccDetailInfo.findViewById(R.id.btn_acc_buy);
          btn_buy.setOnClickListener(new View.OnClickListener()
          {
            @Override
            public void onClick(View view)
            {
              new Thread(new BuyRequestSender(MyCarActivity.this, object.getId())).start();
            }
          });
          TextView tv_title = (TextView) mAccDetailInfo.findViewById(R.id.acc_detail_title);
          tv_title.setText(object.getTitle());

          TextView tv_content = (TextView) mAccDetailInfo.findViewById(R.id.acc_detail_content);

          tv_content.setText(Html.fromHtml(object.getIntro()));
          
          TextView tv_type = (TextView) mAccDetailInfo.findViewById(R.id.car_type_content);

          // The car type is parsed as HTML, like the intro text.
          tv_type.setText(Html.fromHtml(object.getCarType()));

          ImageView iv_image = (ImageView) mAccDetailInfo.findViewById(R.id.acc_detail_view_thumb_img);

          loader.DisplayImage(object.getImage(), MyCarActivity.this, iv_image);
          // replace object on this activity
          addViewAndDisplay(mAccDetailInfo, 2);

        }
        else
        {
          if (object == null)
          {
            PopupDialog.displayNetworkErrorToast(mContext);
          }
          else if (object.getStatus().equals("error"))
          {
            PopupDialog.displayServerErrorToast(mContext);
          }
        }
        // Dismissed after the branches, so the dialog closes alike on success, on a null result
        // and on an error status.
        mProgressDialog.dismiss();
      }
    }
  
}
