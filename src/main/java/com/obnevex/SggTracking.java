/*
 * Collects install and device details and reports app events as GET requests to a funnel endpoint.
 * initialize must run first. It creates or reads a persistent install ID in shared preferences,
 * bumps a launch counter, and reads the build number and environment from manifest metadata; it
 * sets _initSuccess only if all four values are usable. track does nothing unless that flag is
 * set. Otherwise it fills the cached device fields on first use, builds the URL and hands it to
 * TrackingRequestTask, so the network call runs off the calling thread.
 */
package com.obnevex;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.Build;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import java.net.URL;
import java.net.URLEncoder;
import java.text.MessageFormat;
import java.util.Random;

public class SggTracking
{
    /**
     * Gate for track; it stays false until initialize runs, starts true there, and is cleared by
     * any failed step or any required value left at its default.
     */
    private boolean _initSuccess;
    private final Context _context;
    private static final String LOG_TAG = "Sgg";
    private static final String TRACKING_URL = "https://api.%s.funnel.example/ChinaAndroidLaunchFunnel?build=%s&id=%s&device=%s&model=%s&os_version=%s&memory=%s&screen=%s&event=%s&data=%s&packageName=%s&launchCount=%d";
    private static final String PREFS_KEY_ID = "install_id_v2";
    private static final String PREFS_KEY_LAUNCH_COUNT = "install_launch_count";

    private String _buildNumber = "";
    private String _trackingEnv = "";
    private String _installId = "";
    /**
     * -1 means not yet read, 0 means the read failed, and any other value is the device's total
     * memory in MiB.
     */
    private Long _totalMemory = -1L;
    /**
     * An empty string marks a device value not yet computed; once set, the value is reused by
     * every later track call.
     */
    private String _screenSize = "";
    private String _device = "";
    private String _model = "";
    private String _osVersion = "";
    private String _packageName = "";
    private int _launchCount = 0;

    public SggTracking(Context context)
    {
        _context = context;
    }

    /**
     * Send a GET request to the supplied URL
     */
    private void doRequest(URL url) {
        try {
            Log.d(LOG_TAG, MessageFormat.format("Calling analytics api {0}", url.toString()));
            // This only schedules the request; HTTP failures are logged by the task, so this catch
            // covers only failures to start it.
            new TrackingRequestTask().execute(url);
        }
        catch (Exception ex) {
            Log.e(LOG_TAG, MessageFormat.format("Analytics api call failed:\n{0}", ex));
        }
    }

    private void tryReadInstallId(SharedPreferences prefs) {
        if (!prefs.contains(PREFS_KEY_ID)) {
            Log.e(LOG_TAG, "tryReadInstallId called, but the install_id key was not part of prefs!");
            return;
        }
        try {
            _installId = prefs.getString(PREFS_KEY_ID, "");
        }
        catch (Exception ex) {
            // If a value of another type is stored under this key, getString throws; _installId
            // then stays empty and initialize reports failure.
            Log.e(LOG_TAG, "Failed to ready install_id as either string or int!");
        }
    }

    private void updateDevice() {

        if (!_device.equals("")) {
            return;
        }

        // Set before the attempt, so a failure leaves "Error" cached and later calls return early
        // instead of retrying; the other update methods follow the same pattern.
        _device = "Error";
        try {
            // Encoded because the value is placed directly into the query string.
            _device = URLEncoder.encode(Build.DEVICE, "UTF-8");
        }
        catch (Exception e) {
            Log.d(LOG_TAG, "Caught exception trying to get the device\n" + e);
        }
    }

    private void updateDeviceInfo() {
        updateTotalMemory();
        updateScreenSize();
        updateDevice();
        updateModel();
        updateOsVersion();
    }

    private void updateModel() {
        if (!_model.equals("")) {
            return;
        }

        _model = "Error";

        try {
            _model = URLEncoder.encode(Build.MODEL, "UTF-8");
        }
        catch (Exception e) {
            Log.d(LOG_TAG, MessageFormat.format("Caught exception trying to get the model\n{0}", e));
        }
    }

    private void updateOsVersion() {
        if (!_osVersion.equals("")) {
            return;
        }

        _osVersion = "Error";
        try {
            _osVersion = URLEncoder.encode(Build.VERSION.RELEASE, "UTF-8");
        }
        catch (Exception e) {
            Log.d(LOG_TAG, MessageFormat.format("Caught exception trying to get the os version\n{0}", e));
        }
    }

    private void updateScreenSize() {

        if (!_screenSize.equals("")) {
            return;
        }

        _screenSize = "Error";

        try {
            WindowManager windowManager = (WindowManager) _context.getSystemService(Context.WINDOW_SERVICE);
            Display display = windowManager.getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            // Formatted as width x height in pixels, for example 1080x2340.
            _screenSize = size.x + "x" + size.y;
        }
        catch (Exception e) {
            Log.d(LOG_TAG, MessageFormat.format("Caught exception trying to get the screen size\n{0}", e));
        }
    }

    private void updateTotalMemory() {
        if (_totalMemory >= 0) {
            return;
        }

        _totalMemory = 0L;

        try {
            ActivityManager actManager = (ActivityManager) _context.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
            actManager.getMemoryInfo(memInfo);
            // Converts bytes to MiB by integer division; for example, 4294967296 bytes gives 4096.
            _totalMemory = memInfo.totalMem / 1048576L;
        }
        catch (Exception e) {
            Log.d(LOG_TAG, MessageFormat.format("Caught exception trying to get total memory\n{0}", e));
        }
    }

    public void initialize() {

        _initSuccess = true;

        try {
            // The preferences file name is derived from the package; for example, a package a.b
            // uses a.b.v2.playerprefs.
            String prefsKey = MessageFormat.format("{0}.v2.playerprefs", _context.getPackageName());

            SharedPreferences sharedPref = _context.getSharedPreferences(prefsKey, Context.MODE_PRIVATE);

            if (!sharedPref.contains(PREFS_KEY_ID)) {
                Log.d(LOG_TAG, "Generating new installId");
                // A random non-negative int below Integer.MAX_VALUE, stored as its decimal string.
                _installId = String.valueOf(new Random().nextInt(Integer.MAX_VALUE));
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putString(PREFS_KEY_ID, _installId);
                // On a fresh install the stored count is 1 while _launchCount stays 0. The first
                // launch therefore reports 0, the second reads 1 and stores 2, and so on.
                editor.putInt(PREFS_KEY_LAUNCH_COUNT, 1);
                editor.apply();
            } else {
                tryReadInstallId(sharedPref);

                // A missing count reads as -1, so 0 is written back and the check below fails,
                // keeping tracking off for this launch.
                _launchCount = sharedPref.getInt(PREFS_KEY_LAUNCH_COUNT, -1);
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putInt(PREFS_KEY_LAUNCH_COUNT, _launchCount + 1);
                editor.apply();
            }

            Log.d(LOG_TAG, MessageFormat.format("SggTracking initialized, install key: {0} launchCount: {1}", _installId, _launchCount));
        }
        catch (Exception e) {
            Log.e(LOG_TAG, "Caught exception trying to get installId\n" + e);
            _initSuccess = false;
        }

        try {
            _packageName = _context.getPackageName();
            ApplicationInfo appInfo = _context.getPackageManager().getApplicationInfo(_packageName, PackageManager.GET_META_DATA);
            // If the key is missing, get returns null and toString throws, which clears
            // _initSuccess through the catch.
            _buildNumber = appInfo.metaData.get("SggBuildNumber").toString();
            _trackingEnv = appInfo.metaData.get("SggEnv").toString();
            Log.d(LOG_TAG, "Metadata buildNumber: " + _buildNumber + " env: " + _trackingEnv);
        }
        catch (Exception e) {
            Log.e(LOG_TAG, "Caught exception trying to read application metadata from manifest");
            _initSuccess = false;
        }

        // Values left at their defaults also count as failure, even when no exception was thrown.
        _initSuccess = _initSuccess && !_installId.equals("");
        _initSuccess = _initSuccess && _launchCount != -1;
        _initSuccess = _initSuccess && !_buildNumber.equals("");
        _initSuccess = _initSuccess && !_trackingEnv.equals("");

        if (!_initSuccess) {
            Log.e(LOG_TAG, MessageFormat.format("SggTracking initialization failed: id: {0} buildNumber: {1} env: {2} launchCount: {3}",
                    _installId, _buildNumber, _trackingEnv, _launchCount));
        }
    }

    public void track(String trackingEvent) {

        if (!_initSuccess) {
            return;
        }

        try {
            updateDeviceInfo();
            // Always sent as an empty value.
            String data = "";

            // Arguments follow the TRACKING_URL placeholder order. The env becomes part of the
            // host. The event is URL-encoded like the device values; the metadata is inserted as given.
            URL url = new URL(String.format(TRACKING_URL, _trackingEnv, _buildNumber, _installId, _device, _model, _osVersion, _totalMemory, _screenSize, URLEncoder.encode(trackingEvent, "UTF-8"), data, _packageName, _launchCount));
            // Each call sends one request; updateDeviceInfo above does real work only on the first
            // call, because later calls find the values cached.
            doRequest(url);
        }
        catch (Exception ex) {
            Log.e(LOG_TAG, MessageFormat.format("Analytics api call failed:\n{0}", ex));
        }
    }
}
