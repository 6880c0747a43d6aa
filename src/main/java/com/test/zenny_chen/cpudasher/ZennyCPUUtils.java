/*
 * Decodes CPU family and feature bits once, in a static initializer, from a value returned by the
 * native cpu_asm library. It also estimates the current CPU frequency whenever refreshCPUFreq is
 * called.
 */
package com.test.zenny_chen.cpudasher;

class ZennyCPUUtils
{
    static int cpuType;
    static int cpuFeatures;
    static String cpuArchString;
    static double cpuFreq;

    static final int ANDROID_CPU_FAMILY_ARM = 1;
    static final int ANDROID_CPU_FAMILY_X86 = 2;
    static final int ANDROID_CPU_FAMILY_MIPS = 3;
    static final int ANDROID_CPU_FAMILY_ARM64 = 4;
    static final int ANDROID_CPU_FAMILY_X86_64 = 5;
    static final int ANDROID_CPU_FAMILY_MIPS64 = 6;

    // initialize the static fields
    static {
        // The library must load before queryCPU is called; if loading fails, the class cannot
        // initialize.
        System.loadLibrary("cpu_asm");

        final int arch = queryCPU();

        // low byte: CPU family, remaining bits: feature flags
        cpuType = arch & 0xff;
        // Example: arch 0x1FF04 gives cpuType 4 (ARM64) and cpuFeatures 0x1FF. The unsigned shift
        // keeps the mask non-negative.
        cpuFeatures = arch >>> 8;

        switch (cpuType) {
            case ANDROID_CPU_FAMILY_ARM:
                cpuArchString = "ARM";
                break;
            case ANDROID_CPU_FAMILY_X86:
                cpuArchString = "x86";
                break;
            case ANDROID_CPU_FAMILY_MIPS:
                cpuArchString = "MIPS";
                break;
            case ANDROID_CPU_FAMILY_ARM64:
                cpuArchString = "ARM64";
                break;
            case ANDROID_CPU_FAMILY_X86_64:
                cpuArchString = "x86-64";
                break;
            case ANDROID_CPU_FAMILY_MIPS64:
                cpuArchString = "MIPS64";
                break;
            default:
                cpuArchString = "Unknown";
                break;
        }
    }

    private static native int queryCPU();
    private static native long getInstructionExecNanosForFreq();

    static void refreshCPUFreq()
    {
        final double execTime = getInstructionExecNanosForFreq() / 1.0e9;
        // Example: 500,000 ns gives execTime 0.0005 s and cpuFreq 2.0e9. A zero result makes
        // cpuFreq Infinity.
        cpuFreq = 1.0e6 / execTime;
    }
}
