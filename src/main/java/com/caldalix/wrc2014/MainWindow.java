/*
 * Hosts the game as a NativeActivity and gives callers a set of Java-side services: build flags
 * read from manifest metadata, expansion-file paths, a file-picker dialog, a yes/no query dialog,
 * keyboard and volume handling, a banner popup and analytics calls. Most static helpers act
 * through s_activity, which onCreate sets, so onCreate must have run before they are called. Work
 * that touches views is posted with runOnUiThread, and its outcome is not returned but left in
 * volatile fields that the caller reads later through getter pairs such as
 * isDialogDismissed/getDialogSelection or isUIQueryVisible/getUIQueryResult. Lifecycle callbacks
 * and activity results are forwarded to the overlay, store and social helpers when present, and
 * analytics run on short-lived background threads that share s_ht and s_configHT.
 */
package com.caldalix.wrc2014;

import amit.custom.Message;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NativeActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.honeytracks.api.HoneyTracks;
import com.honeytracks.api.TrackingConfig;
import com.honeytracks.api.TrackingEvents;
import com.honeytracks.api.TrackingFactory;
import com.honeytracks.api.TrackingTransport;
import com.applifier.impact.android.ApplifierImpact;
import com.applifier.impact.android.IApplifierImpactListener;
import com.lanvavio.Game.Config;
import com.lanvavio.engine.AmazonIAP;
import com.lanvavio.engine.drNetworkFacebook;
import com.lanvavio.engine.drNetworkIAP;
import com.lanvavio.engine.drNetworkParse;
import com.google.common.collect.Maps;
import com.parse.ParseFacebookUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Locale;
import java.util.Map;

/**
 * The single live instance is published in s_activity, so static methods can be called without an
 * instance but still need one to exist.
 */
public class MainWindow extends NativeActivity
{
    private int m_versionCode;
    public AudioManager m_audioManager;
    /**
     * Set in onCreate, handed back to the previous instance when a duplicate launcher start
     * finishes itself, and cleared in onDestroy only by the instance it points to.
     */
    public static MainWindow s_activity = null;
    /**
     * Created only by doOverlay, on the UI thread; onStart, onStop and onActivityResult forward to
     * it only while it is non-null.
     */
    private static GPlayActivity s_gplay = null;
    private static ApplifierImpactTestStartActivity s_applifier = null;
    private static Intent s_obbIntent = null;
    /**
     * Starts true so non-OBB builds count as done; onCreate overwrites it for OBB builds with
     * whether the expansion files were already present.
     */
    private static boolean s_obbDone = true;
    private static FrameLayout s_bannerFlurry = null;
    private static LinearLayout s_flurryLayout = null;
    /**
     * A non-null value is what tells showBannerAd to do nothing and hideBannerAd to act.
     */
    private static PopupWindow s_popUp = null;
    private static String s_currentAdSpace;
    /**
     * Read by showBannerAd: 2 places the banner at the top, any other value at the bottom.
     */
    private static int s_currentAdType;
    public boolean m_backFromGPlay;
    /**
     * Set by logContentView to the view whose class name contains "Native"; onCreate attaches the
     * keyboard-detection listener to it.
     */
    private static View s_oldView = null;

    private boolean m_adActive;
    private boolean m_adReady;

    private boolean m_isKeyboardVisible = false;
    /**
     * Volatile because the dialog's button handlers write these on the UI thread while a caller
     * polls them from another thread.
     */
    private volatile boolean m_isUIDialogOpen = false;
    private volatile boolean m_isUIDialogOkPressed = false;
    /**
     * Rewritten on every global layout pass by the listener registered in onCreate;
     * isKeyboardVisible returns it.
     */
    public static boolean s_isKeyboardVisible_ = false;

    /**
     * Written by the picker's click and cancel handlers on the UI thread and read by the polling
     * getters, hence volatile.
     */
    private static volatile String s_filePickerSelection = "";
    private static volatile boolean s_dialogDismissed = false;
    /**
     * The container that directly holds the native view, recorded by logContentView during
     * onCreate.
     */
    private ViewGroup m_parentViewGroup;
    private static AmazonGameCircle s_amazonGameCircle = null;
    private static AmazonIAP s_amazonIAP = null;

    // Metadata parsed from the manifest
    private static boolean s_isGameCircleBuild = false;
    /**
     * These keep their false/zero defaults when the metadata lookup in onCreate throws.
     */
    private static boolean s_isOBBBuild = false;
    private static boolean s_isFullBuild = false;
    private static boolean s_isSDCardBuild = false;
    private static int     s_obbVersionCode = 0;
    private static int     s_obbFileLength  = 0;
    private static int     s_textureType = 0;

    public static boolean isGameCircleBuild()
    {
        return s_isGameCircleBuild;
    }

    public static boolean isOBBBuild()
    {
        return s_isOBBBuild;
    }

    public static boolean isFullBuild()
    {
        return s_isFullBuild;
    }

    public static boolean isSDCardBuild()
    {
        return s_isSDCardBuild;
    }

    public static int getOBBVersionCode()
    {
        return s_obbVersionCode;
    }

    public static int getOBBFileLength()
    {
        return s_obbFileLength;
    }

    public static int getTextureType()
    {
        return s_textureType;
    }

    /**
     * Holds the package versionCode read in onCreate, or 0 when that lookup failed.
     */
    public int getVersionCode()
    {
        Log.i("MainWindow", "getVersionCode - called");
        return m_versionCode;
    }

    /**
     * Gives only the ISO language code such as "en", not the country part.
     */
    public String getLocale()
    {
        return Locale.getDefault().getLanguage();
    }

    /**
     * Non-null only in GameCircle builds, where onCreate creates the instance.
     */
    public Object getAmazonIAPInstance()
    {
    	return s_amazonIAP;
    }

    /**
     * Each call builds a fresh overlay on the UI thread and replaces any earlier one in s_gplay;
     * GameCircle builds skip it entirely.
     */
    public static void doOverlay()
    {
        Log.i("MainWindow", "doOverlay");

        if (!s_isGameCircleBuild) 
        {
            // Start up the purchase/login overlay
            s_activity.runOnUiThread(new Runnable()
            {
                @Override
                public void run() 
                {
                    s_gplay = new GPlayActivity();
                    s_gplay.onCreate();
                }
            });
        }
    }

    /**
     * The type list is split on ';', so ".png;.jpg" yields two entries, and a file is listed when
     * its name contains either anywhere. Browsing starts at the external storage root. Both
     * results are reset before the dialog is posted, so a poller sees the new picker as pending
     * rather than reading the previous answer.
     */
    public static void showFilePicker(String _title, String _filetypes)
    {
        s_filePickerSelection = "";
        s_dialogDismissed = false;

        final Bundle params = new Bundle();
        params.putString("title",_title);
        params.putStringArray("filetypes", _filetypes.split(";"));
        params.putString("path",Environment.getExternalStorageDirectory().getAbsolutePath());

        s_activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // Managed dialogs are cached per id, so the old one is removed first; otherwise
                // showDialog would reuse it and never pass the new Bundle to onCreateDialog.
                s_activity.removeDialog(1337);
                s_activity.showDialog(1337,params);
            }
        });
    }

    public static String getDialogSelection()
    {
        return s_filePickerSelection;
    }

    public static boolean isDialogDismissed()
    {
        return s_dialogDismissed;
    }
    
    /**
     * Builds the picker for id 1337 from the Bundle made by showFilePicker or by its own
     * navigation; any other id gets a plain builder with nothing set.
     */
    @Override
    protected Dialog onCreateDialog(int _id, final Bundle _args)
    {
        AlertDialog dialog = null;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        
        if (_id != 1337)
        {
            dialog = builder.show();
        }
        else
        {
            final String basePath = _args.getString("path");
        	final String[] filetypes = _args.getStringArray("filetypes");
            File path = new File(basePath);
            // Null only when basePath is the filesystem root, which is how the cancel handler
            // knows there is nowhere further up to go.
            final String parentPath = path.getParent();

            // Directories are always listed, files only when their name contains one of the types
            FilenameFilter filter = new FilenameFilter()
            {
                public boolean accept(File dir, String filename)
                {
                    File selected = new File(dir, filename);
                    if (selected.isDirectory())
                    {
                        return true;
                    }
                    for (int i = 0; i < filetypes.length; i++)
                    {
                        if (filename.contains(filetypes[i])) 
                        {
                            return true;
                        }
                    }
                    return false;
                }
            };

            final String title = _args.getString("title");
            // Entries appear in the order File.list returns them, which is not sorted.
            final String[] items = path.list(filter);
            builder.setTitle(title);
            builder.setItems(items, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface _dialog, int _which)
                {
                    // Tapping "Music" under basePath "/sdcard" gives "/sdcard/Music"; a directory
                    // reopens the picker there with the same title and types, while a file ends
                    // the picker.
                    String newPath = basePath + File.separator + items[_which];
                    File file = new File(newPath);
                    if (file.isDirectory())
                    {
                        Bundle params = new Bundle();
                        params.putString("title", title);
                        params.putStringArray("filetypes", filetypes);
                        params.putString("path", newPath);
                        s_activity.removeDialog(1337);
                        s_activity.showDialog(1337,params);
                    }
                    else
                    {
                        // The path is stored before the dismissed flag, so a caller that sees the
                        // flag set reads the chosen path.
                        s_filePickerSelection = newPath;
                        s_dialogDismissed = true;
                    }
                }
            });

            // Cancelling steps up one directory, for example from "/sdcard/Music" back to
            // "/sdcard"; only at the root does it end the picker, leaving the selection as "".
            builder.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                public void onCancel(DialogInterface _dialog)
                {
                    if (parentPath == null)
                    {
                        s_dialogDismissed = true;
                    }
                    else
                    {
                        Bundle params = new Bundle();
                        params.putString("title", title);
                        params.putStringArray("filetypes", filetypes);
                        params.putString("path", parentPath);
                        s_activity.removeDialog(1337);
                        s_activity.showDialog(1337,params);
                    }
                }
            });

            dialog = builder.show();
        }
        return dialog;
    }

    public void obbDownloadComplete()
    {
        // Once set, isOBBDone answers true without asking ObbActivity again.
        s_obbDone = true;
    }
    
    /**
     * Non-OBB builds and builds whose files were found at startup return true at once; otherwise
     * the answer comes from ObbActivity on every call and is not stored back into s_obbDone.
     */
    public boolean isOBBDone() 
    {
        if (!s_obbDone && s_isOBBBuild)
        {
            if (ObbActivity.isCompleted())
                Log.i ("MainWindow:isADCDone", "OBB DOWNLOAD COMPLETE");
        
            return ObbActivity.isCompleted();
        }
        else
            return true;    
    }

    public String getSDCardPath() 
    {
        Log.i ("MainWindow", "[getSDCardPath] " + Config.s_sdcardDir);

        return Config.s_sdcardDir;
    }

    // Return the full path of the OBB file + check that it exists
    public String getOBBPath() 
    {
        File root = Environment.getExternalStorageDirectory();
        String state = Environment.getExternalStorageState();

        // A storage state other than mounted only produces a log line; the path is still built and
        // returned.
        if (!Environment.MEDIA_MOUNTED.equals(state) && !Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) 
        {
            Log.i ("MainWindow", "[getOBBPath] read/write to storage failed!");
        }

        // Build the full path to the app's OBB file
        String obbName = "";
        // With obb version 3 this gives "main.3.com.caldalix.wrc2014.obb" in "<storage
        // root>/Android/obb/com.caldalix.wrc2014/".
        obbName += "main.";
        obbName += s_obbVersionCode;
        obbName += ".";
        obbName += getPackageName();
        obbName += ".obb";

        String dir = "";
        dir += "/Android/obb/";
        dir += getPackageName();
        dir += "/";

        File fullPath = new File(root.getAbsolutePath() + dir, obbName);
        
        Log.i ("MainWindow", "[getOBBPath] OBB file is:" + fullPath.getAbsolutePath());
        
        // Check that the OBB file exists. If it doesn't, then use the backup location
        if (!fullPath.exists()) {

            Log.i ("MainWindow", "[getOBBPath] OBB file doesn't exist:" + fullPath.getAbsolutePath());

            // Root, Config.s_obbBackupDir and the file name are joined with no separators added,
            // so that directory string must start and end with one.
            File backupPath = new File(root.getAbsolutePath() + Config.s_obbBackupDir + obbName);
            
            if (backupPath.exists()) 
            {
                return backupPath.getAbsolutePath();
            }
            
            Log.i ("MainWindow", "[getOBBPath] Alternate OBB file doesn't exist:" + backupPath.getAbsolutePath());
        }

        // When neither file exists the primary path is still returned, so callers must check
        // existence themselves.
        return fullPath.getAbsolutePath();
    }

    /**
     * Depth-first walk of the view tree that returns true only for the view itself whose class
     * name contains "Native". A container therefore records itself in m_parentViewGroup only when
     * one of its direct children matched, giving the native view's immediate parent; if several
     * views match, the one visited last wins for both fields.
     */
    public boolean logContentView(View v, String prefix)
    {
        if (v.getClass().getName().contains("Native"))
        {
            s_oldView = v;
            return true;
        }
        else if (v instanceof ViewGroup)
        {
            // it's a container, so recurse through it
            ViewGroup vg = (ViewGroup)v;
            for (int i = 0; i < vg.getChildCount(); i++)
            {
                // this returns the ViewGroup that contains the NativeView, so we can stick stuff onto it
                if (logContentView(vg.getChildAt(i), prefix + " ")) m_parentViewGroup = vg;
            }
        }
        return false;
    }    

    @Override
    public void onCreate(Bundle _savedInstanceState)
    {
        Message.AmitCustomMessage(this);

        Log.v("MainWindow", "****************************************************************************");
        Log.v("MainWindow", "****************************************************************************");
        Log.v("MainWindow", "****************************************************************************");

        if (_savedInstanceState != null)
        {
            Log.v("MainWindow", "onCreate with saved bundle");
            Log.v("MainWindow", "save bundle contains Test=" + _savedInstanceState.getLong("Test"));
        }
        else
        {
            Log.v("MainWindow", "onCreate without saved bundle");
        }

        // The earlier instance is kept so a duplicate launch that finishes itself can hand
        // s_activity back to it.
        MainWindow running = s_activity;
        s_activity = this;
        
        // The tracking client is built, logs a login and commits on a background thread, so
        // onCreate does not wait for it. s_ht is only assigned here; logCustomHT or commitHT calls
        // that run before this finishes meet a null client and end in the logged exception.
        Thread thread = new Thread(new Runnable() 
        {
            @Override
            public void run()
            {
                try 
                {
                    s_configHT = new TrackingConfig();
                    s_configHT.setApiKey("YOUR_HONEYTRACKS_API_KEY");
                    s_configHT.setSecretKey("YOUR_HONEYTRACKS_SECRET_KEY");
                    s_configHT.setSpace("Default");
                    s_configHT.setLanguage(Locale.getDefault().getLanguage());
                    s_configHT.setVersion("1.0");
                    s_configHT.setEnabled(true);

                    s_ht = TrackingFactory.createFor(0x12345678L,"127.0.0.1",s_configHT);
                    s_ht.trackLogin();
                    TrackingEvents events = s_ht.getEvents();
                    TrackingTransport.of(s_configHT).commit(events);
                }
                catch (Exception e)
                {
                    Log.e("MainWindow", "HoneyTracks EXCEPTION:" + e);
                }
            }
        });
        thread.start();

        // Have to do this so we can control media volume with volume keys
        m_audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        // Routes the hardware volume keys to the music stream that onKeyDown also adjusts.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Window features are requested before super.onCreate, because requestWindowFeature must
        // be called before any content is added to the window.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // load the metadata from the manifest
        try
        {
            // A manifest with no meta-data block leaves metaData null, and the exception from
            // getBoolean is caught below with every flag left at its default.
            ApplicationInfo ai = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);

            s_isGameCircleBuild = ai.metaData.getBoolean("fb.isGameCircle",false);
            s_isOBBBuild        = ai.metaData.getBoolean("fb.isOBB", false);
            s_isFullBuild       = ai.metaData.getBoolean("fb.isFull",false);
            s_isSDCardBuild     = ai.metaData.getBoolean("fb.isSD",false);
            s_textureType       = ai.metaData.getInt("fb.texture_type",0);
            s_obbVersionCode    = ai.metaData.getInt("fb.obb_version", 0);
            s_obbFileLength     = ai.metaData.getInt("fb.obb_file_length", 0);
        }
        catch (Exception e)
        {
            Log.e("MainWindow", "Package Manager EXCEPTION:" + e);
        }

        Log.v("MainWindow", "LOCALE IS: " + Locale.getDefault().getLanguage());
        Log.v ("MainWindow","META DATA: isOBB:" + s_isOBBBuild + " texType:" + s_textureType + " isGameCircle:" + s_isGameCircleBuild + " obbVer:" + s_obbVersionCode + " obbLen:" + s_obbFileLength);

        super.onCreate(_savedInstanceState);

        // A launcher start into a task that already has this activity below it closes the new
        // copy, which hands s_activity back to the running one and sets up nothing more.
        if (!isTaskRoot())
        {
            final Intent intent = getIntent();
            final String intentAction = intent.getAction();
            if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && intentAction != null && intentAction.equals(Intent.ACTION_MAIN))
            {
                finish();
                s_activity = running;
                return;
            }
        }
        
        // When the files are missing, s_obbDone is left false so isOBBDone defers to ObbActivity,
        // which is started here to obtain them.
        if (s_isOBBBuild)
        {
            boolean doOBBFilesExist = ObbActivity.expansionFilesDelivered(this);
            Log.v ("[MainWindow:onCreate]","Have OBB files:" + doOBBFilesExist);

            s_obbDone = doOBBFilesExist;
            if (!doOBBFilesExist)
            {
                s_obbIntent = new Intent(this,ObbActivity.class);
                s_activity.startActivity(s_obbIntent);
            }

            Log.v("MainWindow", "OBB ROOT:" + getOBBPath());
        }

        try
        {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            m_versionCode = pInfo.versionCode;
        }
        catch (Exception e)
        {
            Log.e("MainWindow", "EXCEPTION:" + e);
        }

        ViewGroup vg = (ViewGroup)getWindow().getDecorView();
        // The walk must come before the keyboard listener below, because that listener is attached
        // to the s_oldView it finds.
        logContentView(vg, " ");

        if (Config.s_enableParse)
            drNetworkParse.setActivity(this);

        // onResume and onPause call into these objects, so they exist only in GameCircle builds.
        if (s_isGameCircleBuild)
        {
            s_amazonGameCircle = new AmazonGameCircle();
            s_amazonIAP = new AmazonIAP(getApplicationContext());
        }

        m_adReady = false;
        
        drNetworkFacebook.setActivity(this);
        drNetworkFacebook.onCreate(_savedInstanceState);
        
        final View activityRootView = s_oldView;
        
        activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout()
            {
                Rect r = new Rect();                                        //r will be populated with the coordinates of your view that area still visible.
                activityRootView.getWindowVisibleDisplayFrame(r);
              
                // With a root view 1920 pixels tall and a visible frame 1080 tall the difference
                // is 840, so the keyboard counts as visible; with no keyboard the difference is
                // normally far below 100.
                int heightDiff = activityRootView.getRootView().getHeight() - (r.bottom - r.top); 
                s_isKeyboardVisible_ = heightDiff > 100; // if more than 100 pixels, its probably a keyboard
            }
        });
    }

    @Override
    public void onStart()
    {
        Log.i("MainWindow", "OnStart");
        super.onStart();

        // Forwarded after super.onStart so the overlay sees an already started activity.
        if (s_gplay != null)
            s_gplay.onStart();
    }

    @Override
    public void onRestart()
    {
        Log.i("MainWindow", "onRestart");
        super.onRestart();
    }
    
    @Override
    public void onResume()
    {
        super.onResume();
        Log.i("MainWindow", "OnResume");

        // A back press recorded by ObbActivity finishes this activity and ends the process with
        // status 1.
        if(ObbActivity.m_backButtonPressed)
        {
            finish();
            System.exit(1);
        }

        if (s_isGameCircleBuild && s_amazonGameCircle != null)
        	s_amazonGameCircle.onResume();

        // The store helper is resumed whenever it exists, without the GameCircle check used for
        // the line above.
        if(s_amazonIAP != null)
        	s_amazonIAP.onResume();
    }

    @Override
    public void onPause()
    {
        Log.i("MainWindow", "onPause");
        super.onPause();

        if (s_isGameCircleBuild && s_amazonGameCircle != null)
        	s_amazonGameCircle.onPause();
    }

    public void onDestroy()
    {
        Log.v("MainWindow", "onDestroy");
        // Clearing only when this instance is the registered one keeps a finished duplicate from
        // wiping the running activity's reference.
        super.onDestroy();

        // Finally we are done; a closed launcher copy leaves the running activity's reference
        if (s_activity == this)
            s_activity = null;
    }

    @Override
    protected void onStop()
    {
        Log.v("MainWindow", "onStop");
        super.onStop();

        if (s_gplay != null)
            s_gplay.onStop();
    }

    /**
     * Runs only when no banner is up, and all view work happens on the UI thread, and only when
     * Config enables these ads. The activity's content view is replaced by an empty LinearLayout
     * that serves as the popup's anchor, and the popup holds an empty FrameLayout inside a
     * vertical LinearLayout.
     */
    public static void showBannerAd()
    {
        if (s_popUp == null) 
        {
            s_activity.runOnUiThread(new Runnable() 
            {
                public void run() 
                {
                    if (Config.s_enableFlurryAds) 
                    {
                        Log.i("MainWindow", "showBannerAd showing...");

                        s_popUp = new PopupWindow(s_activity);

                        s_popUp.setWidth(320);
                        s_popUp.setHeight(50);
                        s_popUp
                                .setWindowLayoutMode(
                                        ViewGroup.LayoutParams.WRAP_CONTENT,
                                        ViewGroup.LayoutParams.WRAP_CONTENT);
                        s_popUp.setClippingEnabled(false);
                        s_flurryLayout = new LinearLayout(s_activity);
                        s_bannerFlurry = new FrameLayout(s_activity);

                        LinearLayout mainLayout = new LinearLayout(s_activity);

                        s_flurryLayout.setPadding(-5, -5, -5, -5);
                        ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT);
                        params.setMargins(0, 0, 0, 0);

                        s_flurryLayout.setOrientation(LinearLayout.VERTICAL);

                        s_flurryLayout.addView(s_bannerFlurry, params);


                        s_popUp.setContentView(s_flurryLayout);

                        int location = Gravity.BOTTOM;
                        if (s_currentAdType == 2) 
                        {
                            location = Gravity.TOP;
                        }

                        s_activity.setContentView(mainLayout, params);
                        s_popUp.showAtLocation(mainLayout, location, 0, 0);
                        s_popUp.update();
                    }
                }
            });
        }
    }

    /**
     * Removes the banner frame, dismisses the popup and clears the popup fields, so the next
     * showBannerAd builds everything again; nothing happens when no popup exists or Config
     * disables the ads.
     */
    public static void hideBannerAd()
    {
        if (s_popUp != null)
        {
            s_activity.runOnUiThread(new Runnable()
            {
                public void run()
                {
                    if (Config.s_enableFlurryAds)
                    {
                        s_flurryLayout.removeView(s_bannerFlurry);

                        s_popUp.dismiss();
                        s_popUp = null;
                        s_flurryLayout = null;
                    }
                }
            });
        }
    }

    /**
     * Volume keys change the music stream, show the system volume UI and are consumed; every other
     * key returns false and is not handled here.
     */
    public boolean onKeyDown(int _keyCode, KeyEvent _event)
    {
        boolean handled = true;
        Log.i("MainWindow", "onKeyDown");

        switch(_keyCode)
        {
            case KeyEvent.KEYCODE_VOLUME_UP:
            {
                m_audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,AudioManager.ADJUST_RAISE,AudioManager.FLAG_SHOW_UI);
                break;
            }

            case KeyEvent.KEYCODE_VOLUME_DOWN:
            {
                m_audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,AudioManager.ADJUST_LOWER,AudioManager.FLAG_SHOW_UI);
                break;
            }
            
            default:
            {
                handled = false;
            }
        }

        return handled;
    }

    /**
     * With an empty body a back press neither finishes nor closes the activity.
     */
    public void onBackPressed()
    {
        // Do nothing
    }

    // This occurs just before the menu is opened so you can interject
    public boolean onMenuOpened(int _featureID, Menu _menu)
    {
        // Returning true lets the menu open unchanged.
        return true;
    }    
    
    @Override
    protected void onSaveInstanceState(Bundle _savedInstanceState)
    {
        super.onSaveInstanceState(_savedInstanceState);
        drNetworkFacebook.onSaveInstanceState(_savedInstanceState);
        // This is the value onCreate logs when it receives a saved bundle.
        _savedInstanceState.putLong("Test",12345);
    }

    /**
     * The overlay always sees the result first. The Parse request code then goes to Parse; any
     * other code goes to the IAP handler, then to the Facebook handler, and reaches super only if
     * both report they did not consume it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        Log.i("MainWindow","onActivityResult:"+requestCode+":"+resultCode);

        // Pass to the Google Plus service
        if (s_gplay != null)
        {
            s_gplay.onActivityResult(requestCode, resultCode, data);
        }
        // Pass to Parse
        if(requestCode == 0xFF00FF)
        {
        	try
            {
        		ParseFacebookUtils.finishAuthentication(requestCode, resultCode, data);
            }
        	catch (Exception e)
        	{
        		Log.i("MainWindow", "onActivityResult: Parse freaked out:" + e);
        	}
        }
        // Pass to our IAP handler
        else if (!drNetworkIAP.onActivityResult(requestCode, resultCode, data))
        {
        	if (!drNetworkFacebook.onActivityResult(requestCode, resultCode, data))
        	{
        		super.onActivityResult(requestCode, resultCode, data);
        	}
        }
    }

    /**
     * Counts a network that is still connecting as connected, and returns false when there is no
     * active network at all.
     */
    public boolean hasInternetConnection()
    {
        ConnectivityManager cm = (ConnectivityManager) s_activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnectedOrConnecting();
    }

    /**
     * Shows a non-cancelable dialog and returns at once. A caller polls isUIQueryVisible until it
     * turns false and then reads getUIQueryResult: OK gives true, the cancel button gives false.
     * With a null cancel label only the OK button exists.
     */
    public void displayUIQuery(String _title, String _msg, String _okButton, String _cancelButton)
    {
        Log.i("MainWindow", "displayUIQuery: " + _title + ":" + _msg + ":" + _okButton + ":" + _cancelButton);
        final String title = _title;
        final String msg = _msg;
        final String okButton = _okButton;
        final String cancelButton = _cancelButton;
        // Reset on the calling thread, so a poller sees this query open and not the last answer.
        s_activity.m_isUIDialogOpen = true;
        s_activity.m_isUIDialogOkPressed = false;

        s_activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                AlertDialog.Builder dialog = new AlertDialog.Builder(s_activity).setTitle(title).setMessage(msg).setCancelable(false).setPositiveButton(okButton, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        s_activity.m_isUIDialogOpen = false;
                        s_activity.m_isUIDialogOkPressed = true;
                    }
                });

                if(cancelButton != null)
                {
                    dialog.setNegativeButton(cancelButton, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            s_activity.m_isUIDialogOpen = false;
                            s_activity.m_isUIDialogOkPressed = false;
                        }
                    });
                }

                dialog.create().show();
                // Set again after show, on the UI thread, so the flag reads open while the dialog
                // is on screen.
                s_activity.m_isUIDialogOpen = true;
            }
        });
    }

    public boolean isUIQueryVisible()
    {
        return s_activity.m_isUIDialogOpen;
    }

    public boolean getUIQueryResult()
    {
        return s_activity.m_isUIDialogOkPressed;
    }

    public boolean isKeyboardVisible()
    {
        return s_isKeyboardVisible_;
    }

    /**
     * Showing targets the decor view; hiding needs that view's window token.
     */
    public void displayKeyboard(boolean _val) 
    {
        Log.i("MainWindow", "displayKeyboard: " + _val);
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        Window window = getWindow();
        View view = window.getDecorView();
        if(_val) 
        {
            imm.showSoftInput(view, 0);
            m_isKeyboardVisible = true;
        } 
        else 
        {
            IBinder binder = view.getWindowToken();
            imm.hideSoftInputFromWindow(binder, 0);
        }
    }

    /**
     * A 1080x1920 screen at 480 dpi gives 2.25 by 4.0 inches, squares 5.0625 and 16, and a
     * diagonal of about 4.59 inches. densityDpi is a density bucket, so the result is approximate.
     */
    public float getScreenDiagonalLength()
    {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
 
        int width = dm.widthPixels;
        int height = dm.heightPixels;
        int dens = dm.densityDpi;
        float wi = (float)width / (float)dens;
        float hi = (float)height / (float)dens;
        float x = (float)Math.pow(wi, 2);
        float y = (float)Math.pow(hi, 2);
        float screenInches = (float)Math.sqrt(x + y);
        
        return screenInches;
    }


    private static HoneyTracks s_ht = null;
    private static TrackingConfig s_configHT = null;
    /**
     * Each call starts its own thread and records one feature-usage event on s_ht, with a fixed
     * currency map and the given quantity; commitHT is the call that passes the client's events to
     * the transport.
     */
    public static void logCustomHT(final String _pType, final String _pSubType, final String _pSubSubType, final int quantity)
    {
        Thread thread = new Thread(new Runnable() 
        {
            @Override
            public void run()
            {
                try 
                {
                    Map<String, String> gameCurrency = Maps.newHashMap();
                    gameCurrency.put("G", "1000");
                    s_ht.trackFeatureUsage(_pType,_pSubType,_pSubSubType,gameCurrency,quantity);
                } 
                catch (Exception e) 
                {
                    Log.e("MainWindow", "HoneyTracks EXCEPTION:" + e);
                }
            }
        });
        thread.start();
    }

    /**
     * Hands whatever s_ht.getEvents returns to a transport built from s_configHT, on a new thread;
     * a failure is only logged.
     */
    public static void commitHT()
    {
        Thread thread = new Thread(new Runnable() {
        
            @Override
            public void run() 
            {
                try 
                {
                    TrackingEvents events = s_ht.getEvents();
                    TrackingTransport.of(s_configHT).commit(events);
                } 
                catch (Exception e) 
                {
                    Log.e("MainWindow", "HoneyTracks EXCEPTION:" + e);
                }
            }
        });
        thread.start();
    }

    public static void enterBackground()
    {
        // Moves the whole task to the back without finishing the activity.
        s_activity.moveTaskToBack(true);
    }

    /**
     * Every callback either does nothing or only logs; onVideoCompleted logs only when the video
     * was skipped.
     */
    private class ApplifierImpactTestStartActivity implements IApplifierImpactListener
    {
        private ApplifierImpact ai = null;
        private ApplifierImpactTestStartActivity _self = null;

        public void onCreate()
        {
        }

        public void onImpactOpen()
        {
        }
        
        public void onImpactClose()
        {
        }
        
        public void onVideoStarted()
        {
        }
    	
        public void onVideoCompleted(String rewardItemKey, boolean skipped)
        {
        	if (skipped)
        	{
        		Log.d("ApplifierImpact", "Video was skipped!");
        	}
        }

        public void onCampaignsAvailable()
        {
        	Log.d("ApplifierImpact", "ApplifierImpactTestStartActivity->onCampaignsAvailable()");
        }
        
        public void onCampaignsFetchFailed()
        {
        }
    }
}
