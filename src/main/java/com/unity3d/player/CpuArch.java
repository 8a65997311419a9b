/*
 * Reads /proc/cpuinfo and /proc/meminfo once, during construction, and reduces them to a bit set
 * of CPU flags, the processor name and the total memory. The flag constants are distinct bits
 * OR-ed into m_cpuFeatures, except that an x86 ABI replaces them all with ANDROID_CPU_x86.
 * parseProcInfo turns each file into a key-to-value map that the constructor then queries, and the
 * getters only return the stored results.
 */
package com.unity3d.player;

import android.os.Build;

import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.util.HashMap;
import java.util.Map;

class CpuArch {
    public static final int ANDROID_CPU_ARM = 2;
    public static final int ANDROID_CPU_ARM_FEATURE_ARMv5 = 4;
    public static final int ANDROID_CPU_ARM_FEATURE_ARMv6 = 8;
    public static final int ANDROID_CPU_ARM_FEATURE_ARMv7 = 16;
    public static final int ANDROID_CPU_ARM_FEATURE_NEON = 64;
    public static final int ANDROID_CPU_ARM_FEATURE_VFP = 128;
    public static final int ANDROID_CPU_ARM_FEATURE_VFPv3 = 32;
    public static final int ANDROID_CPU_x86 = 1;
    private int m_cpuFeatures = 0;
    private String m_cpuType;
    private int m_totalMemoryKB;

    public final int GetCpuFeatures() {
        return this.m_cpuFeatures;
    }

    public final String GetCpuType() {
        return this.m_cpuType;
    }

    public final int GetTotalMemory() {
        // MemTotal is stored in kB, so dividing by 1024 gives megabytes: 2048000 kB becomes 2000.
        return this.m_totalMemoryKB / 1024;
    }

    CpuArch() {
        this.m_totalMemoryKB = 0;
        Map<String, String> cpuinfo = parseProcInfo("/proc/cpuinfo");
        String cpu_arch = cpuinfo.get("CPU architecture");
        String cpu_feat = cpuinfo.get("Features");
        if (cpu_arch != null) {
            int index = 0;
            int strlen = cpu_arch.length();
            // Keeps only the leading digits of "CPU architecture", so "7" yields 7 and "AArch64",
            // with none, yields 0.
            while (index < strlen && Character.isDigit(cpu_arch.charAt(index))) {
                index++;
            }
            String integerPrefix = index > 0 ? cpu_arch.substring(0, index) : "0";
            // The architecture number counts only on an ARM ABI. The ARMv7 bit is also withheld
            // for plain armeabi, so a version 7 core on that ABI gets only the ARM, ARMv6 and
            // ARMv5 bits.
            if (Build.CPU_ABI.toLowerCase().startsWith("arm")) {
                this.m_cpuFeatures |= ANDROID_CPU_ARM;
                if (Integer.decode(integerPrefix) >= 7 && !Build.CPU_ABI.equalsIgnoreCase("armeabi")) {
                    this.m_cpuFeatures |= ANDROID_CPU_ARM_FEATURE_ARMv7;
                }
                if (Integer.decode(integerPrefix) >= 6) {
                    this.m_cpuFeatures |= ANDROID_CPU_ARM_FEATURE_ARMv6;
                }
                if (Integer.decode(integerPrefix) >= 5) {
                    this.m_cpuFeatures |= ANDROID_CPU_ARM_FEATURE_ARMv5;
                }
            }
        }
        // These are substring checks, so a features line listing vfpv3 also sets the VFP bit,
        // because it contains vfp.
        if (cpu_feat != null) {
            if (cpu_feat.contains("vfpv3")) {
                this.m_cpuFeatures |= ANDROID_CPU_ARM_FEATURE_VFPv3;
            }
            if (cpu_feat.contains("neon")) {
                this.m_cpuFeatures |= ANDROID_CPU_ARM_FEATURE_NEON;
            }
            if (cpu_feat.contains("vfp")) {
                this.m_cpuFeatures |= ANDROID_CPU_ARM_FEATURE_VFP;
            }
        }
        // This is a plain assignment, not an OR, so on x86 every bit set above is dropped.
        if (Build.CPU_ABI.equalsIgnoreCase("x86")) {
            this.m_cpuFeatures = ANDROID_CPU_x86;
        }
        // This is null when cpuinfo has no Processor key.
        this.m_cpuType = cpuinfo.get("Processor");
        this.m_totalMemoryKB = decodeInteger(parseProcInfo("/proc/meminfo").get("MemTotal"));
    }

    /**
     * Each line is split at its first colon, and both sides are trimmed. Lines without a colon are
     * skipped, and a later line with the same key overwrites the earlier value. A missing or
     * unreadable file is logged, and the map built so far is returned, possibly empty.
     */
    private Map<String, String> parseProcInfo(String fileName) {
        Map<String, String> info = new HashMap<>();
        try (FileReader fr = new FileReader(fileName);
             LineNumberReader lnr = new LineNumberReader(fr, 8192)) {
            for (String line = lnr.readLine(); line != null; line = lnr.readLine()) {
                int splitPos = line.indexOf(':');
                if (splitPos >= 0) {
                    String key = line.substring(0, splitPos).trim();
                    String value = line.substring(splitPos + 1).trim();
                    info.put(key, value);
                }
            }
        } catch (FileNotFoundException e) {
            android.util.Log.e("FileNotFoundException", e.toString());
        } catch (IOException e) {
            android.util.Log.e("IOException", e.toString());
        }
        return info;
    }

    /**
     * Only the leading digits are parsed, so "2048000 kB" becomes 2048000.
     */
    private int decodeInteger(String value) {
        int index = 0;
        int strlen = value.length();
        while (index < strlen && Character.isDigit(value.charAt(index))) {
            index++;
        }
        String integerPrefix = value.substring(0, index);
        return Integer.decode(integerPrefix);
    }
}
