/*
 * Tests the launcher screen: its button layout and the battery capture that the first button
 * starts. A tap takes a wake lock, registers a battery-changed receiver and queues
 * OverviewActivity. A later tap is ignored until a full battery broadcast has copied its extras
 * into MainActivity's static fields and ended the capture. The static helpers here open the
 * launcher, pick buttons, read list rows, pop started intents and deliver battery broadcasts, and
 * the other test classes reuse them.
 */
package com.test.zenny_chen.cpudasher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.widget.Button;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Fails early if the manifest's launcher is not MainActivity.
     */
    static MainActivity startFromLauncher() {
        final Intent launch = LaunchApp.launchIntent();
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        return LaunchApp.start(MainActivity.class, launch);
    }

    static Button button(MainActivity main, int index) {
        // The buttons must be direct children of mainLayout in screen order, so index 0 is "Device
        // overview".
        return (Button) ((android.view.ViewGroup) main.findViewById(R.id.mainLayout)).getChildAt(index);
    }

    static List<String> rows(Activity activity) {
        final ListView list = activity.findViewById(R.id.overviewListView);
        final List<String> rows = new ArrayList<>();
        // Reads every adapter row through rowText, not only the rows laid out on screen.
        for(int i = 0; i < list.getCount(); i++)
            rows.add(LaunchApp.rowText(list, i));
        return rows;
    }

    static Intent nextStarted() {
        // Pops the next queued start and returns null if nothing started since the last call,
        // which the "tap does nothing" checks rely on.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    static void sendBattery(Intent battery) {
        RuntimeEnvironment.getApplication().sendBroadcast(battery);
        // Idling delivers the broadcast so the receiver has run before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The temperature is in tenths of a degree, so 285 means 28.5°C.
     */
    static Intent battery(int temperature) {
        return new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 50)
                .putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_VOLTAGE, 3900)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, temperature)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING)
                .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB)
                .putExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_GOOD);
    }

    @Test
    public void launcherShowsSixButtonsSpacedInOneColumn() {
        final MainActivity main = startFromLauncher();
        final String[] labels = {"Device overview", "General purpose instruction set", "SIMD instruction set",
                "Performance test", "Benchmark", "Usage guide"};
        final int width = main.findViewById(R.id.mainLayout).getWidth();
        float lastBottom = 0;
        for(int i = 0; i < labels.length; i++) {
            final Button button = button(main, i);
            assertEquals(labels[i], button.getText().toString());
            // Each button must be centred horizontally. With a 1080-pixel layout and a 400-pixel
            // button, x must be 340 within 0.01.
            assertEquals((width - button.getWidth()) / 2f, button.getX(), 0.01f);
            // Each button must start below the previous button's bottom, so they cannot overlap or
            // share a row. The first is compared with 0.
            assertTrue(button.getY() > lastBottom);
            lastBottom = button.getY() + button.getHeight();
        }
    }

    @Test
    public void overviewTapHoldsWakeLockUntilTheBatterySnapshot() {
        final MainActivity main = startFromLauncher();
        button(main, 0).performClick();
        // The latest wake lock is the one this tap took.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(new Intent(Intent.ACTION_BATTERY_CHANGED)));
        assertEquals(OverviewActivity.class.getName(), nextStarted().getComponent().getClassName());

        // A second tap while the capture runs does nothing.
        button(main, 0).performClick();
        assertNull(nextStarted());

        // Low-battery broadcasts pass the filter but leave the capture running.
        sendBattery(new Intent(Intent.ACTION_BATTERY_LOW));
        // The wake lock stays held after the low-battery broadcast, so that broadcast did not end
        // the capture.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

        sendBattery(battery(285));
        assertEquals(50, MainActivity.batteryLevel);
        assertEquals(100, MainActivity.batteryCapacity);
        assertEquals(3900, MainActivity.batteryVoltage);
        // 28.5 is stored as 28, so the fraction is dropped, not rounded.
        assertEquals(28, MainActivity.batteryTemperature);
        assertEquals(BatteryManager.BATTERY_STATUS_CHARGING, MainActivity.batteryChargeStatus);
        assertEquals(BatteryManager.BATTERY_PLUGGED_USB, MainActivity.batteryChargeMode);
        // batteryStatus is compared with the health extra, while batteryChargeStatus takes the
        // status extra.
        assertEquals(BatteryManager.BATTERY_HEALTH_GOOD, MainActivity.batteryStatus);
        // Once the snapshot is taken, the receiver is unregistered and the wake lock is released.
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(new Intent(Intent.ACTION_BATTERY_CHANGED)));
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());

        // With the snapshot taken, the next tap starts a new capture.
        button(main, 0).performClick();
        assertEquals(OverviewActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void wakeLockTimesOutAfterOneSecondWhileTheCaptureWaits() {
        final MainActivity main = startFromLauncher();
        button(main, 0).performClick();
        nextStarted();
        // Advancing the looper's clock by 1001 ms passes a one-second wake lock timeout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1001));
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        // The tap is still ignored after the timeout: releasing the lock does not end the capture,
        // because no full battery broadcast came.
        button(main, 0).performClick();
        assertNull(nextStarted());
    }
}
