/*
 * Builds the home screen: onCreate adds six buttons in code, and onWindowFocusChanged stacks them
 * once their sizes are known. The overview button opens OverviewActivity after capturing battery
 * state into static fields through a one-shot receiver, held under a short wake lock. The general
 * instruction set button refreshes the ZennyCPUUtils CPU frequency before opening GPISAActivity.
 * onCreate sets the static isEnglish flag from the hello_world string resource, and getMapObject
 * builds the row maps that list screens hand to SimpleAdapter.
 */
package com.test.zenny_chen.cpudasher;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.constraint.ConstraintLayout;
import android.support.v7.app.AppCompatActivity;
import android.widget.Button;

import java.util.HashMap;
import java.util.Map;

public class MainActivity extends AppCompatActivity {

    private ConstraintLayout mMainLayout;
    private Button mOverviewButton;
    private Button mCommonInstructionSetButton;
    private Button mSIMDInstructionSetButton;
    private Button mPerformanceButton;
    private Button mBenchmarkButton;
    private Button mUsageGuideButton;

    private PowerManager.WakeLock mWakeLock;

    /**
     * True when the hello_world resource resolves to the English text; reset on every onCreate.
     */
    static boolean isEnglish;

    /**
     * These hold 0 until mReceiver first runs.
     */
    static int batteryLevel;
    static int batteryCapacity;
    static int batteryVoltage;
    static int batteryTemperature;
    static int batteryChargeStatus;
    static int batteryChargeMode;
    static int batteryStatus;

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // The filter also admits low, okay and power-connected broadcasts, but those return
            // here, so they neither change the fields nor unregister the receiver.
            if(!Intent.ACTION_BATTERY_CHANGED.equals(action))
                return;

            // A missing extra leaves -1 for level, scale and voltage and -1000 for temperature;
            // the -1000 check below keeps that marker from being divided.
            batteryLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            batteryCapacity = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            batteryVoltage = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, -1);
            batteryTemperature = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1000);

            // Battery temperature arrives in tenths of a degree: 285 becomes 28, 95 becomes 9.
            if(batteryTemperature != -1000)
                batteryTemperature /= 10;

            batteryChargeStatus = intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);
            batteryChargeMode = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC);
            batteryStatus = intent.getIntExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_UNKNOWN);

            // Unregister this receiver now
            unregisterReceiver(mReceiver);

            // Release the wake lock
            mWakeLock.release();
            // Clearing mWakeLock reopens the guard in the overview click handler, so a later click
            // can capture battery state again.
            mWakeLock = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mMainLayout = findViewById(R.id.mainLayout);

        final Context appContext = getApplicationContext();
        isEnglish = getResources().getString(R.string.hello_world).equals("Hello, world");

        this.mOverviewButton = new Button(appContext);
        mMainLayout.addView(this.mOverviewButton);
        mOverviewButton.setAllCaps(false);
        mOverviewButton.setText(R.string.device_overview);

        final MainActivity self = this;

        mOverviewButton.setOnClickListener(v -> {
            // A non-null lock means a capture is still pending, so repeated taps neither register
            // the receiver twice nor open a second overview screen.
            if(self.mWakeLock != null)
                return;

            // Currently we will save battery info first
            final IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_BATTERY_CHANGED);
            filter.addAction(Intent.ACTION_BATTERY_LOW);
            filter.addAction(Intent.ACTION_BATTERY_OKAY);
            filter.addAction(Intent.ACTION_POWER_CONNECTED);

            final PowerManager powerManager = (PowerManager) self.getSystemService(POWER_SERVICE);
            if(powerManager != null) {
                // The lock is not reference counted, so the single release in mReceiver balances
                // the timed acquire.
                self.mWakeLock = powerManager.newWakeLock(128, "CPUDasher:wakelock");
                self.mWakeLock.setReferenceCounted(false);

                // Registering for the sticky battery-changed broadcast delivers the current
                // battery intent right away, which fills the static fields. If no PowerManager is
                // returned, no receiver is registered and the overview opens without fresh battery
                // data.
                self.registerReceiver(self.mReceiver, filter);
                // Automatically release the wake lock after 1 second
                self.mWakeLock.acquire(1000);
            }

            self.startActivity(new Intent(appContext, OverviewActivity.class));
        });

        this.mCommonInstructionSetButton = new Button(appContext);
        mMainLayout.addView(this.mCommonInstructionSetButton);
        mCommonInstructionSetButton.setAllCaps(false);
        mCommonInstructionSetButton.setText(R.string.general_purpose_instruction_set);

        mCommonInstructionSetButton.setOnClickListener(v -> {
            // Refresh the CPU frequency
            ZennyCPUUtils.refreshCPUFreq();
            self.startActivity(new Intent(appContext, GPISAActivity.class));
        });

        this.mSIMDInstructionSetButton = new Button(appContext);
        mMainLayout.addView(this.mSIMDInstructionSetButton);
        mSIMDInstructionSetButton.setAllCaps(false);
        mSIMDInstructionSetButton.setText(R.string.simd_instruction_set);

        mSIMDInstructionSetButton.setOnClickListener(v -> {

        });

        this.mPerformanceButton = new Button(appContext);
        mMainLayout.addView(this.mPerformanceButton);
        mPerformanceButton.setAllCaps(false);
        mPerformanceButton.setText(R.string.performance_test);

        mPerformanceButton.setOnClickListener((v) -> {

        });

        this.mBenchmarkButton = new Button(appContext);
        mMainLayout.addView(this.mBenchmarkButton);
        mBenchmarkButton.setAllCaps(false);
        mBenchmarkButton.setText(R.string.benchmark);

        mBenchmarkButton.setOnClickListener((v) -> {

        });

        this.mUsageGuideButton = new Button(appContext);
        mMainLayout.addView(this.mUsageGuideButton);
        mUsageGuideButton.setAllCaps(false);
        mUsageGuideButton.setText(R.string.usage_guide);

        mUsageGuideButton.setOnClickListener((v) -> {

        });
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if(!hasFocus)
            return;

        final float mainWidth = mMainLayout.getWidth();
        final float mainHeight = mMainLayout.getHeight();

        final float buttonHeight = mOverviewButton.getHeight();
        // Six buttons and seven equal gaps share the layout height, all using the overview
        // button's height: a 1400-pixel layout with 100-pixel buttons gives gaps of (1400 - 600) /
        // 7 ≈ 114.3, so the tops fall at 114.3, 328.6, 542.9 and so on.
        final float buttonInterval = (mainHeight - buttonHeight * 6.0f) / 7.0f;
        final float buttonWidth = mOverviewButton.getWidth();

        float yPos = buttonInterval;
        // Each button is centred horizontally using its own width.
        mOverviewButton.setX((mainWidth - buttonWidth) * 0.5f);
        mOverviewButton.setY(yPos);

        yPos += buttonHeight + buttonInterval;

        mCommonInstructionSetButton.setX((mainWidth - mCommonInstructionSetButton.getWidth()) * 0.5f);
        mCommonInstructionSetButton.setY(yPos);

        yPos += buttonHeight + buttonInterval;

        mSIMDInstructionSetButton.setX((mainWidth - mSIMDInstructionSetButton.getWidth()) * 0.5f);
        mSIMDInstructionSetButton.setY(yPos);

        yPos += buttonHeight + buttonInterval;

        mPerformanceButton.setX((mainWidth - mPerformanceButton.getWidth()) * 0.5f);
        mPerformanceButton.setY(yPos);

        yPos += buttonHeight + buttonInterval;

        mBenchmarkButton.setX((mainWidth - mBenchmarkButton.getWidth()) * 0.5f);
        mBenchmarkButton.setY(yPos);

        yPos += buttonHeight + buttonInterval;

        mUsageGuideButton.setX((mainWidth - mUsageGuideButton.getWidth()) * 0.5f);
        mUsageGuideButton.setY(yPos);
    }

    /**
     * Returns a new one-entry map that serves as one SimpleAdapter row.
     */
    static public Map<String, Object> getMapObject(String key, Object val) {
        Map<String, Object> map = new HashMap<>();
        map.put(key, val);
        return map;
    }
}
