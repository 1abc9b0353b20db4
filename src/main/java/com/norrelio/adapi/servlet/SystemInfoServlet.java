/*
 * Reports device information as JSON. Model, player and firmware details come from ro.adapi.*
 * system properties. Storage comes from StatFs and /proc/mounts, and CPU time, memory and HDMI
 * mode come from /proc and /sys files. handleRequest dispatches on the function name once the
 * access token is verified. A failed token check here only replies with an error object and leaves
 * the HTTP status unset.
 */
package com.norrelio.adapi.servlet;

import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import com.norrelio.android.ReflectionUtil;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SystemInfoServlet extends AdapiServlet {
    /**
     * For example, key "serialNumber" reads property "ro.adapi.serialNumber".
     */
    private String getNorrelioReadOnlyProperty(String key) {
        return ReflectionUtil.getSystemProperty("ro.adapi."+key);
    }

    /**
     * Turns "a,b,c" into "\"a\",\"b\",\"c\"" for splicing between [ and ]. An empty property
     * splits to one empty element, giving [""].
     */
    private String parseArrayValue(String commaseprated) {
        String ret = "";
        String[] valuearray = commaseprated.split(",");
        if (valuearray != null && valuearray.length > 0) {
            for (int i = 0; i < valuearray.length; i++) {
                ret += "\""+valuearray[i]+"\"";
                if (i < valuearray.length - 1)
                    ret += ",";
            }
        }
        return ret;
    }
    /**
     * Builds the JSON text by concatenation, with each property value placed verbatim between
     * quotes, and then parses it.
     */
    private JSONObject norrelioGetModelInfo() throws JSONException {
        String optionstring = parseArrayValue(getNorrelioReadOnlyProperty("options"));
        String responsejson = "{ \"manufacturer\": \""+getNorrelioReadOnlyProperty("manufacturer")+"\", " +
                "\"manufacturerURL\": \""+getNorrelioReadOnlyProperty("manufacturerURL")+"\", " +
                "\"modelName\" :  \""+getNorrelioReadOnlyProperty("modelName")+"\", " +
                "\"modelDescription\" :  \""+getNorrelioReadOnlyProperty("modelDescription")+"\", " +
                "\"modelURL\":  \""+getNorrelioReadOnlyProperty("modelURL")+"\", " +
                "\"PCB\":  \""+getNorrelioReadOnlyProperty("PCB")+"\", " +
                "\"PCBRevision\" :  \""+getNorrelioReadOnlyProperty("PCBRevision")+"\", " +
                "\"licenseModel\":  \""+getNorrelioReadOnlyProperty("licenseModel")+"\", " +
                "\"options\" : [ "+optionstring+" ]}";
        return new JSONObject(responsejson);
    }

    private JSONObject norrelioGetPlayerInfo() throws JSONException {
        String factorydefaultstring = parseArrayValue(getNorrelioReadOnlyProperty("factoryDefaults"));
        String responsejson =     "{\"playerId\": \""+getNorrelioReadOnlyProperty("playerId")+"\", " +
                "\"serialNumber\": \""+getNorrelioReadOnlyProperty("serialNumber")+"\", " +
                "\"factoryDefaults\": [ "+factorydefaultstring+" ]}";
        return new JSONObject(responsejson);
    }

    /**
     * Returns the first line of the eth0 address file. A missing file or a read error gives "",
     * and an empty file gives null.
     */
    private String getMACAddress() {
        File f = new File("/sys/class/net/eth0/address");
        String s = "";

        if (!f.exists()) {
            return s;
        }
        try {
            BufferedReader br = new BufferedReader(new FileReader(f));
            s = br.readLine();
            br.close();
        } catch(Exception e) {
            Log.e("SystemInfoServlet", "read mac exception: " + e);
        }

        return s;
    }

    /**
     * The "features" property is a comma list of keys. Each key's status comes from
     * "ro.adapi.f.<key>" and defaults to "disabled". For features "a,b" with only f.a = "enabled",
     * the result is {"a":{"status":"enabled",...},"b":{"status":"disabled",...}}.
     */
    private JSONObject norrelioGetFWInfo() throws JSONException {
        JSONObject features = new JSONObject();
        String[] keys = getNorrelioReadOnlyProperty("features").split(",");
        String key, status;
        if (keys != null) {
            for (int i = 0; i < keys.length; i++) {
                key = keys[i];
                // Skips empty keys, such as the one between the commas of "a,,b".
                if (key == null || key.isEmpty()) continue;

                status = getNorrelioReadOnlyProperty("f." + key);
                if (status == null || status.isEmpty())
                    status = "disabled";
                // licenseTo is the eth0 MAC address, which is read again for every feature.
                features.put(key, new JSONObject().put("status", status).put("licenseTo", getMACAddress()));
            }
        }
        JSONObject ret = new JSONObject()
                .put("family",getNorrelioReadOnlyProperty("family"))
                .put("firmwareVersion",getNorrelioReadOnlyProperty("firmwareVersion"))
                .put("features", features);
        return ret;
    }

    /**
     * The data partition always comes first with id 0. External storage is added with id 1 only
     * when it is mounted.
     */
    private JSONArray norrelioGetStorageInfo() throws JSONException {
        JSONArray infos = new JSONArray();
        int id = 0;

        JSONObject datainfo = getSpaceInfoJSON(Environment.getDataDirectory().getPath());
        datainfo.put("id", id++);
        datainfo.put("storageType", "data");
        datainfo.put("mediaType", "builtin");
        infos.put(datainfo);
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            String mounted_dir = Environment.getExternalStorageDirectory().getPath();
            String mounted_dev = getMountedDevice(mounted_dir);
            JSONObject externalinfo = getSpaceInfoJSON(mounted_dir);
            externalinfo.put("id", id++);
            externalinfo.put("storageType", "external");
            String media_type = "";
            // Media type depends on FAMILY and on the device-path prefix of the matching
            // /proc/mounts line. If no branch matches, mediaType stays "".
            switch (FAMILY) {
                case AML8726M3_ADAPI:
                    if (mounted_dev != null && mounted_dev.startsWith("/dev/block/sd")) {
                        media_type = "builtin";
                    } else if(mounted_dev != null && mounted_dev.startsWith("/dev/block/cardblksd")) {
                        media_type = "SD";
                    } else {
                        // If the external directory's device has neither prefix, the /mnt/media
                        // mount is checked next. After that, the platform's removable flag
                        // decides.
                        String dev = getMountedDevice("/mnt/media");
                        if (dev != null && dev.startsWith("/dev/block/sd"))
                            media_type = "builtin";
                        else if(dev != null && dev.startsWith("/dev/block/cardblksd"))
                            media_type = "SD";
                        else if (Environment.isExternalStorageRemovable())
                            media_type = "removable";
                    }
                    break;
                // Here, and identically for RK3288_ADAPI below, the device comes from the mount
                // line containing "norrelio_expansion". Any device not under the given vold
                // prefix, including no match at all, is reported as builtin.
                case RK3188_ADAPI: {
                    String dev = getMountedDevice("norrelio_expansion");
                    if (dev != null && dev.startsWith("/dev/block/vold/179:")) {
                        media_type = "SD";
                    } else {
                        media_type = "builtin";
                    }
                    break;
                }
                case RK3288_ADAPI: {
                    String dev = getMountedDevice("norrelio_expansion");
                    if (dev != null && dev.startsWith("/dev/block/vold/179:")) {
                        media_type = "SD";
                    } else {
                        media_type = "builtin";
                    }
                    break;
                }
                // Other families rely on the platform flags alone: emulated storage counts as
                // builtin, then removable as removable.
                default:
                    if(Environment.isExternalStorageEmulated())
                        media_type = "builtin";
                    else if (Environment.isExternalStorageRemovable())
                        media_type = "removable";
                    break;
            }
            externalinfo.put("mediaType", media_type);
            infos.put(externalinfo);
        }
        return infos;
    }

    /**
     * Byte counts are block size times block count. For example, 4096-byte blocks × 1,000,000
     * blocks gives a capacity of 4,096,000,000.
     */
    private static JSONObject getSpaceInfoJSON(String mount_dir) throws JSONException {
        JSONObject json = new JSONObject();
        StatFs fs = new StatFs(mount_dir);
        long block_size = fs.getBlockSize();
        long total_blocks = fs.getBlockCount();
        long free_blocks = fs.getFreeBlocks();

        json.put("capacity", block_size * total_blocks);
        json.put("freeSpace", block_size * free_blocks);

        return json;
    }

    /**
     * Returns the first field of the first /proc/mounts line containing mount_dir anywhere. For
     * "/dev/block/sda1 /mnt/media vfat rw 0 0" that is "/dev/block/sda1". Matching is by
     * substring, so an earlier line for "/mnt/sdcard2" would also match "/mnt/sdcard". It returns
     * null on a read error or when no line matches.
     */
    private static String getMountedDevice(String mount_dir) {
        String proc_mount_str = null;
        try {
            FileInputStream fs = new FileInputStream("/proc/mounts");
            DataInputStream in = new DataInputStream(fs);
            BufferedReader reader = new BufferedReader(new InputStreamReader(in));

            String line;
            while((line = reader.readLine()) != null) {
                if (line.contains(mount_dir)) {
                    proc_mount_str = line;
                    break;
                }
            }
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        if (proc_mount_str == null) {
            return null;
        }

        // the device is the first field of the /proc/mounts line
        return proc_mount_str.substring(0, proc_mount_str.indexOf(' '));
    }

    /**
     * Dispatches on the function name. An unknown name throws an exception carrying that name.
     */
    public void handleRequest(NorreLioRequest R)   throws JSONException,IOException,Exception
    {
        String funcName = R.getFunc();

        if (!verifyAccessToken(R.access_token)) {
            R.reply(new JSONObject("{'error':'ACCESSVIOLATION'}"));
        } else if (funcName.equals("modelInfo")) {
            R.reply(norrelioGetModelInfo());
        } else if (funcName.equals("playerInfo")) {
            R.reply(norrelioGetPlayerInfo());
        } else if (funcName.equals("firmwareInfo")) {
            R.reply(norrelioGetFWInfo());
        } else if (funcName.equals("storageInfo")) {
            R.reply(norrelioGetStorageInfo());
        } else if (funcName.equals("CPUInfo")) {
            R.reply(norrelioGetCPUInfo());
        } else if (funcName.equals("HDMIInfo")) {
            R.reply(norrelioGetHDMIInfo());
        } else if (funcName.equals("MemInfo")) {
            R.reply(norrelioGetMemInfo());
        } else {
            throw new Exception(funcName + " not supported.");
        }
    }


    /**
     * The first /proc/stat line is "cpu" followed by two spaces, so split(" ") gives ["cpu", "",
     * user, nice, system, idle, ...]. The counters therefore start at index 2, and idle sits at
     * index 5.
     */
    private static final int FIRST_SYS_CPU_COLUMN_INDEX = 2;
    private static final int IDLE_SYS_CPU_COLUMN_INDEX = 5;

    /**
     * Reads only the first line, the aggregate cpu line. It returns null if the file cannot be
     * read.
     */
    private static String readSystemStat() {
        String load = null;
        try {
            RandomAccessFile reader = new RandomAccessFile("/proc/stat", "r");
            load = reader.readLine();
            reader.close();
        }catch (IOException ex) {
            ex.printStackTrace();
        }
        return load;
    }

    /**
     * Takes the first /proc/meminfo line containing member and splits it on runs of spaces.
     * "MemTotal:   2048000 kB" becomes ["MemTotal:", "2048000", "kB"], so "2048000" is returned as
     * text in kB. A read error returns null.
     */
    private static String GetPhyMemSize(String member) 
    {
        String load = null;
        try {
            RandomAccessFile reader = new RandomAccessFile("/proc/meminfo", "r");
            while((load = reader.readLine()) != null)
            {
                if (load.contains(member)) 
                {
                    break;
                }
            }
            reader.close();
        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
        String []items = load.split(" +");
        load = items[1];
        return load;
    }  

    /**
     * Returns the file's first line, or null if it cannot be read, so a caller can fall back to
     * another path.
     */
    private static String GetHDMIInfo(String path) {
        String load = null;
        try {
            RandomAccessFile reader = new RandomAccessFile(path, "r");
            load = reader.readLine();
            reader.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return load;
    }

    /**
     * 获取系统总CPU使用时间
     * 
     * @return 系统CPU总的使用时间
     */
    private static long getSystemTotaltime(String datas) {
        long result = 0;
        String[] cpuInfos = datas.split(" ");
        try {
            // Sums every counter from index 2 to the end. "cpu  10 20 30 40 5" gives 105. Any
            // non-numeric field makes the result -1.
            for (int i = FIRST_SYS_CPU_COLUMN_INDEX; i < cpuInfos.length; i++) {
                result += Long.parseLong(cpuInfos[i]);
            }
        } catch (NumberFormatException ex) {
            result = -1;
            ex.printStackTrace();
        }
        return result;
    }

    /**
     * 获取系统CPU空闲时间
     * 
     * @return 系统CPU总的空闲时间
     */
    private static long getSystemIdleTime(String datas) {
        long result = 0;
        String[] cpuInfos = datas.split(" ");
        try {
            // A non-numeric idle field gives -1. For "cpu  10 20 30 40 5", index 5 gives 40.
            result = Long.parseLong(cpuInfos[IDLE_SYS_CPU_COLUMN_INDEX]);
        } catch (NumberFormatException ex) {
            result = -1;
            ex.printStackTrace();
        }
        return result;
    }

    /**
     * Both values are cumulative clock-tick counters from the same /proc/stat line, returned as
     * JSON strings rather than a percentage.
     */
    private JSONObject norrelioGetCPUInfo() throws JSONException {
        String load = readSystemStat();
        long cpuTotal = getSystemTotaltime(load);
        long cpuIdle = getSystemIdleTime(load);

        String responsejson = "{\"cpuTime\": \""+cpuTotal+"\", \"cpuIdle\": \""+cpuIdle+"\"}";
        return new JSONObject(responsejson);
    }

    private JSONObject norrelioGetHDMIInfo() throws JSONException {
        // Tries the HDMI mode file first, then the display0.HDMI one, and reports "unknown" if
        // neither can be read.
        String load = GetHDMIInfo("/sys/class/display/HDMI/mode");
        if (load == null) {
            load = GetHDMIInfo("/sys/class/display/display0.HDMI/mode");
        }
        if (load == null) {
            load = "unknown";
        }
        String responsejson = "{\"hdmiOutput\": \""+load+"\"}";
        return new JSONObject(responsejson);
    }

    /**
     * Each value is the second field of its /proc/meminfo line, in kB, returned as a JSON string.
     */
    private JSONObject norrelioGetMemInfo() throws JSONException {
        String memoryTotal = GetPhyMemSize("MemTotal") ;
        String memoryFree = GetPhyMemSize("MemFree") ;
        String responsejson = "{\"memoryTotal\": \""+memoryTotal+"\", \"memoryFree\": \""+memoryFree+"\"}";
        return new JSONObject(responsejson);
    }
}
