/*
 * Builds a read-only list of device facts once in onCreate and shows it in a ListView through a
 * SimpleAdapter. The facts cover hardware, OS, display, cameras, memory, battery, CPU and app
 * version. Each row is one formatted string, wrapped by MainActivity.getMapObject under a single
 * shared key, and rows appear in the order they are added. Most values come from static state
 * filled elsewhere: MainActivity's battery fields and isEnglish, DeviceUtils' camera, memory,
 * core, frequency and cache data, and ZennyCPUUtils' decoded CPU fields. Only the current CPU
 * frequency is measured again on each creation. Optional rows are left out when their data is
 * absent.
 */
package com.test.zenny_chen.cpudasher;

import android.app.ActionBar;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class OverviewActivity extends AppCompatActivity
{
    /**
     * Turns one bit of a feature mask into the localized yes/no string. The unsigned shift moves
     * the chosen bit down to position 0, so bit 31 also works. Example: flags 0b101 gives "yes"
     * for bitIndex 2 and "no" for bitIndex 1.
     */
    @NonNull
    private String supportFeature(int flags, int bitIndex)
    {
        return ((flags >>> bitIndex) & 1) != 0 ? getResources().getString(R.string.yes) : getResources().getString(R.string.no);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_overview);

        // getActionBar returns the framework action bar, which can be null, so the up arrow is
        // enabled only when one exists. Its home click is handled in onOptionsItemSelected.
        final ActionBar actionBar = getActionBar();
        if (actionBar != null)
            actionBar.setDisplayHomeAsUpEnabled(true);

        final Resources res = getApplicationContext().getResources();
        // This locale is passed to every String.format below, so digits and separators follow the
        // device language.
        final Locale locale = res.getConfiguration().locale;

        final ListView listView = findViewById(R.id.overviewListView);

        // The same key names the map entry in every row and is also the adapter's only "from"
        // column. That is how each row's string lands in list_item_textView, so the key and ids
        // must stay paired.
        final int[] ids = new int[]{R.id.list_item_textView};
        final String key = String.valueOf(ids[0]);
        final String[] from = new String[] {key};
        // The 20 is only an initial capacity. The list grows past it, since the CPU feature and
        // per-core frequency rows alone can exceed it.
        final List values = new ArrayList<>(20);

        // device
        values.add(MainActivity.getMapObject(key, res.getString(R.string.overview_device) + Build.DEVICE));
        values.add(MainActivity.getMapObject(key, res.getString(R.string.overview_brand) + Build.BRAND));
        values.add(MainActivity.getMapObject(key, res.getString(R.string.overview_board) + Build.BOARD));
        values.add(MainActivity.getMapObject(key, res.getString(R.string.overview_product) + Build.PRODUCT));
        values.add(MainActivity.getMapObject(key, "ID: " + Build.ID));
        values.add(MainActivity.getMapObject(key, res.getString(R.string.overview_model) + Build.MODEL));
        values.add(MainActivity.getMapObject(key, res.getString(R.string.overview_manufacturer) + Build.MANUFACTURER));
        values.add(MainActivity.getMapObject(key, res.getString(R.string.overview_hardware) + Build.HARDWARE));

        // OS version
        final String osVersionString = String.format(locale,
                "%1$s %2$s(Level %3$d)",
                Build.VERSION.CODENAME, Build.VERSION.RELEASE, Build.VERSION.SDK_INT);
        values.add(MainActivity.getMapObject(key, res.getString(R.string.overview_os_version) + osVersionString));

        // screen resolution
        final DisplayMetrics metrics = new DisplayMetrics();
        // getRealMetrics reports the full physical display size, without subtracting the system
        // bars.
        getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
        final int screenWidth = metrics.widthPixels, screenHeight = metrics.heightPixels;
        final String resolutionStr = String.format(locale, "%1$dx%2$d", screenWidth, screenHeight);
        values.add(MainActivity.getMapObject(key, res.getString(R.string.overview_screen_resolution) + resolutionStr));

        // screen refresh rate
        final String refreshRateStr = String.format(locale, "%1$d Hz", (int)getWindowManager().getDefaultDisplay().getRefreshRate());
        // The int cast above truncates the rate to whole hertz, so 59.94 is shown as 59 Hz.
        values.add(MainActivity.getMapObject(key, res.getString(R.string.overview_screen_refresh_rate) + refreshRateStr));

        // 前置摄像头 (CAMERA_NONE means no such camera)
        int camera = DeviceUtils.hasFrontCamera();
        // The front camera rows are added only when a camera id is found and its reported pixel
        // count is positive.
        if(camera != DeviceUtils.CAMERA_NONE)
        {
            // Index 0 holds the pixel count, and indexes 1 and 2 are printed as width x height.
            final int[] cameraParams = DeviceUtils.getCameraPixels(camera, this);
            if(cameraParams[0] > 0)
            {
                // The pixel count is scaled by the display language before the overview_camera_kp
                // suffix is appended. For example, 8,000,000 becomes 8000 when isEnglish is set
                // and 800 otherwise.
                cameraParams[0] /= MainActivity.isEnglish ? 1000 : 10000;
                final String pixelStr = String.format(locale, "%1$d%2$s", cameraParams[0], res.getString(R.string.overview_camera_kp));
                values.add(MainActivity.getMapObject(key, res.getString(R.string.overview_front_camera_pixels) + pixelStr));

                final String cameraResolutionStr = String.format(locale, "%1$dx%2$d", cameraParams[1], cameraParams[2]);
                values.add(MainActivity.getMapObject(key, res.getString(R.string.overview_front_camera_resolution) + cameraResolutionStr));
            }
        }

        // 后置摄像头
        camera = DeviceUtils.hasBackCamera();
        // Same steps as for the front camera, using the back camera's id and labels.
        if(camera != DeviceUtils.CAMERA_NONE)
        {
            final int[] cameraParams = DeviceUtils.getCameraPixels(camera, this);
            if(cameraParams[0] > 0)
            {
                cameraParams[0] /= MainActivity.isEnglish ? 1000 : 10000;
                final String pixelStr = String.format(locale, "%1$d%2$s", cameraParams[0], res.getString(R.string.overview_camera_kp));
                values.add(MainActivity.getMapObject(key, res.getString(R.string.overview_back_camera_pixels) + pixelStr));

                final String cameraResolutionStr = String.format(locale, "%1$dx%2$d", cameraParams[1], cameraParams[2]);
                values.add(MainActivity.getMapObject(key, res.getString(R.string.overview_back_camera_resolution) + cameraResolutionStr));
            }
        }

        // 设备温度
        final String unknownStr = res.getString(R.string.unknown);
        // getDeviceTemperature must return a non-null string. An empty result keeps the "unknown"
        // text; otherwise the value gets a °C suffix.
        String deviceTemperatureStr = unknownStr;
        final String temp = DeviceUtils.getDeviceTemperature();
        if(temp.length() != 0)
            deviceTemperatureStr = temp + "°C";
        values.add(MainActivity.getMapObject(key, res.getString(R.string.overview_curr_temperature) + deviceTemperatureStr));

        // 总物理内存大小
        String totalMemorySizeStr = String.format(locale, "%1$.2f GB", DeviceUtils.totalMemorySize);
        // totalMemorySize is printed with two decimals, e.g. 3.6789 shows as 3.68 GB.
        values.add(MainActivity.getMapObject(key, res.getString(R.string.overview_total_memory_size) + totalMemorySizeStr));

        // getSystemService may return null, so the available-memory row is skipped in that case.
        final ActivityManager am = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
        final ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();

        // 可用物理内存大小
        if(am != null)
        {
            am.getMemoryInfo(memInfo);
            // availMem is in bytes, and integer division by 1024*1024 floors it to mebibytes. For
            // example, 3221225472 becomes 3072 MB.
            totalMemorySizeStr = String.format(locale, "%1$s%2$s MB", res.getString(R.string.overview_available_memory),
                    String.valueOf(memInfo.availMem / (1024 * 1024)));
            values.add(MainActivity.getMapObject(key, totalMemorySizeStr));
        }

        // 电池相关信息
        String infoStr = MainActivity.batteryLevel == -1 ? unknownStr : String.format(locale, "%1$d%%", MainActivity.batteryLevel);
        // -1 in the battery level, capacity and voltage fields means no reading, and the row then
        // shows the "unknown" text.
        values.add(MainActivity.getMapObject(key, res.getString(R.string.overview_battery_level) + infoStr));

        infoStr = MainActivity.batteryCapacity == -1 ? unknownStr : String.format(locale, "%1$d%%", MainActivity.batteryCapacity);
        values.add(MainActivity.getMapObject(key, res.getString(R.string.overview_battery_capacity) + infoStr));

        infoStr = MainActivity.batteryVoltage == -1 ? unknownStr : String.format(locale, "%1$d mV", MainActivity.batteryVoltage);
        values.add(MainActivity.getMapObject(key, res.getString(R.string.overview_battery_voltage) + infoStr));

        // Temperature uses -1000 as its no-reading value instead of -1, so a real reading of -1°C
        // is still shown.
        infoStr = MainActivity.batteryTemperature == -1000 ? unknownStr : String.format(locale, "%1$d°C", MainActivity.batteryTemperature);
        values.add(MainActivity.getMapObject(key, res.getString(R.string.overview_battery_temperature) + infoStr));

        // Only the four named BatteryManager charge states get their own label; any other status
        // shows "unknown".
        switch(MainActivity.batteryChargeStatus)
        {
            case BatteryManager.BATTERY_STATUS_CHARGING:
                infoStr = res.getString(R.string.overview_battery_charging);
                break;
            case BatteryManager.BATTERY_STATUS_DISCHARGING:
                infoStr = res.getString(R.string.overview_battery_discharging);
                break;
            case BatteryManager.BATTERY_STATUS_FULL:
                infoStr = res.getString(R.string.overview_battery_full);
                break;
            case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
                infoStr = res.getString(R.string.overview_battery_not_charging);
                break;
            default:
                infoStr = unknownStr;
                break;
        }
        values.add(MainActivity.getMapObject(key, res.getString(R.string.overview_battery_charge_status) + infoStr));

        // Only the AC and USB plug types are named here. Any other value, including 0 for
        // unplugged, shows "unknown".
        switch(MainActivity.batteryChargeMode)
        {
            case BatteryManager.BATTERY_PLUGGED_AC:
                infoStr = "AC";
                break;
            case BatteryManager.BATTERY_PLUGGED_USB:
                infoStr = "USB";
                break;
            default:
                infoStr = unknownStr;
                break;
        }
        values.add(MainActivity.getMapObject(key, res.getString(R.string.overview_battery_charge_mode) + infoStr));

        // Only the good, dead, overheat and over-voltage health codes are mapped; all others show
        // "unknown".
        switch(MainActivity.batteryStatus)
        {
            case BatteryManager.BATTERY_HEALTH_GOOD:
                infoStr = res.getString(R.string.overview_battery_status_good);
                break;
            case BatteryManager.BATTERY_HEALTH_DEAD:
                infoStr = res.getString(R.string.overview_battery_status_drained);
                break;
            case BatteryManager.BATTERY_HEALTH_OVERHEAT:
                infoStr = res.getString(R.string.overview_battery_status_over_heat);
                break;
            case BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE:
                infoStr = res.getString(R.string.overview_battery_status_over_voltage);
                break;
            default:
                infoStr = unknownStr;
                break;
        }
        values.add(MainActivity.getMapObject(key, res.getString(R.string.overview_battery_status) + infoStr));

        // cpu abi
        String abiStr = String.format(locale, "CPU ABI: %1$s", Build.CPU_ABI);
        // The second ABI is appended in parentheses only when it is non-empty, e.g. "CPU ABI:
        // armeabi-v7a(armeabi)".
        if(Build.CPU_ABI2.length() > 0)
            abiStr += String.format(locale, "(%1$s)", Build.CPU_ABI2);
        values.add(MainActivity.getMapObject(key, abiStr));

        // CPU architecture
        values.add(MainActivity.getMapObject(key, res.getString(R.string.overview_cpu_architecture) + ZennyCPUUtils.cpuArchString));

        // Bit positions in cpuFeatures mean different features for each CPU family, so each case
        // reads its own fixed index list. These indexes must match how the native code packs the
        // mask. MIPS and unknown families add no feature rows.
        final int cpuFeatures = ZennyCPUUtils.cpuFeatures;
        switch(ZennyCPUUtils.cpuType)
        {
            case ZennyCPUUtils.ANDROID_CPU_FAMILY_X86:
            case ZennyCPUUtils.ANDROID_CPU_FAMILY_X86_64:
                values.add(MainActivity.getMapObject(key, res.getString(R.string.overview_ssse3) + supportFeature(cpuFeatures, 0)));
                values.add(MainActivity.getMapObject(key, res.getString(R.string.overview_popcnt) + supportFeature(cpuFeatures, 1)));

                values.add(MainActivity.getMapObject(key, res.getString(R.string.overview_movbe) + supportFeature(cpuFeatures, 2)));
                values.add(MainActivity.getMapObject(key, res.getString(R.string.overview_sse4_1) + supportFeature(cpuFeatures, 3)));
                values.add(MainActivity.getMapObject(key, res.getString(R.string.overview_sse4_2) + supportFeature(cpuFeatures, 4)));
                values.add(MainActivity.getMapObject(key, res.getString(R.string.overview_aes_ni) + supportFeature(cpuFeatures, 5)));
                values.add(MainActivity.getMapObject(key, res.getString(R.string.overview_avx) + supportFeature(cpuFeatures, 6)));
                values.add(MainActivity.getMapObject(key, res.getString(R.string.overview_rdrand) + supportFeature(cpuFeatures, 7)));

                values.add(MainActivity.getMapObject(key, res.getString(R.string.overview_avx2) + supportFeature(cpuFeatures, 8)));
                values.add(MainActivity.getMapObject(key, res.getString(R.string.overview_sha_ni) + supportFeature(cpuFeatures, 9)));
                break;
            case ZennyCPUUtils.ANDROID_CPU_FAMILY_ARM:
                values.add(MainActivity.getMapObject(key, res.getString(R.string.overview_armv7a) + supportFeature(cpuFeatures, 0)));
                values.add(MainActivity.getMapObject(key, res.getString(R.string.overview_fvpv3) + supportFeature(cpuFeatures, 1)));
                values.add(MainActivity.getMapObject(key, res.getString(R.string.overview_neon) + supportFeature(cpuFeatures, 2)));
                values.add(MainActivity.getMapObject(key, res.getString(R.string.overview_llsc) + supportFeature(cpuFeatures, 3)));

                values.add(MainActivity.getMapObject(key, res.getString(R.string.overview_vfpv2) +  supportFeature(cpuFeatures, 4)));
                values.add(MainActivity.getMapObject(key, res.getString(R.string.overview_vfpd32) + supportFeature(cpuFeatures, 5)));
                values.add(MainActivity.getMapObject(key, res.getString(R.string.overview_vfpfp16) + supportFeature(cpuFeatures, 6)));
                values.add(MainActivity.getMapObject(key, res.getString(R.string.overview_vfpfma) + supportFeature(cpuFeatures, 7)));
                values.add(MainActivity.getMapObject(key, res.getString(R.string.overview_neonfma) + supportFeature(cpuFeatures, 8)));
                values.add(MainActivity.getMapObject(key, res.getString(R.string.overview_idiv_arm) + supportFeature(cpuFeatures, 9)));
                values.add(MainActivity.getMapObject(key, res.getString(R.string.overview_idiv_thumb) + supportFeature(cpuFeatures, 10)));
                values.add(MainActivity.getMapObject(key, res.getString(R.string.overview_mmxxt) + supportFeature(cpuFeatures, 11)));

                values.add(MainActivity.getMapObject(key, res.getString(R.string.overview_aes) + supportFeature(cpuFeatures, 12)));
                values.add(MainActivity.getMapObject(key, res.getString(R.string.overview_pmull) + supportFeature(cpuFeatures, 13)));
                values.add(MainActivity.getMapObject(key, res.getString(R.string.overview_sha1) + supportFeature(cpuFeatures, 14)));
                values.add(MainActivity.getMapObject(key, res.getString(R.string.overview_sha2) + supportFeature(cpuFeatures, 15)));
                values.add(MainActivity.getMapObject(key, res.getString(R.string.overview_crc32) + supportFeature(cpuFeatures, 16)));
                break;
            case ZennyCPUUtils.ANDROID_CPU_FAMILY_ARM64:
                values.add(MainActivity.getMapObject(key, res.getString(R.string.overview_fp) + supportFeature(cpuFeatures, 0)));
                values.add(MainActivity.getMapObject(key, res.getString(R.string.overview_asimd) + supportFeature(cpuFeatures, 1)));
                values.add(MainActivity.getMapObject(key, res.getString(R.string.overview_aes) + supportFeature(cpuFeatures, 2)));
                values.add(MainActivity.getMapObject(key, res.getString(R.string.overview_pmull) + supportFeature(cpuFeatures, 3)));
                values.add(MainActivity.getMapObject(key, res.getString(R.string.overview_sha1) + supportFeature(cpuFeatures, 4)));
                values.add(MainActivity.getMapObject(key, res.getString(R.string.overview_sha2) + supportFeature(cpuFeatures, 5)));
                values.add(MainActivity.getMapObject(key, res.getString(R.string.overview_crc32) + supportFeature(cpuFeatures, 6)));
                break;
            default:
                break;
        }

        // Core count
        values.add(MainActivity.getMapObject(key, res.getString(R.string.overview_number_of_cores) + DeviceUtils.nCores));

        // The frequencies
        values.add(MainActivity.getMapObject(key, res.getString(R.string.overview_max_frequencies)));
        // The header row is followed by one row per list entry, numbered from 0. Each value is
        // divided by 1000 and truncated before being labeled MHz, so 1804800 shows as "CPU0: 1804
        // MHz". An empty list leaves the header with no rows under it.
        for(int i = 0; i < DeviceUtils.cpuMaxFrequencyList.size(); i++)
        {
            String value = String.format(locale, "CPU%1$d: %2$d MHz", i,
                    (int)(DeviceUtils.cpuMaxFrequencyList.get(i) / 1e3));
            values.add(MainActivity.getMapObject(key, value));
        }

        values.add(MainActivity.getMapObject(key, res.getString(R.string.overview_min_frequencies)));
        // Same formatting as the max-frequency loop, applied to the minimum list.
        for(int i = 0; i < DeviceUtils.cpuMinFrequencyList.size(); i++)
        {
            String value = String.format(locale, "CPU%1$d: %2$d MHz", i,
                    (int)(DeviceUtils.cpuMinFrequencyList.get(i) / 1e3));
            values.add(MainActivity.getMapObject(key, value));
        }

        // The current frequency is re-measured before it is read. cpuFreq is divided by 1e6 and
        // truncated, so 2.4e9 shows as 2400 MHz.
        ZennyCPUUtils.refreshCPUFreq();
        values.add(MainActivity.getMapObject(key, String.format(locale, "%1$s%2$d MHz", res.getString(R.string.overview_curr_frequencies),
                (int)(ZennyCPUUtils.cpuFreq / 1e6))));

        // L1I cache
        String queryCache = DeviceUtils.cacheSizeMap.get(DeviceUtils.CACHE_KEY_L1_INSTRUCTION);
        // A cache row appears only when cacheSizeMap has an entry for that level. The stored
        // string is shown as-is.
        if(queryCache != null)
            values.add(MainActivity.getMapObject(key, res.getString(R.string.overview_l1icache) + queryCache));

        // L1D cache
        queryCache = DeviceUtils.cacheSizeMap.get(DeviceUtils.CACHE_KEY_L1_DATA);
        if(queryCache != null)
            values.add(MainActivity.getMapObject(key, res.getString(R.string.overview_l1dcache) + queryCache));

        // L2 cache
        queryCache = DeviceUtils.cacheSizeMap.get(DeviceUtils.CACHE_KEY_L2_UNIFIED);
        if(queryCache != null)
            values.add(MainActivity.getMapObject(key, res.getString(R.string.overview_l2cache) + queryCache));

        // L3 cache
        queryCache = DeviceUtils.cacheSizeMap.get(DeviceUtils.CACHE_KEY_L3_UNIFIED);
        if(queryCache != null)
            values.add(MainActivity.getMapObject(key, res.getString(R.string.overview_l3cache) + queryCache));

        // App version
        String appVersion;
        // If the package lookup throws NameNotFoundException, the row shows "1.0" instead.
        try
        {
            final PackageManager pm = getApplicationContext().getPackageManager();
            final PackageInfo pi = pm.getPackageInfo(getPackageName(), 0);
            appVersion = pi.versionName;
        }
        catch(PackageManager.NameNotFoundException e)
        {
            appVersion = "1.0";
        }
        values.add(MainActivity.getMapObject(key, res.getString(R.string.overview_appVersion) + appVersion));

        // The adapter reads the one "from" key in each map and binds it to list_item_textView in
        // list_item, producing one list row per entry in values.
        final SimpleAdapter adapter = new SimpleAdapter(this, values, R.layout.list_item, from, ids);
        listView.setAdapter(adapter);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        final int id = item.getItemId();
        switch(id)
        {
            // After finish() the case falls into default, so super.onOptionsItemSelected still
            // runs for the home item.
            case android.R.id.home:
                finish();
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
