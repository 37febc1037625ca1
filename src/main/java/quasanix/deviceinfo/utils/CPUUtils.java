package quasanix.deviceinfo.utils;

import android.os.Build;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * CPU facts read from /proc/cpuinfo and the cpufreq files of cpu0.
 */
public class CPUUtils {

    private static final String CPU_INFO = "/proc/cpuinfo";
    private static final String MAX_FREQ = "/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq";

    /**
     * The "Hardware" or "model name" line of /proc/cpuinfo, else Build.HARDWARE.
     */
    public static String getCpuName() {
        try {
            for (HashMap<String, String> block : getCPUInfos()) {
                if (!StringUtils.isEmpty(block.get("Hardware"))) {
                    return block.get("Hardware");
                }
                if (!StringUtils.isEmpty(block.get("model name"))) {
                    return block.get("model name");
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return Build.HARDWARE;
    }

    /**
     * Maximum frequency of cpu0 in MHz (cpuinfo_max_freq is in kHz); 0 when it cannot be read.
     */
    public static Long getCpuMaxFreq() {
        File file = new File(MAX_FREQ);
        if (!file.canRead()) {
            return 0L;
        }
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            String line = reader.readLine();
            return line == null ? 0L : Long.parseLong(line.trim()) / 1000;
        } catch (IOException | NumberFormatException e) {
            return 0L;
        }
    }

    /**
     * One map per blank-line separated block of /proc/cpuinfo ("model name", "cpu MHz",
     * "cache size", "clflush size", "Hardware", ...). The list always holds at least one map.
     */
    public static ArrayList<HashMap<String, String>> getCPUInfos() throws IOException {
        ArrayList<HashMap<String, String>> list = new ArrayList<>();
        File file = new File(CPU_INFO);
        if (file.canRead()) {
            try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
                HashMap<String, String> block = new HashMap<>();
                String line;
                while ((line = reader.readLine()) != null) {
                    int colon = line.indexOf(':');
                    if (line.trim().isEmpty()) {
                        if (!block.isEmpty()) {
                            list.add(block);
                            block = new HashMap<>();
                        }
                    } else if (colon > 0) {
                        block.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
                    }
                }
                if (!block.isEmpty()) {
                    list.add(block);
                }
            }
        }
        if (list.isEmpty()) {
            list.add(new HashMap<>());
        }
        return list;
    }
}
