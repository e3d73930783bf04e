package com.dalbenor.emulib;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.TabHost;
import android.widget.Toast;

import com.bda.controller.Controller;
import com.bda.controller.ControllerListener;
import com.bda.controller.MotionEvent;
import com.bda.controller.StateEvent;
import com.vrm.project.BuildActivity;

public class Preferences extends Activity
    implements ControllerListener
{
  private TabHost           tabHost;
  private View              contentView;
  private LocalActivityManager activityManager;
  private EMULib            emuLib;

  private Controller        controller;
  private boolean           mogaConnected;

  private TabHost.TabSpec createTab( String sTitle, String sPage, String sMode )
  {
    TabHost.TabSpec tabSpec;
    Intent          tabIntent;

    tabSpec   = tabHost.newTabSpec( sPage ).setIndicator( sTitle );
    tabIntent = new Intent( getBaseContext(), PreferenceTab.class );
    tabIntent.putExtra( "Page", sPage );
    tabIntent.putExtra( "Mode", sMode );
    tabSpec.setContent( tabIntent );

    return( tabSpec );
  } // createTab

  /**
   * Runs the key migrations and defaults on shared preferences. An exception anywhere in the try
   * block, such as a manifest with no meta-data, skips the single commit below, so none of the
   * edits are saved. The XML defaults are still applied afterwards.
   */
  public static void setInitialValues( Context ctx )
  { // Get the preferences & initial app settings
    SharedPreferences        prefs;
    SharedPreferences.Editor edit;
    PackageManager           pm;
    ApplicationInfo          ai;

    prefs = EMULib.getSharedPrefs( ctx );
    ai    = null;
    try
    { // Get the application info.
      pm = ctx.getPackageManager();
      ai = pm.getApplicationInfo( ctx.getPackageName(), PackageManager.GET_META_DATA );
      edit = prefs.edit(); // Get the preferences editor.
      // NeedToolBar is written only once. A value the user has already saved is never replaced by
      // the package-name default.
      if( !prefs.contains( "NeedToolBar" ) )
      { // There is no saved value.  The value, by default, will come from the app-name.
        edit.putBoolean( "NeedToolBar", EMULib.needsToolBar( ctx.getPackageName() ) );
      }
      // Both GLES keys are seeded only when the manifest meta-data sets hasGLES and CfgGLES has
      // never been saved.
      if( ai.metaData.getBoolean( "hasGLES" ) && !prefs.contains( "CfgGLES" ) )
      { // There is no saved value for GLES. The value, by default, will come from the app manifest.
        edit.putBoolean( "CfgGLES", true );
        edit.putBoolean("TryingGLES", true);
      }
      // Handle migration of CfgSOFTEN (boolean) => CfgSoftening (String):
      if( prefs.contains( "CfgSOFTEN" ) && !prefs.contains( "CfgSoftening" ) )
      { // The old boolean preference settings key should be converted to a new one.
        edit.putString( "CfgSoftening", prefs.getBoolean( "CfgSOFTEN", false ) ? "soften" : "none" );
        edit.remove( "CfgSOFTEN" );
      }
      // Handle migration of CfgMakeSTA (boolean) => CfgSaveState (String):
      if( prefs.contains( "CfgMakeSTA" ) && !prefs.contains( "CfgSaveState" ) )
      { // The old boolean preference settings key should be converted to a new one.
        edit.putString( "CfgSaveState", prefs.getBoolean( "CfgMakeSTA", true ) ? "onexit" : "never" );
        edit.remove( "CfgMakeSTA" );
      }
      // Handle migration of CfgPLAYRECORD (boolean) => CfgHardKey_MEDIA_RECORD & CfgHardKey_MEDIA_PLAY (String):
      if( prefs.contains( "CfgPLAYRECORD" ) )
      { // The old boolean preference settings key should be converted to multiple new ones.
        edit.putString( "CfgHardKey_MEDIA_RECORD", prefs.getBoolean( "CfgPLAYRECORD", true ) ? "freeze" : "none" );
        edit.putString( "CfgHardKey_MEDIA_PLAY", prefs.getBoolean( "CfgPLAYRECORD", true ) ? "restore" : "none" );
        edit.remove( "CfgPLAYRECORD" );
      }
      // Handle migration of CfgFFWDREWIND (boolean) => CfgHardKey_MEDIA_FAST_FORWARD & CfgHardKey_MEDIA_REWIND (String):
      if( prefs.contains( "CfgFFWDREWIND" ) )
      { // The old boolean preference settings key should be converted to multiple new ones.
        edit.putString( "CfgHardKey_MEDIA_FAST_FORWARD", prefs.getBoolean( "CfgFFWDREWIND", true ) ? "ffwd" : "none" );
        edit.putString( "CfgHardKey_MEDIA_REWIND", prefs.getBoolean( "CfgFFWDREWIND", true ) ? "replay" : "none" );
        edit.remove( "CfgFFWDREWIND" );
      }

      // All edits above are saved together here, or not at all.
      edit.commit();
    }
    catch( Exception x )
    {
      String sMsg = "PREFS: Error setting initial values: " + x.toString();
      BuildActivity.VERGIL777();
    } // try/catch

    // The platform keeps one "defaults set" flag for all XMLs, so with readAgain false only the first
    // would be applied: each is read every time. Keys that already exist are left alone, including
    // those written above.
    PreferenceManager.setDefaultValues( ctx, R.xml.general,   true );
    PreferenceManager.setDefaultValues( ctx, R.xml.emulation, true );
    PreferenceManager.setDefaultValues( ctx, R.xml.video,     true );
    PreferenceManager.setDefaultValues( ctx, R.xml.audio,     true );
    PreferenceManager.setDefaultValues( ctx, R.xml.input,     true );
  }

  @Override
  protected void onCreate( final Bundle savedInstanceState )
  {
    final FAButton bigButton;

    super.onCreate( savedInstanceState );

    emuLib        = new EMULib( this );
    final SharedPreferences prefs = emuLib.getPrefs();
    final Bundle fromNotifMgr   = getIntent().getExtras();
    // Mode is "" when the activity was started without extras. Extras lacking "Mode" give null,
    // which is forwarded to every tab as is.
    final String   mode            = ( (fromNotifMgr == null) ? "" : fromNotifMgr.getString( "Mode" ) );

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
      getActionBar().setDisplayHomeAsUpEnabled(true);

    contentView              = getLayoutInflater().inflate( R.layout.preferences, null );
    tabHost                  = contentView.findViewById( R.id.tabHost );
    activityManager          = new LocalActivityManager( this, false );

    if (EMULib.needsBackground(this)) {
      // The window background is copied before setContentView replaces the window content.
      contentView.setBackground(getWindow().getDecorView().getRootView().getBackground());
      EMULib.applyWindowStyle(this, true);
    }
    setContentView( contentView );
    // The embedded activity manager must be created and passed to setup() before any tab is added.
    // Tabs whose content is an Intent need it, and TabHost refuses them otherwise.
    activityManager.dispatchCreate( savedInstanceState );
    tabHost.setup( activityManager );

    tabHost.addTab( createTab( getString( R.string.General   ), "general",   mode ) );
    tabHost.addTab( createTab( getString( R.string.Emulation ), "emulation", mode ) );
    tabHost.addTab( createTab( getString( R.string.Video     ), "video",     mode ) );
    tabHost.addTab( createTab( getString( R.string.Audio     ), "audio",     mode ) );
    tabHost.addTab( createTab( getString( R.string.Input     ), "input",     mode ) );

    bigButton = contentView.findViewById(R.id.BigButton);
    if (bigButton != null) {
      // The rate button stays hidden for good once it has been used, and is never shown without a
      // touchscreen.
      if (prefs.getBoolean("RateButtonUsed", false) || !getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN))
        bigButton.setVisibility(View.GONE);
      else {
        View.OnClickListener clicker = new View.OnClickListener()
        {
          @Override
          public void onClick( View v )
          {
            String marketUri;
            String lockMsg;
            // While locked, the button stays visible and leads to the unlock target. Only the rate
            // path hides it and saves RateButtonUsed.
            if (emuLib.isLocked()) {
              emuLib.logEvent("MarketFAB");
              marketUri = emuLib.getUnlockTarget();
              lockMsg   = getString(R.string.UnlockMe_Msg).replace("XXX",emuLib.getUnlockName());
            }
            else {
              bigButton.setVisibility(View.GONE);

              SharedPreferences.Editor edit = prefs.edit();
              edit.putBoolean("RateButtonUsed", true);
              edit.commit();

              Toast.makeText(getApplicationContext(),
                             getString(R.string.RateMe_Msg),
                             Toast.LENGTH_LONG).show();
              emuLib.logEvent("AppRate");
              marketUri = getPackageName();
              lockMsg   = null;
            }

            // And, go to the Android MARKET:
            emuLib.openMarket(marketUri, lockMsg);
          } // onClick
        };
        bigButton.setIcon(getResources().getDrawable(emuLib.isLocked() ? R.drawable.ic_lock_white_24dp : R.drawable.ic_grade_white_24dp));
        bigButton.setVisibility(View.VISIBLE);
        bigButton.setOnClickListener(clicker);
      }
    } // if bigButton

    controller = Controller.getInstance(this);
    mogaConnected = false;  // Needed because the stateHandler runs on BOTH connect and disconnect events.
    controller.init();

    // The Handler is created on the UI thread, so controller callbacks run there and can show
    // toasts and dispatch keys.
    Handler stateHandler = new Handler();
    controller.setListener(this, stateHandler);
  } // onCreate

  @Override
  protected void onDestroy()
  {
    // Pairs with controller.init() in onCreate.
    if( controller != null )
      controller.exit();
    // Embedded tab activities are destroyed along with this one.
    activityManager.dispatchDestroy( isFinishing() );
    
    super.onDestroy();
  } // onDestroy

  @Override
  public void onKeyEvent(com.bda.controller.KeyEvent ev)
  {
    // Rebuilds the controller key as a platform KeyEvent and sends it through normal dispatch, so
    // the DPAD tab switching in onKeyDown also works from the controller.
    android.view.KeyEvent dpadEvent = new android.view.KeyEvent(ev.getAction(), ev.getKeyCode());
    dispatchKeyEvent(dpadEvent);
  }

  @Override
  public void onMotionEvent(MotionEvent ev) {
  }

  @Override
  public void onStateEvent(StateEvent ev)
  {
    int stateID  = ev.getState();
    String stateMsg = "";

    // Until a connect event has been seen in this activity, no toast is shown, including for a
    // disconnect.
    if( stateID == StateEvent.STATE_CONNECTION )
    { // Keep track of whether Moga is now ON or OFF.
      if( ev.getAction() == StateEvent.ACTION_CONNECTED )
        mogaConnected = true;

      if( mogaConnected )
      { // This toast refers to the CONTROLLER; not to the APP connection.
        stateMsg = getString( (ev.getAction() == StateEvent.ACTION_CONNECTED) ? R.string.MogaON : R.string.MogaOFF );
        Toast.makeText( this, stateMsg, Toast.LENGTH_SHORT ).show();
      }
    }
  }

  @Override
  protected void onPause()
  {
    if (controller != null) {
      controller.onPause();
    }
    // Embedded tab activities are paused along with this one. isFinishing() tells them whether
    // they are being finished too.
    activityManager.dispatchPause( isFinishing() );
    super.onPause();
  } // onPause

  @Override
  protected void onResume()
  {
    super.onResume();
    activityManager.dispatchResume();
    if (controller != null) {
      controller.onResume();
    }
  } // onResume

  @Override
  public boolean onOptionsItemSelected( MenuItem aItem )
  {
    // Matches the up arrow enabled in onCreate for API 11 and later. Up simply closes this screen.
    if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) && (aItem.getItemId() == android.R.id.home))
    {
      finish();
      return (true);
    }

    return (super.onOptionsItemSelected(aItem));
  } // onOptionsItemSelected

  @Override
  public boolean onKeyDown( int keyCode, KeyEvent event )
  { // Allow the LEFT/RIGHT keys to move between tabs on the preferences page.
    switch( keyCode )
    {
      case KeyEvent.KEYCODE_DPAD_LEFT:
        // TabHost ignores an index outside its tab range, so LEFT on the first tab and RIGHT on
        // the last do nothing. There is no wrap-around.
        tabHost.setCurrentTab( (tabHost.getCurrentTab()) - 1 );
        return( true );
      case KeyEvent.KEYCODE_DPAD_RIGHT:
        tabHost.setCurrentTab( (tabHost.getCurrentTab()) + 1 );
        return( true );
    } // switch

    return( super.onKeyDown( keyCode, event ) );
  } // onKeyDown

} // class: Preferences
