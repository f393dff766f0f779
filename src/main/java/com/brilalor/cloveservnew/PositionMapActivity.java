/*
 * Shows one child's last reported position, an optional route trace, and that child's pass and
 * danger areas on a map, and gates premium functions behind a paid period. Startup runs as a chain
 * of async server calls: loadMemberData picks the child and wires the buttons, then
 * getItemEndDate, setCurrentAppVersion and updateUserAppVersion run in turn, and the last of these
 * calls getChildLastLocationByIdx. That call's success runs setMap, then showMap, then
 * getPassArea, getDangerArea and showAreaInfo. Route display follows getPosList, showPosHistory,
 * setMapCenter and autoMapZoom, sharing mChildidx, mTime, mTrace and the three data lists. Address
 * lookups run on worker threads and report back through mhandler, and premium checks compare the
 * current epoch second with the stored "free" preference.
 */
package com.brilalor.cloveservnew;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.brilalor.cloveservnew.billing.IabHelper;
import com.brilalor.cloveservnew.billing.IabResult;
import com.brilalor.cloveservnew.dialog.AlertDlg;
import com.brilalor.cloveservnew.dialog.AreaFunctionDlg;
import com.brilalor.cloveservnew.dialog.AreaModifyDlg;
import com.brilalor.cloveservnew.dialog.ChildListRequestLocationDlg;
import com.brilalor.cloveservnew.dialog.ChildSelectListDlg;
import com.brilalor.cloveservnew.dialog.ConfirmDlg;
import com.brilalor.cloveservnew.dialog.ConfirmDlg2;
import com.brilalor.cloveservnew.dialog.RouteFunctionDlg;
import com.brilalor.cloveservnew.listdata.MemberData;
import com.brilalor.cloveservnew.listdata.PassAreaData;
import com.brilalor.cloveservnew.listdata.PositionData;
import com.brilalor.cloveservnew.utils.Connector;
import com.brilalor.cloveservnew.utils.DbAdapter;
import com.brilalor.cloveservnew.utils.GlobalFunction;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Also acts as the map's marker-click listener, so tapping an area flag marker opens that area's
 * edit or delete dialog.
 */
@SuppressLint("HandlerLeak")
public class PositionMapActivity extends BaseFragmentActivity implements GoogleMap.OnMarkerClickListener {
	
	/**
	 * Last position received by getChildLastLocationByIdx. Both stay 0 until the first successful
	 * reply, and showMap centres on whatever they hold.
	 */
	float mLan = 0, mLon = 0;
	String mAddress = "";
	/**
	 * Route period sent as the first parameter of getPosList. It is reset to 0 whenever only the
	 * current location is shown, and values above 1 pass the premium check first.
	 */
	int mTrace = 0;
	LatLng mLocation;
	/**
	 * Point chosen by a long press on the map. simpleSetArea1 sends it, with its reverse-geocoded
	 * address, when creating a new area.
	 */
	LatLng longSelLocation;
	String longSelAddress;
	/**
	 * Index into mListPassData or mListDangerData, parsed from the title of the tapped flag
	 * marker.
	 */
	int selectedAreaArrayNum;
	String mAddressTrace = "";
	
	/**
	 * Route points from getPosList, in reply order. Callers clear it before each query because the
	 * callback only appends.
	 */
	List<PositionData> mListPositionData = new ArrayList<PositionData>();
	/**
	 * Pass and danger areas appended by getPassArea and getDangerArea. They must be cleared before
	 * a reload, or duplicates would be drawn and marker indexes would point at stale entries.
	 */
	List<PassAreaData> mListPassData = new ArrayList<PassAreaData>();
	List<PassAreaData> mListDangerData = new ArrayList<PassAreaData>();
	/**
	 * Trace-end values, copied from the last route point parsed by getPosList. The end marker, the
	 * polyline tail and the status text all use them.
	 */
	float mLanTrace, mLonTrace;
	/**
	 * Both times are milliseconds since the epoch, converted from the server's seconds.
	 */
	long mTime, mTimeTrace;
	String mLocaccu, mLocaccuTrace, mChildName;
	long mChildidx;
	
	/**
	 * Members read from the local database. Every button handler checks its size before acting.
	 */
	ArrayList<MemberData> mListData;
	/**
	 * Remote billing service. It is null until onServiceConnected runs and again after a
	 * disconnect, and buy and AlreadyPurchaseItems call through it.
	 */
	IInAppBillingService mService;
	ServiceConnection mServiceConn = new ServiceConnection() {
	   @Override
	   public void onServiceDisconnected(ComponentName name) {
	       mService = null;
	   }

	   @Override
	   public void onServiceConnected(ComponentName name, 
	      IBinder service) {
	       mService = IInAppBillingService.Stub.asInterface(service);
	   }
	};
	IabHelper mHelper;
	
	@SuppressLint("SimpleDateFormat")
	@Override
  public void onCreate(Bundle savedInstanceState) {
    // The layout must be set before loadMemberData runs, because setButton looks up views in it.
    super.onCreate(savedInstanceState);
    setContentView(R.layout.map2);
    setTab(1);
    
    // m_oConnector must be assigned here, before loadMemberData, because the chain it starts reads
    // m_oConnector.getUserIdx().
    m_oConnector = getConnector(this);
    setInAppBilling();
    initStrictMode();
    
    // Selects the child and wires the buttons. The server chain that finally draws the map starts
    // from here.
    loadMemberData();
    
    sendNoResMsg();
    
    // entered from a chat notification, as Home2Activity does
    if (getIntent().getBooleanExtra("chat", false)) {
      startActivity(new Intent(this, ChatActivity.class));
      overridePendingTransition(0, 0);
    }
  }
	
	/**
	 * Binds to the billing service asynchronously and creates the helper. When setup succeeds, any
	 * purchases already owned are consumed through AlreadyPurchaseItems.
	 */
	public void setInAppBilling() {
		bindService(new Intent("com.android.vending.billing.InAppBillingService.BIND"),
           mServiceConn, Context.BIND_AUTO_CREATE);
		String base64EncodedPublicKey =	"YOUR_BASE64_ENCODED_PUBLIC_KEY";
		mHelper = new IabHelper(this, base64EncodedPublicKey);
		mHelper.enableDebugLogging(true);
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				if (!result.isSuccess()) {
					Log.e("setup error~!!!!", "setup error~!!!!!!");
				} else {
					Log.e("setup success~!!!!", "setup success~!!!");
					AlreadyPurchaseItems();
				}
			}
		});
	}
	
	/**
	 * Fetches the map from its fragment and installs the marker listener before showMap adds
	 * markers. It runs again on every successful location reload.
	 */
	public void setMap() {
    GooglePlayServicesUtil.isGooglePlayServicesAvailable(getApplicationContext());
    mGoogleMap = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(
        R.id.bmapView)).getMap();
    
    mGoogleMap.setOnMarkerClickListener(this);
    showMap();
	  
	  // Listens for broadcasts with the "finish" action. onDestroy unregisters this receiver only
	  // when mListGlobalMember is not null.
	  IntentFilter intentFilter = new IntentFilter();
	  intentFilter.addAction("finish");
	  registerReceiver(mMsgRecevier, intentFilter);
	}
	
	/**
	 * Asks the server for the selected child's last position. Reply "0" stores the position, the
	 * name, the accuracy and the time, then redraws everything through setMap. Reply "1" only
	 * updates the child name and shows the no_route_3_days alert, leaving the map as it is.
	 */
	public void getChildLastLocationByIdx() {
		Connector oConnector = getConnector(this);
		Log.e(TAG, "ansim.getChildLastLocationByIdx");
		// The long index is narrowed to int for the server call, so values outside int range would
		// wrap.
		final Object[] aParams = {(int)mChildidx};
		
		Connector.Callback callback = new Connector.Callback() {
			@Override
			public void callFinished(Object result) {
				// Every value in the reply map arrives as a String and is parsed below.
				Map<String, Object> map = (Map<String, Object>) result;
				String res = (String)map.get("result");
				String childIdx = (String)map.get("childIdx");
				String childName = (String)map.get("childName");
				String lat = (String)map.get("lat");
				String lon = (String)map.get("lon");
				String locaccu = (String)map.get("locaccu");
				String regdt = (String)map.get("regdate");
				
				// A missing "result" key or a field that fails to parse throws here. The catch
				// only logs it, and the map is not redrawn.
				try {
					if (res.equals("0")) {
						mChildidx = Long.parseLong(childIdx);
						mChildName = childName;
						mLan = Float.parseFloat(lat);
						mLon = Float.parseFloat(lon);
						mLocaccu = locaccu;
						// The server sends Unix seconds. Multiplying by the long 1000L keeps the
						// product in long range, so 1,500,000,000 s becomes 1,500,000,000,000 ms.
						mTime = Long.parseLong(regdt) * 1000L;
						
				    Date regdate = new Date(mTime);
				    // Date, AM/PM marker and 12-hour time. This text is later replaced by mhandler
				    // once the address lookup finishes.
				    SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd a hh:mm");
				    final String date = sdf.format(regdate);
			      String strTime = getResources().getString(R.string.sent_time) + date;
				    ((TextView)findViewById(R.id.txtStatus)).setText(strTime);
				    ((TextView)findViewById(R.id.txtCurrentChild)).setText(getResources().getString(R.string.selected_child) + childName);
				    
					  Log.e(TAG, "success.getChildLastLocationByIdx");
					  // Redraws the map from the values just stored.
					  setMap();
					} else if (res.equals("1")) {
						mChildidx = Long.parseLong(childIdx);
						mChildName = childName;
					  ((TextView)findViewById(R.id.txtCurrentChild)).setText(getResources().getString(R.string.selected_child) + childName);
						// Shown when there is no recent position. mChildidx still changes, so
						// later buttons act on the newly named child.
						AlertDlg dlg = new AlertDlg(PositionMapActivity.this,
								getResources().getString(R.string.no_route_3_days));
						dlg.setOnDismissListener(new OnDismissListener() {
							@Override
							public void onDismiss(DialogInterface dialog) {
							}
						});
						dlg.show();
					}
				} catch (Exception e) {
					e.printStackTrace();
					Log.e(TAG, "fail.getChildLastLocationByIdx");
				}
			}
		};
		
		oConnector.execAsyncMethod("ansim.getChildLastLocationByIdx",
				aParams, callback, this, false);
	}
	
	/**
	 * Wires every button once, when the member list is loaded. It ends by starting the server
	 * chain through getItemEndDate.
	 */
	public void setButton() {
		// The right-hand menu starts hidden, and the toggle below flips it between GONE and
		// VISIBLE.
		findViewById(R.id.layoutRightMenu).setVisibility(View.GONE);
    findViewById(R.id.btnCtrlRightMenu).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
      	final Button btnCtrlRightMenu = (Button)findViewById(R.id.btnCtrlRightMenu);
        // While the menu is open, the toggle shows a down-pointing triangle and its background
        // drops to alpha 130 of 255. Closing the menu restores full opacity and an up-pointing
        // triangle.
        if (findViewById(R.id.layoutRightMenu).getVisibility() == View.GONE) {
        	btnCtrlRightMenu.setText("\u25BD" + "\n" + "- menu -");
        	findViewById(R.id.btnCtrlRightMenu).getBackground().setAlpha(130);
          findViewById(R.id.layoutRightMenu).setVisibility(View.VISIBLE);
        } else if (findViewById(R.id.layoutRightMenu).getVisibility() == View.VISIBLE) {
        	btnCtrlRightMenu.setText("\u25B3" + "\n" + "- menu -");
          findViewById(R.id.layoutRightMenu).setVisibility(View.GONE);
          findViewById(R.id.btnCtrlRightMenu).getBackground().setAlpha(255);
        }
      }
    });
    
    findViewById(R.id.btnNowLoc).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (!checkVersion()) {
          return;
        }
        
        // Needs at least one stored member. Otherwise mChildidx was never chosen by
        // loadMemberData.
        if (mListData.size() != 0) {
        	// Leaves trace mode and wipes the map and all lists before reloading. The reload
        	// appends areas and adds markers, so skipping the clear would duplicate them.
        	mTrace = 0;
        	clearGoogleMap();
        	mListDangerData.clear();
        	mListPassData.clear();
        	mListPositionData.clear();
        	getChildLastLocationByIdx();
        } else {
        	Toast.makeText(getApplicationContext(), 
      				getResources().getString(R.string.no_selected_child), Toast.LENGTH_SHORT).show();
        }
      }
    });
		
    findViewById(R.id.btnRequestChildLocation).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (!checkVersion()) {
          return;
        }
        
        // checkItem returns false right away when the paid period is over, after opening the
        // purchase prompt.
        if (!checkItem()) {
        	return;
        }
		    
        if (mListData.size() != 0) {
	        // restartChildService is called before the child-selection dialog opens.
	        restartChildService();
	        
					ChildListRequestLocationDlg dlg = new ChildListRequestLocationDlg(PositionMapActivity.this, mListData);
					dlg.setOnDismissListener(new OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							ChildListRequestLocationDlg _dlg = (ChildListRequestLocationDlg)dialog;
							// A negative index means the dialog was closed without a choice.
							if (_dlg.mSelMemberIdx >= 0) {
								// Index 0 means the current user
								if (_dlg.mSelMemberIdx == 0) {
									requestLocation(m_oConnector.getUserIdx().intValue());
								} else {
									requestLocation(_dlg.mSelMemberIdx);
								}
								
							}
						}
					});
					dlg.show();
        } else {
        	Toast.makeText(getApplicationContext(), 
      				getResources().getString(R.string.no_reg_child), Toast.LENGTH_SHORT).show();
        }
      }
    });
    
    findViewById(R.id.btnMoveRoute).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (!checkVersion()) {
          return;
        }
        if (mListData.size() != 0) {
	        // radioValueCheck must run before mCanceled, mRouteWhen and mRouteAccu are read in the
	        // dismiss handler.
	        RouteFunctionDlg dlg = new RouteFunctionDlg(PositionMapActivity.this);
					dlg.setOnDismissListener(new OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							RouteFunctionDlg _dlg = (RouteFunctionDlg)dialog;
							_dlg.radioValueCheck();
							if (!_dlg.mCanceled){
								// Periods above 1 require an active paid period. checkItemMiniMsg
								// only shows a toast when it has lapsed, with no purchase prompt.
								// Periods 0 and 1 are always allowed.
								if (_dlg.mRouteWhen > 1) {
									if (checkItemMiniMsg()) {
										mTrace = _dlg.mRouteWhen;
										clearGoogleMap();
										mListPositionData.clear();
										mListDangerData.clear();
										mListPassData.clear();
										// mRouteAccu chooses between the low-accuracy and the
										// normal route query in getPosList.
										getPosList(_dlg.mRouteAccu);
									}
								} else {
									mTrace = _dlg.mRouteWhen;
									clearGoogleMap();
									mListPositionData.clear();
									mListDangerData.clear();
									mListPassData.clear();
									getPosList(_dlg.mRouteAccu);
								}
		        }
					}
				});
					dlg.show();
        } else {
        	Toast.makeText(getApplicationContext(), 
      				getResources().getString(R.string.no_selected_child), Toast.LENGTH_SHORT).show();
        }
      }
    });
    
    findViewById(R.id.btnSelectChild).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (!checkVersion()) {
          return;
        }
        
        if (mListData.size() != 0) {
        	ChildSelectListDlg dlg = new ChildSelectListDlg(PositionMapActivity.this, mListData);
        	dlg.setOnDismissListener(new OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							// The chosen index is saved as "childIdxForMain", so loadMemberData
							// restores this child on the next launch.
							SharedPreferences pref = getSharedPreferences("com.brilalor.cloveservnew", MODE_PRIVATE);
							SharedPreferences.Editor editor = pref.edit();
							ChildSelectListDlg _dlg = (ChildSelectListDlg)dialog;
							if (_dlg.mSelMemberIdx >= 0) {
			          mTrace = 0;
			          clearGoogleMap();
			          mListDangerData.clear();
			          mListPassData.clear();
			          mListPositionData.clear();
			          
			          // Here the dialog's index is used directly as the child idx. The
			          // request-location dialog, by contrast, maps index 0 to the current user.
			          mChildidx = _dlg.mSelMemberIdx;
			          editor.putInt("childIdxForMain", (int)mChildidx);
			        	editor.commit();
			          getChildLastLocationByIdx();
							}
						}
					});
        	dlg.show();
        } else {
        	Toast.makeText(getApplicationContext(), 
      				getResources().getString(R.string.no_reg_child), Toast.LENGTH_SHORT).show();
        }
      }
    });
    
    findViewById(R.id.btnPassArea).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (!checkVersion()) {
          return;
        }
        
        if (mListData.size() != 0) {
	        // The area settings screen receives the child's idx and name, and this activity stays
	        // on the back stack.
	        Intent intent = new Intent(PositionMapActivity.this, ChildPassAreaSettingActivity.class);
	        intent.putExtra("idx", mChildidx);
	        intent.putExtra("name", mChildName); 
	        PositionMapActivity.this.startActivity(intent);
	        PositionMapActivity.this.overridePendingTransition(0, 0);
        } else {
        	Toast.makeText(getApplicationContext(), 
      				getResources().getString(R.string.no_selected_child), Toast.LENGTH_SHORT).show();
        }
      }
    });
    
    findViewById(R.id.btnDangerArea).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (!checkVersion()) {
          return;
        }
        
      	if (mListData.size() != 0) {
	        Intent intent = new Intent(PositionMapActivity.this, ChildDangerAreaSettingActivity.class);
	        intent.putExtra("idx", mChildidx);
	        intent.putExtra("name", mChildName); 
	        PositionMapActivity.this.startActivity(intent);
	        PositionMapActivity.this.overridePendingTransition(0, 0);
      	} else {
        	Toast.makeText(getApplicationContext(), 
      				getResources().getString(R.string.no_selected_child), Toast.LENGTH_SHORT).show();
        }
      }
    });
    
    // Unlike the area buttons, this one finishes this activity after opening the phone settings
    // screen.
    findViewById(R.id.btnSettingTime).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (!checkVersion()) {
          return;
        }
       
        if (mListData.size() != 0) {
		     Intent intent = new Intent(PositionMapActivity.this, ChildPhoneSettingActivity.class);
	       PositionMapActivity.this.startActivity(intent);
	       PositionMapActivity.this.overridePendingTransition(0, 0);
	       PositionMapActivity.this.finish();
	      } else {
        	Toast.makeText(getApplicationContext(), 
      				getResources().getString(R.string.no_reg_child), Toast.LENGTH_SHORT).show();
        }
      }
    });
    
    // Starts the async chain that ends in getChildLastLocationByIdx, so the map is drawn only
    // after it completes.
    getItemEndDate();
	}
	
	/**
	 * Centres the map at zoom 16 on mLan/mLon, starts the address lookup, and draws the
	 * current-position marker with its time. It then arms the long-press handler and loads the
	 * areas, which are drawn after both area lists arrive.
	 */
	@SuppressLint("SimpleDateFormat")
	private void showMap() {
		mLocation = new LatLng(mLan, mLon);
		mGoogleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(mLocation.latitude, mLocation.longitude), 16));
		
    
		SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
				.findFragmentById(R.id.bmapView);
		
		
		// Move the map's zoom controls to the top right corner
		View zoomControls = mapFragment.getView().findViewById(1);
		// The check skips the move when the view is absent or its layout params are not
		// RelativeLayout ones, so the cast below cannot fail.
		if ((zoomControls != null) && (zoomControls.getLayoutParams() instanceof RelativeLayout.LayoutParams)) {
		  RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)zoomControls.getLayoutParams();
		  params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		  params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		  
		  // Converts 10 dp to pixels for the current screen. At density 2.0 the margin is 20 px.
		  int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
		  params.setMargins(margin, margin, margin, margin);
		}
		
		// The lookup runs on a worker thread. Its result is posted to mhandler with what 0, so the
		// TextView is only touched on the main thread.
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				mAddress = GlobalFunction.getAddress((float)mLocation.latitude, (float)mLocation.longitude);
				// An empty address sends no message, so the status keeps the time-only text set in
				// getChildLastLocationByIdx.
				if (!mAddress.equals("")) {
					PositionMapActivity.this.mhandler.sendEmptyMessage(0);
				}
			}
		});
		thread.start();
		
    Date regdate = new Date(mTime);
    SimpleDateFormat sdf = new SimpleDateFormat("a hh:mm");
    final String date = sdf.format(regdate);
    
    // Bitmaps decoded from resources are immutable, so a mutable ARGB_8888 copy is needed before a
    // Canvas can draw on it.
    Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.wide_endpos);
    Bitmap tempBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
    DisplayMetrics dm = getApplicationContext().getResources().getDisplayMetrics();
    // Text size is 13 scaled by screen density, so density 3.0 gives 39 px.
    float fpixels = dm.density * 13;
    Paint paint = new Paint();
    paint.setAntiAlias(true);   
    paint.setTextSize(fpixels);
    paint.setColor(0xff2222E8); 

    Canvas canvas = new Canvas(tempBitmap);
    
    canvas.drawBitmap(bitmap, 0, 0, paint);
    // The time is drawn at 13/25 of the width and 5/6 of the height. For a 200x60 bitmap that is
    // x=104, y=50.
    canvas.drawText(date, (canvas.getWidth()*13)/25, (canvas.getHeight()*5)/6, paint); 
    
    // The empty title and snippet make onMarkerClick skip index parsing and open no dialog for
    // this marker.
    mGoogleMap.addMarker(new MarkerOptions()
			.position(mLocation)
			.icon(BitmapDescriptorFactory.fromBitmap(tempBitmap)).title("").snippet(""));
    
    setMapLongClick();
    getPassArea();
  }
	
	/**
	 * Draws numbered markers and a red polyline through the route. The array has one extra slot
	 * for the trace end, which holds the same coordinates as the last parsed point.
	 */
	@SuppressLint("SimpleDateFormat")
	private void showPosHistory() {
		LatLng[] latlng = new LatLng[mListPositionData.size() + 1];
		
		for (int i = 0; i < mListPositionData.size(); i++) {
			PositionData data = mListPositionData.get(i);
			
			latlng[i] = new LatLng(data.lat, data.lon);
			
			Log.e("======>", data.regdate + "");
			// Points that share the trace-end coordinates get no numbered marker, because
			// setMapCenter draws the end marker there. With three points where the third is the
			// end, only [1] and [2] get numbered markers.
			if (data.lat != mLanTrace || data.lon != mLonTrace) {
		    Date regdate = new Date(data.regdate);
		    SimpleDateFormat sdf = new SimpleDateFormat("a hh:mm");
		    final String date = sdf.format(regdate);
		    
		    Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.wide_stoppos);
		    Bitmap tempBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
		    DisplayMetrics dm = getApplicationContext().getResources().getDisplayMetrics();
		    float fpixels = dm.density * 13;
		    Paint paint = new Paint();
		    paint.setAntiAlias(true);   
		    paint.setTextSize(fpixels);
		    paint.setColor(0xffE82222); 
		
		    Canvas canvas = new Canvas(tempBitmap);
		    
		    canvas.drawBitmap(bitmap, 0, 0, paint);
		    // Labels are 1-based, such as "[2] PM 03:10", and drawn at 21/40 of the bitmap width.
		    canvas.drawText("[" + (i+1) + "] " + date, (canvas.getWidth()*21)/40, (canvas.getHeight()*5)/6, paint); 
			
				mGoogleMap.addMarker(new MarkerOptions()
					.position(latlng[i])
					.icon(BitmapDescriptorFactory.fromBitmap(tempBitmap)).title("").snippet(""));
			}
		}
		
		// Closes the line at the trace end, then setMapCenter adds the end marker and fits the
		// camera.
		latlng[latlng.length-1] = new LatLng(mLanTrace, mLonTrace);
		mGoogleMap.addPolyline(new PolylineOptions().add(latlng).width(5).color(Color.RED));
		
		setMapCenter();
	}
	
	/**
	 * Draws a filled circle and a flag marker for each pass and danger area whose isAlert equals
	 * 1. Areas with any other value are left off the map.
	 */
	private void showAreaInfo() {
    DisplayMetrics dm = getApplicationContext().getResources().getDisplayMetrics();
    float fpixels = dm.density * 13;
    Paint paint = new Paint();
    paint.setAntiAlias(true);   
    paint.setTextSize(fpixels);
    paint.setColor(0xff2222E8); 
    
		for (int i = 0; i < mListPassData.size(); i++) {
			PassAreaData data = mListPassData.get(i);
			if (data.isAlert == 1) {
		    Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.passarea_flag);
		    Bitmap tempBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
		
				LatLng pos = new LatLng(data.lat, data.lon);
				
		    CircleOptions circleOptions = new CircleOptions();
		    circleOptions.center(pos);
		    // CircleOptions takes the radius in metres, so a range of 200 draws a 200 m circle.
		    circleOptions.radius(data.range);
		    circleOptions.strokeColor(0xFF02B4E0);
		    circleOptions.strokeWidth(2);
		    circleOptions.fillColor(0x80C5E9EB);
		    
		    mGoogleMap.addCircle(circleOptions);
		    // The marker title holds the index into the area list
		    mGoogleMap.addMarker(new MarkerOptions()
					.position(pos).icon(BitmapDescriptorFactory.fromBitmap(tempBitmap))
					.snippet("passarea").title(i+""));
			}
		}
		
		// Same drawing as for pass areas, with red tones and the "dangerarea" snippet. The title
		// is the index into mListDangerData.
		for (int i = 0; i < mListDangerData.size(); i++) {
			PassAreaData data = mListDangerData.get(i);
			if (data.isAlert == 1) {
		    Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.dangerarea_flag);
		    Bitmap tempBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
		
				LatLng pos = new LatLng(data.lat, data.lon);
		    CircleOptions circleOptions = new CircleOptions();
		    circleOptions.center(pos);
		    circleOptions.radius(data.range);
		    circleOptions.strokeColor(0xFFED1C24);
		    circleOptions.strokeWidth(2);
		    circleOptions.fillColor(0x80EBBFB6);
		    
		    mGoogleMap.addCircle(circleOptions);
		    // i counts every list entry, including undrawn ones, so the title stays a valid index
		    // into the full list.
		    mGoogleMap.addMarker(new MarkerOptions()
					.position(pos).icon(BitmapDescriptorFactory.fromBitmap(tempBitmap))
					.snippet("dangerarea").title(i+""));
			}
		}
	}
	
	/**
	 * Builds the accuracy line from a metre value sent as text. Below 50 reads as good, 50 up to
	 * but not including 500 shows the whole metres, and 500 or more also adds the cell-location
	 * note. For example, "123.7" gives "…: 123m", and an empty string gives "--". A non-numeric
	 * value throws NumberFormatException.
	 */
	public String getLocAccuracy(String locaccu) {
		String str = "";
		if (!locaccu.equals("")) {
    	if (Float.parseFloat(locaccu) < 50f) {
	    	str = getResources().getString(R.string.accuracy) + " : " + getResources().getString(R.string.good);
    	} else if (Float.parseFloat(locaccu) >= 50f && Float.parseFloat(locaccu) < 500f) {
      	str = getResources().getString(R.string.loc_diff) + " : " + String.valueOf((int)Float.parseFloat(locaccu)) + "m";
	    } else if (Float.parseFloat(locaccu) >= 500f) {
	    	str = getResources().getString(R.string.loc_diff) + " : " + String.valueOf((int)Float.parseFloat(locaccu)) + "m, " + getResources().getString(R.string.recv_cell_loc);
	    }
		} else {
			str = "--";
		}
  	return str;
	}
	
	@SuppressLint("SimpleDateFormat")
	public void setMapCenter() {
    SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.bmapView);
		
		// Move the map's zoom controls to the top right corner
		View zoomControls = mapFragment.getView().findViewById(1);
		if ((zoomControls != null) && (zoomControls.getLayoutParams() instanceof RelativeLayout.LayoutParams)) {
		  RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)zoomControls.getLayoutParams();
		  params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		  params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		  
		  int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
		  params.setMargins(margin, margin, margin, margin);
		}
		
    Date regdate = new Date(mTimeTrace);
    SimpleDateFormat sdf = new SimpleDateFormat("a hh:mm");
    final String date = sdf.format(regdate);
    
    Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.wide_endpos);
    Bitmap tempBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
    DisplayMetrics dm = getApplicationContext().getResources().getDisplayMetrics();
    float fpixels = dm.density * 13;
    Paint paint = new Paint();
    paint.setAntiAlias(true);   
    paint.setTextSize(fpixels);
    paint.setColor(0xff2222E8); 

    Canvas canvas = new Canvas(tempBitmap);
    
    canvas.drawBitmap(bitmap, 0, 0, paint);
    canvas.drawText(date, (canvas.getWidth()*13)/25, (canvas.getHeight()*5)/6, paint); 
    
    
    mGoogleMap.addMarker(new MarkerOptions()
			.position(new LatLng(mLanTrace, mLonTrace))
			.icon(BitmapDescriptorFactory.fromBitmap(tempBitmap)).title("").snippet(""));
		
		// The worker thread writes mAddressTrace, and mhandler reads it on the main thread after
		// message 1.
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				mAddressTrace = GlobalFunction.getAddress(mLanTrace, mLonTrace);
				if (!mAddressTrace.equals("")) {
					PositionMapActivity.this.mhandler.sendEmptyMessage(1);
				}
			}
		});
		thread.start();
		
		autoMapZoom();
  }
	
	/**
	 * Reads the stored "free" value as epoch seconds and returns true while the current second is
	 * not past it. An expired period only shows a toast. The method relies on getItemEndDate
	 * having stored "free", because an absent value parses "" and throws.
	 */
	public boolean checkItemMiniMsg() {
		boolean flag = false;
    // Despite its name, this holds the current time in seconds.
    long regDate = System.currentTimeMillis()/1000;
    SharedPreferences pref = getSharedPreferences("com.brilalor.cloveservnew", 0);
		if (regDate > Long.parseLong(pref.getString("free", "").toString())) {
			Toast.makeText(getApplicationContext(), 
					getResources().getString(R.string.for_premium_user), Toast.LENGTH_SHORT).show();
      return flag;
		} else {
			flag = true;
			return flag;
		}
	}
	  
	/**
	 * Fits the camera to the route. Only when the route's bounding box has a diagonal over 1000 m
	 * does the camera use those bounds with 160 px padding. Otherwise it zooms to 15 on the trace
	 * end. For example, corners 800 m apart give the zoom-15 view.
	 */
	private void autoMapZoom() {
		LatLngBounds.Builder bc = new LatLngBounds.Builder();
		float[] results = new float[10];
		
		bc.include(new LatLng(mLanTrace, mLonTrace));
		for (int i = 0; i < mListPositionData.size(); i++) {
			bc.include(new LatLng(mListPositionData.get(i).lat, mListPositionData.get(i).lon));
		}
		
		// With no route points the bounds would hold just one point, so the camera simply centres
		// on the trace end.
		if (mListPositionData.size() != 0) {
			LatLngBounds latLngBounds = bc.build();
		  // distanceBetween stores the distance between the two corners, in metres, in results[0].
		  Location.distanceBetween(latLngBounds.northeast.latitude, latLngBounds.northeast.longitude, latLngBounds.southwest.latitude, latLngBounds.southwest.longitude, results);
		  
		  if (results[0] > 1000) {
				CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(latLngBounds, 160);
		    mGoogleMap.moveCamera(cu);
		    mGoogleMap.animateCamera(cu);
		  } else {
				mGoogleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(mLanTrace, mLonTrace), 15));
			}
		} else {
			mGoogleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(mLanTrace, mLonTrace), 15));
		}
	}
	
	/**
	 * Same expiry test as checkItemMiniMsg, but an expired period opens a purchase confirmation.
	 * The method still returns false at once, because the dialog's answer arrives later and starts
	 * buy on its own.
	 */
	public boolean checkItem() {
		boolean flag = false;
	  long regDate = System.currentTimeMillis()/1000;
	  SharedPreferences pref = getSharedPreferences("com.brilalor.cloveservnew", 0);
	  
		if (regDate > Long.parseLong(pref.getString("free", "").toString())) {
      ConfirmDlg2 dlg = new ConfirmDlg2(PositionMapActivity.this,
      		getResources().getString(R.string.confirm_google_billing));
      dlg.setOnDismissListener(new OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {
        	ConfirmDlg2 _dlg = (ConfirmDlg2)dialog;
          if (_dlg.mIsDirty) {
          	// Buys the product ID "30days_service_item".
          	buy("30days_service_item");
         }
        }
      });
      dlg.show();
		} else {
			flag = true;
			return flag;
		}
		return flag;
	}
	
	/**
	 * Starts a purchase through billing API version 3 as an "inapp" item. The payload is the user
	 * idx and the current epoch second joined by "_", such as "42_<seconds>". Request code 1001 is
	 * the one onActivityResult handles, and exceptions from the remote calls are printed and
	 * ignored.
	 */
	public void buy(String item) {
		try{
			String buyToken	= m_oConnector.getUserIdx().toString()+"_"+(System.currentTimeMillis()/1000L);
			
			Log.e("token", getApplicationContext().getPackageName()+"=="+buyToken);
			Bundle buyIntentBundle = mService.getBuyIntent(3, getApplicationContext()
					.getPackageName(), item, "inapp", buyToken);
			
			PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
			Log.e("pendingIntent", pendingIntent+"");
			// A missing BUY_INTENT means no purchase screen is shown, and only a log line is
			// written.
			if(pendingIntent != null){
				startIntentSenderForResult(pendingIntent.getIntentSender(), 
						1001, new Intent(), 0, 0, 0);
			}else{
				Log.e("결제오류", "결제가 되지 않았습니다.");
			}
		}catch(Exception e){
			e.printStackTrace();
		}
  }
	
	/**
	 * Fetches the items owned through billing and consumes each one by its purchaseToken, so the
	 * same item can be bought again. A RESPONSE_CODE of 0 means the query succeeded, and any other
	 * code skips consumption.
	 */
	public void AlreadyPurchaseItems(){
		try{
			Bundle consumeItems = mService.getPurchases(3, getPackageName(),"inapp",null);
			int response = consumeItems.getInt("RESPONSE_CODE");
			if (response == 0) {
				ArrayList<String> consumeDatas = consumeItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
				String[] tokens = new String[consumeDatas.size()];
				for(int i=0; i<consumeDatas.size(); i++){
					String canConsume = consumeDatas.get(i);
					JSONObject consumeObject = new JSONObject(canConsume);
					tokens[i] = consumeObject.getString("purchaseToken");
					
					response = mService.consumePurchase(3, getPackageName(), tokens[i]);
				}
			}

		}catch(Exception e){
			e.printStackTrace();
		}
  }
	
	/**
	 * Only request 1001 with RESULT_OK goes further, and every other combination shows the
	 * buy_failed toast. The purchase is consumed first. When mHelper does not handle the result,
	 * the server records the item and a completion alert is shown. When mHelper does handle it,
	 * the failure toast appears instead.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		Log.e("requestCode", ""+requestCode);
		Log.e("resultCode", ""+resultCode);
		if(requestCode == 1001){
			if(resultCode == Activity.RESULT_OK){
				AlreadyPurchaseItems();
				if(!mHelper.handleActivityResult(requestCode, resultCode, data)){
					super.onActivityResult(requestCode, resultCode, data);
					insertUserItem();
					
					AlertDlg dlg = new AlertDlg(PositionMapActivity.this,
							getResources().getString(R.string.item_buy_completed));
					dlg.setOnDismissListener(new OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
						}
					});
					dlg.show();
				} else {
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.buy_failed), 
							Toast.LENGTH_LONG).show();
				}
			}else{
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.buy_failed), 
						Toast.LENGTH_LONG).show();
			}
		}else{
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.buy_failed), 
					Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Tells the server the user bought an item. On reply "0", the returned "itemenddate" replaces
	 * "free", so later checkItem calls see the extended period.
	 */
	public void insertUserItem() {
		Connector oConnector = getConnector(this);
		Log.e(TAG, "ansim.insertUserItem");
		
		final Object[] aParams = {m_oConnector.getUserIdx()};
		Connector.Callback callback = new Connector.Callback() {
			@Override
			public void callFinished(Object result) {
				SharedPreferences pref = getSharedPreferences("com.brilalor.cloveservnew", MODE_PRIVATE);
				SharedPreferences.Editor editor = pref.edit();
				Map<String, Object> map = (Map<String, Object>) result;
				String res = (String)map.get("result");
				String itemEndDate = (String)map.get("itemenddate");
				
				try {
        	if (res.equals("0")) {
          	Log.e(TAG, "success.insertUserItem");
          	editor.putString("free", itemEndDate);
        		editor.commit();
          } 
				} catch (Exception e) {
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.buy_failed), 
							Toast.LENGTH_LONG).show();
					Log.e(TAG, "fail.insertUserItem");
				} 
			}
		};
		
		oConnector.execAsyncMethod("ansim.insertUserItem",
				aParams, callback, this, true);
	}
	
	/**
	 * Stores the request time in seconds and a requesting flag in preferences before asking the
	 * server to request the position. The reply is a plain string: "1" shows the consent alert,
	 * "0" shows the completion alert and then a toast, and any other value does nothing.
	 */
	private void requestLocation(long useridx) {
		SharedPreferences pref = getSharedPreferences("com.brilalor.cloveservnew", MODE_PRIVATE);
  	SharedPreferences.Editor editor = pref.edit();
  	editor.putLong("lastRequestLocationTime", System.currentTimeMillis()/1000);
		editor.putInt("requestingLocationYn", 1);
		editor.commit();
		
		Log.e(TAG, "ansim.requestChildLocation");
		final Object[] aParams = {(int)useridx};
		
		m_oConnector.execAsyncMethod("ansim.requestLocation", aParams, new Connector.Callback() {
			@Override
			public void callFinished(Object result) {
				String strRes = (String)result;
				if (strRes.equals("1")) {
					AlertDlg dlg = new AlertDlg(PositionMapActivity.this, 
							getResources().getString(R.string.check_child_agree_locdir));
					dlg.setOnDismissListener(new OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
						}
					});
					dlg.show();
				} else if (strRes.equals("0")) {
					final AlertDlg dlg = new AlertDlg(PositionMapActivity.this, 
							getResources().getString(R.string.request_location_complete));
					dlg.setOnDismissListener(new OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							Toast.makeText(getApplicationContext(), 
									getResources().getString(R.string.request_location_complete_1), Toast.LENGTH_LONG).show();
						}
					});
					dlg.show();
				}
			}
		}, this, true);
	}
  
  /**
   * Created on the main thread, so it runs there. Code 0 shows the current-position status, 1
   * shows the trace-end status, and 2 opens the area-creation dialog after a long press.
   */
  private Handler mhandler = new Handler() {
    @SuppressLint("SimpleDateFormat") 
    public void handleMessage(Message msg) {
      if (msg.what == 0) {
        // Combines the address, the send time and the accuracy text into one three-line status.
        String strAddress = getResources().getString(R.string.detail_address1) + mAddress;
	      Date regdate = new Date(mTime);
	      SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd a hh:mm");
		    String date = sdf.format(regdate);
        String strTime = getResources().getString(R.string.sent_time) + date;
	      String strLocaccu = getLocAccuracy(mLocaccu);
	      ((TextView)findViewById(R.id.txtStatus)).setText(strAddress + "\n" + strTime + "\n" + strLocaccu);
      } else if (msg.what == 1) {
        String strAddress = getResources().getString(R.string.detail_address1) + mAddressTrace;
	      Date regdate = new Date(mTimeTrace);
	      SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd a hh:mm");
		    String date = sdf.format(regdate);
        String strTime = getResources().getString(R.string.sent_time) + date;
	      String strLocaccu = getLocAccuracy(mLocaccuTrace);
	      ((TextView)findViewById(R.id.txtStatus)).setText(strAddress + "\n" + strTime + "\n" + strLocaccu);
      } else if (msg.what == 2) {
      	simpleSetArea();
      }
    }
  };
	
  /**
   * Loads the route for mTrace. Accuracy 0 selects the low-accuracy query. The parameters are the
   * period, the child idx, and mTime converted back from milliseconds to seconds.
   */
  private void getPosList(int accuracy) {
		String goMethod = "";
		
		if (accuracy == 0){
			goMethod = "ansim.getPosListNewLowAccu";
		}else{
			goMethod = "ansim.getPosListNew";
		}
		
		Log.e(TAG, goMethod);
		Object[] aParams = {mTrace, (int)mChildidx, (int)(mTime/1000)};
		m_oConnector.execAsyncMethod(goMethod, aParams, new Connector.Callback() {
      @Override
      public void callFinished(Object result) {
        // Each row is a map of strings. A row that fails to parse is skipped, and the trace-end
        // fields keep the values of the last good row.
        Object[] arrayData = (Object[])result;
        for (int i = 0; i < arrayData.length; i++) {
          Map<String, Object> mapItem = (Map<String, Object>)arrayData[i];
          try {
          	PositionData data = new PositionData();
          	data.idx = Integer.parseInt((String)mapItem.get("Idx"));
          	data.regdate = Long.parseLong((String)mapItem.get("Regdate")) * 1000L;
          	data.lat = Float.parseFloat((String)mapItem.get("Lat"));
          	data.lon = Float.parseFloat((String)mapItem.get("Long"));
          	data.locaccu = (String)mapItem.get("Locaccu");
          	mListPositionData.add(data);
          	
          	// Overwritten on every row, so after the loop these fields describe the final route
          	// point.
          	mLanTrace = data.lat;
            mLonTrace = data.lon;
      	  	mTimeTrace = data.regdate;
      	  	mLocaccuTrace = data.locaccu;
          	Log.e("success", "ansim.getPosList____");
          } catch (Exception e) {
          	e.printStackTrace();
            Log.e("failed", "ansim.getPosList____");
          }
        }
        
        // The caller cleared the area lists, so this reloads them and redraws the circles even
        // when the route is empty.
        getPassArea();
        
        // An empty reply only shows a toast. Otherwise showPosHistory draws the points.
        if (arrayData.length == 0) {
        	Toast.makeText(getApplicationContext(), 
      				getResources().getString(R.string.no_trace_list), Toast.LENGTH_SHORT).show();
        } else {
        	showPosHistory();
        }
      }

      @Override
      public void callFailed() {
      }
    }, this, false, false);
  }
	
	/**
	 * mGoogleMap is only set in setMap, so calls made before the first successful location reply
	 * do nothing.
	 */
	public void clearGoogleMap() {
		if (mGoogleMap != null) {
			mGoogleMap.clear();
		}
	}
	
	@Override
	public void onResume() {
	  super.onResume();
	  // mListGlobalMember is checked before the unread count is refreshed.
	  if (mListGlobalMember != null) {
	  	showGlobalNoReadCnt();
	  }
	}
	
	@Override
	public void onDestroy() {
    // mMsgRecevier is registered in setMap, and this unregistration is guarded by
    // mListGlobalMember. mFinishRecevier is unregistered unconditionally.
    if (mListGlobalMember != null) {
    	unregisterReceiver(mMsgRecevier);
    }
    unregisterReceiver(mFinishRecevier);
    super.onDestroy();
	}
	
	@Override
  public void onBackPressed() {
  	finish();
    overridePendingTransition(0, 0);
  }
	
	/**
	 * Runs from mhandler after a long-press address lookup. If the dialog is confirmed and
	 * checkItem passes, the area is created with the type the dialog returned.
	 */
	public void simpleSetArea() {
		AreaFunctionDlg dlg = new AreaFunctionDlg(PositionMapActivity.this, longSelAddress);
    dlg.setOnDismissListener(new OnDismissListener() {
      @Override
      public void onDismiss(DialogInterface dialog) {
        AreaFunctionDlg _dlg = (AreaFunctionDlg)dialog;
        if (!_dlg.mCanceled) {
          if (checkItem()) {
          	simpleSetArea1(_dlg.mAreaGubun);
          }
        }
      }
    });
    dlg.show();
	}
	
	/**
	 * Type 0 creates a pass area and any other type a danger area, always with a 200 m range. The
	 * long-press address is sent in two parameter slots, and the coordinates are sent as decimal
	 * strings.
	 */
	public void simpleSetArea1(int areaGubun) {
		String goMethod = "";
		if(areaGubun == 0) {
			goMethod = "ansim.addPassArea";
		} else {
			goMethod = "ansim.addDangerArea";
		}
		
		Object[] aParams = {(int)mChildidx, longSelAddress, 200, longSelAddress, String.valueOf(longSelLocation.latitude), String.valueOf(longSelLocation.longitude)};
		m_oConnector.execAsyncMethod(goMethod, aParams, new Connector.Callback() {
      @Override
      public void callFinished(Object result) {
      	try {
          String res = (String)result;
          // On "0" the map and area lists are cleared, and getChildLastLocationByIdx redraws
          // everything, including the new area, through setMap. A non-string reply is caught by
          // the ClassCastException handler.
          if (res.equals("0")) {
          	clearGoogleMap();
        		mListPassData.clear();
        		mListDangerData.clear();
        		getChildLastLocationByIdx();
          }
      	} catch (Exception e) {
          e.printStackTrace();
      	}
      }
		}, this, true);
	}
	
	/**
	 * Replaces any previous long-press listener, since showMap calls this on every redraw. The
	 * address lookup runs on a worker thread and posts code 2 only for a non-empty address.
	 */
	public void setMapLongClick() {
		mGoogleMap.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {
			@Override
			public void onMapLongClick(LatLng loc) {
				longSelLocation = loc;
				Thread thread = new Thread(new Runnable() {
					@Override
					public void run() {
						longSelAddress = GlobalFunction.getAddress((float)longSelLocation.latitude, (float)longSelLocation.longitude);
						if(longSelAddress != null && !longSelAddress.equals("")) {
							PositionMapActivity.this.mhandler.sendEmptyMessage(2);
						}
					}
				});
				thread.start();
			}
		});
	}

	/**
	 * Area flags carry their list index in the title and their kind in the snippet. Other markers
	 * have empty values, so nothing opens for them. Returning true consumes the click, so the map
	 * shows no info window and does not move the camera.
	 */
	@Override
	public boolean onMarkerClick(Marker marker) {
		String snippet = marker.getSnippet();
		if(!marker.getTitle().equals("")) {
			selectedAreaArrayNum = Integer.parseInt(marker.getTitle());
		}
			if("passarea".equals(snippet)) {
				showPassAreaModifyPopup();
			} else if("dangerarea".equals(snippet)){
				showDangerAreaModifyPopup();
			}
		return true;
	}
	
	/**
	 * Shows the name, address and radius of the tapped pass area. Choice 0 opens the edit screen
	 * with that entry, and choice 1 asks for confirmation before deletePassArea.
	 */
	public void showPassAreaModifyPopup() {
		AreaModifyDlg dlg = new AreaModifyDlg(PositionMapActivity.this, 
				getResources().getString(R.string.passarea) + "\n\n"
		    + getResources().getString(R.string.name) + " : " + mListPassData.get(selectedAreaArrayNum).name + "\n"
		    + getResources().getString(R.string.address) + mListPassData.get(selectedAreaArrayNum).address + "\n"
				+ getResources().getString(R.string.raduius) + " : " + mListPassData.get(selectedAreaArrayNum).range + "m");
		
		dlg.setOnDismissListener(new OnDismissListener() {
  		@Override
			public void onDismiss(DialogInterface dialog) {
				AreaModifyDlg _dlg = (AreaModifyDlg)dialog;
	      if (!_dlg.mCanceled) {
	      	if (_dlg.mModifyGubun == 0) {
	      		Intent intent = new Intent(PositionMapActivity.this, ChildPassAreaMakeActivity.class);
	      		intent.putExtra("data", mListPassData.get(selectedAreaArrayNum));
	        	startActivity(intent);
	        	overridePendingTransition(0, 0);
	      	} else if (_dlg.mModifyGubun == 1) {
	      		ConfirmDlg dlg = new ConfirmDlg(PositionMapActivity.this,
		            getResources().getString(R.string.confirm_delete));
		        dlg.setOnDismissListener(new OnDismissListener() {
		          @Override
		          public void onDismiss(DialogInterface dialog) {
		          	ConfirmDlg _dlg = (ConfirmDlg)dialog;
		            if (_dlg.mIsDirty) {
		            	deletePassArea();
		           }
		          }
		        });
		        dlg.show();
	      	}
	      }
      }
    });
    dlg.show();
	}
	
	/**
	 * Works like the pass-area version, but for mListDangerData, the danger-area edit screen and
	 * deleteDangerArea.
	 */
	public void showDangerAreaModifyPopup() {
		AreaModifyDlg dlg = new AreaModifyDlg(PositionMapActivity.this,
				getResources().getString(R.string.dangerarea) + "\n\n"
		    + getResources().getString(R.string.name) + " : " + mListDangerData.get(selectedAreaArrayNum).name + "\n"
		    + getResources().getString(R.string.address) + mListDangerData.get(selectedAreaArrayNum).address + "\n"
				+ getResources().getString(R.string.raduius) + " : " + mListDangerData.get(selectedAreaArrayNum).range + "m");
		
		dlg.setOnDismissListener(new OnDismissListener() {
  		@Override
			public void onDismiss(DialogInterface dialog) {
				AreaModifyDlg _dlg = (AreaModifyDlg)dialog;
	      if (!_dlg.mCanceled) {
	      	if (_dlg.mModifyGubun == 0) {
	      		Intent intent = new Intent(PositionMapActivity.this, ChildDangerAreaMakeActivity.class);
	      		intent.putExtra("data", mListDangerData.get(selectedAreaArrayNum));
	      		overridePendingTransition(0, 0);
	        	startActivity(intent);
	      	} else if (_dlg.mModifyGubun == 1) {
		        ConfirmDlg dlg = new ConfirmDlg(PositionMapActivity.this,
		            getResources().getString(R.string.confirm_delete));
		        dlg.setOnDismissListener(new OnDismissListener() {
		          @Override
		          public void onDismiss(DialogInterface dialog) {
		          	ConfirmDlg _dlg = (ConfirmDlg)dialog;
		            if (_dlg.mIsDirty) {
		            	deleteDangerArea();
		           }
		          }
		        });
		        dlg.show();
	      	}
	      }
      }
    });
    dlg.show();
	}
	
	/**
	 * Sends the child idx and the selected area's id. A "0" reply reloads everything through
	 * getChildLastLocationByIdx, which rebuilds both lists and the map.
	 */
	private void deletePassArea() {
		Log.d(TAG, "ansim.deletePassArea");
		
		// selectedAreaArrayNum is read when the confirmation closes. It must still point at the
		// area shown in the dialog.
		Object[] aParams = {(int)mChildidx, mListPassData.get(selectedAreaArrayNum).id};
		m_oConnector.execAsyncMethod("ansim.deletePassArea", aParams, new Connector.Callback() {
      @Override
      public void callFinished(Object result) {
      	try {
          String res = (String)result;
          if (res.equals("0")) {
          	clearGoogleMap();
        		mListPassData.clear();
        		mListDangerData.clear();
        		getChildLastLocationByIdx();
          }
      	} catch (Exception e) {
          e.printStackTrace();
      	}
      }
    }, this, true);
	}
	
	private void deleteDangerArea() {
		Log.d(TAG, "ansim.deleteDangerArea");
		
		Object[] aParams = {(int)mChildidx, mListDangerData.get(selectedAreaArrayNum).id};
		m_oConnector.execAsyncMethod("ansim.deleteDangerArea", aParams, new Connector.Callback() {
      @Override
      public void callFinished(Object result) {
      	try {
          String res = (String)result;
          if (res.equals("0")) {
          	clearGoogleMap();
        		mListPassData.clear();
        		mListDangerData.clear();
        		getChildLastLocationByIdx();
          }
      	} catch (Exception e) {
          e.printStackTrace();
      	}
      }
    }, this, true);
	}
	
	/**
	 * Appends every parsable pass area, dropping malformed rows silently, then chains to
	 * getDangerArea. Circles are therefore drawn only after both lists have loaded.
	 */
	private void getPassArea() {
		Log.d(TAG, "ansim.getPassAreaList");
		
		Object[] aParams = {(int)mChildidx};
		m_oConnector.execAsyncMethod("ansim.getPassAreaList", aParams, new Connector.Callback() {
      @Override
      public void callFinished(Object result) {
        Object[] arrayData = (Object[])result;
        for (int i = 0; i < arrayData.length; i++) {
          Map<String, Object> mapItem = (Map<String, Object>)arrayData[i];
          try {
	          PassAreaData data = new PassAreaData();
	          
	          data.id = Integer.parseInt((String)mapItem.get("Id"));
	          data.name = (String)mapItem.get("Name");
	          data.range = Integer.parseInt((String)mapItem.get("Range"));
	          data.address = (String)mapItem.get("Address");
	          data.isAlert = Integer.parseInt((String)mapItem.get("Isalert"));
	          data.lat = Float.parseFloat((String)mapItem.get("Lat"));
	          data.lon = Float.parseFloat((String)mapItem.get("Long"));
	          mListPassData.add(data);
          } catch(Exception e) {
          }
        }
        
        getDangerArea();
      }
    }, this, false, false);
  }
	
	/**
	 * Appends every parsable danger area, then calls showAreaInfo to draw both lists at once.
	 */
	private void getDangerArea() {
		Log.d(TAG, "ansim.getDangerAreaList");
		
		Object[] aParams = {(int)mChildidx};
		m_oConnector.execAsyncMethod("ansim.getDangerAreaList", aParams, new Connector.Callback() {
      @Override
      public void callFinished(Object result) {
        Object[] arrayData = (Object[])result;
        for (int i = 0; i < arrayData.length; i++) {
          Map<String, Object> mapItem = (Map<String, Object>)arrayData[i];
          try {
	          PassAreaData data = new PassAreaData();
	          
	          data.id = Integer.parseInt((String)mapItem.get("Id"));
	          data.name = (String)mapItem.get("Name");
	          data.range = Integer.parseInt((String)mapItem.get("Range"));
	          data.address = (String)mapItem.get("Address");
	          data.isAlert = Integer.parseInt((String)mapItem.get("Isalert"));
	          data.lat = Float.parseFloat((String)mapItem.get("Lat"));
	          data.lon = Float.parseFloat((String)mapItem.get("Long"));
	          mListDangerData.add(data);
          } catch(Exception e) {
          }
        }
        
        showAreaInfo();
      }
    }, this, false, false);
  }
	
	/**
	 * Loads members from the local database and picks the child. A saved "childIdxForMain" of 0
	 * counts as unset and falls back to the first member. With no members and nothing saved,
	 * mChildidx stays 0.
	 */
	private void loadMemberData() {
    DbAdapter dbAdapter = new DbAdapter(this);
    dbAdapter.open();
    
    mListData = dbAdapter.getMemberList();
    dbAdapter.close();
    
  	SharedPreferences pref = getSharedPreferences("com.brilalor.cloveservnew", MODE_PRIVATE);
    if (pref.getInt("childIdxForMain", 0) == 0) {
    	if (mListData.size() != 0) {
	    	MemberData mem = mListData.get(0);
	  		mChildidx = mem.idx;
    	}
    } else {
    	mChildidx = pref.getInt("childIdxForMain", 0);
  	}
    
    // Must follow the mListData assignment, because the button handlers read the list and
    // setButton starts the server chain.
    setButton();
  }
	
	/**
	 * Stores the server's "currentAppVersionCode" in preferences, then calls updateUserAppVersion.
	 * It returns true immediately, before the reply arrives.
	 */
	public boolean setCurrentAppVersion() {
		Connector oConnector = getConnector(this);
		Log.e(TAG, "ansim.setCurrentAppVersion");
		
		final Object[] aParams = {oConnector.getUserIdx()};
		oConnector.execAsyncMethod("ansim.setCurrentAppVersion", aParams, new Connector.Callback() {
			@Override
			public void callFinished(Object result) {
				SharedPreferences pref = getSharedPreferences("com.brilalor.cloveservnew", MODE_PRIVATE);
				SharedPreferences.Editor editor = pref.edit();
				Map<String, Object> map = (Map<String, Object>) result;
				editor.putInt("currentAppVersionCode", Integer.parseInt((String)map.get("currentAppVersionCode")));
				editor.commit();
				
				Log.e(TAG, "success.setCurrentAppVersion");
				
				updateUserAppVersion();
			}
		}, this, false);
		
		return true;
	}
	
	/**
	 * Reports this build's appVersionCode to the server. Its reply restarts the child service and
	 * starts the first location load, which is what finally draws the map at startup.
	 */
	public void updateUserAppVersion() {
		Connector oConnector = getConnector(this);
		Log.e(TAG, "ansim.updateUserAppVersion");
		
		final Object[] aParams = {oConnector.getUserIdx(), appVersionCode};
		oConnector.execAsyncMethod("ansim.updateUserAppVersion", aParams, new Connector.Callback() {
			@Override
			public void callFinished(Object result) {
				Log.e(TAG, "success.updateUserAppVersion");
		    restartChildService();
				getChildLastLocationByIdx();
			}
		}, this, false);
	}
	
	/**
	 * Sends the user idx and shows the child_init_succeed alert on any reply, without inspecting
	 * its contents.
	 */
	public void updateChildInit() {
		Connector oConnector = getConnector(this);
		Log.e(TAG, "ansim.updateChildInit");
		
		final Object[] aParams = {oConnector.getUserIdx()};
		oConnector.execAsyncMethod("ansim.updateChildInit",
				aParams, new Connector.Callback() {
			@Override
			public void callFinished(Object result) {
				Log.e(TAG, "success.updateChildInit");
				
        AlertDlg dlg = new AlertDlg(PositionMapActivity.this, 
        		getResources().getString(R.string.child_init_succeed));
        dlg.setOnDismissListener(new OnDismissListener() {
          @Override
          public void onDismiss(DialogInterface dialog) {
          }
        });
        dlg.show();
			}
		}, this, false);
	}
	
	/**
	 * Stores each returned item's end date in preferences, keyed by item name. On success it
	 * continues the startup chain with setCurrentAppVersion.
	 */
	public void getItemEndDate() {
		Connector oConnector = getConnector(this);
		Log.e(TAG, "ansim.getItemEndDate");
		
		final Object[] aParams = {m_oConnector.getUserIdx()};
		Connector.Callback callback = new Connector.Callback() {
			@Override
			public void callFinished(Object result) {
				SharedPreferences pref = getSharedPreferences("com.brilalor.cloveservnew", 0);
				SharedPreferences.Editor editor = pref.edit();
				Map<String, Object> map = (Map<String, Object>) result;
				String res = (String)map.get("result");
				// Items come as "name#enddate" pairs separated by commas
				String[] userItemsArray = ((String)map.get("useritems")).split(",");

				try {
					if (res.equals("0")) {
						Log.e(TAG, "success.getItemEndDate");
						for(int i=0; i<userItemsArray.length; i++) {
							// "a#100,b#200" stores "a"="100" and "b"="200". A pair without "#"
							// throws inside the try, so the remaining pairs and
							// setCurrentAppVersion are skipped.
							String[] userItemsArray1 = userItemsArray[i].split("#");
							editor.putString(userItemsArray1[0], userItemsArray1[1]);
							editor.commit();
						}
						setCurrentAppVersion();
					}
				} catch (Exception e) {
					Log.e(TAG, "fail.getItemEndDate");
				}
			}
		};

		oConnector.execAsyncMethod("ansim.getItemEndDate",
				aParams, callback, this, false);
	}
}
