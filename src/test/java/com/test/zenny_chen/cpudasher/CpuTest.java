/*
 * Checks the app's CPU detection and its instruction-timing screens against the machine that runs
 * the tests. One test compares the architecture string and the feature bit mask in ZennyCPUUtils
 * with the flag line of /proc/cpuinfo. The other goes from the main screen's second button through
 * the instruction list to one instruction's measured latency, then closes both screens with the up
 * arrow. Both tests branch on ARM64, so the expected names follow the host architecture.
 */
package com.test.zenny_chen.cpudasher;

import static com.test.zenny_chen.cpudasher.LaunchApp.start;
import static com.test.zenny_chen.cpudasher.MainActivityTest.button;
import static com.test.zenny_chen.cpudasher.MainActivityTest.nextStarted;
import static com.test.zenny_chen.cpudasher.MainActivityTest.rows;
import static com.test.zenny_chen.cpudasher.MainActivityTest.startFromLauncher;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CpuTest {

    /**
     * True only when os.arch is exactly "aarch64". On any other host, including 32-bit ARM, the
     * tests expect the x86-64 names.
     */
    static final boolean ARM64 = System.getProperty("os.arch").equals("aarch64");

    @Test
    public void familyAndFeatureBitsMatchTheRunningCpu() throws Exception {
        assertEquals(ARM64 ? "ARM64" : "x86-64", ZennyCPUUtils.cpuArchString);

        // ARM kernels list features under "Features" and x86 kernels under "flags". Only the first
        // matching line is read, which is the first processor's.
        final String key = ARM64 ? "Features" : "flags";
        // Takes the text after the first colon and splits it on whitespace, so "flags : fpu sse"
        // gives [fpu, sse]. get() throws if no line starts with the key.
        final List<String> flags = Files.readAllLines(Paths.get("/proc/cpuinfo")).stream()
                .filter(line -> line.startsWith(key)).findFirst()
                .map(line -> Arrays.asList(line.substring(line.indexOf(':') + 1).trim().split("\\s+"))).get();
        // Each name's array position is its bit in cpuFeatures. On x86, bit 0 is ssse3 and bit 9
        // is sha_ni.
        final String[] bitNames = ARM64
                ? new String[] {"fp", "asimd", "aes", "pmull", "sha1", "sha2", "crc32"}
                : new String[] {"ssse3", "popcnt", "movbe", "sse4_1", "sse4_2", "aes", "avx", "rdrand", "avx2", "sha_ni"};
        // Each bit must be set exactly when /proc/cpuinfo lists its name, and the name is the
        // failure message. For example, if "avx" is listed, bit 6 must be 1 on x86.
        for(int bit = 0; bit < bitNames.length; bit++)
            assertEquals(bitNames[bit], flags.contains(bitNames[bit]), ((ZennyCPUUtils.cpuFeatures >>> bit) & 1) != 0);
        // No bit above the named ones may be set: shifting right by 7 on ARM, or by 10 on x86,
        // must leave zero.
        assertEquals(0, ZennyCPUUtils.cpuFeatures >>> bitNames.length);
    }

    @Test
    public void instructionListOpensTheMeasuredCyclesOfATappedInstruction() {
        final MainActivity main = startFromLauncher();
        // Zeroing the frequency first proves that the click measured it again.
        ZennyCPUUtils.cpuFreq = 0;
        button(main, 1).performClick();
        // The frequency must be above 1 MHz and finite.
        assertTrue(ZennyCPUUtils.cpuFreq > 1.0e6 && !Double.isInfinite(ZennyCPUUtils.cpuFreq));

        // The click only queues the intent, so the list activity is built explicitly from it.
        final Intent listIntent = nextStarted();
        assertEquals(GPISAActivity.class.getName(), listIntent.getComponent().getClassName());
        final GPISAActivity list = start(GPISAActivity.class, listIntent);
        final List<String> names = ARM64
                ? Arrays.asList("add", "sub", "and", "orr", "eor", "lsl", "mul", "sdiv")
                : Arrays.asList("add", "sub", "and", "or", "xor", "shl", "imul", "div");
        assertEquals(names, rows(list));

        final ListView listView = list.findViewById(R.id.overviewListView);
        // Position 7 is the eighth and last row, the division instruction. Passing a null view
        // with id 7 is enough to fire the item listener.
        listView.performItemClick(null, 7, 7);
        final Intent showIntent = nextStarted();
        // The index travels as the string "7", not as an int extra.
        assertEquals("7", showIntent.getStringExtra("com.test.zenny_chen.cpudasher.index"));
        assertEquals(names.get(7), showIntent.getStringExtra("com.test.zenny_chen.cpudasher.inst_name"));

        final InstructionShowActivity show = start(InstructionShowActivity.class, showIntent);
        assertEquals(names.get(7), show.getTitle().toString());
        // The first child of mainLayout is the result text, placed 20 pixels from the left.
        final TextView text = (TextView) ((ViewGroup) show.findViewById(R.id.mainLayout)).getChildAt(0);
        assertEquals(20f, text.getX(), 0f);
        final String shown = text.getText().toString();
        assertTrue(shown, shown.startsWith(names.get(7) + "\nLatency: "));
        // Keeps only digits and dots from the second line, so "Latency: 23.5 cycles" gives 23.5.
        final double cycles = Double.parseDouble(shown.split("\n")[1].replaceAll("[^0-9.]", ""));
        assertTrue(shown, cycles > 1.0);

        shadowOf(show).clickMenuItem(android.R.id.home);
        shadowOf(list).clickMenuItem(android.R.id.home);
        assertTrue(show.isFinishing() && list.isFinishing());
    }
}
