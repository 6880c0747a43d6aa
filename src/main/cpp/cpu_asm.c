/*
 * cpu_asm: the native side of ZennyCPUUtils, GPISAActivity and InstructionShowActivity.
 * It reads the CPU's family and features, and times dependent chains of integer instructions
 * in inline assembly, on arm64 and x86-64.
 */
#include <jni.h>
#include <stdio.h>
#include <time.h>

#if defined(__aarch64__)
#include <sys/auxv.h>
#include <asm/hwcap.h>
#elif defined(__x86_64__)
#include <cpuid.h>
#endif

/* Values of ZennyCPUUtils.ANDROID_CPU_FAMILY_ARM64 and ANDROID_CPU_FAMILY_X86_64 */
#define CPU_FAMILY_ARM64    4
#define CPU_FAMILY_X86_64   5

/* Each chain step runs 100 dependent instructions; 10000 steps make one million. */
#define REP10(s)    s s s s s s s s s s
#define REP100(s)   REP10(REP10(s))
#define STEPS       10000L
#define CHAIN_LENGTH    (STEPS * 100)

/* A chain of one instruction that reads %0 and %1 and writes %0, so each waits for the last. */
#define CHAIN(name, insn) \
    static void name(void) \
    { \
        long x = 1; \
        const long v = 1; \
        for(long i = 0; i < STEPS; i++) \
            __asm__ volatile(REP100(insn "\n\t") : "+r"(x) : "r"(v) : "cc"); \
    }

#if defined(__aarch64__)
CHAIN(chain_add, "add %0, %0, %1")
CHAIN(chain_sub, "sub %0, %0, %1")
CHAIN(chain_and, "and %0, %0, %1")
CHAIN(chain_orr, "orr %0, %0, %1")
CHAIN(chain_eor, "eor %0, %0, %1")
CHAIN(chain_lsl, "lsl %0, %0, %1")
CHAIN(chain_mul, "mul %0, %0, %1")
CHAIN(chain_sdiv, "sdiv %0, %0, %1")

static const char *const instNames[] = { "add", "sub", "and", "orr", "eor", "lsl", "mul", "sdiv" };
static void (*const instChains[])(void) = {
    chain_add, chain_sub, chain_and, chain_orr, chain_eor, chain_lsl, chain_mul, chain_sdiv
};
#elif defined(__x86_64__)
CHAIN(chain_add, "add %1, %0")
CHAIN(chain_sub, "sub %1, %0")
CHAIN(chain_and, "and %1, %0")
CHAIN(chain_or, "or %1, %0")
CHAIN(chain_xor, "xor %1, %0")
CHAIN(chain_shl, "shl $1, %0")
CHAIN(chain_imul, "imul %1, %0")

/* div takes its dividend in rdx:rax and leaves the quotient in rax. */
static void chain_div(void)
{
    long x = 1;
    const long v = 1;
    for(long i = 0; i < STEPS; i++)
        __asm__ volatile(REP100("xor %%edx, %%edx\n\tdiv %1\n\t") : "+a"(x) : "r"(v) : "rdx", "cc");
}

static const char *const instNames[] = { "add", "sub", "and", "or", "xor", "shl", "imul", "div" };
static void (*const instChains[])(void) = {
    chain_add, chain_sub, chain_and, chain_or, chain_xor, chain_shl, chain_imul, chain_div
};
#else
#error "cpu_asm supports arm64 and x86-64"
#endif

#define INST_COUNT  ((int)(sizeof(instNames) / sizeof(instNames[0])))

static long timeNanos(void (*chain)(void))
{
    struct timespec start, end;
    clock_gettime(CLOCK_MONOTONIC, &start);
    chain();
    clock_gettime(CLOCK_MONOTONIC, &end);
    return (end.tv_sec - start.tv_sec) * 1000000000L + (end.tv_nsec - start.tv_nsec);
}

JNIEXPORT jint JNICALL
Java_com_test_zenny_1chen_cpudasher_ZennyCPUUtils_queryCPU(JNIEnv *env, jclass clazz)
{
    int features = 0;
#if defined(__aarch64__)
    static const unsigned long caps[] = {
        HWCAP_FP, HWCAP_ASIMD, HWCAP_AES, HWCAP_PMULL, HWCAP_SHA1, HWCAP_SHA2, HWCAP_CRC32
    };
    const unsigned long hwcap = getauxval(AT_HWCAP);
    for(int i = 0; i < (int)(sizeof(caps) / sizeof(caps[0])); i++)
        if(hwcap & caps[i])
            features |= 1 << i;
    return CPU_FAMILY_ARM64 | (features << 8);
#else
    unsigned int eax, ebx = 0, ecx = 0, edx;
    __get_cpuid(1, &eax, &ebx, &ecx, &edx);
    /* leaf 1 ECX bits of SSSE3, POPCNT, MOVBE, SSE4.1, SSE4.2, AES-NI, AVX, RDRAND */
    static const int ecxBits[] = { 9, 23, 22, 19, 20, 25, 28, 30 };
    for(int i = 0; i < 8; i++)
        if(ecx & (1u << ecxBits[i]))
            features |= 1 << i;
    ebx = 0;
    __get_cpuid_count(7, 0, &eax, &ebx, &ecx, &edx);
    /* leaf 7 EBX bits of AVX2 and SHA-NI */
    if(ebx & (1u << 5))
        features |= 1 << 8;
    if(ebx & (1u << 29))
        features |= 1 << 9;
    return CPU_FAMILY_X86_64 | (features << 8);
#endif
}

JNIEXPORT jlong JNICALL
Java_com_test_zenny_1chen_cpudasher_ZennyCPUUtils_getInstructionExecNanosForFreq(JNIEnv *env, jclass clazz)
{
    return timeNanos(chain_add);
}

JNIEXPORT jobjectArray JNICALL
Java_com_test_zenny_1chen_cpudasher_GPISAActivity_getInstructionNameList(JNIEnv *env, jobject thiz)
{
    jobjectArray names = (*env)->NewObjectArray(env, INST_COUNT, (*env)->FindClass(env, "java/lang/String"), NULL);
    for(int i = 0; i < INST_COUNT; i++)
        (*env)->SetObjectArrayElement(env, names, i, (*env)->NewStringUTF(env, instNames[i]));
    return names;
}

JNIEXPORT jstring JNICALL
Java_com_test_zenny_1chen_cpudasher_InstructionShowActivity_calcInstCycles(JNIEnv *env, jobject thiz, jint index)
{
    if(index < 0 || index >= INST_COUNT)
        return NULL;

    /* The add chain runs at one instruction a cycle, so the ratio is the latency in cycles. */
    const long instNanos = timeNanos(instChains[index]);
    const long addNanos = timeNanos(chain_add);
    char text[256];
    snprintf(text, sizeof(text), "%s\nLatency: %.2f clock cycles\nTime: %.3f ns per instruction",
             instNames[index], (double)instNanos / addNanos, (double)instNanos / CHAIN_LENGTH);
    return (*env)->NewStringUTF(env, text);
}
