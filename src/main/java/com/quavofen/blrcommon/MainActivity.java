/*
 * Starts the app. onCreate reads the state that AppData saved in the hidden folders and picks the
 * execution type from it. It then draws this launch's random offset, creates the ad configuration
 * and both ad managers, which begin loading at once, and shows the repair fragment. The public
 * fields hold this shared state for the rest of the launch.
 */
package com.quavofen.blrcommon;

import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.mocamocaapps.advancedbatteryliferepair.R;
import com.quavofen.blrstatic.AppData;

import java.util.Random;

import unnamed.AdsConfig;
import unnamed.AppnextAdManager;
import unnamed.FacebookAdManager;

/**
 * Loads the saved state, sets up the ad networks and opens the repair screen.
 */
public class MainActivity extends FragmentActivity {

    /**
     * The network key that stands for "whichever network has an ad loaded".
     */
    public static final String placeholderKey = "ANY";

    public enum ExecutionType {FirstExecutionEver, FirstExecutionV3, NormalExecution}

    public AppData appData = null;
    public ExecutionType executionType = ExecutionType.FirstExecutionEver;
    /**
     * This launch's contribution towards new problems.
     */
    public float randomOffset = 0.0f;
    public AdsConfig adsConfig = null;
    public FacebookAdManager facebookAds = null;
    public AppnextAdManager appnextAds = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        appData = AppData.deserialize(getHiddenFolderPaths());
        // No saved state gives FirstExecutionEver, saved state that still needs cell discovery
        // gives FirstExecutionV3, and anything else gives NormalExecution.
        if (appData == null) {
            appData = new AppData();
            executionType = ExecutionType.FirstExecutionEver;
        } else if (appData.getNeedsCellDiscovery()) {
            executionType = ExecutionType.FirstExecutionV3;
        } else {
            executionType = ExecutionType.NormalExecution;
        }
        // nextFloat gives a value from 0 up to, but not including, 1, drawn anew on every
        // onCreate.
        randomOffset = new Random().nextFloat();

        adsConfig = new AdsConfig();
        facebookAds = new FacebookAdManager(this);
        appnextAds = new AppnextAdManager(this);

        showFragment(new RepairBatteryFragment());
    }

    /**
     * The dot-named folders on external storage that hold the saved state.
     */
    public static String[] getHiddenFolderPaths() {
        String root = Environment.getExternalStorageDirectory().getAbsolutePath();
        // Order matters: deserialize reads the first folder that holds a readable copy, and uses
        // the second only when the first has none.
        return new String[]{root + "/.blrdata", root + "/Android/.blrdata"};
    }

    public void showFragment(Fragment fragment) {
        // Replaces whatever the container holds; commit applies the change later on the main
        // thread, not before this returns.
        getSupportFragmentManager().beginTransaction().replace(R.id.fragmentContainer, fragment).commit();
    }

    public void showNoInternetDialog() {
        // Not cancelable, so only OK closes it, and OK has no listener, so closing does nothing
        // more.
        new AlertDialog.Builder(this).setTitle(R.string.no_internet_title)
                .setMessage(R.string.no_internet)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
