/*
 * Tests the rows of the device overview screen: battery values, CPU architecture and features,
 * core and cache data from sysfs, the back camera, and the app version. openOverview takes the
 * same path as a user. It taps the first launcher button, delivers a battery broadcast to fill
 * MainActivity's battery fields, then builds the overview from the intent that the tap queued. The
 * camera tests register a back camera with ShadowCamera and vary whether the CAMERA permission is
 * granted.
 */
package com.test.zenny_chen.cpudasher;

import static com.test.zenny_chen.cpudasher.CpuTest.ARM64;
import static com.test.zenny_chen.cpudasher.LaunchApp.start;
import static com.test.zenny_chen.cpudasher.MainActivityTest.battery;
import static com.test.zenny_chen.cpudasher.MainActivityTest.button;
import static com.test.zenny_chen.cpudasher.MainActivityTest.nextStarted;
import static com.test.zenny_chen.cpudasher.MainActivityTest.rows;
import static com.test.zenny_chen.cpudasher.MainActivityTest.sendBattery;
import static com.test.zenny_chen.cpudasher.MainActivityTest.startFromLauncher;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.hardware.Camera;
import android.os.BatteryManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OverviewActivityTest {

    /** Taps the overview button, delivers the battery broadcast, then opens the overview it started. */
    private static OverviewActivity openOverview(Intent battery) {
        final MainActivity main = startFromLauncher();
        button(main, 0).performClick();
        sendBattery(battery);
        // The broadcast goes out before the overview starts, so its rows read the filled-in
        // battery fields.
        return start(OverviewActivity.class, nextStarted());
    }

    private static void addBackCamera() {
        final Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Only camera 0 is registered, and it faces back, so no front camera rows can appear.
        ShadowCamera.addCameraInfo(0, info);
        final Camera camera = Camera.open(0);
        // The largest of these sizes is 4000x3000, which is 12,000,000 pixels and gives the
        // expected "12000 K pixels" row.
        camera.getParameters().set("picture-size-values", "1920x1080,4000x3000,3264x2448");
        camera.release();
    }

    @Test
    public void overviewListsBatteryCpuCachesAndVersion() throws Exception {
        final List<String> rows = rows(openOverview(battery(285)));

        assertTrue(rows.contains("Battery level: 50%"));
        assertTrue(rows.contains("Battery voltage: 3900 mV"));
        assertTrue(rows.contains("Battery temperature: 28°C"));
        assertTrue(rows.contains("Charge status: Charging"));
        assertTrue(rows.contains("Charge mode: USB"));
        assertTrue(rows.contains("Battery health: Good"));

        assertTrue(rows.contains("CPU architecture: " + (ARM64 ? "ARM64" : "x86-64")));
        // The feature rows must follow the architecture row directly.
        final int first = rows.indexOf("CPU architecture: " + (ARM64 ? "ARM64" : "x86-64")) + 1;
        assertTrue(rows.get(first).startsWith(ARM64 ? "FP: " : "SSSE3: "));
        // The last feature row sits 6 rows after the first on ARM (7 features) and 9 rows after it
        // on x86 (10 features), in the same order as CpuTest's bits.
        assertTrue(rows.get(first + (ARM64 ? 6 : 9)).startsWith(ARM64 ? "CRC32: " : "SHA-NI: "));

        // Cores are counted as cpuN folders, and that row must come right after the last feature
        // row.
        final String[] cores = new File("/sys/devices/system/cpu/").list((dir, name) -> name.matches("cpu[0-9]+"));
        assertEquals("Number of cores: " + cores.length, rows.get(first + (ARM64 ? 7 : 10)));
        // listFiles returns null if the folder is missing, which would throw in the loop.
        final File[] caches = new File("/sys/devices/system/cpu/cpu0/cache/").listFiles((dir, name) -> name.startsWith("index"));
        for(File cache : caches) {
            final String level = Files.readString(cache.toPath().resolve("level")).trim();
            final String type = Files.readString(cache.toPath().resolve("type")).trim();
            final String size = Files.readString(cache.toPath().resolve("size")).trim() + "B";
            // Level 1 is split into data and instruction caches by its type, while higher levels
            // show only their level. Level 1 with type Data and size "32K" gives "L1 data cache:
            // 32KB".
            final String label = level.equals("1") ? (type.equals("Data") ? "L1 data cache: " : "L1 instruction cache: ")
                    : "L" + level + " cache: ";
            assertTrue(label + size, rows.contains(label + size));
        }
        // The version row must be the last row.
        assertEquals("App version: 1.0", rows.get(rows.size() - 1));
    }

    @Test
    public void missingTemperatureShowsUnknown() {
        final Intent battery = battery(285);
        // Without the temperature extra, that row reads Unknown while the other battery rows still
        // show.
        battery.removeExtra(BatteryManager.EXTRA_TEMPERATURE);
        final List<String> rows = rows(openOverview(battery));
        assertTrue(rows.contains("Battery voltage: 3900 mV"));
        assertTrue(rows.contains("Battery temperature: Unknown"));
    }

    @Test
    public void backCameraRowsShowItsLargestPictureOncePermitted() {
        addBackCamera();
        // The permission must be granted before the overview opens for the camera rows to appear.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        final List<String> rows = rows(openOverview(battery(285)));
        assertTrue(rows.contains("Back camera pixels: 12000 K pixels"));
        assertTrue(rows.contains("Back camera picture size: 4000x3000"));
        assertFalse(rows.stream().anyMatch(row -> row.startsWith("Front camera")));
    }

    @Test
    public void withoutPermissionTheOverviewAsksForTheCameraAndShowsNoCameraRow() {
        addBackCamera();
        final OverviewActivity overview = openOverview(battery(285));
        // Without the grant, the overview requests exactly one permission, CAMERA.
        assertArrayEquals(new String[] {Manifest.permission.CAMERA}, shadowOf(overview).getLastRequestedPermission().requestedPermissions);
        // Matching lowercase "camera" covers both "Back camera" and "Front camera" rows.
        assertFalse(rows(overview).stream().anyMatch(row -> row.contains("camera")));
    }

    @Test
    public void upArrowClosesTheOverview() {
        final OverviewActivity overview = openOverview(battery(285));
        shadowOf(overview).clickMenuItem(android.R.id.home);
        assertTrue(overview.isFinishing());
    }
}
