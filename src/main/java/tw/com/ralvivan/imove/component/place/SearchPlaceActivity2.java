/*
 * Lets the user find points of interest around them or around a chosen place, by keyword or by
 * region and category, and shows the results as a list panel and as markers on a Google map.
 * onCreate and onNewIntent read intent extras to start a category search, a keyword search, a
 * place detail or a nearby search, and otherwise build a default panel of category rows and two
 * search buttons. Each load runs in an AsyncTask or a worker thread that retries a loader up to
 * the max_retry_number resource, then on the UI thread fills the list and map, pushes a window
 * title and stores the next page number for a load-more row. The field mClassify records which
 * kind of search is shown, and LoadItemsTask branches on it to fetch the next page. The shared
 * mLoading flag is set while a load runs, and click handlers check it so they wait until the load
 * ends.
 */
package tw.com.ralvivan.imove.component.place;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.maps.GeoPoint;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import org.apache.http.message.BasicNameValuePair;

import tw.com.ralvivan.imove.IMoveApplication;
import tw.com.ralvivan.imove.R;
import tw.com.ralvivan.imove.common.APIUtils;
import tw.com.ralvivan.imove.common.GsonObjectLoader;
import tw.com.ralvivan.imove.common.IconUtils;
import tw.com.ralvivan.imove.common.SystemLocation;
import tw.com.ralvivan.imove.component.DefaultLayoutWithMapActivity;
import tw.com.ralvivan.imove.model.AllCategories;
import tw.com.ralvivan.imove.model.AllCounties;
import tw.com.ralvivan.imove.model.AllTownsByCounty;
import tw.com.ralvivan.imove.model.KeywordCorrection;
import tw.com.ralvivan.imove.model.NameWithCategory;
import tw.com.ralvivan.imove.model.NearPoi;
import tw.com.ralvivan.imove.model.OpenFindPois;
import tw.com.ralvivan.imove.model.Pois;
import tw.com.ralvivan.imove.model.SubCategories;
import tw.com.ralvivan.imove.utils.lazyloading.ImageLoader;
import tw.com.ralvivan.imove.widget.CustomAutoCompleteView;
import tw.com.ralvivan.imove.widget.CustomButton;
import tw.com.ralvivan.imove.widget.GenericListDialogAdapter;
import tw.com.ralvivan.imove.widget.PopupDialog;

/**
 * Extends the shared map layout activity and listens for marker taps, so that a tapped marker
 * selects and opens its matching row in the list panel.
 */
public class SearchPlaceActivity2 extends DefaultLayoutWithMapActivity 
        implements GoogleMap.OnMarkerClickListener {
    
    /**
     * Becomes true once a non-empty set of suggestions is attached to the keyword box; it then
     * blocks further suggestion requests until the box is emptied.
     */
    private boolean isAutoCompleteDone;
    
    /**
     * Keyword box inside the keyword dialog; it is replaced each time the dialog is rebuilt, and
     * LoadAutoCompleteTask attaches its suggestions to whichever box is current.
     */
    private CustomAutoCompleteView mKeywordAutoCompleteText;
    /**
     * Adapter holding the latest suggestions; a new one is made for every non-empty result rather
     * than refilling the old one.
     */
    private ArrayAdapter<String> mAutoCompleteAdapter;
    /**
     * Built lazily by displayKeywordDialog and set back to null after a search or a close, so the
     * next open rebuilds it and prefills the latest keyword.
     */
    private Dialog mSceneryKeyWordSearchDialog;
    /**
     * Built once and afterwards only shown and dismissed, so the county, town, category and
     * sub-category picks stay on its buttons between opens.
     */
    private Dialog mSceneryCategorySearchDialog;
    
    /**
     * Current search keyword; when null, the keyword dialog falls back to the last keyword saved
     * in the activity's preferences under the key keyword.
     */
    private String mKeyword = null;
    /**
     * County, town, main and sub category filters picked in the category dialog or passed by
     * intent; each one that is non-null becomes a request parameter of the classification search,
     * and a null one is left out.
     */
    private String mCountyId = null;
    private String mTownId = null;
    private String mMainCategoryId = null;
    private String mSubCategoryId = null;
    /**
     * Category of the nearby list in the left panel, sent as categoryId by the nearby-by-category
     * request of LoadCategoryItemTask and of LoadItemsTask when mClassify is 0.
     */
    private String mCategoryId = null;
    /**
     * Which search the screen shows: 0 nearby list by category, 1 keyword results, 2 region and
     * category results, 3 places near a chosen location, 4 category search from an intent, 5
     * keyword search from an intent. LoadItemsTask reads it to pick the request and the list to
     * refill.
     */
    private int mClassify = 0;
    
    /**
     * Cached category list reused by the left category panel, the category dialog and the intent
     * category search; it stays null until a load returns a result.
     */
    private AllCategories mAllCategories;
    /**
     * Towns of the chosen county, cached until a different county is picked; the sub-category list
     * below is cached the same way per main category.
     */
    private AllTownsByCounty mAllTowns;
    private SubCategories mSubCategories;
    /**
     * Name of the chosen category, shown on the back-to-category button and in the window title of
     * the nearby list.
     */
    private String mCategoryTitle;
    
    // boolean for displaying
    private boolean RESET_MAP = false;
    
    // variables for list
    private int mCategoryNextPageNo = 1;
    /**
     * Pages of region and category results joined in order; a new search from the dialog resets it
     * to null with page 1, and each load-more page is appended.
     */
    private Pois mCategoryPois;
    /**
     * Keyword results from every loaded page in order; each fresh keyword search sets it to null
     * before filling it again.
     */
    private List<NearPoi> mKeywordPois;
    /**
     * Record number at which the next keyword page starts, set to the returned start record plus
     * mKeywordReturnNo; a page beginning at record 1 makes it 21, and the next page then makes it
     * 41.
     */
    private int mKeywordNextPageNo = 1;
    /**
     * Results asked for per keyword page; the same value is the step between the start records of
     * consecutive pages.
     */
    private final int mKeywordReturnNo = 20;
    
    // loading dialog
    private ProgressDialog keywordDialog;
    /**
     * Progress dialogs held in fields rather than inside their tasks, so that onDestroy can
     * dismiss any still showing when the activity ends during a load.
     */
    private ProgressDialog allDialog;
    private ProgressDialog categoryDialog;
    
    // separate Specialtitle
    private String mSpecialMainTitle;
    /**
     * The two parts of the window title for region and category results; county or town picks set
     * the main part, main or sub category picks set the sub part.
     */
    private String mSpecialSubTitle;
    
    // some additional title or keyWord
    private String mSpecialKeywordTitle;
    /**
     * Place name used in the title of the nearby-location list; it comes from the sceneryTitle
     * intent extra or from the shown place detail.
     */
    String additionalTitle;
    
    // variable for up refreshing
    private boolean isClickMore = false;
    /**
     * isClickMore marks that the running load appends a page, so no new window title is pushed;
     * isClickNearMore stops the nearby-location list from pushing its title again after its first
     * page.
     */
    private boolean isClickNearMore = false;
    
    // some view
    private View mMapDefaultPanel;
    /**
     * Scroll view whose first child holds the rows of the current poi list; resetPoiBackground,
     * scrollPoiList and onMarkerClick all index into that child.
     */
    private ScrollView mPoiScroll;
    /**
     * Container that setupListPoi clears and fills; it points to the default left list or, during
     * a nearby-location search, to the single list panel.
     */
    private LinearLayout mOuterLayout;
    
    // variable for other activity
    private GeoPoint mSceneryLocation;
    
    /**
     * Handles an intent sent to this already running activity, starting the same category or
     * keyword search that onCreate would start for it.
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The speed indicator of the shared map layout is hidden on this screen, here and again in
        // onCreate.
        speed_img_iv = (ImageView) mMapViewLayout.findViewById(R.id.speed_img_iv);
        speed_img_iv.setVisibility(View.INVISIBLE);
        
        // A category search arrives with main and sub category ids; a sub id of "0" means no sub
        // category, so it becomes null and is left out of the request.
        IS_FROM_IMOVECSC_SEARCH_CATEGROY = intent.getBooleanExtra("fromImoveCscSearchCategory", false);
        if(IS_FROM_IMOVECSC_SEARCH_CATEGROY){
            // A place detail view still attached would cover the new results, so it is removed
            // from its parent first.
            if(mSceneryDetailViewLayout!=null)
                ((ViewGroup)mSceneryDetailViewLayout.getParent()).removeView(mSceneryDetailViewLayout);
            mMainCategoryId = intent.getStringExtra("mMainCategoryId");
            mSubCategoryId = intent.getStringExtra("mSubCategoryId");
            if("0".equals(mSubCategoryId)){
                mSubCategoryId = null;
            }
            CSCSearchByCategory();
            // The flag is cleared once the search has started so it applies to this one intent
            // only; the keyword flag below is handled the same way.
            IS_FROM_IMOVECSC_SEARCH_CATEGROY = false;
        }
        IS_FROM_IMOVECSC_SEARCH_KEYWORD = intent.getBooleanExtra("fromImoveCscSearchKeyWord", false);
        if(IS_FROM_IMOVECSC_SEARCH_KEYWORD){
            if(mSceneryDetailViewLayout!=null)
                ((ViewGroup)mSceneryDetailViewLayout.getParent()).removeView(mSceneryDetailViewLayout);
            // The keyword search needs a fresh current position, because its request URL carries
            // the user's longitude and latitude.
            mCurrentPosition = SystemLocation.getInstance(this).getLocation();
            mKeyword = intent.getStringExtra("mKeyword");
            new GetCSCKeywordCorrectionTask().execute();
            IS_FROM_IMOVECSC_SEARCH_KEYWORD = false;
        }
    }

    
    /**
     * Builds the screen in order: title and menu, the right menu handler, the map, the default
     * panel and the back-to-category button, then applies any search, place id or collection point
     * passed in the intent.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // set custom controller
        speed_img_iv = (ImageView) mMapViewLayout.findViewById(R.id.speed_img_iv);
        speed_img_iv.setVisibility(View.INVISIBLE);
        
        
        // inflate menu and set the window title
        setRightMenuNum(1);
        
        // One string serves as window title and first menu button text, and it is pushed as the
        // bottom of the title stack, which back presses never pop.
        String strTmp = this.getString(R.string.infoAroundMe);
        setWindowTitle(strTmp);
        mButtonMenuFirst.setText(strTmp);
        mButtonMenuFirst.setTextOn(strTmp);
        mButtonMenuFirst.setTextOff(strTmp);
        firstWindowTitle = new Stack<String>();
        firstWindowTitle.push(strTmp);
                
        // handler
        initHandler();
        
        // check some parameters which is passed from somewhere
        IS_FROM_IMOVECSC_SEARCH_CATEGROY = this.getIntent().getBooleanExtra("fromImoveCscSearchCategory", false);
        // The category and keyword searches start here, before the map is set up; their results
        // are delivered on the UI thread after onCreate returns, by which time the map and panels
        // exist.
        if(IS_FROM_IMOVECSC_SEARCH_CATEGROY){
            
            mMainCategoryId = getIntent().getStringExtra("mMainCategoryId");
            mSubCategoryId = getIntent().getStringExtra("mSubCategoryId");
            
            if("0".equals(mSubCategoryId)){
                mSubCategoryId = null;
            }
            CSCSearchByCategory();
            IS_FROM_IMOVECSC_SEARCH_CATEGROY = false;
        }
        
        IS_FROM_IMOVECSC_SEARCH_KEYWORD = this.getIntent().getBooleanExtra("fromImoveCscSearchKeyWord", false);
        if(IS_FROM_IMOVECSC_SEARCH_KEYWORD){
            
            mCurrentPosition = SystemLocation.getInstance(this).getLocation();
            mKeyword = getIntent().getStringExtra("mKeyword");
            new GetCSCKeywordCorrectionTask().execute();
            IS_FROM_IMOVECSC_SEARCH_KEYWORD = false;
        }
        
        // A pid extra asks for that place's detail to be opened once the map and default panel are
        // built.
        String pid = this.getIntent().getStringExtra("pid");
        if(pid!=null)
            IS_FROM_MESSAGE = true;
        // setup map   
        setupMapView(0);
        // Marker taps are routed to onMarkerClick, which selects the matching row of the list
        // panel.
        mMapView.setOnMarkerClickListener(this);
        
        // setup default map panel
        setupDefaultMap();
        
        // setup back to category
        resetPoiBackToCategory();
        
        // for other activity access
        if(IS_FROM_MESSAGE){
           // The detail is opened only after the map and default panel exist, and the flag is
           // cleared so later flows do not treat the screen as opened for a place.
           setupSceneryDetailInformation(pid, 0, false);
           IS_FROM_MESSAGE = false;
        }
               
        // some variables for resetting view
        mMapDefaultPanel = mLeftmenu_layout.getChildAt(0);
        
        int[] collection;
        String title;
        // The collect extra holds a latitude at index 0 and a longitude at index 1, in
        // micro-degrees as GeoPoint takes them; it switches the screen to places near that point,
        // titled with the sceneryTitle extra.
        collection = getIntent().getIntArrayExtra("collect");
        title = getIntent().getStringExtra("sceneryTitle");
        if(collection!=null){
            setupCollectionMap(collection[0], collection[1]);
            additionalTitle = title;
        }
        
    }
    
    
    /**
     * Dismisses any progress dialog still showing from the all-category, intent keyword or intent
     * category loads, so none is left attached to a finished activity window.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        
        Log.i("test", "----------------------SearchPlaceActivity2 ===onDestroy");
        if(allDialog!=null)
            allDialog.dismiss();
        if(keywordDialog!=null)
            keywordDialog.dismiss();
        if(categoryDialog!=null)
            categoryDialog.dismiss();
    }

    /**
     * Resolves the title of the selected main category and loads its places,
     * fetching all categories first when they are not loaded yet.
     */
    private void CSCSearchByCategory() {
            // The Handler is created on the calling UI thread, so the callback that the worker
            // thread posts runs there and may touch views.
            final Handler handler = new Handler();
            final Runnable callback = new Runnable() {
                @Override
                public void run() {
                    mLoading = false;
                    // A null result after every retry counts as a network failure and an error
                    // status as a server failure; only a good result starts the place search.
                    if (mAllCategories == null) {
                        PopupDialog.displayNetworkErrorToast(SearchPlaceActivity2.this);
                    } else if (!mAllCategories.getStatus().equals("error")) {
                        mCategoryId = mMainCategoryId;
                        for (int index = 0; index < mAllCategories.getCategories().size(); index++) {
                            // The title comes from every category whose id the main id ends with,
                            // the last match winning; for example main id "12" matches a category
                            // "2" as well as "12".
                            if (mCategoryId.endsWith(mAllCategories.getCategories().get(index).getId())) {
                                mCategoryTitle = mAllCategories.getCategories().get(index).getName();
                            }
                        }
                        new LoadCSCSearchCategoryPlaceTask().execute();

                    } else {
                        PopupDialog.displayServerErrorToast(SearchPlaceActivity2.this);
                    }
                }
            };
            
            // With categories already cached, the title is resolved and the search started at
            // once, with no thread.
            if (mAllCategories != null && mAllCategories.getCategories().size() > 0) {
                mCategoryId = mMainCategoryId;
                for (int index = 0; index < mAllCategories.getCategories().size(); index++) {
                    if (mCategoryId.endsWith(mAllCategories.getCategories().get(index).getId())) {
                        mCategoryTitle = mAllCategories.getCategories().get(index).getName();
                    }
                }
                new LoadCSCSearchCategoryPlaceTask().execute();
            } else {
    
                Thread thread = new Thread() {
    
                    @Override
                    public void run() {
                        // mLoading is set on the worker thread and cleared in the callback, so
                        // clicks that check it wait for this load to end.
                        mLoading = true;
                        int mRetry = 0;
                        List<BasicNameValuePair> params = APIUtils.setupAPIParams(SearchPlaceActivity2.this);
                        // Loads until a non-null result or max_retry_number attempts; a null
                        // result from the loader counts as a failed attempt.
                        while (mAllCategories == null
                                && mRetry < SearchPlaceActivity2.this.getResources().getInteger(R.integer.max_retry_number)) {
                            mAllCategories = GsonObjectLoader.loadObject(AllCategories.class, "GetAllCategories", params);
                            mRetry++;
                        }
                        // Posting the callback, instead of calling it, moves the result handling
                        // onto the UI thread.
                        handler.post(callback);
                    }
                };
    
                thread.start();
            }
    
        }
    
    /**
     * Sets up the default map panel, its search buttons and the category list.
     */
    private void setupDefaultMap() {
        // Clears what the map shows before the default panel and its buttons are put back.
        clearOverlays();
        
        // add default map panel
        addDefaultMapPanel();

        // load default map button
        CustomButton keyword_btn = (CustomButton) mMapViewLayout.findViewById(R.id.map_keyword_search_btn);
        // Both search buttons are made visible here, because setupSearchMap hides them during a
        // nearby-location search.
        keyword_btn.setVisibility(View.VISIBLE);
        keyword_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                
                // Opening a search dialog starts a fresh search, not a load more, so the coming
                // result pushes its own window title.
                isClickMore = false;
                // The keyword dialog is reused only while it is still held; after a search or a
                // close it is null and gets rebuilt.
                if (mSceneryKeyWordSearchDialog == null) {
                    displayKeywordDialog();
                } else {
                    mSceneryKeyWordSearchDialog.show();
                }
            }
        });

        CustomButton category_btn = (CustomButton) mMapViewLayout.findViewById(R.id.map_category_search_btn);
        category_btn.setVisibility(View.VISIBLE);
        category_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isClickMore = false;
                displayCategoryDialog();
            }
        });
        
        // set traffic category list
        setupTrafficCategoryList(mTrafficListCategory);

        // The category rows are built from the cached categories, or from LoadAllCategoryTask once
        // it has fetched them.
        if (mAllCategories != null) {
            setupCategory();
        } else {
            new LoadAllCategoryTask().execute();
        }

    }

    /**
     * Displays a dialog for selecting keyword.
     */
    private void displayKeywordDialog() {
        // A fullscreen translucent dialog without a title bar, so the map stays visible behind it.
        mSceneryKeyWordSearchDialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        mSceneryKeyWordSearchDialog.setContentView(R.layout.keyword_search_dialog_layout);
        mSceneryKeyWordSearchDialog.setCancelable(true);
        mKeywordAutoCompleteText = (CustomAutoCompleteView) mSceneryKeyWordSearchDialog.findViewById(R.id.keyword_search_dialog_content_txt);
        // The platform treats a threshold below one as one, so suggestions can drop down from the
        // first typed character.
        mKeywordAutoCompleteText.setThreshold(0);
        // The Enter key is consumed and only hides the soft keyboard; it does not start a search,
        // which needs the search button.
        mKeywordAutoCompleteText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean z = false;
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    z = true;
                    InputMethodManager mgr = (InputMethodManager) SearchPlaceActivity2.this.getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
                    mgr.hideSoftInputFromWindow(mKeywordAutoCompleteText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }
                return z;
            }
        });

        // Prefills the box with the current keyword, else the last keyword saved in preferences,
        // else empty text.
        if (mKeyword == null) {
            mKeyword = getPreferences(MODE_PRIVATE).getString("keyword", null);
            if (mKeyword == null) {
                mKeywordAutoCompleteText.setText("");
            } else {
                mKeywordAutoCompleteText.setText(mKeyword);
            }
        } else {
            mKeywordAutoCompleteText.setText(mKeyword);
        }
        
        final InputMethodManager manager = (InputMethodManager) this.getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
        mKeywordAutoCompleteText.addTextChangedListener(new TextWatcher(){

            @Override
            public void afterTextChanged(Editable s) {
                Log.d("seachScreen", "afterTextChanged: " + s.toString());
                // Only logs when the input method is no longer active; no other action follows.
                if(!manager.isActive() ){
                    Log.d("inputManager", "close");
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                Log.d("seachScreen", "beforeTextChanged: " + s.toString());
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                Log.d("seachScreen", "onTextChanged:" + s.toString());
                // Emptying the box clears isAutoCompleteDone, so suggestions load again for the
                // next text typed.
                if(s.toString().equals("")){
                    isAutoCompleteDone=false;
                    Log.d("seachScreen", "afterTextChanged, String is empty");
                }
                else if(!isAutoCompleteDone && !mLoading){                 
                        new LoadAutoCompleteTask(s.toString()).execute();                 
                    }
            }
        });
        
        CustomButton search_btn = (CustomButton) mSceneryKeyWordSearchDialog.findViewById(R.id.keyword_search_dialog_search_btn);
        search_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignored while another load runs; an empty box shows an error toast instead of
                // searching.
                if (!mLoading) {
                    Log.i("keyword", mKeywordAutoCompleteText.getText().toString());
                    if (mKeywordAutoCompleteText.getText().toString().equals("")) {
                        PopupDialog.createCustomToast(SearchPlaceActivity2.this, getResources().getString(R.string.error),
                                getResources().getString(R.string.keyword_empty));
                    } else {
                        // mClassify 1 makes later load-more pages use keyword paging in
                        // LoadItemsTask and setupSearchResultLayout.
                        mKeyword = mKeywordAutoCompleteText.getText().toString();
                        mClassify = 1;
                        new GetKeywordCorrectionTask().execute();
                        // The dialog is dropped after a search, so the next open rebuilds it and
                        // prefills the keyword just used.
                        mSceneryKeyWordSearchDialog.dismiss();
                        mSceneryKeyWordSearchDialog = null;
                    }
                }
            }
        });
        final Button close = (Button) mSceneryKeyWordSearchDialog.findViewById(R.id.keyword_search_dialog_close_btn);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing also drops the dialog, so typed text not searched is lost and the next
                // open prefills mKeyword again.
                mSceneryKeyWordSearchDialog.dismiss();
                mSceneryKeyWordSearchDialog = null;
            }
        });
        mSceneryKeyWordSearchDialog.show();
    }
    /**
     * Displays a dialog for selecting categories.
     */
    private void displayCategoryDialog() {
        // Reuses the built dialog so earlier picks stay on its buttons and in the filter fields.
        if (mSceneryCategorySearchDialog != null) {
            mSceneryCategorySearchDialog.show();
        } else {
            mSceneryCategorySearchDialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
            mSceneryCategorySearchDialog.setContentView(R.layout.category_search_dialog_layout);
            mSceneryCategorySearchDialog.setCancelable(true);
            // The town button depends on the county pick and the sub button on the main category
            // pick; picking a different county or main category clears the dependent choice.
            final ToggleButton mCategoryCountyButton = (ToggleButton) mSceneryCategorySearchDialog.findViewById(R.id.place_category_state_btn);
            final ToggleButton mCategoryTownButton = (ToggleButton) mSceneryCategorySearchDialog.findViewById(R.id.place_category_county_btn);
            final ToggleButton mCategorySceneryButton = (ToggleButton) mSceneryCategorySearchDialog.findViewById(R.id.place_category_view_btn);
            final ToggleButton mCategorySubButton = (ToggleButton) mSceneryCategorySearchDialog.findViewById(R.id.place_category_sub_btn);
            final Button mCategorySearchButton = (Button) mSceneryCategorySearchDialog.findViewById(R.id.place_category_search_btn);

            // Loads counties on first use, caching them in mCounties, then lets the user pick one
            // from a list dialog.
            mCategoryCountyButton.setOnClickListener(new View.OnClickListener() {

                // Each listener keeps its own progress dialog, cancel flag and retry count, kept
                // between clicks.
                private ProgressDialog mDialog;
                private boolean cancel = false;
                private int mRetry = 0;

                @Override
                public void onClick(View v) {
                    if (!mLoading) {

                        // A cached result with an error status is dropped here, so this click
                        // fetches counties again.
                        if (mCounties != null && !mCounties.getStatus().equals("error")) {
                            setupList();
                        } else {
                            mCounties = null;
                            mDialog = new ProgressDialog(SearchPlaceActivity2.this);
                            mDialog.setTitle(getResources().getString(R.string.loadingTitle));
                            mDialog.setMessage(getResources().getString(R.string.loadingContent));
                            mDialog.setCanceledOnTouchOutside(false);
                            mDialog.setCancelable(true);
                            mDialog.show();
                            // Cancelling the progress dialog clears mLoading and marks the load so
                            // its result is ignored; the worker thread still runs to its end.
                            mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    mLoading = false;
                                    cancel = true;
                                }
                            });

                            // Created on the UI thread so the callback posted from the worker
                            // thread runs there.
                            final Handler handler = new Handler();
                            final Runnable callback = new Runnable() {
                                @Override
                                public void run() {
                                    mLoading = false;
                                    mDialog.dismiss();
                                    if (!cancel) {
                                        if (mCounties == null) {
                                            PopupDialog.displayNetworkErrorToast(SearchPlaceActivity2.this);
                                        } else if (mCounties.getStatus().equals("error")) {
                                            PopupDialog.displayServerErrorToast(SearchPlaceActivity2.this);
                                        } else {
                                            setupList();
                                        }
                                    }
                                }
                            };

                            Thread thread = new Thread() {
                                @Override
                                public void run() {
                                    mLoading = true;
                                    List<BasicNameValuePair> params = APIUtils.setupAPIParams(SearchPlaceActivity2.this);
                                    mRetry = 0;
                                    // Loads until a non-null result or max_retry_number attempts,
                                    // the same pattern as every other load here.
                                    while (mCounties == null
                                            && mRetry < SearchPlaceActivity2.this.getResources().getInteger(R.integer.max_retry_number)) {
                                        mCounties = GsonObjectLoader.loadObject(AllCounties.class, "GetAllCounties", params);
                                        mRetry++;
                                    }
                                    handler.post(callback);
                                }
                            };

                            thread.start();
                        }
                    }
                }

                // Builds parallel id and name arrays, so a tapped list position gives the same
                // county's id and name.
                private void setupList() {
                    final String[] ids = new String[mCounties.getCounties().size()];
                    final String[] names = new String[mCounties.getCounties().size()];
                    for (int i = 0; i < mCounties.getCounties().size(); i++) {
                        ids[i] = mCounties.getCounties().get(i).getId();
                        names[i] = mCounties.getCounties().get(i).getName();
                    }
                    final Dialog dialog = PopupDialog.createGenericListDialog(SearchPlaceActivity2.this, getResources().getString(R.string.category_city));
                    dialog.show();
                    final ListView listview = (ListView) dialog.findViewById(R.id.generic_list);
                    listview.setAdapter(new GenericListDialogAdapter(SearchPlaceActivity2.this, ids, names));
                    listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                        @Override
                        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                            // Picking another county drops the chosen town and the cached town
                            // list, since towns are loaded per county, and resets the town button
                            // text.
                            if (mCountyId != null && mCountyId != ids[position]) {
                                mTownId = null;
                                mAllTowns = null;
                                String default_string = getString(R.string.category_county);
                                mCategoryTownButton.setText(default_string);
                                mCategoryTownButton.setTextOn(default_string);
                                mCategoryTownButton.setTextOff(default_string);
                            }

                            // The county name becomes the main part of the results title.
                            mSpecialMainTitle = names[position];
                            mCountyId = ids[position];
                            mCategoryCountyButton.setText(names[position]);
                            mCategoryCountyButton.setTextOn(names[position]);
                            mCategoryCountyButton.setTextOff(names[position]);
                            // Towns can be chosen only once a county is set, so the town button is
                            // enabled here.
                            mCategoryTownButton.setEnabled(true);
                            dialog.dismiss();
                        }
                    });
                }
            });
            // Loads the towns of the chosen county on first use, caching them in mAllTowns, then
            // lets the user pick one.
            mCategoryTownButton.setOnClickListener(new View.OnClickListener() {

                private ProgressDialog mDialog;
                private boolean cancel = false;
                private int mRetry = 0;

                @Override
                public void onClick(View v) {
                    if (!mLoading) {

                        // mAllTowns is kept until a different county is picked, so the same list
                        // reopens without a request.
                        if (mAllTowns != null) {
                            setupList();
                        } else {
                            mDialog = new ProgressDialog(SearchPlaceActivity2.this);
                            mDialog.setTitle(getResources().getString(R.string.loadingTitle));
                            mDialog.setMessage(getResources().getString(R.string.loadingContent));
                            mDialog.setCanceledOnTouchOutside(false);
                            mDialog.setCancelable(true);
                            mDialog.show();
                            mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    mLoading = false;
                                    cancel = true;
                                }
                            });

                            final Handler handler = new Handler();
                            final Runnable callback = new Runnable() {
                                @Override
                                public void run() {
                                    mLoading = false;
                                    mDialog.dismiss();
                                    if (!cancel) {
                                        if (mAllTowns == null) {
                                            PopupDialog.displayNetworkErrorToast(SearchPlaceActivity2.this);
                                        } else if (mAllTowns.getStatus().equals("error")) {
                                            PopupDialog.displayServerErrorToast(SearchPlaceActivity2.this);
                                        } else {
                                            setupList();
                                        }
                                    }
                                }
                            };

                            Thread thread = new Thread() {
                                @Override
                                public void run() {
                                    mLoading = true;
                                    List<BasicNameValuePair> params = APIUtils.setupAPIParams(SearchPlaceActivity2.this);
                                    // Towns are requested for the county picked before; the button
                                    // is enabled only after that pick.
                                    params.add(new BasicNameValuePair("countyId", mCountyId));
                                    mRetry = 0;
                                    while (mAllTowns == null
                                            && mRetry < SearchPlaceActivity2.this.getResources().getInteger(R.integer.max_retry_number)) {
                                        mAllTowns = GsonObjectLoader.loadObject(AllTownsByCounty.class, "GetAllTownsByCounty", params);
                                        mRetry++;
                                    }
                                    handler.post(callback);
                                }
                            };

                            thread.start();
                        }
                    }
                }

                private void setupList() {
                    final String[] ids = new String[mAllTowns.getTowns().size()];
                    final String[] names = new String[mAllTowns.getTowns().size()];
                    for (int i = 0; i < mAllTowns.getTowns().size(); i++) {
                        ids[i] = mAllTowns.getTowns().get(i).getId();
                        names[i] = mAllTowns.getTowns().get(i).getName();
                    }
                    final Dialog dialog = PopupDialog.createGenericListDialog(SearchPlaceActivity2.this, getResources().getString(R.string.category_county));
                    dialog.show();
                    final ListView listview = (ListView) dialog.findViewById(R.id.generic_list);
                    listview.setAdapter(new GenericListDialogAdapter(SearchPlaceActivity2.this, ids, names));
                    listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                            // A town name replaces the county name as the main part of the results
                            // title.
                            mSpecialMainTitle = names[position];
                            mTownId = ids[position];
                            mCategoryTownButton.setText(names[position]);
                            mCategoryTownButton.setTextOn(names[position]);
                            mCategoryTownButton.setTextOff(names[position]);
                            dialog.dismiss();
                        }
                    });
                }
            });
            // Loads all categories on first use, or again after an error result, then lets the
            // user pick the main category.
            mCategorySceneryButton.setOnClickListener(new View.OnClickListener() {

                private ProgressDialog mDialog;
                private boolean cancel = false;
                private int mRetry = 0;

                @Override
                public void onClick(View v) {
                    if (!mLoading) {

                        // An error result cached earlier is dropped, so this click fetches the
                        // categories again.
                        if (mAllCategories != null && !mAllCategories.getStatus().equals("error")) {
                            setupList();
                        } else {
                            mAllCategories = null;
                            mDialog = new ProgressDialog(SearchPlaceActivity2.this);
                            mDialog.setTitle(getResources().getString(R.string.loadingTitle));
                            mDialog.setMessage(getResources().getString(R.string.loadingContent));
                            mDialog.setCanceledOnTouchOutside(false);
                            mDialog.setCancelable(true);
                            mDialog.show();
                            mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    mLoading = false;
                                    cancel = true;
                                }
                            });

                            final Handler handler = new Handler();
                            final Runnable callback = new Runnable() {
                                @Override
                                public void run() {
                                    mLoading = false;
                                    mDialog.dismiss();
                                    if (!cancel) {
                                        if (mAllCategories == null) {
                                            PopupDialog.displayNetworkErrorToast(SearchPlaceActivity2.this);
                                        } else if (mAllCategories.getStatus().equals("error")) {
                                            PopupDialog.displayServerErrorToast(SearchPlaceActivity2.this);
                                        } else {
                                            setupList();
                                        }
                                    }
                                }
                            };

                            Thread thread = new Thread() {
                                @Override
                                public void run() {
                                    mLoading = true;
                                    List<BasicNameValuePair> params = APIUtils.setupAPIParams(SearchPlaceActivity2.this);
                                    mRetry = 0;
                                    while (mAllCategories == null
                                            && mRetry < SearchPlaceActivity2.this.getResources().getInteger(R.integer.max_retry_number)) {
                                        mAllCategories = GsonObjectLoader.loadObject(AllCategories.class, "GetAllCategories", params);
                                        mRetry++;
                                    }
                                    handler.post(callback);
                                }
                            };

                            thread.start();
                        }
                    }
                }

                // Builds parallel id and name arrays from the categories, so each position maps to
                // one category.
                private void setupList() {
                    final String[] ids = new String[mAllCategories.getCategories().size()];
                    final String[] names = new String[mAllCategories.getCategories().size()];
                    for (int i = 0; i < mAllCategories.getCategories().size(); i++) {
                        Log.w("test", mAllCategories.getCategories().get(i).getId() + "---2");
                        ids[i] = mAllCategories.getCategories().get(i).getId();
                        names[i] = mAllCategories.getCategories().get(i).getName();
                    }
                    final Dialog dialog = PopupDialog.createGenericListDialog(SearchPlaceActivity2.this, getResources().getString(R.string.category_scenery));
                    dialog.show();
                    final ListView listview = (ListView) dialog.findViewById(R.id.generic_list);
                    listview.setAdapter(new GenericListDialogAdapter(SearchPlaceActivity2.this, ids, names));
                    listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                            // Picking a different main category drops the sub category choice and
                            // its cached list, and resets the sub button text.
                            if (mMainCategoryId != null && !mMainCategoryId.equals(ids[position])) {
                                mSubCategoryId = null;
                                mSubCategories = null;
                                String defaultString = getResources().getString(R.string.category_sub_category);
                                mCategorySubButton.setText(defaultString);
                                mCategorySubButton.setTextOn(defaultString);
                                mCategorySubButton.setTextOff(defaultString);
                            }

                            // The main category name becomes the sub part of the results title.
                            mSpecialSubTitle = names[position];
                            mMainCategoryId = ids[position];
                            mCategorySceneryButton.setText(names[position]);
                            mCategorySceneryButton.setTextOn(names[position]);
                            mCategorySceneryButton.setTextOff(names[position]);
                            // Sub categories can be chosen only once a main category is set.
                            mCategorySubButton.setEnabled(true);
                            dialog.dismiss();
                        }
                    });
                }
            });
            // Loads the sub categories of the chosen main category on first use, caching them in
            // mSubCategories.
            mCategorySubButton.setOnClickListener(new View.OnClickListener() {

                private ProgressDialog mDialog;
                private boolean cancel = false;
                private int mRetry = 0;

                @Override
                public void onClick(View v) {
                    if (!mLoading) {

                        if (mSubCategories != null) {
                            setupList();
                        } else {
                            mDialog = new ProgressDialog(SearchPlaceActivity2.this);
                            mDialog.setTitle(getResources().getString(R.string.loadingTitle));
                            mDialog.setMessage(getResources().getString(R.string.loadingContent));
                            mDialog.setCanceledOnTouchOutside(false);
                            mDialog.setCancelable(true);
                            mDialog.show();
                            mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    mLoading = false;
                                    cancel = true;
                                }
                            });

                            final Handler handler = new Handler();
                            final Runnable callback = new Runnable() {
                                @Override
                                public void run() {
                                    mLoading = false;
                                    mDialog.dismiss();
                                    if (!cancel) {
                                        if (mSubCategories == null) {
                                            PopupDialog.displayNetworkErrorToast(SearchPlaceActivity2.this);
                                        } else if (mSubCategories.getStatus().equals("error")) {
                                            PopupDialog.displayServerErrorToast(SearchPlaceActivity2.this);
                                        } else {
                                            setupList();
                                        }
                                    }
                                }
                            };

                            Thread thread = new Thread() {
                                @Override
                                public void run() {
                                    mLoading = true;
                                    List<BasicNameValuePair> params = APIUtils.setupAPIParams(SearchPlaceActivity2.this);
                                    // Sub categories are requested for the main category picked
                                    // before.
                                    params.add(new BasicNameValuePair("categoryId", mMainCategoryId));
                                    mRetry = 0;
                                    while (mSubCategories == null
                                            && mRetry < SearchPlaceActivity2.this.getResources().getInteger(R.integer.max_retry_number)) {
                                        mSubCategories = GsonObjectLoader.loadObject(SubCategories.class, "GetSubCategories", params);
                                        mRetry++;
                                    }
                                    handler.post(callback);
                                }
                            };

                            thread.start();
                        }
                    }
                }

                private void setupList() {
                    final String[] ids = new String[mSubCategories.getSubCategories().size()];
                    final String[] names = new String[mSubCategories.getSubCategories().size()];
                    for (int i = 0; i < mSubCategories.getSubCategories().size(); i++) {
                        ids[i] = mSubCategories.getSubCategories().get(i).getId();
                        names[i] = mSubCategories.getSubCategories().get(i).getName();
                    }
                    final Dialog dialog = PopupDialog.createGenericListDialog(SearchPlaceActivity2.this, getResources().getString(R.string.category_sub_category));
                    dialog.show();
                    final ListView listview = (ListView) dialog.findViewById(R.id.generic_list);
                    listview.setAdapter(new GenericListDialogAdapter(SearchPlaceActivity2.this, ids, names));
                    listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                            // A sub category name replaces the main category name as the sub part
                            // of the results title.
                            mSpecialSubTitle = names[position];
                            mSubCategoryId = ids[position];
                            mCategorySubButton.setText(names[position]);
                            mCategorySubButton.setTextOn(names[position]);
                            mCategorySubButton.setTextOff(names[position]);
                            dialog.dismiss();
                        }
                    });
                }
            });
            // A main category is the only required pick; county, town and sub category are
            // optional filters.
            mCategorySearchButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!mLoading) {

                        if (mMainCategoryId == null) {
                            PopupDialog.createCustomToast(SearchPlaceActivity2.this, getResources().getString(R.string.error), getResources().getString(R.string.category_search_empty));
                        } else {
                            // Starts a new region and category search from page 1 with no earlier
                            // results, so LoadCategoryPlaceTask does not append to an old list,
                            // and mClassify 2 routes load more through classification paging.
                            mClassify = 2;
                            mCategoryPois = null;
                            mCategoryNextPageNo = 1;
                            new LoadCategoryPlaceTask().execute();
                            mSceneryCategorySearchDialog.dismiss();
                        }
                    }
                }
            });
            // Closing only hides the dialog, keeping it and its picks for the next open.
            Button close = (Button) mSceneryCategorySearchDialog.findViewById(R.id.category_search_dialog_close_btn);
            close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mSceneryCategorySearchDialog.dismiss();
                }
            });
            mSceneryCategorySearchDialog.show();
        }
    }
    
    /**
     * Fills the left panel with one row per cached category; tapping a row loads nearby places of
     * that category through LoadCategoryItemTask.
     */
    private void setupCategory() {
        mPoiListCategory.removeAllViews();
        final LinearLayout body = new LinearLayout(this);
        body.setOrientation(LinearLayout.VERTICAL);
        ScrollView scroll = new ScrollView(this);
        LayoutInflater mInflater = LayoutInflater.from(this);
        for (int i = 0; i < mAllCategories.getCategories().size(); i++) {
            final NameWithCategory item = mAllCategories.getCategories().get(i);
            RelativeLayout child;
            // A taller row layout is chosen when mScreenHeight is 1080 or more.
            if(mScreenHeight>=1080){
                child = (RelativeLayout) mInflater.inflate(R.layout.map_left_panel_list_item_1920, null);
            }else{
                child = (RelativeLayout) mInflater.inflate(R.layout.map_left_panel_list_item, null);
            }
            
            ImageView img = (ImageView) child.findViewById(R.id.map_left_panel_list_item_thumb);
            // The row icon is chosen from the category id.
            img.setBackgroundResource(IconUtils.getMenuTypeIcon(item.getId()));
            TextView txt = (TextView) child.findViewById(R.id.map_left_panel_list_item_txt);
            txt.setText(item.getName());

            body.addView(child);

            child.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Ignored while a load runs; the id and name are stored before the task starts
                    // because the task reads them.
                    if (!mLoading) {                        
                        mCategoryId = item.getId();
                        mCategoryTitle = item.getName();
                        new LoadCategoryItemTask().execute();
                        
                    }
                }
            });
        }
        scroll.addView(body);
        mPoiListCategory.addView(scroll);
    }
    
    
    
    /**
     * Fills the poi list panel with the given POIs and shows them on the map.
     * 
     * @param mPoiList
     */
    private void setupListPoi(final List<NearPoi> mPoiList) {
        // For a nearby-location list the title is pushed here with the shown place name.
        if(mClassify==3)
            pushWindowTitle(mSceneryDetailItem.getName()+" "+getString(R.string.homeSearch), mCurrentSelectIndex);
        // Replaces the whole list, so callers pass every loaded page, not just the newest one.
        mOuterLayout.removeAllViews();
        final LinearLayout body = new LinearLayout(this);
        body.setOrientation(LinearLayout.VERTICAL);
        mPoiScroll = new ScrollView(this);
        // The tag lets the back button find this scroll view again inside the default panel.
        mPoiScroll.setTag("PoiScroll");

        LayoutInflater mInflater = LayoutInflater.from(this);
        for (int i = 0; i < mPoiList.size(); i++) {
            final NearPoi item = mPoiList.get(i);
            final int position = i;
            RelativeLayout child;
            // A taller row layout is chosen when mScreenHeight is 1080 or more, as in
            // setupCategory.
            if(mScreenHeight>=1080){
                child = (RelativeLayout) mInflater.inflate(R.layout.map_left_panel_poi_list_item_1920, null);
            }else{
                child = (RelativeLayout) mInflater.inflate(R.layout.map_left_panel_poi_list_item, null);
            }

            ImageView img = (ImageView) child.findViewById(R.id.map_left_panel_poi_list_item_thumb);
            img.setBackgroundResource(IconUtils.getMenuTypeIcon(item.getCategoryId()));
            TextView distance = (TextView) child.findViewById(R.id.map_left_panel_poi_list_item_distance_txt);
            distance.setText(item.getDistance());
            TextView title = (TextView) child.findViewById(R.id.map_left_panel_poi_list_item_title_txt);
            title.setText(item.getName());

            child.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // mLoading stays true while the place dialog is open and is cleared by its
                    // close, go-to and cancel paths, so other rows and buttons wait.
                    if (!mLoading) {
                        mLoading = true;
                        resetPoiBackground();
                        ((RelativeLayout) v).setBackgroundResource(R.drawable.btn_left_panel_blue);                        
                        // The lat and lng strings hold micro-degree integers; dividing by 1E6
                        // gives degrees, for example 25033000 becomes 25.033.
                        int lat = Integer.parseInt(item.getLat());
                        int lng = Integer.parseInt(item.getLng());
                        
                        GeoPoint tg = new GeoPoint(lat, lng);
                        LatLng targetPoint = new LatLng(tg.getLatitudeE6() / 1E6, tg.getLongitudeE6() / 1E6);
                        mMapView.moveCamera(CameraUpdateFactory.newLatLng(targetPoint));
                        final NearPoi nearPoi = mPoiList.get(position);
                        final Dialog dialog = PopupDialog.createSceneryDialog(SearchPlaceActivity2.this, nearPoi);
                        dialog.show();
                        
                        final Button btnClose = (Button) dialog.findViewById(R.id.scenery_dialog_close_btn);
                        btnClose.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                                mLoading = false;
                            }
                        });    
                        final Button btnGoto = (Button) dialog.findViewById(R.id.scenery_dialog_btn);
                        btnGoto.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Opens the full detail of this place and then closes the dialog.
                                setupSceneryDetailInformation(nearPoi.getId(), 0, false);  
                                dialog.dismiss();
                                mLoading = false;
                            }
                        });
                        Button btnNavigation = (Button) dialog.findViewById(R.id.scenery_dialog_navigation_btn);
                        btnNavigation.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // When no activity matches the intent, the exception is caught and
                                // the button does nothing.
                                try {
                                    Intent intent = new Intent();
                                    intent.setClassName("com.caltazo.navi", "com.caltazo.navi.MainActivity");
                                    // Coordinates are sent divided by ten; for example a longitude
                                    // of 121500000 micro-degrees is sent as 12150000.
                                    int intLng = Integer.valueOf(nearPoi.getLng())/10;
                                    int intLat = Integer.valueOf(nearPoi.getLat())/10;
                                    // The extra is the name, longitude and latitude, each after a
                                    // "$_$" separator, for example "$_$Park$_$12150000$_$2503300".
                                    String strExtra = String.format("$_$%s$_$%d$_$%d", nearPoi.getName(), intLng, intLat);
                                    android.util.Log.i("NAV", strExtra);
                                    intent.putExtra("NAVI_CMD", strExtra);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(intent);                   
                                } catch (ActivityNotFoundException e) {
                                }
                            }
                        });
                        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                mLoading = false;
                            }
                        });
                    }
                }
            });
            // The row tag is its list position as text, which onMarkerClick compares with marker
            // snippets to find the row.
            child.setTag("" + position);
            body.addView(child);
        }

        // A load-more row is added unless the next page number is -1.
        if (mPoiNextPageNo != -1) {
            TextView more = new TextView(this);
            more.setBackgroundResource(R.drawable.btn_left_panel_bkg);
            more.setGravity(Gravity.CENTER);
            more.setTextColor(Color.WHITE);
            more.setTextSize(22);
            more.setText(getResources().getString(R.string.loadMore));
            more.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!mLoading) {
                        isClickMore = true;
                        // mClassify decides which request LoadItemsTask makes for the next page.
                        new LoadItemsTask().execute();
                    }
                }
            });
            body.addView(more);
        }
        mPoiScroll.addView(body);
        mOuterLayout.addView(mPoiScroll);
        
        // Markers are placed for the same list after its rows exist.
        loadPois(mPoiList);
    }
            
    /**
     * Switches to the single-list panel for places near mSceneryLocation, marks that point on the
     * map and loads the first page of nearby places; mSceneryLocation must be set before the call.
     */
    private void setupSearchMap() {       
        mClassify = 3;
        
        // reset the overlays
        addSingleLinearListMapPanel();
        // Redraws what the map shows once the single-list panel is in place.
        resetOverlays();
        // hide the search buttons
        CustomButton keyword_btn = (CustomButton) mMapViewLayout.findViewById(R.id.map_keyword_search_btn);
        // The search buttons are hidden during a nearby-location search; setupDefaultMap and the
        // back button show them again.
        keyword_btn.setVisibility(View.GONE);
        CustomButton category_btn = (CustomButton) mMapViewLayout.findViewById(R.id.map_category_search_btn);
        category_btn.setVisibility(View.GONE);

        // Later lists fill this single-list container instead of the default panel's list.
        LinearLayout list = (LinearLayout) mLeftmenu_layout.findViewById(R.id.left_panel_linear_single_list);
        mOuterLayout = list; 

        // GeoPoint holds micro-degrees, so dividing by 1E6 gives the degrees the map camera takes.
        LatLng targetPoint = new LatLng(mSceneryLocation.getLatitudeE6() / 1E6, mSceneryLocation.getLongitudeE6() / 1E6);
        mMapView.moveCamera(CameraUpdateFactory.newLatLng(targetPoint));
        MarkerOptions currentMarkerOpt = new MarkerOptions();
        currentMarkerOpt.position(targetPoint);
        currentMarkerOpt.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_map_scenery_location));
        mMapView.addMarker(currentMarkerOpt);
        displayView(0);
        // Lets the first menu button rebuild the default map and the back button restore it
        // afterwards.
        RESET_MAP = true;
        // With mClassify 3, LoadItemsTask requests nearby places by the lat and lng of
        // mSceneryLocation.
        new LoadItemsTask().execute();
    }

    
    /**
     * Shows places near a point given in micro-degrees, as passed by the collect intent extra.
     */
    private void setupCollectionMap(int lat, int lng){
        mSceneryLocation = new GeoPoint(lat, lng);   
        mClassify = 3;
        setupSearchMap();
    }
    
    /**
     * Sets every row of the current list, the load-more row included, back to the unselected
     * background.
     */
    @Override
	public void resetPoiBackground() {
		LinearLayout body = (LinearLayout) mPoiScroll.getChildAt(0);
		for (int i = 0; i < body.getChildCount(); i++) {
			body.getChildAt(i).setBackgroundResource(R.drawable.btn_left_panel_black);
		}
	}
    
    
    /**
     * Wires a place detail's near-info button to a nearby search around that place, starting from
     * page 1 with no earlier nearby results.
     */
    @Override
    public void setupDisplayNearInfoBtn(Button btn) {
        btn.setOnClickListener(new View.OnClickListener() {
              
            @Override
            public void onClick(View v) {
                removeAndAddMap(mCurrentSelectIndex);                
                // The detail's lat and lng strings are micro-degree integers, parsed as GeoPoint
                // takes them.
                mSceneryLocation = new GeoPoint (Integer.parseInt(mSceneryDetailItem.getLat()),Integer.parseInt(mSceneryDetailItem.getLng()));   
                mSceneryPoiNextPageNo = 1;
                mSceneryNearPois = null;
                mClassify = 3;
                IS_NEAR_INFO_DISABLE = true;
                setupSearchMap();
                // Cleared after the task starts but before its result arrives on the UI thread, so
                // its first page still pushes the nearby title.
                isClickNearMore=false;
            }
        });
        
    }
    
    /**
     * Builds a scrolling result list with thumbnail, name, address and distance for each place,
     * adds a load-more row when more pages exist, and passes it with the given index to
     * addViewAndDisplay.
     */
    private void setupSearchResultLayout(final int index, final List<NearPoi> poi_list, final int next_page_no) {
        final ScrollView scroll = new ScrollView(this);
        final LinearLayout body = new LinearLayout(this);
        ImageLoader imageLoader = ImageLoader.getInstance(this);

        scroll.setBackgroundResource(R.drawable.main_bg_left02_detail);
        body.setOrientation(LinearLayout.VERTICAL);
        LayoutInflater mInflater = LayoutInflater.from(this);

        for (int i = 0; i < poi_list.size(); i++) {
            final int position = i;
            final RelativeLayout child = (RelativeLayout) mInflater.inflate(R.layout.scenery_search_result_list_item, null);

            TextView title = (TextView) child.findViewById(R.id.item_label);
            // Names and addresses are parsed as HTML, so markup in the results shows as formatting
            // instead of as tags.
            title.setText(Html.fromHtml(poi_list.get(i).getName()));
            TextView address = (TextView) child.findViewById(R.id.item_address);
            address.setText(Html.fromHtml(poi_list.get(i).getAddr()));

            // Set the distance.
            if (mClassify == 1) {
                int distance = Integer.parseInt(poi_list.get(i).getOESDistance());
                Log.i("distnace", poi_list.get(i).getOESDistance());
                if (distance > 1000) {
                    float distance_float = Float.parseFloat(poi_list.get(i).getOESDistance()) / 1000;
                    ((TextView) child.findViewById(R.id.item_distance)).setText(String.format(
                            "%.2f%s", distance_float, getString(R.string.kilometer)));
                } else if (distance == 1000) {
                    ((TextView) child.findViewById(R.id.item_distance)).setText(1 + getString(R.string.kilometer));
                } else {
                    ((TextView) child.findViewById(R.id.item_distance)).setText(distance + getString(R.string.meter));
                }
            } else {
                ((TextView) child.findViewById(R.id.item_distance)).setText(poi_list.get(i).getDistance());

            }
            // Thumbnails are loaded through the shared image loader into each row.
            imageLoader.DisplayImage(poi_list.get(i).getImg(), this, (ImageView) child.findViewById(R.id.scenery_search_result_thumb_img));
            child.setBackgroundResource(R.drawable.message_separator);
            child.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!mLoading) {
                        mLoading = true;
                        // Only the tapped row keeps the highlighted background.
                        resetSearchResultListBackground(body);
                        child.setBackgroundResource(R.drawable.message_separator_on);
                        // Detail views opened from this list keep their near-info button enabled.
                        IS_NEAR_INFO_DISABLE = false;
                        setupSceneryDetailInformation(poi_list.get(position).getId(), index, false);
                        mLoading = false;
                    }
                }
            });
            body.addView(child);
        }
        // Keyword paging compares the next start record with the total match count: with 45
        // matches, after page one mKeywordNextPageNo is 21 and a load-more row shows, and after
        // page three it is 61 and none does.
        if (mClassify == 1) {
            if (mKeywordNextPageNo < next_page_no) {
                RelativeLayout load_more = (RelativeLayout) mInflater.inflate(R.layout.box_list_load_more_item, null);
                load_more.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!mLoading) {
                            isClickMore = true;
                            new LoadItemsTask().execute();
                        }
                    }
                });
                body.addView(load_more);
            }
        } else {
            // Other searches pass a next page number, and -1 means no load-more row.
            if (next_page_no != -1) {
                RelativeLayout load_more = (RelativeLayout) mInflater.inflate(R.layout.box_list_load_more_item, null);
                load_more.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!mLoading) {
                            isClickMore = true;
                            new LoadItemsTask().execute();
                        }
                    }
                });
                body.addView(load_more);
            }
        }

        // Runs after layout so row positions are known. When there are at least 20 rows it scrolls
        // to the first row of the newest page, for example row 20 of 40, and raises mPoiPageIndex;
        // otherwise it scrolls to the top.
        scroll.post(new Runnable() {   
            @Override
            public void run() {
                if (next_page_no != 0 && ((LinearLayout) scroll.getChildAt(0)).getChildCount() >=20) {
                    scroll.scrollTo(0, ((LinearLayout) scroll.getChildAt(0)).getChildAt(poi_list.size()-20).getTop());
                    mPoiPageIndex++;
                }
                else {
                    scroll.scrollTo(0, 0);
                }
                
            }
        });
        scroll.addView(body);
        
        // Only one result view is kept after the flipper's first child; an older one is removed
        // before the new one is added.
        if(mChildViewFlipper.getChildCount()>1)
            mChildViewFlipper.removeViewAt(1);
        addViewAndDisplay(scroll, index);
    }

    /**
     * Reset the background color of scenery detail informations item.
     */
    protected void resetSearchResultListBackground(LinearLayout body) {
        for (int i = 0; i < body.getChildCount(); i++) {
            body.getChildAt(i).setBackgroundResource(R.drawable.message_separator);
        }
    }
    
    /**
     * Creates rightMenuHandler, which receives the right menu and back button ids as message
     * codes.
     */
    private void initHandler() {
        rightMenuHandler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                // handle the right menu and back button actions
                switch (msg.what) {
                // The first menu button resets only while a nearby-location map shows and slot 0
                // is selected: it drops the nearby list, rebuilds the map and default panel and
                // restarts the title stack.
                case R.id.menu_first_btn:
                    if (RESET_MAP && mCurrentSelectIndex == 0) {
                        if (mChildViewFlipper.getChildCount() > 1) {
                            mChildViewFlipper.removeAllViews();
                            mNearPois = null;
                            mPoiNextPageNo = 1;
                            resetPoiMap();
                            setupMapView(0);
                            setupDefaultMap();
                            resetOverlays();
                            RESET_MAP = false;                                                                  
                            mCurrentSelectIndex = 0;
                            firstWindowTitle.clear();
                            pushWindowTitle(getString(R.string.infoAroundMe), 0);
                        }
                    }
                    break;
                // The other menu buttons only record which slot is selected.
                case R.id.menu_second_btn:
                    mCurrentSelectIndex = 1;
                    break;
                case R.id.menu_third_btn:
                    mCurrentSelectIndex = 2;
                    break;
                case R.id.menu_fourth_btn:
                    mCurrentSelectIndex = 3;
                    break;
                case R.id.btn_back:
                   
                    // Back from the nearby-location map puts the default panel and its list back,
                    // restores the search buttons and redraws the markers of the earlier nearby
                    // list.
                    if (mChildViewFlipper.getChildCount() != 0) {
                        if (mChildViewFlipper.getCurrentView().getTag() != null
                                && mChildViewFlipper.getCurrentView().getTag().equals("MapViewHolder")) {

                            insertMapBack();
                            resetOverlays();
                            RESET_MAP = false;                            
                            mClassify = 0;
                            // The scroll view is found again by its PoiScroll tag, so row lookups
                            // use the default list once more.
                            mPoiScroll = (ScrollView) mMapDefaultPanel.findViewWithTag("PoiScroll");
                            mLeftmenu_layout.addView(mMapDefaultPanel);
                            mOuterLayout = mListPoi;
                            IS_NEAR_INFO_DISABLE = false;
                            CustomButton keyword_btn = (CustomButton) mMapViewLayout.findViewById(R.id.map_keyword_search_btn);
                            keyword_btn.setVisibility(View.VISIBLE);
                            CustomButton category_btn = (CustomButton) mMapViewLayout.findViewById(R.id.map_category_search_btn);
                            category_btn.setVisibility(View.VISIBLE);
                            if (mNearPois != null) {
                                loadPois(mNearPois.getPois());
                            }
                        }
                      
                        // The title stack pops only above its bottom entry, so the base title
                        // always remains.
                        if (firstWindowTitle.size() > 1) {
                            firstWindowTitle.pop();
                            setWindowTitle(firstWindowTitle.peek());
                        }
                     }
                    break;
                }
            }

        };
                     
    }
          
    /**
     * The back-to-category button hides the place list and its empty notice, shows the category
     * rows again, drops the loaded nearby places and pops one title.
     */
    private void resetPoiBackToCategory() {
        mPoiBackToCategory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListPoi.setVisibility(View.GONE);
                mPoiBackToCategory.setVisibility(View.GONE);
                mPoiNoInfo.setVisibility(View.GONE);
                mPoiListCategory.setVisibility(View.VISIBLE);
                mNearPois = null;
                resetPoiMap();
                isClickMore=false;
                if(firstWindowTitle.size() > 1) {
                    firstWindowTitle.pop();
                    setWindowTitle(firstWindowTitle.peek());
                }
               
            }
        });
    }
    
    /**
     * Highlights the poi item at the index and scrolls it into view.
     */
    @Override
    public void scrollPoiList(final int index) {
        final LinearLayout body = (LinearLayout) mPoiScroll.getChildAt(0);
        resetPoiBackground();
        ((RelativeLayout) body.getChildAt(index)).setBackgroundResource(R.drawable.btn_left_panel_blue);
        // Posting waits for layout so getTop gives the row's final position.
        mPoiScroll.post(new Runnable() {
            @Override
            public void run() {
                mPoiScroll.scrollTo(0, body.getChildAt(index).getTop());
            }
        });
    }
    
    /**
     * Maps a tapped marker to its list row: a marker snippet equals a row tag, so that row is
     * clicked, which opens its place dialog, and scrolled into view. Returning false keeps the
     * map's default marker handling.
     */
    @Override
    public boolean onMarkerClick(Marker marker) {    
        // poiMap holds the object each marker was made for; only NearPoi markers map to rows.
        final Object np = poiMap.get(marker.getId());
        if(np instanceof NearPoi){
            final LinearLayout body = (LinearLayout) mPoiScroll.getChildAt(0);
            resetPoiBackground();
            int childcount = body.getChildCount();
            for (int i = 0; i < childcount; i++) {
                View v = body.getChildAt(i);
                String sni = marker.getSnippet();
                String tag = "" + v.getTag();
                if(sni.equals(tag)){
                    v.performClick();
                    scrollPoiList(i);
                }
            }
            return false;
        }
        else
            return false;
    }

    
    /**
     * Loads all categories behind a progress dialog and builds the left category rows; a null
     * result opens a retry dialog.
     */
    private class LoadAllCategoryTask extends AsyncTask<Void, Void, Void> {
        private boolean cancel = false;
        private int mRetry = 0;

        @Override
        protected void onPreExecute() {
            allDialog = new ProgressDialog(SearchPlaceActivity2.this);
            allDialog.setTitle(getResources().getString(R.string.loadingTitle));
            allDialog.setMessage(getResources().getString(R.string.loadingContent));
            allDialog.setCanceledOnTouchOutside(false);
            allDialog.setCancelable(true);
            allDialog.show();
            allDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    mLoading = false;
                    cancel = true;
                }
            });
        }

        @Override
        protected Void doInBackground(Void... param) {
            mLoading = true;
            List<BasicNameValuePair> params = APIUtils.setupAPIParams(SearchPlaceActivity2.this);
            // The loop runs only while mAllCategories is null, so categories loaded meanwhile
            // elsewhere skip the request.
            while (mAllCategories == null
                    && mRetry < SearchPlaceActivity2.this.getResources().getInteger(R.integer.max_retry_number)) {
                mAllCategories = GsonObjectLoader.loadObject(AllCategories.class, "GetAllCategories", params);
                mRetry++;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            mLoading = false;
            allDialog.dismiss();
            // After a cancel the result is ignored, though mAllCategories may already be set.
            if (!cancel) {
                if (mAllCategories == null) {
                    setupNoDataDialog();
                } else if (mAllCategories.getStatus().equals("error")) {
                    PopupDialog.displayServerErrorToast(SearchPlaceActivity2.this);
                } else {
                    setupCategory();
                }
            }
        }

        /**
         * The retry button starts a new task instead of rerunning this one, because an AsyncTask
         * can execute only once.
         */
        private void setupNoDataDialog() {
            final Dialog dialog = new Dialog(SearchPlaceActivity2.this, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
            dialog.setContentView(R.layout.exit_warning_dialog_layout);
            dialog.setCancelable(false);
            ((TextView) dialog.findViewById(R.id.exit_warning_dialog_body_txt)).setText(R.string.network_error);

            CustomButton retryButton = (CustomButton) dialog.findViewById(R.id.exit_warning_dialog_left_btn);
            retryButton.setText(R.string.ecofootprint_upload_retry);
            retryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new LoadAllCategoryTask().execute();
                    dialog.dismiss();
                }
            });

            CustomButton cancelButton = (CustomButton) dialog.findViewById(R.id.exit_warning_dialog_middle_btn);
            cancelButton.setText(R.string.btnConfirm);
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            ((CustomButton) dialog.findViewById(R.id.exit_warning_dialog_right_btn)).setVisibility(View.GONE);
            dialog.show();
        }
    }

    /**
     * Fetches one page of region and category results with the device location, joins it to
     * mCategoryPois and shows the result list.
     */
    private class LoadCategoryPlaceTask extends AsyncTask<Void, Void, Void> {
        private ProgressDialog mDialog;
        /**
         * Built when the task object is created, on the UI thread, holding the location
         * parameters; the filters are added in doInBackground.
         */
        private List<BasicNameValuePair> params = APIUtils.setupAPIParamsWithLocation(SearchPlaceActivity2.this);
        private Pois nearPois = null;
        private boolean cancel = false;
        private int mRetry = 0;

        @Override
        protected void onPreExecute() {
            mDialog = new ProgressDialog(SearchPlaceActivity2.this);
            mDialog.setTitle(getResources().getString(R.string.loadingTitle));
            mDialog.setMessage(getResources().getString(R.string.loadingContent));
            mDialog.setCanceledOnTouchOutside(false);
            mDialog.setCancelable(true);
            mDialog.show();
            mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    mLoading = false;
                    cancel = true;
                }
            });
        }

        @Override
        protected Void doInBackground(Void... voids) {
            if (mCountyId != null) {
                params.add(new BasicNameValuePair("countyId", mCountyId));
            }
            if (mTownId != null) {
                params.add(new BasicNameValuePair("townId", mTownId));
            }
            if (mMainCategoryId != null) {
                params.add(new BasicNameValuePair("categoryId", mMainCategoryId));
            }
            if (mSubCategoryId != null) {
                params.add(new BasicNameValuePair("subCategoryId", mSubCategoryId));
            }
            // Requests the page stored in mCategoryNextPageNo, which is 1 for a new search from
            // the dialog.
            params.add(new BasicNameValuePair("pageNo", Integer.toString(mCategoryNextPageNo)));
            while (nearPois == null
                    && mRetry < SearchPlaceActivity2.this.getResources().getInteger(R.integer.max_retry_number)) {
                nearPois = GsonObjectLoader.loadObject(Pois.class, "GetPOIByClassification", params);
                mRetry++;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            mLoading = false;
            mDialog.dismiss();
            if (!cancel) {
                if (nearPois == null) {
                	setupNoDataDialog();
                } else if (nearPois.getStatus().equals("error")) {
                    PopupDialog.displayServerErrorToast(SearchPlaceActivity2.this);
                } else if (nearPois.getPois().size() == 0) {
                    PopupDialog.createCustomToast(SearchPlaceActivity2.this, getString(R.string.complete), getString(R.string.noPoiData));
                } else {
                    if (mCategoryPois == null) {
                        mCategoryPois = nearPois;
                    } else {
                        mCategoryPois.getPois().addAll(nearPois.getPois());
                    }
                    // The returned next page number drives the load-more row.
                    mCategoryNextPageNo = nearPois.getNextPageNo();
                    setupSearchResultLayout(0, mCategoryPois.getPois(), mCategoryNextPageNo);
                    
                    // A title is pushed only for a new search, not a load more: both parts when a
                    // county or town was picked, else the sub part alone, else the plain result
                    // text.
                    if(!isClickMore){
                        if(mSpecialMainTitle==null){
                            if(mSpecialSubTitle==null)
                                pushWindowTitle(getString(R.string.search_result), 0);
                            else
                                pushWindowTitle(mSpecialSubTitle+" "+getString(R.string.search_result), 0);
                        }
                        else
                            pushWindowTitle(mSpecialMainTitle+","+mSpecialSubTitle+" "+getString(R.string.search_result), 0);
                    }
                }
            }
        }
        
        /**
         * Retry starts a new task with the same filters and page number.
         */
        private void setupNoDataDialog() {
            final Dialog dialog = new Dialog(SearchPlaceActivity2.this, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
            dialog.setContentView(R.layout.exit_warning_dialog_layout);
            dialog.setCancelable(false);
            ((TextView) dialog.findViewById(R.id.exit_warning_dialog_body_txt)).setText(R.string.network_error);

            CustomButton retryButton = (CustomButton) dialog.findViewById(R.id.exit_warning_dialog_left_btn);
            retryButton.setText(R.string.ecofootprint_upload_retry);
            retryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new LoadCategoryPlaceTask().execute();
                    dialog.dismiss();
                }
            });

            CustomButton cancelButton = (CustomButton) dialog.findViewById(R.id.exit_warning_dialog_middle_btn);
            cancelButton.setText(R.string.btnConfirm);
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            ((CustomButton) dialog.findViewById(R.id.exit_warning_dialog_right_btn)).setVisibility(View.GONE);
            dialog.show();
        }

    }

    /**
     * Runs the intent category search and shows its first page in the default left list, setting
     * mClassify 4 so load more continues with classification paging on mPoiNextPageNo.
     */
    private class LoadCSCSearchCategoryPlaceTask extends AsyncTask<Void, Void, Void> {
        private List<BasicNameValuePair> params = APIUtils.setupAPIParamsWithLocation(SearchPlaceActivity2.this);
        private Pois nearPois = null;
        private boolean cancel = false;
        private int mRetry = 0;

        @Override
        protected void onPreExecute() {
            // The progress dialog is held in the activity field so onDestroy can dismiss it.
            categoryDialog = new ProgressDialog(SearchPlaceActivity2.this);
            categoryDialog.setTitle(getResources().getString(R.string.loadingTitle));
            categoryDialog.setMessage(getResources().getString(R.string.loadingContent));
            categoryDialog.setCanceledOnTouchOutside(false);
            categoryDialog.setCancelable(true);
            categoryDialog.show();
            categoryDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    mLoading = false;
                    cancel = true;
                }
            });
        }

        @Override
        protected Void doInBackground(Void... voids) {
            if (mCountyId != null) {
                params.add(new BasicNameValuePair("countyId", mCountyId));
            }
            if (mTownId != null) {
                params.add(new BasicNameValuePair("townId", mTownId));
            }
            if (mMainCategoryId != null) {
                params.add(new BasicNameValuePair("categoryId", mMainCategoryId));
            }
            if (mSubCategoryId != null) {
                params.add(new BasicNameValuePair("subCategoryId", mSubCategoryId));
            }
            params.add(new BasicNameValuePair("pageNo", Integer.toString(mCategoryNextPageNo)));
            while (nearPois == null
                    && mRetry < SearchPlaceActivity2.this.getResources().getInteger(R.integer.max_retry_number)) {
                nearPois = GsonObjectLoader.loadObject(Pois.class, "GetPOIByClassification", params);
                mRetry++;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            mLoading = false;
            categoryDialog.dismiss();
            if (!cancel) {
                if (nearPois == null) {
                    Log.i("JsonStringLoader", "return value is null");
                	setupNoDataDialog();
                } else if (nearPois.getStatus().equals("error")) {
                    PopupDialog.displayServerErrorToast(SearchPlaceActivity2.this);
                } else {
                    // The back button text names the category, and the category rows are hidden
                    // while results show.
                    mPoiBackToCategory.setText(mCategoryTitle);
                    mPoiListCategory.setVisibility(View.GONE);
                    mPoiBackToCategory.setVisibility(View.VISIBLE);
                    // An empty result shows the no-info notice instead of the list.
                    if (nearPois.getPois().size() == 0) {
                        mListPoi.setVisibility(View.GONE);
                        mPoiNoInfo.setVisibility(View.VISIBLE);
                    } else {
                        mNearPois = nearPois;
                        mPoiNextPageNo = mNearPois.getNextPageNo();
                        mListPoi.setVisibility(View.VISIBLE);
                        mOuterLayout = mListPoi;
                        mClassify = 4;
                        // The list and markers are drawn before the title is pushed.
                        setupListPoi(mNearPois.getPois());                       
                        pushWindowTitle(mCategoryTitle+" "+getString(R.string.homeSearch),0);
                    }
                }
            }
        }
        private void setupNoDataDialog() {
            final Dialog dialog = new Dialog(SearchPlaceActivity2.this, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
            dialog.setContentView(R.layout.exit_warning_dialog_layout);
            dialog.setCancelable(false);
            ((TextView) dialog.findViewById(R.id.exit_warning_dialog_body_txt)).setText(R.string.network_error);

            CustomButton retryButton = (CustomButton) dialog.findViewById(R.id.exit_warning_dialog_left_btn);
            retryButton.setText(R.string.ecofootprint_upload_retry);
            retryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new LoadCSCSearchCategoryPlaceTask().execute();
                    dialog.dismiss();
                }
            });

            CustomButton cancelButton = (CustomButton) dialog.findViewById(R.id.exit_warning_dialog_middle_btn);
            cancelButton.setText(R.string.btnConfirm);
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            ((CustomButton) dialog.findViewById(R.id.exit_warning_dialog_right_btn)).setVisibility(View.GONE);
            dialog.show();
        }

    }

    /**
     * Loads the next page of whichever search mClassify names and redraws that search's list with
     * every page loaded so far.
     */
    private class LoadItemsTask extends AsyncTask<Void, Void, Void> {
        private ProgressDialog mDialog;
        private Pois nearPois;
        private OpenFindPois openFindPois;
        private boolean cancel = false;
        private int mRetry = 0;

        @Override
        protected void onPreExecute() {
            mDialog = new ProgressDialog(SearchPlaceActivity2.this);
            mDialog.setTitle(getResources().getString(R.string.loadingTitle));
            mDialog.setMessage(getResources().getString(R.string.loadingContent));
            mDialog.setCanceledOnTouchOutside(false);
            mDialog.setCancelable(true);
            mDialog.show();
            mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    mLoading = false;
                    cancel = true;
                }
            });
        }

        @Override
        protected Void doInBackground(Void... param) {
            mLoading = true;
            // Places near mSceneryLocation need no device location; every other kind of search
            // sends one.
            if (mClassify == 3) {
                List<BasicNameValuePair> params = APIUtils.setupAPIParams(SearchPlaceActivity2.this);
                params.add(new BasicNameValuePair("pageNo", Integer.toString(mSceneryPoiNextPageNo)));
                params.add(new BasicNameValuePair("lat", (mSceneryLocation.getLatitudeE6()) + ""));
                params.add(new BasicNameValuePair("lng", (mSceneryLocation.getLongitudeE6()) + ""));

                while (nearPois == null
                        && mRetry < SearchPlaceActivity2.this.getResources().getInteger(R.integer.max_retry_number)) {
                    nearPois = GsonObjectLoader.loadObject(Pois.class, "GetNearPOIs", params);
                    mRetry++;
                }
            }
            else {
                List<BasicNameValuePair> params = APIUtils.setupAPIParamsWithLocation(SearchPlaceActivity2.this); 
                if (!APIUtils.checkLocation(params)) {
                    // A missing location ends the task without a request; onPostExecute then
                    // closes the dialog and shows nothing.
                    cancel = true;
                    return null;
                }    
                // The nearby list by category pages on mPoiNextPageNo.
                if (mClassify == 0) {
                    params.add(new BasicNameValuePair("categoryId", mCategoryId));
                    params.add(new BasicNameValuePair("pageNo", Integer.toString(mPoiNextPageNo)));
                    while (nearPois == null
                            && mRetry < SearchPlaceActivity2.this.getResources().getInteger(R.integer.max_retry_number)) {
                        nearPois = GsonObjectLoader.loadObject(Pois.class, "GetNearPoiByCategory", params);
                        mRetry++;
                    }
                } else if (mClassify == 1) {
                    // The keyword page URL is built from the encoded keyword, the current
                    // longitude and latitude in degrees, the start record and the page size.
                    String open_find_poi_url = getString(R.string.openFindGetPoiServerUrl,
    						URLEncoder.encode(mKeyword),
                            Double.toString((double) mCurrentPosition.getLongitudeE6() / (double) 1E6),
                            Double.toString((double) mCurrentPosition.getLatitudeE6() / (double) 1E6), mKeywordNextPageNo, mKeywordReturnNo);
                    while (openFindPois == null
                            && mRetry < SearchPlaceActivity2.this.getResources().getInteger(R.integer.max_retry_number)) {
                        openFindPois = GsonObjectLoader.loadOpenFindObject(OpenFindPois.class, open_find_poi_url);
                        mRetry++;
                    }
                } else if (mClassify == 2) {
                    // Region and category paging sends each non-null filter and
                    // mCategoryNextPageNo.
                    if (mCountyId != null) {
                        params.add(new BasicNameValuePair("countyId", mCountyId));
                    }
                    if (mTownId != null) {
                        params.add(new BasicNameValuePair("townId", mTownId));
                    }
                    if (mMainCategoryId != null) {
                        params.add(new BasicNameValuePair("categoryId", mMainCategoryId));
                    }
                    if (mSubCategoryId != null) {
                        params.add(new BasicNameValuePair("subCategoryId", mSubCategoryId));
                    }
                    params.add(new BasicNameValuePair("pageNo", Integer.toString(mCategoryNextPageNo)));
                    while (nearPois == null
                            && mRetry < SearchPlaceActivity2.this.getResources().getInteger(R.integer.max_retry_number)) {
                        nearPois = GsonObjectLoader.loadObject(Pois.class, "GetPOIByClassification", params);
                        mRetry++;
                    }
                } else if (mClassify == 4) {
                    // The same filters as mClassify 2, but paging on mPoiNextPageNo for the left
                    // list.
                    if (mCountyId != null) {
                        params.add(new BasicNameValuePair("countyId", mCountyId));
                    }
                    if (mTownId != null) {
                        params.add(new BasicNameValuePair("townId", mTownId));
                    }
                    if (mMainCategoryId != null) {
                        params.add(new BasicNameValuePair("categoryId", mMainCategoryId));
                    }
                    if (mSubCategoryId != null) {
                        params.add(new BasicNameValuePair("subCategoryId", mSubCategoryId));
                    }
                    params.add(new BasicNameValuePair("pageNo", Integer.toString(mPoiNextPageNo)));
                    while (nearPois == null
                            && mRetry < SearchPlaceActivity2.this.getResources().getInteger(R.integer.max_retry_number)) {
                        nearPois = GsonObjectLoader.loadObject(Pois.class, "GetPOIByClassification", params);
                        mRetry++;
                    }
                } else if (mClassify == 5) {
                	// The same keyword request as mClassify 1, its result shown in the left poi
                	// list instead of the result panel.
                	Log.w("test", mKeyword+"-----mKeyword");
					String open_find_poi_url = getString(R.string.openFindGetPoiServerUrl,
							URLEncoder.encode(mKeyword),
							Double.toString((double) mCurrentPosition.getLongitudeE6() / (double) 1E6),
							Double.toString((double) mCurrentPosition.getLatitudeE6() / (double) 1E6), mKeywordNextPageNo, mKeywordReturnNo);
							while (openFindPois == null && mRetry < getResources().getInteger(R.integer.max_retry_number)) {
							openFindPois = GsonObjectLoader.loadOpenFindObject(OpenFindPois.class, open_find_poi_url);
							mRetry++;
                }
            }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            mLoading = false;
            mDialog.dismiss();
            if (!cancel) {
            	// A missing result counts as failure: keyword kinds 1 and 5 need the OpenFindPois
            	// result, the other kinds a Pois result or an OpenFindPois result.
            	if ((nearPois == null && mClassify != 1 && openFindPois == null) ||
            		(openFindPois == null && mClassify == 1) || 
                    (openFindPois == null && mClassify == 5)) {
                	setupNoDataDialog();
                } else if (nearPois != null && nearPois.getStatus().equals("error")) {
                    PopupDialog.displayServerErrorToast(SearchPlaceActivity2.this);
                } else {
                    // mPoiPageIndex is set two below the next page number, for example next page 3
                    // gives 1, and 0 when the next page is -1.
                    if (nearPois != null && !nearPois.getStatus().equals("error")) {
                        if(nearPois.getNextPageNo()!=-1)
                            mPoiPageIndex = nearPois.getNextPageNo()-2;
                        else
                            mPoiPageIndex = 0;
                    }
                    if (mClassify == 0) {
                        mPoiListCategory.setVisibility(View.GONE);
                        mPoiBackToCategory.setVisibility(View.VISIBLE);
                        // An empty page adds nothing but still updates the page number and
                        // redraws.
                        if (nearPois.getPois().size() != 0) {
                            if (mNearPois == null) {
                                mNearPois = nearPois;
                            } else {
                                mNearPois.getPois().addAll(nearPois.getPois());
                            }
                        }
                        mPoiNextPageNo = nearPois.getNextPageNo();
                        mOuterLayout.setVisibility(View.VISIBLE);
                        setupListPoi(mNearPois.getPois());
                        
                        pushWindowTitle(mCategoryTitle+" "+getString(R.string.homeSearch), 0);
                        if(!isClickMore)
                            pushWindowTitle(mCategoryTitle+" "+getString(R.string.homeSearch), 0);
                    } else if (mClassify == 3) {
                        // An empty first page still sets mSceneryNearPois so its list can be drawn
                        // empty.
                        if (nearPois.getPois().size() != 0) {
                            if (mSceneryNearPois == null) {
                                mSceneryNearPois = nearPois;
                            } else {
                                mSceneryNearPois.getPois().addAll(nearPois.getPois());
                            }
                        } else if (mSceneryNearPois == null) {
                            mSceneryNearPois = nearPois;
                        }
                        mSceneryPoiNextPageNo = nearPois.getNextPageNo();                      
                        mOuterLayout.setVisibility(View.VISIBLE);
                        setupListPoi(mSceneryNearPois.getPois());                                 
                        // The nearby title uses the shown place name, else the collection title,
                        // else empty text.
                        if(mSceneryDetailItem!=null)
                        	additionalTitle = mSceneryDetailItem.getName();
                        else{
                            if(additionalTitle==null)
                                additionalTitle = "";
                        }
                        
                        // The nearby title is pushed for the first page only.
                        if(!isClickNearMore){
                            pushWindowTitle(additionalTitle+" "+getString(R.string.homeSearch), 0);
                            isClickNearMore = true;
                        }
                        
                        
                    } else if (mClassify == 1) {
                        // An empty keyword page shows a no-data notice and keeps the earlier
                        // results.
                        if (openFindPois.getSearchResult().getRecList().getRec().size() == 0) {
                            PopupDialog.createCustomToast(SearchPlaceActivity2.this, getString(R.string.complete), getString(R.string.noPoiData));
                        } else {
                            if (mKeywordPois == null) {
                                mKeywordPois = openFindPois.getSearchResult().getRecList().getRec();
                            } else {
                                mKeywordPois.addAll(openFindPois.getSearchResult().getRecList().getRec());
                            }
                            // The keyword is saved only once it returns results, so the keyword
                            // dialog prefills the last keyword that found something.
                            SharedPreferences myPref = getPreferences(MODE_PRIVATE);
                            myPref.edit().putString("keyword", mKeyword).commit();
                            mKeywordNextPageNo = Integer.parseInt(openFindPois.getSearchResult().getBegRec()) + mKeywordReturnNo;
                            // The match count may carry thousands commas, removed before parsing:
                            // "1,234" becomes 1234.
                            setupSearchResultLayout(0, mKeywordPois, Integer.parseInt(openFindPois.getSearchResult().getMatchCount().replaceAll(",", "")));
                            if(!isClickMore)
                                pushWindowTitle(mSpecialKeywordTitle+" "+getString(R.string.search_result), 0);
                        }
                    } else if (mClassify == 2) {
                        if (nearPois.getPois().size() == 0) {
                            PopupDialog.createCustomToast(SearchPlaceActivity2.this, getString(R.string.complete), getString(R.string.noPoiData));
                        } else {
                            if (mCategoryPois == null) {
                                mCategoryPois = nearPois;
                            } else {
                                mCategoryPois.getPois().addAll(nearPois.getPois());
                            }
                            // The returned next page number drives the load-more row of the result
                            // list.
                            mCategoryNextPageNo = nearPois.getNextPageNo();
                            setupSearchResultLayout(0, mCategoryPois.getPois(), mCategoryNextPageNo);
                            if(!isClickMore)
                                pushWindowTitle(mSpecialMainTitle+","+mSpecialSubTitle+" "+ getString(R.string.search_result),0); 
                        }
                    } else if (mClassify == 4) {
                        mPoiListCategory.setVisibility(View.GONE);
                        mPoiBackToCategory.setVisibility(View.VISIBLE);
                        if (nearPois.getPois().size() != 0) {
                            if (mNearPois == null) {
                                mNearPois = nearPois;
                            } else {
                                mNearPois.getPois().addAll(nearPois.getPois());
                            }
                        }
                        mPoiNextPageNo = nearPois.getNextPageNo();
                        mOuterLayout.setVisibility(View.VISIBLE);
                        setupListPoi(mNearPois.getPois());
                        pushWindowTitle(mCategoryTitle+" "+getString(R.string.homeSearch), 0);
                    	if(!isClickMore)
                    		pushWindowTitle(mCategoryTitle+" "+getString(R.string.homeSearch), 0);
                    } else if (mClassify == 5) {
	                	// Each record is rewritten for the poi list: distance formatted as in the
	                	// result list, highlight tags removed from the name, and degrees turned
	                	// into micro-degree strings, for example "25.033" becomes "25033000".
	                	List<NearPoi> tempPoiList = openFindPois.getSearchResult().getRecList().getRec();
				    	for(NearPoi np : tempPoiList) {
							int distance = Integer.parseInt(np.getOESDistance());
							if (distance > 1000) {
								float distance_float = Float.parseFloat(np.getOESDistance()) / 1000;
								np.setDistance(String.format("%.2f%s", distance_float, getString(R.string.kilometer)));
							} else if (distance == 1000) {
								np.setDistance(1 + getString(R.string.kilometer));
							} else {
								np.setDistance(distance + getString(R.string.meter));
							}
					    	
					    	np.setName(np.getName().replaceAll("</Hili>", ""));
							np.setName(np.getName().replaceAll("<Hili>", ""));
		
							np.setLat(""+(int)(Double.parseDouble(np.getLat()) * 1E6));
							np.setLng(""+(int)(Double.parseDouble(np.getLng()) * 1E6));
					    }
			
					    // The empty check comes after the rewrite loop, which does nothing on an
					    // empty list.
					    if (openFindPois.getSearchResult().getRecList().getRec().size() == 0) {
							PopupDialog.createCustomToast(SearchPlaceActivity2.this, getString(R.string.complete), getString(R.string.noPoiData));
							return;
						} else {       
							if (mKeywordPois == null) {
								mKeywordPois = tempPoiList;
							} else {
								mKeywordPois.addAll(tempPoiList);
							}
							SharedPreferences myPref = getPreferences(MODE_PRIVATE);
							myPref.edit().putString("keyword", mKeyword).commit();
							mKeywordNextPageNo = Integer.parseInt(openFindPois.getSearchResult().getBegRec()) + mKeywordReturnNo;
							// The whole keyword list, earlier pages included, is redrawn in the
							// left panel.
							setupListPoi(mKeywordPois);
						    if(!isClickMore)
					           	pushWindowTitle(mSpecialKeywordTitle+" "+getString(R.string.search_result), 0);	
						   
					    }
					}
                }
            }
        }
        /**
         * Retry starts a new task, which reads the same mClassify and page numbers.
         */
        private void setupNoDataDialog() {
            final Dialog dialog = new Dialog(SearchPlaceActivity2.this, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
            dialog.setContentView(R.layout.exit_warning_dialog_layout);
            dialog.setCancelable(false);
            ((TextView) dialog.findViewById(R.id.exit_warning_dialog_body_txt)).setText(R.string.network_error);

            CustomButton retryButton = (CustomButton) dialog.findViewById(R.id.exit_warning_dialog_left_btn);
            retryButton.setText(R.string.ecofootprint_upload_retry);
            retryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new LoadItemsTask().execute();
                    dialog.dismiss();
                }
            });

            CustomButton cancelButton = (CustomButton) dialog.findViewById(R.id.exit_warning_dialog_middle_btn);
            cancelButton.setText(R.string.btnConfirm);
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            ((CustomButton) dialog.findViewById(R.id.exit_warning_dialog_right_btn)).setVisibility(View.GONE);
            dialog.show();
        }

    }

    /**
     * Fetches suggestions for one typed text and attaches them to the keyword box; it makes one
     * attempt, with no retry and no progress dialog.
     */
    private class LoadAutoCompleteTask extends AsyncTask<Void, Void, KeywordCorrection> {
        private String mWord = null;       
        
        public LoadAutoCompleteTask(String word) {
            mWord = word;
        }
        
        @Override
        protected KeywordCorrection doInBackground(Void... params) {    
            String suggestion_url = getString(R.string.openFindSuggestServerUrl, URLEncoder.encode(mWord));
            KeywordCorrection mCorrection = GsonObjectLoader.loadOpenFindObject(KeywordCorrection.class, suggestion_url);
            return mCorrection;
        }
        
        @Override
        protected void onPostExecute(KeywordCorrection result) {
            if (result != null) {
                String[] suggestions = new String[result.getKeyword().size()];
                for(int i=0;i<result.getKeyword().size();i++)
                    suggestions[i] = result.getKeyword().get(i).getText();
                
                // An empty suggestion list leaves isAutoCompleteDone false, so the next change
                // asks again.
                if(suggestions.length!=0){
                    mAutoCompleteAdapter = new ArrayAdapter<String>(SearchPlaceActivity2.this,
                            R.layout.list_item, suggestions);
                    mAutoCompleteAdapter.setNotifyOnChange(true);
                    // The adapter is attached to the current keyword box, the one built by the
                    // latest displayKeywordDialog call.
                    mKeywordAutoCompleteText.setAdapter(mAutoCompleteAdapter);
                    
                    mAutoCompleteAdapter.notifyDataSetChanged();
                    mKeywordAutoCompleteText.postInvalidate();  
                    isAutoCompleteDone = true;
                }                        
            }
        }
    }
    
    /**
     * Runs a new keyword search: fetches spelling suggestions and the first page of results
     * together, then either shows results at once or lets the user choose between the typed
     * keyword and a suggested one.
     */
    private class GetKeywordCorrectionTask extends AsyncTask<Void, Void, Void> {
        private ProgressDialog mDialog;
        private KeywordCorrection mKeywordCorrection;
        /**
         * The first suggestion whose count is above 10, or null when none is.
         */
        private String mSuggestKeyword = null;     
        private boolean cancel = false;
        private int mRetry = 0;
        private OpenFindPois mOpenFindPois;

        @Override
        protected void onPreExecute() {
            mDialog = new ProgressDialog(SearchPlaceActivity2.this);
            mDialog.setTitle(getResources().getString(R.string.loadingTitle));
            mDialog.setMessage(getResources().getString(R.string.loadingContent));
            mDialog.setCanceledOnTouchOutside(false);
            mDialog.setCancelable(true);
            mDialog.show();
            mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    mLoading = false;
                    cancel = true;
                }
            });
        }

        @Override
        protected Void doInBackground(Void... params) {
            mLoading = true;

            // Both URLs carry the encoded keyword; the results URL also carries the current
            // position in degrees, start record 1 and the page size.
            String correction_url = getString(R.string.openFindCorrectionServerUrl, URLEncoder.encode(mKeyword));
            String open_find_poi_url = getString(R.string.openFindGetPoiServerUrl,
                    URLEncoder.encode(mKeyword),
                    Double.toString((double) mCurrentPosition.getLongitudeE6() / (double) 1E6),
                    Double.toString((double) mCurrentPosition.getLatitudeE6() / (double) 1E6), 1, mKeywordReturnNo);

            Log.i("OpenFindUrl", correction_url);
            Log.i("OpenFindUrl", open_find_poi_url);

            // Both requests are repeated together while either one is missing, up to
            // max_retry_number attempts.
            while((mKeywordCorrection == null || mOpenFindPois == null) 
            		&& mRetry < getResources().getInteger(R.integer.max_retry_number)) {
            	mKeywordCorrection = GsonObjectLoader.loadOpenFindObject(KeywordCorrection.class, correction_url);
                mOpenFindPois = GsonObjectLoader.loadOpenFindObject(OpenFindPois.class, open_find_poi_url);
    			mRetry++;
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            mLoading = false;
            mDialog.dismiss();
            if (!cancel) {
            	if (mKeywordCorrection == null) {
                	Log.i("OpenFind", "Correction is null");
                }
                if (mOpenFindPois == null) {
                	Log.i("OpenFind", "OpenFindPois is null");
                }
                // A failure needs both no suggestions and no usable results; any other outcome
                // goes on to the choice dialog or the result list.
                if ((mKeywordCorrection == null) && (mOpenFindPois == null || mOpenFindPois.getMsg().equals("error"))) {
                    setupNoDataDialog();
                } else {                  
    				// Old keyword results are dropped, as this is a fresh search.
    				mKeywordPois = null;
    				if (mOpenFindPois != null) {
    					mKeywordNextPageNo = Integer.parseInt(mOpenFindPois.getSearchResult().getBegRec()) + mKeywordReturnNo;
    				}
    				final Dialog dialog = new Dialog(SearchPlaceActivity2.this, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
    				dialog.setContentView(R.layout.keyword_correction_dialog_layout);
    				dialog.setCancelable(true);
    				TextView title = (TextView) dialog.findViewById(R.id.keyword_correction_dialog_title_txt);
    				Button top_btn = (Button) dialog.findViewById(R.id.keyword_correction_dialog_top_btn);
    				Button bottom_btn = (Button) dialog.findViewById(R.id.keyword_correction_dialog_bottom_btn);
    				if (mKeywordCorrection != null) {	
    					// Picks the first suggestion whose count, commas removed, is above 10:
    					// "1,234" qualifies, "8" does not.
    					for (int i = 0; i < mKeywordCorrection.getKeyword().size(); i++) {
    						if (mKeywordCorrection.getKeyword().get(i).equals("")) {
    							continue;
    						} else {
    				    		if (Integer.parseInt(mKeywordCorrection.getKeyword().get(i).getNum().replaceAll(",", "")) > 10) {
    				    			mSuggestKeyword = mKeywordCorrection.getKeyword().get(i).getText();
    				    			break;
    				    		}
    						}
    					}
    				}
    				if (mSuggestKeyword != null && mKeywordCorrection.getKeyword().size() != 0) {
    					// With results for the typed keyword the user chooses: the top button
    					// searches the suggestion through LoadItemsTask from record 1, the bottom
    					// button shows the results already loaded.
    					if (mOpenFindPois != null && mOpenFindPois.getSearchResult().getRecList().getRec().size() != 0) {
    						title.setText(getString(R.string.keywordNotCorrect));
    						top_btn.setText(mSuggestKeyword);
		    				top_btn.setOnClickListener(new View.OnClickListener() {
		    					@Override
		    					public void onClick(View v) {
		    						mKeyword = mSuggestKeyword;
		    						mSpecialKeywordTitle = mKeyword;
		    						// Resetting to 1 makes LoadItemsTask fetch the suggestion's
		    						// first page.
		    						mKeywordNextPageNo = 1;
		    						new LoadItemsTask().execute();
		    						dialog.dismiss();
		    					}
		    				});
							bottom_btn.setText(mKeyword);
							bottom_btn.setOnClickListener(new View.OnClickListener() {
		    					@Override
		    					public void onClick(View v) {
		    						SharedPreferences myPref = getPreferences(MODE_PRIVATE);
		    						myPref.edit().putString("keyword", mKeyword).commit();
		    						mKeywordPois = mOpenFindPois.getSearchResult().getRecList().getRec();
		    						setupSearchResultLayout(0, mKeywordPois, Integer.parseInt(mOpenFindPois.getSearchResult().getMatchCount().replaceAll(",", "")));
		    						dialog.dismiss();
		    						mSpecialKeywordTitle = mKeyword;
		    						pushWindowTitle(mSpecialKeywordTitle+" " +getString(R.string.search_result), 0);
		    					}
		    				});
	    					dialog.show();
	    				} else {
	    					// With no results for the typed keyword only the suggestion is
	    					// offered, and the bottom button is hidden.
	    					title.setText(getString(R.string.keywordNoData, mKeyword) + "\n" + getString(R.string.keywordNotCorrect));
	    					bottom_btn.setVisibility(View.GONE);
    						top_btn.setText(mSuggestKeyword);
            				top_btn.setOnClickListener(new View.OnClickListener() {
    		    				@Override
    		    				public void onClick(View v) {
    		    					mKeyword = mSuggestKeyword;
    		    					mSpecialKeywordTitle = mKeyword;
    		    					mKeywordNextPageNo = 1;
    		    					new LoadItemsTask().execute();
    		    					dialog.dismiss();
    		    				}
    		    			});
    		    			dialog.show();
	    				}
	    				Button close_btn = (Button) dialog.findViewById(R.id.keyword_correction_dialog_close_btn);
	    				close_btn.setOnClickListener(new View.OnClickListener() {
	    					@Override
	    					public void onClick(View v) {
	    						dialog.dismiss();
	    					}
	    				});
    				} else {
    					// With no qualifying suggestion and no results, the user can only go back
    					// to the keyword dialog.
    					if (mOpenFindPois == null || mOpenFindPois.getSearchResult().getRecList().getRec().size() == 0) {
    						title.setText(getString(R.string.keywordNoData, mKeyword));
		    				bottom_btn.setVisibility(View.GONE);
		    				top_btn.setText(getString(R.string.keywordRestart));
		    				top_btn.setOnClickListener(new View.OnClickListener() {
		    					@Override
		    					public void onClick(View v) {
		    						displayKeywordDialog();
		    						dialog.dismiss();
		    					}
		    				});
		    				Button close = (Button) dialog.findViewById(R.id.keyword_correction_dialog_close_btn);
		    				close.setOnClickListener(new View.OnClickListener() {
		    					@Override
		    					public void onClick(View v) {
		    						dialog.dismiss();
		    					}
		    				});
		    				dialog.show();
	    				} else {
    						// With results and no qualifying suggestion, the results show at once
    						// and the keyword is saved.
    						SharedPreferences myPref = getPreferences(MODE_PRIVATE);
    						myPref.edit().putString("keyword", mKeyword).commit();
    						mKeywordPois = mOpenFindPois.getSearchResult().getRecList().getRec();
    						mSpecialKeywordTitle = mKeyword;
    						
    						mSpecialKeywordTitle = mKeyword;
                            setupSearchResultLayout(0, mKeywordPois, Integer.parseInt(mOpenFindPois.getSearchResult().getMatchCount().replaceAll(",", "")));
					    	pushWindowTitle(mSpecialKeywordTitle+" " +getString(R.string.search_result), 0);	    		    						
	    				}
    				}
                }
            }
        }

        /**
         * Retry starts a new task with the same keyword and position.
         */
        private void setupNoDataDialog() {
                    final Dialog dialog = new Dialog(SearchPlaceActivity2.this, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
			        dialog.setContentView(R.layout.exit_warning_dialog_layout);
			        dialog.setCancelable(false);
			        ((TextView) dialog.findViewById(R.id.exit_warning_dialog_body_txt)).setText(R.string.network_error);
			
			        CustomButton retryButton = (CustomButton) dialog.findViewById(R.id.exit_warning_dialog_left_btn);
			        retryButton.setText(R.string.ecofootprint_upload_retry);
			        retryButton.setOnClickListener(new View.OnClickListener() {
			            @Override
			            public void onClick(View v) {
			                new GetKeywordCorrectionTask().execute();
			                dialog.dismiss();
			            }
			        });
			
			        CustomButton cancelButton = (CustomButton) dialog.findViewById(R.id.exit_warning_dialog_middle_btn);
			        cancelButton.setText(R.string.btnConfirm);
			        cancelButton.setOnClickListener(new View.OnClickListener() {
			            @Override
			            public void onClick(View v) {
			                dialog.dismiss();
			            }
			        });
			        ((CustomButton) dialog.findViewById(R.id.exit_warning_dialog_right_btn)).setVisibility(View.GONE);
			        dialog.show();
		        }
    }
    
    /**
     * Runs the intent keyword search: fetches the first results page only, rewrites each record
     * for the poi list and shows it in the default left panel with mClassify 5.
     */
    private class GetCSCKeywordCorrectionTask extends AsyncTask<Void, Void, Void> {
        private boolean cancel = false;
        private int mRetry = 0;
        private OpenFindPois mOpenFindPois;
       
        
        @Override
        protected void onPreExecute() {
            // The progress dialog is held in the activity field so onDestroy can dismiss it.
            keywordDialog = new ProgressDialog(SearchPlaceActivity2.this);
            keywordDialog.setTitle(getResources().getString(R.string.loadingTitle));
            keywordDialog.setMessage(getResources().getString(R.string.loadingContent));
            keywordDialog.setCanceledOnTouchOutside(false);
            keywordDialog.setCancelable(true);
            keywordDialog.show();
            keywordDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    mLoading = false;
                    cancel = true;
                }
            });
        }

        @Override
        protected Void doInBackground(Void... params) {
            mLoading = true;

            String open_find_poi_url = getString(R.string.openFindGetPoiServerUrl,
                    URLEncoder.encode(mKeyword),
                    Double.toString((double) mCurrentPosition.getLongitudeE6() / (double) 1E6),
                    Double.toString((double) mCurrentPosition.getLatitudeE6() / (double) 1E6), 1, mKeywordReturnNo);

            Log.i("OpenFindUrl", open_find_poi_url);

            // Only the results request is made, with no spelling suggestions.
            while(   mOpenFindPois == null 
            		&& mRetry < getResources().getInteger(R.integer.max_retry_number)) {
                mOpenFindPois = GsonObjectLoader.loadOpenFindObject(OpenFindPois.class, open_find_poi_url);
                mRetry++;
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            mLoading = false;
            keywordDialog.dismiss();
            if (!cancel) {        
                if (mOpenFindPois == null) {
                    Log.i("OpenFind", "OpenFindPois is null");
                }
                mKeywordPois = null;
                if (mOpenFindPois != null) {
                    // The start record plus the page size gives the next start, for example 1
                    // becomes 21.
                    mKeywordNextPageNo = Integer.parseInt(mOpenFindPois.getSearchResult().getBegRec()) + mKeywordReturnNo;
                }
                if (mOpenFindPois != null && mOpenFindPois.getSearchResult().getRecList().getRec().size() != 0) {
                    SharedPreferences myPref = getPreferences(MODE_PRIVATE);
                    myPref.edit().putString("keyword", mKeyword).commit();
                    mKeywordPois = mOpenFindPois.getSearchResult().getRecList().getRec();
                    mSpecialKeywordTitle = mKeyword;
                    // Each record gets a formatted distance, a name without highlight tags and
                    // micro-degree coordinates, for example "25.033" becomes "25033000", so
                    // setupListPoi can parse them as integers.
                    for (NearPoi np : mKeywordPois) {
                        int distance = Integer.parseInt(np.getOESDistance());
                        if (distance > 1000) {
                            float distance_float = Float.parseFloat(np.getOESDistance()) / 1000;
                            np.setDistance(String.format("%.2f%s", distance_float, getString(R.string.kilometer)));
                        } else if (distance == 1000) {
                            np.setDistance(1 + getString(R.string.kilometer));
                        } else {
                            np.setDistance(distance + getString(R.string.meter));
                        }

                        np.setName(np.getName().replaceAll("</Hili>", ""));
                        np.setName(np.getName().replaceAll("<Hili>", ""));

                        np.setLat("" + (int) (Double.parseDouble(np.getLat()) * 1E6));
                        np.setLng("" + (int) (Double.parseDouble(np.getLng()) * 1E6));
                    }
                    // The back button text names the keyword, and the category rows are hidden
                    // while results show.
                    mPoiBackToCategory.setText(mKeyword);
                    mPoiListCategory.setVisibility(View.GONE);
                    mPoiBackToCategory.setVisibility(View.VISIBLE);
                    if (mKeywordPois.size() == 0) {
                        mListPoi.setVisibility(View.GONE);
                        mPoiNoInfo.setVisibility(View.VISIBLE);
                    } else {
                        // The next start record also serves as mPoiNextPageNo, so the load-more
                        // row of the poi list appears.
                        mPoiNextPageNo = mKeywordNextPageNo;
                        mListPoi.setVisibility(View.VISIBLE);
                        mOuterLayout = mListPoi;
                        mClassify = 5;
                        List<NearPoi> tempPois = new ArrayList<NearPoi>();
                        // Records with category ids "9" and "10" are left out of the shown list,
                        // while mKeywordPois keeps them and later pages are appended to it.
                        for(NearPoi np:mKeywordPois){
                            if(!"9".equals(np.getCategoryId())&&!"10".equals(np.getCategoryId()))
                                tempPois.add(np);
                        }
                        setupListPoi(tempPois);
                    }
                } else {
                    // A missing result or an empty one both show the network error retry dialog.
                    setupNoDataDialog();
                }
            }
        }

        private void setupNoDataDialog() {
            final Dialog dialog = new Dialog(SearchPlaceActivity2.this, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
            dialog.setContentView(R.layout.exit_warning_dialog_layout);
            dialog.setCancelable(false);
            ((TextView) dialog.findViewById(R.id.exit_warning_dialog_body_txt)).setText(R.string.network_error);

            CustomButton retryButton = (CustomButton) dialog.findViewById(R.id.exit_warning_dialog_left_btn);
            retryButton.setText(R.string.ecofootprint_upload_retry);
            retryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new GetCSCKeywordCorrectionTask().execute();
                    dialog.dismiss();
                }
            });

            CustomButton cancelButton = (CustomButton) dialog.findViewById(R.id.exit_warning_dialog_middle_btn);
            cancelButton.setText(R.string.btnConfirm);
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            ((CustomButton) dialog.findViewById(R.id.exit_warning_dialog_right_btn)).setVisibility(View.GONE);
            dialog.show();
        }

    }

    /**
     * Loads the first page of nearby places for the category tapped in the left panel, replacing
     * any earlier list, and sets mClassify 0 so load more continues with the same request.
     */
    private class LoadCategoryItemTask extends AsyncTask<Void, Void, Void> {
        private ProgressDialog mDialog;
        private boolean cancel = false;
        private int mRetry = 0;
        /**
         * Built when the task object is created, on the UI thread, with the device location;
         * category and page are added in doInBackground.
         */
        List<BasicNameValuePair> params = APIUtils.setupAPIParamsWithLocation(SearchPlaceActivity2.this);
        Pois nearPois;

        @Override
        protected void onPreExecute() {
            mDialog = new ProgressDialog(SearchPlaceActivity2.this);
            mDialog.setTitle(getResources().getString(R.string.loadingTitle));
            mDialog.setMessage(getResources().getString(R.string.loadingContent));
            mDialog.setCanceledOnTouchOutside(false);
            mDialog.setCancelable(true);
            mDialog.show();
            mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    mLoading = false;
                    cancel = true;
                }
            });
        }

        @Override
        protected Void doInBackground(Void... param) {
            mLoading = true;
            // Always page 1, set before the page parameter is built from it.
            mPoiNextPageNo = 1;
            params.add(new BasicNameValuePair("categoryId", mCategoryId));
            params.add(new BasicNameValuePair("pageNo", Integer.toString(mPoiNextPageNo)));
            while (nearPois == null && mRetry < getResources().getInteger(R.integer.max_retry_number)) {
                nearPois = GsonObjectLoader.loadObject(Pois.class, "GetNearPoiByCategory", params);
                mRetry++;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            mLoading = false;
            mDialog.dismiss();
            if (!cancel) {
                if (nearPois == null) {
                    Log.i("JsonStringLoader", "return value is null");
                    setupNoDataDialog();
                } else if (nearPois.getStatus().equals("error")) {
                    PopupDialog.displayServerErrorToast(SearchPlaceActivity2.this);
                } else {
                    mPoiBackToCategory.setText(mCategoryTitle);
                    mPoiListCategory.setVisibility(View.GONE);
                    mPoiBackToCategory.setVisibility(View.VISIBLE);

                    // An empty result shows the no-info notice instead of the list.
                    if (nearPois.getPois().size() == 0) {
                        mListPoi.setVisibility(View.GONE);
                        mPoiNoInfo.setVisibility(View.VISIBLE);
                    } else {
                        // The new result replaces any earlier nearby list instead of being
                        // appended.
                        mNearPois = nearPois;                     
                        mPoiNextPageNo = mNearPois.getNextPageNo();
                        mListPoi.setVisibility(View.VISIBLE);
                        mOuterLayout = mListPoi;
                        mClassify = 0;
                        
                        setupListPoi(mNearPois.getPois());                       
                        
                        pushWindowTitle(mCategoryTitle+" "+getString(R.string.homeSearch), 0);
                    }
                }
            }
        }
        
        
        /**
         * Retry starts a new task with the same mCategoryId.
         */
        private void setupNoDataDialog() {
        	final Dialog dialog = new Dialog(SearchPlaceActivity2.this, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
            dialog.setContentView(R.layout.exit_warning_dialog_layout);
            dialog.setCancelable(false);
            ((TextView) dialog.findViewById(R.id.exit_warning_dialog_body_txt)).setText(R.string.network_error);
    
            CustomButton retryButton = (CustomButton) dialog.findViewById(R.id.exit_warning_dialog_left_btn);
            retryButton.setText(R.string.ecofootprint_upload_retry);
            retryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new LoadCategoryItemTask().execute();
                    dialog.dismiss();
                }
            });
    
            CustomButton cancelButton = (CustomButton) dialog.findViewById(R.id.exit_warning_dialog_middle_btn);
            cancelButton.setText(R.string.btnConfirm);
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            ((CustomButton) dialog.findViewById(R.id.exit_warning_dialog_right_btn)).setVisibility(View.GONE);
            dialog.show();
        }

    }

    /**
     * Sends a resume broadcast and counts this activity as started with the application.
     */
    @Override
    public void onStart() {
        super.onStart();

        sendBroadcast(new Intent("com.caltazo.action.lifego_resume"));
        IMoveApplication.activityStarted();
    }

    /**
     * Counts the activity as stopped first, so the background check sees it; when
     * isApplicationOnBackground then reports true, a pause broadcast is sent.
     */
    @Override
    protected void onStop()
    {
        IMoveApplication.activityStopped();

        if (IMoveApplication.isApplicationOnBackground()) {
            android.util.Log.i("MonitorApps", "LifeGO+ 已在背景");
            sendBroadcast(new Intent("com.caltazo.action.lifego_pause"));
        }

        super.onStop();
    }
    
}
