// Stand-in for the video toolkit (no camera, codec or network stream): facts about this device's processors.
package qsbk.app.ye.videotools.utils;

import java.io.BufferedReader;
import java.io.FileReader;

public class SystemUtils {
    public static int getProcessors() {
        return Runtime.getRuntime().availableProcessors();
    }

    /** The first processor's top clock in kHz, 0 when the system does not tell it. */
    public static long getFrequency() {
        try (BufferedReader reader = new BufferedReader(new FileReader("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq"))) {
            return Long.parseLong(reader.readLine().trim());
        } catch (Exception e) {
            return 0;
        }
    }
}
