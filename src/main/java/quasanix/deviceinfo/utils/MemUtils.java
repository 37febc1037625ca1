package quasanix.deviceinfo.utils;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;

/**
 * Memory facts read from /proc/meminfo.
 */
public class MemUtils {

    /**
     * Every "Key: value" line of /proc/meminfo, values as written there (e.g. "123456 kB").
     * "Cached" and "Active" are always present ("0 kB" when unknown).
     */
    public static HashMap<String, String> getMeminfos() {
        HashMap<String, String> map = new HashMap<>();
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/meminfo"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                int colon = line.indexOf(':');
                if (colon > 0) {
                    map.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (!map.containsKey("Cached")) {
            map.put("Cached", "0 kB");
        }
        if (!map.containsKey("Active")) {
            map.put("Active", "0 kB");
        }
        return map;
    }

    /**
     * A meminfo value in bytes: "2048 kB" gives 2097152; a plain number is taken as bytes; 0 when
     * there is no number.
     */
    public static long str2long(String value) {
        String[] parts = value.trim().split("\\s+");
        long number;
        try {
            number = Long.parseLong(parts[0]);
        } catch (NumberFormatException e) {
            return 0;
        }
        if (parts.length > 1) {
            switch (parts[1].toLowerCase()) {
                case "kb":
                    return number * 1024;
                case "mb":
                    return number * 1024 * 1024;
                case "gb":
                    return number * 1024 * 1024 * 1024;
            }
        }
        return number;
    }
}
