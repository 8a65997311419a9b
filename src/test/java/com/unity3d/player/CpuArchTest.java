/*
 * Tests CpuArch's total memory, CPU type and feature bits. It first compares them with values read
 * straight from this machine's /proc through value, then builds fresh instances with Build.CPU_ABI
 * overridden, then uses a shadow that replaces CpuArch's /proc parsing. The first test throws
 * IOException where /proc is absent.
 */
package com.unity3d.player;

import static org.junit.Assert.assertEquals;

import android.os.Build;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** CPU facts from this machine's /proc, which hold alike on Arm and x86. */
@RunWith(RobolectricTestRunner.class)
public class CpuArchTest {
    /** The value of the last line of the file whose key is the given one, or null. */
    private static String value(String file, String key) throws IOException {
        String value = null;
        List<String> lines = Files.readAllLines(Paths.get(file));
        for (String line : lines) {
            // The key is the text before the first colon, trimmed, and the value is the trimmed
            // rest; a line without a colon is skipped.
            int colon = line.indexOf(':');
            if (colon >= 0 && line.substring(0, colon).trim().equals(key)) {
                // Later matches overwrite earlier ones, so where cpuinfo has one block per
                // processor the last block wins; a key that never appears gives null.
                value = line.substring(colon + 1).trim();
            }
        }
        return value;
    }

    @Test
    public void cpuFactsComeFromProc() throws IOException {
        CpuArch cpu = Device.start().get().mUnityPlayer.mCpuArch;
        // MemTotal's first word is in kilobytes, and GetTotalMemory is expected in whole
        // megabytes, rounded down by integer division.
        long memTotalKB = Long.parseLong(value("/proc/meminfo", "MemTotal").split(" ")[0]);
        assertEquals(memTotalKB / 1024, cpu.GetTotalMemory());
        assertEquals(value("/proc/cpuinfo", "Processor"), cpu.GetCpuType());
        // Robolectric's ABI is an Arm one: the Arm bit stands exactly where the kernel names an
        // architecture (Arm machines), and the x86 bit never does.
        boolean arm = value("/proc/cpuinfo", "CPU architecture") != null;
        // Masking with both bits compares only the Arm and x86 flags and ignores any other feature
        // bits.
        assertEquals(arm ? CpuArch.ANDROID_CPU_ARM : 0, cpu.GetCpuFeatures() & (CpuArch.ANDROID_CPU_ARM | CpuArch.ANDROID_CPU_x86));

        // New instances are built after each override, so each reads the changed ABI.
        ReflectionHelpers.setStaticField(Build.class, "CPU_ABI", "armeabi");
        assertEquals("plain armeabi is no ARMv7", 0, new CpuArch().GetCpuFeatures() & CpuArch.ANDROID_CPU_ARM_FEATURE_ARMv7);
        ReflectionHelpers.setStaticField(Build.class, "CPU_ABI", "x86");
        // With an x86 ABI the features must be exactly the x86 bit, with no Arm bits at all.
        assertEquals(CpuArch.ANDROID_CPU_x86, new CpuArch().GetCpuFeatures());
    }

    /** /proc as an old 64-bit Arm kernel writes it: the architecture is named, with no digits. */
    @Implements(CpuArch.class)
    public static class ShadowAArch64Proc {
        @Implementation
        protected Map<String, String> parseProcInfo(String fileName) {
            Map<String, String> info = new HashMap<>();
            info.put("CPU architecture", "AArch64");
            info.put("MemTotal", "2048000 kB");
            return info;
        }
    }

    @Test
    @Config(shadows = ShadowAArch64Proc.class)
    public void anArchitectureWithoutDigitsGivesTheArmBitAlone() {
        CpuArch cpu = new CpuArch();
        // An architecture name without digits yields the Arm bit alone, with no version bit.
        assertEquals(CpuArch.ANDROID_CPU_ARM, cpu.GetCpuFeatures());
        // 2048000 kB / 1024 = 2000 MB.
        assertEquals(2000, cpu.GetTotalMemory());
    }
}
