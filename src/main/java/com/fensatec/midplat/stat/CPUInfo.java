/*
 * Collects a snapshot of the device CPU on construction: the core count from the sysfs cpu
 * directory, the hardware name and feature flags from /proc/cpuinfo, and cpu0's minimum and
 * maximum frequency by running cat on its cpufreq files. Each reader fills its public field
 * directly, and a failure is logged and leaves that field at its default. The ABI check must run
 * before the /proc/cpuinfo parse because it selects which keys are read.
 */
package com.fensatec.midplat.stat;

import android.os.Build;

import com.fensatec.midplat.core.logger.ILogger;
import com.fensatec.midplat.core.logger.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.regex.Pattern;

public class CPUInfo
{
    private ILogger logger = Logger.getLogger(this);

    public int    coreNum     = 0;
    public String hardware    = "";
    public String features    = "";
    /**
     * Read from an environment variable of this name, so it is null when the environment does not
     * define it.
     */
    public String abi         = System.getenv("ro.product.cpu.abi");
    public int    maxFreq     = 0;
    public int    minFreq     = 0;

    private boolean isIntelCPU = false;
    
    public CPUInfo(){
        String[] abis = Build.SUPPORTED_ABIS;
        // SUPPORTED_ABIS is not sorted, so a linear lookup is used
        isIntelCPU = Arrays.asList(abis).contains("x86");
        getCPUCoreNum();
        getFromProcCPUInfo();
        getMaxFreq();
        getMinFreq();
    }
    
    public String toString(){
        String str = "CPUInfo[hardware:" + hardware + ", " +
        		"coreNum:" + coreNum + ", " +
        		"abi:" + abi + ", " +
        		"minFreq:" + minFreq + ", " +
        		"maxFreq:" + maxFreq + ", " +
        		"features:" + features+"]";
        return str;
    }

    private void getCPUCoreNum(){
        coreNum = 0;
        try {
            // Get directory containing CPU info
            File dir = new File("/sys/devices/system/cpu/");
            // Filter to only list the devices we care about
            File[] files = dir.listFiles(new FileFilter() {

                // Matches names such as cpu0 or cpu12 but not cpufreq or cpuidle, so with cpu0 to
                // cpu7 present the count is 8.
                public boolean accept(File pathname) {
                    //Check if filename is "cpu", followed by one or more digits
                    if (Pattern.matches("cpu[0-9]+", pathname.getName())) {
                        return true;
                    }
                    return false;
                }

            });
            // Return the number of cores (virtual CPU devices)
            if (files != null) {
                // Reached only when listFiles succeeded; a null result for an unreadable directory
                // leaves the count at 0.
                coreNum = files.length;
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }
    

    private void getFromProcCPUInfo(){
        FileReader fr = null;
        BufferedReader bu = null;
        try {
            fr = new FileReader("/proc/cpuinfo");
            bu = new BufferedReader(fr);
            String key = null;
            String val = null;
            
            for (String line = bu.readLine(); line != null; line = bu.readLine()) {
                // A line such as "Hardware : X" splits into two parts; blank lines, a key with
                // nothing after its colon (split drops trailing empty parts) and values that
                // themselves contain a colon give another count and are skipped.
                String[] group = line.split(":");
                if (group==null || group.length!=2)
                    continue;
                key = group[0].trim();
                val = group[1].trim();
                
                // On x86 the flags and model name keys are read, otherwise Features and Hardware,
                // all compared case-insensitively; when a key repeats, the last matching line
                // wins.
                if (isIntelCPU){
                    if ("flags".equalsIgnoreCase(key)) {
                        features = val;
                    } else if ("model name".equalsIgnoreCase(key)){
                        hardware = val;
                    }
                } else {
                    if ("features".equalsIgnoreCase(key)) {
                        features = val;
                    } else if ("hardware".equalsIgnoreCase(key)){
                        hardware = val;
                    } 
                }
            }            
        } catch (Exception e) {
            logger.debug(e);
        } finally {
            // The BufferedReader is closed first; close errors are ignored so they cannot mask
            // values already stored.
            if (bu != null) {
                try {
                    bu.close();
                } catch (Throwable t) {
                }
            }

            if (fr != null) {
                try {
                    fr.close();
                } catch (Throwable t) {
                }
            }
        }
    }

    private void getMaxFreq(){
        InputStream is = null;
        // Split on spaces, giving the cat program and the file path as its one argument.
        String cmd = "/system/bin/cat /sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq";
        try {
            is = new ProcessBuilder(cmd.split(" ")).start().getInputStream();
            byte[] readed = new byte[24];
            String result = "";
            // Reads the process output in 24-byte chunks, appending each decoded chunk until end
            // of stream.
            while (is.read(readed) != -1) {
                result += new String(readed);
            }
            // trim strips the trailing newline; a missing file or empty output fails to parse, and
            // the catch sets 0.
            maxFreq = Integer.parseInt(result.trim());
        } catch (IOException | NumberFormatException e) {
            logger.debug(e);
            maxFreq = 0;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                }
            }
        }
    }
    
    
    /**
     * Same approach as getMaxFreq, reading cpuinfo_min_freq instead.
     */
    private void getMinFreq(){
        InputStream is = null;
        String cmd = "/system/bin/cat /sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_min_freq";
        try {
            is = new ProcessBuilder(cmd.split(" ")).start().getInputStream();
            byte[] readed = new byte[24];
            String result = "";
            while (is.read(readed) != -1) {
                result += new String(readed);
            }
            minFreq = Integer.parseInt(result.trim());
        } catch (IOException | NumberFormatException e) {
            logger.debug(e);
            minFreq = 0;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                }
            }
        }
    }
}
