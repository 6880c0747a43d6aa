package com.test.zenny_chen.cpudasher;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Static-only holder of device facts that the static block gathers once, when the class is first
 * touched.
 */
class DeviceUtils {

    /**
     * Keeps only per-core entries such as "cpu0" or "cpu12", so sibling entries like "cpufreq" or
     * "online" are not counted.
     */
    private static class CpuFilter implements FileFilter {
        @Override
        public boolean accept(File pathname) {
            // Check if filename is "cpu", followed by one or more digits
            return Pattern.matches("cpu[0-9]+", pathname.getName());
        }
    }

    /**
     * Keeps only cache descriptor directories such as "index0" and "index3".
     */
    private static class CacheFilter implements FileFilter {
        @Override
        public boolean accept(File pathname) {
            return Pattern.matches("index[0-9]+", pathname.getName());
        }
    }

    /**
     * Set once in the static block; holds 1 if the directory could not be listed.
     */
    static final int nCores;
    /**
     * Whole gigabytes rounded up, or 0.0 when /proc/meminfo could not be read.
     */
    static final double totalMemorySize;

    /**
     * One entry per core whose cpuinfo_max_freq could be read, so it can hold fewer entries than
     * nCores, and its order follows the directory listing.
     */
    static final List<Long> cpuMaxFrequencyList;
    static final List<Long> cpuMinFrequencyList;

    /**
     * Keys are "L" + level + type, for example "L1Data" or "L2Unified", which is what the
     * CACHE_KEY constants must match.
     */
    static final Map<String, String> cacheSizeMap;

    static final String CACHE_KEY_L1_DATA = "L1Data";
    static final String CACHE_KEY_L1_INSTRUCTION = "L1Instruction";
    static final String CACHE_KEY_L2_UNIFIED = "L2Unified";
    static final String CACHE_KEY_L3_UNIFIED = "L3Unified";

    /**
     * Gets the number of cores available in this device, across all processors.
     * Requires: Ability to peruse the filesystem at "/sys/devices/system/cpu"
     * @return The number of cores, or 1 if failed to get result
     */
    private static int getNumberOfCores() {
        // listFiles returns null when the directory cannot be read; files.length then throws and
        // the catch turns that into 1.
        try {
            // Get directory containing CPU info
            File dir = new File("/sys/devices/system/cpu/");
            // Filter to only list the devices we care about
            File[] files = dir.listFiles(new CpuFilter());

            // Return the number of cores (virtual CPU devices)
            return files.length;
        }
        catch(Exception e) {
            return 1;
        }
    }

    /**
     * Gets the total RAM count in this device.
     * Currently on Linux API, only support getting from /proc/meminfo.
     * Requires: Ability to read /proc/meminfo
     *
     * @return The total RAM count in GByte, or 0.0 if failed to get result
     */
    private static double getTotalMemory() {
        String memTotal = null;

        try {
            FileReader fileReader = new FileReader("/proc/meminfo");
            BufferedReader bufferedReader = new BufferedReader(fileReader, 8192);
            // Takes the second whitespace-separated field of the first line, so this relies on
            // MemTotal being listed first with its value in kB.
            memTotal = bufferedReader.readLine().split("\\s+")[1];

            bufferedReader.close();
        } catch (Exception e) {
            // Nothing
        }

        // kB to GB, rounded up: 3915616 kB / 1024 / 1024 = 3.73..., which becomes 4.0.
        return memTotal == null ? 0.0 : Math.ceil(Double.valueOf(memTotal) / 1024.0 / 1024.0);
    }

    private static ArrayList<Long> getCPUMaxFrequencyList() {
        final ArrayList<Long> cpuMaxFreqList = new ArrayList<>(64);
        final File dir = new File("/sys/devices/system/cpu/");
        final File[] files = dir.listFiles(new CpuFilter());

        // In case we failed to finger out the CPU list, simply return the list early.
        if(files == null)
            return cpuMaxFreqList;

        for(File file : files) {
            // Construct filename for CPU "max frequency" file
            final String fileName = "/sys/devices/system/cpu/" + file.getName() + "/cpufreq/cpuinfo_max_freq";

            String line;
            try {
                FileReader fileReader = new FileReader(fileName);
                BufferedReader bufferedReader = new BufferedReader(fileReader, 1024);
                line = bufferedReader.readLine();

                bufferedReader.close();
            } catch (Exception e) {
                // A core whose file cannot be opened, for example an offline core, is skipped
                // rather than recorded as zero.
                continue;
            }

            if(line != null && line.length() != 0) {
                // A line that is not a plain integer throws NumberFormatException, which the try
                // above does not catch, so it ends class initialization.
                final long cpuMaxFreq = Long.valueOf(line);
                cpuMaxFreqList.add(cpuMaxFreq);
            }
        }

        return cpuMaxFreqList;
    }

    private static ArrayList<Long> getCPUMinFrequencyList() {
        // Same as the max list, but it reads cpuinfo_min_freq.
        final ArrayList<Long> cpuMinFreqList = new ArrayList<>(64);
        final File dir = new File("/sys/devices/system/cpu/");
        final File[] files = dir.listFiles(new CpuFilter());

        // In case we failed to finger out the CPU list, simply return the list early.
        if(files == null)
            return cpuMinFreqList;

        for(File file : files) {
            // Construct filename for CPU "min frequency" file
            final String fileName = "/sys/devices/system/cpu/" + file.getName() + "/cpufreq/cpuinfo_min_freq";

            String line;
            try {
                FileReader fileReader = new FileReader(fileName);
                BufferedReader bufferedReader = new BufferedReader(fileReader, 1024);
                line = bufferedReader.readLine();

                bufferedReader.close();
            } catch (Exception e) {
                continue;
            }

            if(line != null && line.length() != 0) {
                final long cpuMinFreq = Long.valueOf(line);
                cpuMinFreqList.add(cpuMinFreq);
            }
        }

        return cpuMinFreqList;
    }

    private static Map<String, String> getCacheSizes() {
        final Map<String, String> cacheSizeList = new HashMap<>();
        // Only cpu0's caches are read, so any cache that cpu0 does not share is not reported.
        final File dir = new File("/sys/devices/system/cpu/cpu0/cache/");
        final File[] files = dir.listFiles(new CacheFilter());

        // In case we failed to finger out the cache index, simply return the list early.
        if(files == null)
            return cacheSizeList;

        for(File file : files) {
            // Construct filename for Cache level/type/size
            final String prefix = "/sys/devices/system/cpu/cpu0/cache/" + file.getName();
            final String nameLevel = prefix + "/level";
            final String nameType = prefix + "/type";
            final String nameSize = prefix + "/size";

            try {
                FileReader fileReader = new FileReader(nameLevel);
                BufferedReader bufferedReader = new BufferedReader(fileReader, 64);
                String level = bufferedReader.readLine();
                bufferedReader.close();

                if(level != null) {
                    // The level file holds the number, for example "2", and the type file holds
                    // "Data", "Instruction" or "Unified", so the key becomes "L2Unified".
                    level = "L" + level;

                    fileReader = new FileReader(nameType);
                    bufferedReader = new BufferedReader(fileReader, 64);
                    final String type = bufferedReader.readLine();
                    bufferedReader.close();

                    if(type != null) {
                        level = level + type;

                        fileReader = new FileReader(nameSize);
                        bufferedReader = new BufferedReader(fileReader, 64);
                        final String size = bufferedReader.readLine();
                        bufferedReader.close();

                        if(size != null) {
                            // The kernel already gives a unit such as "32K", so the result reads
                            // "32KB".
                            final String newSize = size + "B";
                            // When two index directories give the same level and type, the one
                            // listed later replaces the earlier one.
                            cacheSizeList.put(level, newSize);
                        }
                    }
                }
            } catch(FileNotFoundException fnfe) {
                System.out.println("File not found!");
            } catch(IOException ioe) {
                System.out.println("IO Error!");
            }
        }

        return cacheSizeList;
    }

    static {
        // Runs once, on first access; the static fields are final, so the values never change
        // afterwards.
        nCores = getNumberOfCores();
        totalMemorySize = getTotalMemory();
        cpuMaxFrequencyList = getCPUMaxFrequencyList();
        cpuMinFrequencyList = getCPUMinFrequencyList();
        cacheSizeMap = getCacheSizes();
    }

    static String getDeviceTemperature() {
        BufferedReader bufferedReader = null;
        String result = "";

        try {
            // Reads one fixed thermal zone; on devices that do not have it, the catch returns an
            // empty string.
            FileReader fileReader = new FileReader("/sys/class/thermal/thermal_zone9/subsystem/thermal_zone9/temp");
            bufferedReader = new BufferedReader(fileReader);

            result = bufferedReader.readLine();
        } catch (IOException e) {
            try {
                if(bufferedReader != null)
                    bufferedReader.close();
            } catch (IOException closeException) {
                // Nothing
            }
            return result;
        }

        try
        {
            bufferedReader.close();

            if(result.length() > 0)
            {
                final int temp = Integer.valueOf(result);
                // Zones report degrees, tenths or millidegrees: 38, 385 and 38500 all give "38".
                result = "" + (temp < 100 ? temp : temp < 1000 ? temp / 10 : temp / 1000);
            }
        } catch (IOException e) {
            // Nothing
        }

        return result;
    }

    // Check if this device has a back camera (return the camera id), otherwise return CAMERA_NONE
    static int hasBackCamera() {
        // Returns the id of the first camera that faces back, or CAMERA_NONE when there is none.
        final int cameraCount = Camera.getNumberOfCameras();

        final Camera.CameraInfo cameraInfo = new Camera.CameraInfo();

        for (int i = 0; i < cameraCount; i++) {
            Camera.getCameraInfo(i, cameraInfo);

            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                return i;
            }
        }

        return CAMERA_NONE;
    }

    // Check if this device has a front camera (return the camera id), otherwise return CAMERA_NONE
    static int hasFrontCamera() {
        final int cameraCount = Camera.getNumberOfCameras();

        final Camera.CameraInfo cameraInfo = new Camera.CameraInfo();

        for (int i = 0; i < cameraCount; i++) {
            Camera.getCameraInfo(i, cameraInfo);

            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                return i;
            }
        }

        return CAMERA_NONE;
    }

    // Get the maximum number of pixels in 0, picture width in 1
    // and picture height in 2
    @NonNull
    static int[] getCameraPixels(int id, Activity activity) {
        // The sentinel gives all zeros without asking for permission or opening any camera.
        if(id == CAMERA_NONE)
            return new int[] {0, 0, 0};

        int maxPixels = 0;
        int maxPictureWidth = 0;
        int maxPictureHeight = 0;

        // Without permission, this call only starts the request and returns zeros; a later call
        // can succeed once the user grants it.
        final int status = ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA);

        if(status == PackageManager.PERMISSION_GRANTED) {
            Camera camera = null;

            try {
                camera = Camera.open(id);
                final Camera.Parameters parameters = camera.getParameters();
                // This changes only the local Parameters copy and is never passed to
                // setParameters, so it has no effect on the camera.
                parameters.set("camera-id", 1);

                final List<Camera.Size> list = parameters.getSupportedPictureSizes();
                if (list != null) {
                    for (Camera.Size size : list) {
                        // Keeps the first size with the largest area; a later size with the same
                        // area does not replace it.
                        final int numPixels = size.width * size.height;
                        if (numPixels > maxPixels) {
                            maxPixels = numPixels;

                            maxPictureWidth = size.width;
                            maxPictureHeight = size.height;
                        }
                    }
                }
            } catch (RuntimeException e) {
                // Do nothing
            } finally {
                if (camera != null) {
                    // Release in finally so the camera is freed even when reading its sizes
                    // throws.
                    camera.release();
                }
            }
        } else {
            ActivityCompat.requestPermissions(activity, new String[] {Manifest.permission.CAMERA}, 1);
        }

        return new int[] {maxPixels, maxPictureWidth, maxPictureHeight};
    }

    private static final int CAMERA_FACING_BACK = 0;
    private static final int CAMERA_FACING_FRONT = 1;
    /**
     * Camera ids start at 0, so the value -1 is used as the "none" result by the two camera
     * lookups.
     */
    static final int CAMERA_NONE = -1;
}
