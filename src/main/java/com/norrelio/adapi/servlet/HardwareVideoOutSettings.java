/*
 * Holds one video output's requested display settings (mode, frequency, margin, rotation, density,
 * CEC flag) and converts them between name/value user preference entries, JSON objects, and the
 * device's system properties, sysfs display nodes and Android system settings. Incoming values go
 * through the set* methods, which validate them and store them in an internal form chosen by
 * AdapiServlet.FAMILY; the get* methods convert them back. fetchSystem reads the live device state
 * into a second instance. isDifferent compares only the fields a request set against that
 * instance, and apply writes those fields only when the comparison finds a change. filterInvalid
 * nulls rejected entries in a preference array, and parseUserPrefs then skips them.
 */
package com.norrelio.adapi.servlet;

import android.content.Context;
import android.provider.Settings;
import android.util.Log;

import com.norrelio.android.ReflectionUtil;
import com.norrelio.json.JSONUtil;
import com.norrelio.util.File;

import java.lang.reflect.Field;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HardwareVideoOutSettings {

    /**
     * Logd writes only when this is true; Loge writes regardless.
     */
    private static final boolean DEBUG = false;
    private static final String TAG = "HardwareVideoOutSettings";

    /**
     * Output index, -1 until set. isDifferent returns false for any id outside 0 to
     * VIDEO_OUT_DRIVERS-1, so apply writes nothing for it.
     */
    private int m_Id = -1;
    /**
     * Mode in the family's internal form: lower-case like "1080p" or "auto" on AML8726M3_ADAPI,
     * resolution strings like "1280x720p-60" on the RK families. Null means not requested.
     */
    private String m_Mode = null;
    /**
     * Set only on the AML8726M3_ADAPI path, where it carries an "Hz" suffix, e.g. "50Hz". This
     * matches what apply writes to the frequency property.
     */
    private String m_Frequency = null;
    /**
     * Stored as given on AML8726M3_ADAPI. On the RK families it holds space-separated integer
     * "value unit" pairs built by setMargin_RK3188 or setMargin_RK3288.
     */
    private String m_Margin = null;
    /**
     * Android user_rotation step from 0 to 3, one step per 90 degrees. Null leaves the setting
     * untouched.
     */
    private Integer m_UserRotation = null;
    /**
     * 1 turns on accelerometer rotation (rotation "auto"); 0 keeps the user rotation fixed.
     */
    private Integer m_AccelerometerRotation = null;
    /**
     * -1 means no density was requested. setDensity accepts only 80 to 285, and any positive value
     * makes isDifferent report a change.
     */
    private Integer m_Density = -1;
    /**
     * Set by a density preference of "auto". apply then clears the forced density on
     * AML8726M3_ADAPI, or writes the family default on the RK families.
     */
    private boolean m_DensityAuto = false;
    /**
     * Either "true" or "false" once set through setCECEnabled. fetchSystem fills it with the raw
     * property string.
     */
    private String m_CECEnabled = null;

    /**
     * Property keys for output 0 on AML8726M3_ADAPI. fetchSystem_AML8726M3 reads the same keys
     * that apply_AML8726M3 writes, so isDifferent compares like with like.
     */
    private static final String SYSTEM_PROPERTY_AML8726M3_OUTPUT_MODE = "ubootenv.var.outputmode";
    private static final String SYSTEM_PROPERTY_AML8726M3_OUTOUT_FREQUENCY = "ubootenv.var.defaulttvfrequency";
    private static final String SYSTEM_PROPERTY_AML8726M3_SCREEN_MARGIN = "persist.norrelio.screenmargin";
    private static final String SYSTEM_PROPERTY_AML8726M3_DENSITY = "persist.norrelio.forced_density";
    /**
     * CEC flag property, read and written for output 0 by every family reader and writer.
     */
    private static final String SYSTEM_PROPERTY_DISPLAY_CEC_ENABLED = "persist.sys.display.cecEnabled";

    /**
     * Keys for output 1, which only AML8726M3_ADAPI exposes.
     */
    private static final String SYSTEM_PROPERTY_AML8726M3_OUTPUT2_MODE = "persist.norrelio.outputmode2";
    private static final String SYSTEM_PROPERTY_AML8726M3_OUTOUT2_FREQUENCY = "persist.norrelio.frequency2";
    private static final String SYSTEM_PROPERTY_AML8726M3_SCREEN2_MARGIN = "persist.norrelio.screenmargin2";

    /**
     * The RK3188 and RK3288 keys hold identical strings, so both families read and write the same
     * properties.
     */
    private static final String SYSTEM_PROPERTY_RK3188_DISPLAY_MODE = "persist.sys.display.mode";
    private static final String SYSTEM_PROPERTY_RK3188_DISPLAY_MARGIN = "persist.sys.display.margin";
    private static final String SYSTEM_PROPERTY_RK3288_DISPLAY_MODE = "persist.sys.display.mode";
    private static final String SYSTEM_PROPERTY_RK3288_DISPLAY_MARGIN = "persist.sys.display.margin";

    /**
     * The RK writers write these sysfs nodes as well as the properties, each value followed by a
     * newline.
     */
    private static final String SYS_CLASS_DISPLAY_HDMI_MARGIN = "/sys/class/display/HDMI/margin";
    private static final String SYS_CLASS_DISPLAY_HDMI_MODE = "/sys/class/display/HDMI/mode";
    private static final String SYS_CLASS_RK3288_DISPLAY_HDMI_MARGIN = "/sys/class/graphics/fb0/margin";
    private static final String SYS_CLASS_RK3288_DISPLAY_HDMI_MODE = "/sys/class/display/display0.HDMI/mode";
    /**
     * Density written when "auto" is requested on the RK families.
     */
    private static final int RK3188_DENSITY_DEFAULT = 160;
    private static final int RK3288_DENSITY_DEFAULT = 160;
    /**
     * Number of outputs for the running family. Valid ids run from 0 to this value minus one, and
     * fetchSystem(Context) returns one entry per id.
     */
    private static int VIDEO_OUT_DRIVERS;

    static {
        // Fixed once at class load from AdapiServlet.FAMILY; only AML8726M3_ADAPI gets a second
        // output.
        switch(AdapiServlet.FAMILY) {
            case AML8726M3_ADAPI:
                VIDEO_OUT_DRIVERS = 2;
                break;
            case RK3188_ADAPI:
                VIDEO_OUT_DRIVERS = 1; // driver 0 supports HDMI
                break;
            case RK3288_ADAPI:
                VIDEO_OUT_DRIVERS = 1; // driver 0 supports HDMI
                break;
            default:
                VIDEO_OUT_DRIVERS = 1;
                break;
        }
    }

    private static void Logd(String msg) {
        if (DEBUG) {
            Log.d(TAG, msg);
        }
    }

    private static void Loge(String msg) {
        Log.e(TAG, msg);
    }

    /**
     * Preference names have the form prefix.id.field, e.g. "hardware.videoOut.0.margin". Both
     * parseUserPrefs and the get*JSONbyNameValue methods use this form.
     */
    public static final String USER_PREF_PREFIX = "hardware.videoOut";

    /**
     * Groups preference entries by output id into one instance per id and applies each recognized
     * field through its setter. Entries with another prefix, a null value, or a missing or
     * non-numeric id segment are skipped. A setter rejection is logged and leaves that field
     * unset, but the instance for the id stays in the result. The array follows HashMap iteration
     * order, so it is not necessarily ordered by id.
     */
    public static HardwareVideoOutSettings[] parseUserPrefs(JSONArray userPrefs) {

        ArrayList<HardwareVideoOutSettings> ret = new ArrayList<HardwareVideoOutSettings>();
        // Keyed by output id, so several entries for one output, such as its format and margin,
        // merge into a single instance.
        Map<Integer, HardwareVideoOutSettings> prefMap = new HashMap<Integer, HardwareVideoOutSettings>();

        for (int i = 0; i < userPrefs.length(); i++) {
            JSONObject pref = JSONUtil.getJSONObject(userPrefs, i);
            String name = JSONUtil.getString(pref, "name");
            String value = JSONUtil.getString(pref, "value");

            // A value that filterInvalid cleared is skipped.
            if (name.startsWith(USER_PREF_PREFIX) && value != null) {

                // "hardware.videoOut.0.format" splits into four parts. The prefix itself splits
                // into two, so the id is read from index 2.
                String[] nameParts = name.split("\\.");

                int prefixPartsCount = USER_PREF_PREFIX.split("\\.").length;
                if(nameParts != null && nameParts.length > prefixPartsCount) {

                    int id;
                    try {
                        // A non-numeric id segment, e.g. "hardware.videoOut.main.format", skips
                        // the entry.
                        id = Integer.parseInt(nameParts[prefixPartsCount]);
                    } catch (NumberFormatException e) {
                        continue; // Ignored
                    }

                    // The instance is created and its id set before any field setter runs. An
                    // entry whose value is rejected therefore still leaves an instance for that
                    // id.
                    if(prefMap.get(id) == null) {
                        prefMap.put(id, new HardwareVideoOutSettings());
                        prefMap.get(id).setId(id);
                    }

                    try {
                        // The field is chosen by name suffix, tested in this order. A name
                        // matching no suffix only creates the id's instance.
                        if(name.endsWith("format")) {
                            prefMap.get(id).setFormat(value);
                        } else if(name.endsWith("margin")) {
                            prefMap.get(id).setMargin(value);
                        } else if(name.endsWith("rotation")) {
                            prefMap.get(id).setRotation(value);
                        } else if(name.endsWith("cec.enabled")) {
                            prefMap.get(id).setCECEnabled(value);
                        } else if (name.endsWith("density")) {
                            int density;
                            // Integer values go to setDensity, which silently drops anything
                            // outside 80 to 285. The string "auto" sets automatic density instead,
                            // and any other text is ignored.
                            try {
                                density = Integer.parseInt(value);
                            } catch (NumberFormatException e) {
                                if (value.equals("auto")) {
                                    prefMap.get(id).setDensityAuto(true);
                                }
                                // continue moves on to the next preference entry, so setDensity is
                                // not called.
                                continue; // Ignored
                            }
                            prefMap.get(id).setDensity(density);
                        }
                    } catch(IllegalArgumentException e) {
                        Loge("Illegal Value for " + name + " with " + value);
                    }
                }
            }
        }

        ret.addAll(prefMap.values());

        return ret.toArray(new HardwareVideoOutSettings[0]);
    }

    /**
     * Reads the current device state for every output id of the running family, from 0 to
     * VIDEO_OUT_DRIVERS-1. On AML8726M3_ADAPI that gives two entries; on every other family it
     * gives one.
     */
    public static HardwareVideoOutSettings[] fetchSystem(Context context) throws JSONException {

        ArrayList<HardwareVideoOutSettings> ret = new ArrayList<HardwareVideoOutSettings>();

        for (int i = 0; i < VIDEO_OUT_DRIVERS; i++) {
            ret.add(HardwareVideoOutSettings.fetchSystem(context, i));
        }

        return  ret.toArray(new HardwareVideoOutSettings[0]);
    }

    /**
     * Dispatches on the family to read the live state of one output. For an unknown family it
     * reports mode "auto" with every other field unset. The family readers return an instance with
     * id -1 and no values for an id they do not handle.
     */
    public static HardwareVideoOutSettings fetchSystem(Context context, int id) {
        Logd("fetchSystem( id = "+ id + " )");
        HardwareVideoOutSettings settings = null;

        switch(AdapiServlet.FAMILY) {
            case AML8726M3_ADAPI:
                settings = fetchSystem_AML8726M3(context, id);
                break;
            case RK3188_ADAPI:
                settings = fetchSystem_RK3188(context, id);
                break;
            case RK3288_ADAPI:
                settings = fetchSystem_RK3288(context, id);
                break;
            default:
                settings = new HardwareVideoOutSettings();
                settings.m_Id = id;
                settings.m_Mode = "auto";
                settings.m_Frequency = null;
                settings.m_Margin = null;
                settings.m_UserRotation = null;
                settings.m_AccelerometerRotation = null;
                settings.m_Density = -1;
                settings.m_DensityAuto = false;
                break;
        }

        return settings;
    }

    /**
     * Parses each element with parse(JSONObject). A non-object element becomes an
     * IllegalArgumentException wrapping the JSONException. Any element that fails validation
     * aborts the whole array.
     */
    public static HardwareVideoOutSettings[] parse(JSONArray json) throws IllegalArgumentException {

        ArrayList<HardwareVideoOutSettings> list = new ArrayList<HardwareVideoOutSettings>();

        try {

            for (int i = 0; i < json.length(); i++) {
                list.add(parse(json.getJSONObject(i)));
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException("JSON parsing error", e);
        }

        return list.toArray(new HardwareVideoOutSettings[0]);
    }

    /**
     * Builds one instance from an object with keys id, format, margin, rotation and cecEnabled,
     * the same keys toJSON writes. id is mandatory. Absent fields stay null, so isDifferent and
     * apply ignore them; present fields go through the validating setters, which throw on bad
     * values. Density is not read here.
     */
    public static HardwareVideoOutSettings parse(JSONObject json) throws IllegalArgumentException {
        Logd("parse: " + json.toString());

        Integer hardwareId = JSONUtil.getInteger(json, "id");
        String format = JSONUtil.getString(json, "format");
        String margin = JSONUtil.getString(json, "margin");
        String rotation = JSONUtil.getString(json, "rotation");
        String cecEnabled = JSONUtil.getString(json, "cecEnabled");

        HardwareVideoOutSettings settings = new HardwareVideoOutSettings();

        if (hardwareId == null)
            throw new IllegalArgumentException("id is not specified");

        settings.setId(hardwareId);

        if (format != null)
            settings.setFormat(format);
        if (margin != null)
            settings.setMargin(margin);
        if (cecEnabled != null)
            settings.setCECEnabled(cecEnabled);
        // Rotation is applied only for output 0. For other ids it is dropped silently rather than
        // rejected.
        if (hardwareId == 0) {
            if (rotation != null)
                settings.setRotation(rotation);
        }

        return settings;
    }

    /**
     * Remove from user prefs values that are illegal to apply
     * @param userPrefs user preferences to check
     * @return Modified userPrefs object without invalid values
     */
    public static JSONArray filterInvalid(JSONArray userPrefs) {
        // Each prefixed entry is passed to a throwaway instance's setter only to see whether it
        // throws; the instance is then discarded. Density entries are not checked here, because
        // parseUserPrefs drops bad density values itself.
        for (int i = 0; i < userPrefs.length(); i++) {
            JSONObject pref = JSONUtil.getJSONObject(userPrefs, i);
            String name = JSONUtil.getString(pref, "name");
            String value = JSONUtil.getString(pref, "value");

            if (name.startsWith(USER_PREF_PREFIX)) {
                HardwareVideoOutSettings checkObj = new HardwareVideoOutSettings();
                try {
                    if(name.endsWith("format")) {
                        checkObj.setFormat(value);
                    } else if(name.endsWith("margin")) {
                        checkObj.setMargin(value);
                    } else if(name.endsWith("rotation")) {
                        checkObj.setRotation(value);
                    } else if(name.endsWith("cec.enabled") && value != null) {
                        checkObj.setCECEnabled(value);
                    }
                } catch(IllegalArgumentException e) {
                    /* Invalid value is received, remove it! */
                    JSONUtil.putUserPrefValue(userPrefs, name, null);
                    Logd("Illegal Value for " + name + " with " + value);
                }
            }
        }
        // Returns the argument itself, not a copy.
        return userPrefs;
    }

    /**
     * True as soon as any output parsed from the preferences differs from the device. Each check
     * reads live state through fetchSystem, and the loop stops at the first difference.
     */
    public static boolean isDifferent(Context context, JSONArray userPrefs) {
        boolean isDifferent = false;
        HardwareVideoOutSettings[] videoOutSettings = HardwareVideoOutSettings.parseUserPrefs(userPrefs);
        for (int i = 0; i < videoOutSettings.length; i++) {
            if(videoOutSettings[i].isDifferent(context)) {
                isDifferent = true;
                break;
            }
        }
        return isDifferent;
    }

    /**
     * Each output decides on its own whether to write, because apply(Context) repeats the
     * isDifferent comparison for each instance.
     */
    public static void apply(Context context, JSONArray userPrefs) {
        HardwareVideoOutSettings[] videoOutSettings = HardwareVideoOutSettings.parseUserPrefs(userPrefs);
        for (int i = 0; i < videoOutSettings.length; i++) {
            videoOutSettings[i].apply(context);
        }
    }

    /**
     * Maps degrees to user_rotation steps and fixes the accelerometer at 0, e.g. "180" gives user
     * 2. Only "auto" is matched case-insensitively; it clears the user rotation and sets
     * accelerometer rotation to 1. Any other value throws.
     */
    public void setRotation(String rotation) throws IllegalArgumentException {
        if ("0".equals(rotation)) {
            m_UserRotation = 0;
            m_AccelerometerRotation = 0;
        } else if ("90".equals(rotation)) {
            m_UserRotation = 1;
            m_AccelerometerRotation = 0;
        } else if ("180".equals(rotation)) {
            m_UserRotation = 2;
            m_AccelerometerRotation = 0;
        } else if ("270".equals(rotation)) {
            m_UserRotation = 3;
            m_AccelerometerRotation = 0;
        } else {
            if (!"auto".equals(rotation.toLowerCase()))
                throw new IllegalArgumentException("Value of\"Rotation\" is invalid");

            m_UserRotation = null;
            m_AccelerometerRotation = 1;
        }
    }

    public void setId(int id) {
        m_Id = id;
    }

    /**
     * Values outside 80 to 285 are ignored, not rejected, so m_Density keeps its previous value
     * (-1 by default).
     */
    public void setDensity(int density) {
        if (density >= 80 && density <= 285) {
            m_Density = density;
        }
    }

    public void setDensityAuto(boolean isAuto) {
        m_DensityAuto = isAuto;
    }

    /**
     * Delegates to the family's parser, which throws on unknown names. For an unknown family any
     * value is accepted and discarded, leaving m_Mode null.
     */
    public void setFormat(String format) throws IllegalArgumentException {
        switch(AdapiServlet.FAMILY) {
            case AML8726M3_ADAPI:
                setFormat_AML8726M3(format);
                break;
            case RK3188_ADAPI:
                setFormat_RK3188(format);
                break;
            case RK3288_ADAPI:
                setFormat_RK3288(format);
                break;
            default:
                break;
        }
    }

    /**
     * Only the exact lower-case strings are accepted; "True" throws.
     */
    public void setCECEnabled(String cecEnabled) throws IllegalArgumentException {
        if(cecEnabled.equals("true") || cecEnabled.equals("false")) {
            m_CECEnabled = cecEnabled;
        } else {
            throw new IllegalArgumentException("Value of \"cecEnabled\" is invalid");
        }
    }

    public void setMargin(String margin) throws IllegalArgumentException {
        // Accepts whitespace-separated numbers, each with an optional fraction and an optional "%"
        // or "px" suffix, e.g. "10 2.5% 4px". An empty string also matches. A space between number
        // and unit, as in "10 px", fails because "px" alone is not a number. The count of numbers
        // is not limited here.
        String marginRegexp = "^(\\d+(\\.\\d*)?(%|px|)(\\s+|$))*$";
        if (!margin.matches(marginRegexp)) {
            String info = "Value of margin, \"" + margin + "\" is invalid";
            Loge(info);
            throw new IllegalArgumentException("Value of \"margin\" is invalid");
        }

        // On AML8726M3_ADAPI the validated text is stored verbatim. On the RK families it is
        // converted to value/unit pairs, and other families drop it.
        switch(AdapiServlet.FAMILY) {
            case AML8726M3_ADAPI:
                m_Margin = margin;
                break;
            case RK3188_ADAPI:
                setMargin_RK3188(margin);
                break;
            case RK3288_ADAPI:
                setMargin_RK3288(margin);
                break;
            default:
                break;
        }
    }

    /**
     * Fetches the live state for m_Id and compares only the fields this instance set; a null field
     * never counts as a difference. A requested or automatic density always counts, because
     * fetchSystem reads no density to compare against.
     */
    public boolean isDifferent(Context context) throws IllegalArgumentException {

        HardwareVideoOutSettings system = fetchSystem(context, m_Id);

        Logd("isDifferent(): \"" + m_Mode + "\"?=" + system.m_Mode + ", \"" +
                m_Frequency + "\"?=" + system.m_Frequency + ", \"" +
                m_Margin + "\"?=" + system.m_Margin + ", \"" +
                m_AccelerometerRotation + "\"?=" + system.m_AccelerometerRotation + ", \"" +
                m_UserRotation + "\"?=" + system.m_UserRotation + ",\"" +
                m_CECEnabled + "\"?=" + system.m_CECEnabled
                );

        // The id range check is evaluated first, so an unsupported id returns false even when
        // fields are set. Example: on output 0, a request that sets only a margin equal to the
        // stored property returns false.
        return m_Id >= 0 && m_Id < VIDEO_OUT_DRIVERS && (

                (m_Mode != null && !m_Mode.equals(system.m_Mode)) ||
                (m_Frequency != null && !m_Frequency.equals(system.m_Frequency)) ||
                (m_Margin != null && !m_Margin.equals(system.m_Margin)) ||
                (m_AccelerometerRotation != null && !m_AccelerometerRotation.equals(system.m_AccelerometerRotation)) ||
                (m_UserRotation != null && !m_UserRotation.equals(system.m_UserRotation)) ||
                (m_CECEnabled != null && !m_CECEnabled.equals(system.m_CECEnabled)) ||
                (m_Density > 0) ||
                (m_DensityAuto)
                );
    }

    public String getCECEnabled() {
        // An unset or empty flag is reported as "true". A fetched system instance with an empty
        // property therefore shows CEC enabled.
        return (m_CECEnabled != null && !m_CECEnabled.equals("")) ? m_CECEnabled : "true";
    }

    /**
     * Accelerometer rotation 1 takes precedence and yields "auto". Otherwise the user_rotation
     * step maps back to degrees, e.g. 3 gives "270". Returns null when neither field is set or the
     * step is outside 0 to 3.
     */
    public String getRotation() {
        String rotation = null;

        if(m_AccelerometerRotation != null && m_AccelerometerRotation == 1) {
            rotation = "auto";
        } else if(m_UserRotation != null) {
            switch (m_UserRotation) {
                case 0:
                    rotation = "0";
                    break;
                case 1:
                    rotation = "90";
                    break;
                case 2:
                    rotation = "180";
                    break;
                case 3:
                    rotation = "270";
                    break;
            }
        }

        return rotation;
    }

    public int getId() {
        return m_Id;
    }

    /**
     * Converts the internal mode back to the external format name. Returns null for an unknown
     * family.
     */
    public String getFormat() {
        String format = null;
        switch(AdapiServlet.FAMILY) {
            case AML8726M3_ADAPI:
                format = getFormat_AML8726M3();
                break;
            case RK3188_ADAPI:
                format = getFormat_RK3188();
                break;
            case RK3288_ADAPI:
                format = getFormat_RK3288();
                break;
        }

        return format;
    }

    /**
     * AML8726M3_ADAPI returns the stored text. The RK families rebuild a "px"/"%" string from the
     * value/unit pairs, and an unknown family returns null.
     */
    public String getMargin() {
        String margin = null;
        switch(AdapiServlet.FAMILY) {
            case AML8726M3_ADAPI:
                margin = m_Margin;
                break;
            case RK3188_ADAPI:
                margin = getMargin_RK3188();
                break;
            case RK3288_ADAPI:
                margin = getMargin_RK3288();
                break;
        }
        return margin;
    }

    /**
     * Produces a preference entry, e.g. name "hardware.videoOut.0.format", in the form
     * parseUserPrefs reads back.
     */
    public JSONObject getFormatJSONbyNameValue() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("name", USER_PREF_PREFIX + "." + getId() + ".format");
        json.put("value", getFormat());
        return json;
    }


    public JSONObject getMarginJSONbyNameValue() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("name", USER_PREF_PREFIX + "." + getId() + ".margin");
        json.put("value", getMargin());
        return json;
    }

    /**
     * The value is null when getRotation finds neither rotation field usable.
     */
    public JSONObject getRotationJSONByNameValue() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("name", USER_PREF_PREFIX + "." + getId() + ".rotation");
        json.put("value", getRotation());
        return json;
    }

    /**
     * Writes nothing unless isDifferent finds a change. Once it does, the family writer writes
     * every non-null field, not only the ones that differ.
     */
    public void apply(Context context) {
        if (isDifferent(context)) {
            Logd("apply()");

            switch(AdapiServlet.FAMILY) {
                case AML8726M3_ADAPI:
                    apply_AML8726M3(context);
                    break;
                case RK3188_ADAPI:
                    apply_RK3188(context);
                    break;
                case RK3288_ADAPI:
                    apply_RK3288(context);
                    break;
            }
        }
    }

    /**
     * Uses the getters, so values come out in external form. For example, RK3188_ADAPI mode
     * "1280x720p-60" appears as format "CEA_720p60", which parse(JSONObject) accepts back.
     */
    public final JSONObject toJSON() throws JSONException {
        Logd("toJSON()");

        JSONObject videoOutValues = new JSONObject();

        videoOutValues.put("id", m_Id);
        videoOutValues.put("format", getFormat());
        videoOutValues.put("margin", getMargin());
        videoOutValues.put("cecEnabled", getCECEnabled());
        videoOutValues.put("rotation", getRotation());

        return videoOutValues;
    }

    /**
     * Output 0 reads the primary properties plus the two rotation system settings. Output 1 reads
     * the secondary properties, with no rotation or CEC. Any other id yields an empty instance
     * with id -1.
     */
    private static HardwareVideoOutSettings fetchSystem_AML8726M3(Context context, int id) {

        HardwareVideoOutSettings settings = new HardwareVideoOutSettings();

        if(id == 0) {
            settings.m_Id = id;

            settings.m_Mode = ReflectionUtil.getSystemProperty(SYSTEM_PROPERTY_AML8726M3_OUTPUT_MODE);
            settings.m_Frequency = ReflectionUtil.getSystemProperty(SYSTEM_PROPERTY_AML8726M3_OUTOUT_FREQUENCY);
            settings.m_Margin = ReflectionUtil.getSystemProperty(SYSTEM_PROPERTY_AML8726M3_SCREEN_MARGIN);
            settings.m_CECEnabled = ReflectionUtil.getSystemProperty(SYSTEM_PROPERTY_DISPLAY_CEC_ENABLED);

            // SettingUtil returns null for a missing setting, so isDifferent then treats any
            // requested rotation as a change.
            settings.m_UserRotation = SettingUtil.getSystemSettingInt(context, "user_rotation");
            settings.m_AccelerometerRotation = SettingUtil.getSystemSettingInt(context, "accelerometer_rotation");

            // An empty output mode is reported as 720p
            if(settings.m_Mode.equals("")) {
                settings.m_Mode = "720p";
            }

        } else if(id == 1) {

            settings.m_Id = id;

            settings.m_Mode = ReflectionUtil.getSystemProperty(SYSTEM_PROPERTY_AML8726M3_OUTPUT2_MODE);
            settings.m_Frequency = ReflectionUtil.getSystemProperty(SYSTEM_PROPERTY_AML8726M3_OUTOUT2_FREQUENCY);
            settings.m_Margin = ReflectionUtil.getSystemProperty(SYSTEM_PROPERTY_AML8726M3_SCREEN2_MARGIN);
            settings.m_UserRotation = null;
            settings.m_AccelerometerRotation = null;

            // An empty mode for output 1 is reported as "disabled".
            if (settings.m_Mode.equals("")) {
                settings.m_Mode = "disabled";
            }
        }

        return settings;
    }


    /**
     * Writes each requested field to its property or setting. Output 1 supports only mode,
     * frequency and margin, so rotation, CEC and density set on it are not written.
     */
    private void apply_AML8726M3(Context context) {

        if (m_Id == 0) {
            if (m_Mode != null)
                ReflectionUtil.setSystemProperty(SYSTEM_PROPERTY_AML8726M3_OUTPUT_MODE, m_Mode);
            if (m_Frequency != null)
                ReflectionUtil.setSystemProperty(SYSTEM_PROPERTY_AML8726M3_OUTOUT_FREQUENCY, m_Frequency);
            if (m_Margin != null)
                ReflectionUtil.setSystemProperty(SYSTEM_PROPERTY_AML8726M3_SCREEN_MARGIN, m_Margin);
            if (m_AccelerometerRotation != null)
                SettingUtil.setSystemSettingInt(context, "accelerometer_rotation", m_AccelerometerRotation);
            if (m_UserRotation != null)
                SettingUtil.setSystemSettingInt(context, "user_rotation", m_UserRotation);
            if (m_CECEnabled != null)
                ReflectionUtil.setSystemProperty(SYSTEM_PROPERTY_DISPLAY_CEC_ENABLED, m_CECEnabled);
            // A specific density takes priority over "auto". "auto" writes an empty string to the
            // forced-density property.
            if (m_Density > 0) {
                ReflectionUtil.setSystemProperty(SYSTEM_PROPERTY_AML8726M3_DENSITY, Integer.toString(m_Density));
            } else if (m_DensityAuto) {
                ReflectionUtil.setSystemProperty(SYSTEM_PROPERTY_AML8726M3_DENSITY, "");
            }

        } else if (m_Id == 1) {
            if (m_Mode != null)
                ReflectionUtil.setSystemProperty(SYSTEM_PROPERTY_AML8726M3_OUTPUT2_MODE, m_Mode);
            if (m_Frequency != null)
                ReflectionUtil.setSystemProperty(SYSTEM_PROPERTY_AML8726M3_OUTOUT2_FREQUENCY, m_Frequency);
            if (m_Margin != null)
                ReflectionUtil.setSystemProperty(SYSTEM_PROPERTY_AML8726M3_SCREEN2_MARGIN, m_Margin);
        } else {
            Loge("Video Out ID: " + m_Id + " is not supported");
        }

    }

    public void setFormat_AML8726M3(String format) throws IllegalArgumentException {

        String formatupper = format.toUpperCase();

        String mode = null;
        String frequency = null;

        if(formatupper.matches("^CEA_(720|1080)[IP](50|60)$")) {
            String postfix = formatupper.split("_")[1];

            if (postfix.contains("P")) {
                mode = postfix.substring(0, postfix.lastIndexOf("P") + 1).toLowerCase();
                frequency = postfix.substring(postfix.lastIndexOf("P") + 1);
            } else if (postfix.contains("I")) {
                mode = postfix.substring(0, postfix.lastIndexOf("I") + 1).toLowerCase();
                frequency = postfix.substring(postfix.lastIndexOf("I") + 1);
            }
        } else if(formatupper.equals("AUTO")) {
            mode = "auto";
            frequency = "";
        } else if(formatupper.equals("DISABLED")) {
            mode = "disabled";
            frequency = "";
        } else if(formatupper.equals("PANEL")) {
            mode = "panel";
            frequency = "50";
        } else if(formatupper.matches("^NTSC(_M)?$")) {
            mode = "480i";
            frequency = "60";
        } else if(formatupper.matches("^PAL(_BG)?$")) {
            mode = "576i";
            frequency = "50";
        }

        // Only unmatched input leaves mode null, because every matched branch sets both values.
        if(mode == null || frequency == null) {
            String info = "Value of format, \"" + format + "\" is invalid";
            Loge(info);
            throw new IllegalArgumentException("Value of \"format\" is invalid");
        }

        m_Mode = mode;
        m_Frequency = frequency + "Hz";
    }

    /**
     * Inverse of setFormat_AML8726M3: mode "1080p" with frequency "50Hz" gives "CEA_1080p50". A
     * missing or empty frequency is taken as "60Hz", so the CEA name still gets a rate.
     */
    public String getFormat_AML8726M3() {
        String frequency = m_Frequency;
        if (frequency == null || "".equals(frequency)) {
            frequency = "60Hz";
        }

        String format = null;
        if(m_Mode.equals("480i")) {
            format = "NTSC";
        } else if (m_Mode.equals("576i")) {
            format = "PAL";
        } else if (m_Mode.equals("panel")) {
            format = "PANEL";
        } else if (m_Mode.equals("auto")) {
            format = "auto";
        } else if (m_Mode.equals("disabled")) {
            format = "disabled";
        } else {
            // Drops the "Hz" suffix before appending, e.g. "60Hz" becomes "60".
            format = "CEA_" + m_Mode + frequency.substring(0, frequency.lastIndexOf("Hz"));
        }

        return format;
    }

    /**
     * Only output 0 is read. The rate is part of the mode string on this family, so m_Frequency
     * stays null.
     */
    private static HardwareVideoOutSettings fetchSystem_RK3188(Context context, int id) {

        HardwareVideoOutSettings settings = new HardwareVideoOutSettings();

        if(id == 0) {
            settings.m_Id = id;

            settings.m_Mode = ReflectionUtil.getSystemProperty(SYSTEM_PROPERTY_RK3188_DISPLAY_MODE);
            settings.m_Margin = ReflectionUtil.getSystemProperty(SYSTEM_PROPERTY_RK3188_DISPLAY_MARGIN);
            settings.m_CECEnabled = ReflectionUtil.getSystemProperty(SYSTEM_PROPERTY_DISPLAY_CEC_ENABLED);

            settings.m_UserRotation = SettingUtil.getSystemSettingInt(context, "user_rotation");
            settings.m_AccelerometerRotation = SettingUtil.getSystemSettingInt(context, "accelerometer_rotation");
        }

        return settings;
    }

    /**
     * Mode and margin are written both to the persistent property and to the sysfs node; rotation
     * and CEC are written as on the AML path. Automatic density is turned into the default before
     * the positive-density check, so that it gets written.
     */
    private void apply_RK3188(Context context) {
        if (m_Id == 0) {
            if (m_Mode != null) {
                ReflectionUtil.setSystemProperty(SYSTEM_PROPERTY_RK3188_DISPLAY_MODE, m_Mode);
                File.writeSysClass(SYS_CLASS_DISPLAY_HDMI_MODE, m_Mode+"\n");
            }
            if (m_Margin != null) {
                ReflectionUtil.setSystemProperty(SYSTEM_PROPERTY_RK3188_DISPLAY_MARGIN, m_Margin);
                File.writeSysClass(SYS_CLASS_DISPLAY_HDMI_MARGIN, m_Margin+"\n");
            }
            if (m_AccelerometerRotation != null)
                SettingUtil.setSystemSettingInt(context, "accelerometer_rotation", m_AccelerometerRotation);
            if (m_UserRotation != null)
                SettingUtil.setSystemSettingInt(context, "user_rotation", m_UserRotation);
            
            if (m_CECEnabled != null)
                ReflectionUtil.setSystemProperty(SYSTEM_PROPERTY_DISPLAY_CEC_ENABLED, m_CECEnabled);
            if (m_DensityAuto)
                m_Density = RK3188_DENSITY_DEFAULT;
            if (m_Density > 0) {
                try {
                    // The forced-density key is looked up by reflection on Settings.Global. Any
                    // failure, including a missing field, is printed and leaves the density
                    // unwritten.
                    Field f = Settings.Global.class.getField("DISPLAY_DENSITY_FORCED");
                    String DISPLAY_DENSITY_FORCED = (String)f.get(null);
                    Settings.Global.putInt(context.getContentResolver(), DISPLAY_DENSITY_FORCED, m_Density);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        } else {
            Loge("Video Out ID: " + m_Id + " is not supported");
        }

    }

    /**
     * Case-insensitive. Only the six listed CEA names and AUTO are accepted, e.g. "cea_720p50"
     * becomes "1280x720p-50".
     */
    private void setFormat_RK3188(String format) throws IllegalArgumentException {

        String formatupper = format.toUpperCase();

        String mode = null;

        if(formatupper.equals("CEA_480P60")) {
            mode = "720x480p-60";
        } else if(formatupper.equals("CEA_576P50")) {
            mode = "720x576p-50";
        } else if(formatupper.equals("CEA_720P60")) {
            mode = "1280x720p-60";
        } else if(formatupper.equals("CEA_720P50")) {
            mode = "1280x720p-50";
        } else if(formatupper.equals("CEA_1080P60")) {
            mode = "1920x1080p-60";
        } else if(formatupper.equals("CEA_1080P50")) {
            mode = "1920x1080p-50";
        } else if(formatupper.equals("AUTO")) {
            mode = "auto";
        } else {
            String info = "Value of format, \"" + format + "\" is invalid";
            Loge(info);
            throw new IllegalArgumentException("Value of \"format\" is invalid");
        }

        m_Mode = mode;
    }

    /**
     * Returns null for a null or unlisted mode, so a system mode outside this table shows as null
     * in getFormat and toJSON. The returned names use a lower-case p.
     */
    private String getFormat_RK3188() {
        if (m_Mode != null) {
            if (m_Mode.equals("720x480p-60"))
                return "CEA_480p60";
            if (m_Mode.equals("720x576p-50"))
                return "CEA_576p50";
            if (m_Mode.equals("1280x720p-60"))
                return "CEA_720p60";
            if (m_Mode.equals("1280x720p-50"))
                return "CEA_720p50";
            if (m_Mode.equals("1920x1080p-60"))
                return "CEA_1080p60";
            if (m_Mode.equals("1920x1080p-50"))
                return "CEA_1080p50";
            if (m_Mode.equals("auto"))
                return "auto";
        }
        return null;
    }

    /**
     * Converts validated margin text into up to four "value unit" pairs. Pixels keep unit 0 and
     * are rounded; percentages are multiplied by 100 and get unit 10000. Example: "10px 2.5%"
     * gives "10 0 250 10000". Parsing stops silently at the first non-matching token or when
     * tokens run out, keeping the pairs built so far; an empty input gives "".
     */
    private void setMargin_RK3188(String value_str) {
        StringBuilder str_buff = new StringBuilder();
        try {
            Scanner scanner = new Scanner(value_str);
            Pattern pattern = Pattern.compile("^(\\d+(\\.\\d*)?)(px|%|)$");
            for (int idx = 0; idx < 4; idx++) {
                // Scanner.next throws once the tokens run out, and the empty catch below treats
                // that as the end of the list.
                Matcher matcher = pattern.matcher(scanner.next());
                if (!matcher.find())
                    break;
                double value = Double.parseDouble(matcher.group(1));
                int unit = 0;
                if ("%".equals(matcher.group(3))) {
                    value *= 100.0;
                    unit = 10000;
                }
                if (idx > 0)
                    str_buff.append(" ");
                // Rounding a scaled percentage keeps two decimals, e.g. "33.333%" becomes 3333.3,
                // which rounds to 3333.
                str_buff.append(Math.round(value)).append(" ").append(unit);
            }
        } catch (Exception e) {
        }
        m_Margin = str_buff.toString();
    }

    /**
     * Reverse of setMargin_RK3188: "10 0 250 10000" gives "10px 2.5%". Negative numbers are
     * clamped to 0, and a percentage pair whose value exceeds its unit ends the list. A missing or
     * non-integer token ends it through the caught exception, returning what was built so far.
     */
    private String getMargin_RK3188() {
        StringBuilder str_buff = new StringBuilder();
        try {
            DecimalFormat df = new DecimalFormat("#.##");
            Scanner scanner = new Scanner(m_Margin);
            for (int idx = 0; idx < 4; idx++) {
                int value = scanner.nextInt(10);
                int unit = scanner.nextInt(10);
                if (value < 0) value = 0;
                if (unit < 0) unit = 0;
                if (unit > 0 && value > unit)
                    break;
                if (idx > 0)
                    str_buff.append(" ");
                if (unit <= 0) {
                    str_buff.append(Integer.toString(value)).append("px");
                } else {
                    // DecimalFormat "#.##" prints at most two decimals with no trailing zeros,
                    // e.g. 3333*100.0/10000 prints "33.33".
                    str_buff.append(df.format(value*100.0 / unit)).append("%");
                }
            }
        } catch (Exception e) {
        }
        return str_buff.toString();
    }

    /**
     * Same reading as fetchSystem_RK3188: only output 0, and no frequency.
     */
    private static HardwareVideoOutSettings fetchSystem_RK3288(Context context, int id) {

        HardwareVideoOutSettings settings = new HardwareVideoOutSettings();

        if(id == 0) {
            settings.m_Id = id;

            settings.m_Mode = ReflectionUtil.getSystemProperty(SYSTEM_PROPERTY_RK3288_DISPLAY_MODE);
            settings.m_Margin = ReflectionUtil.getSystemProperty(SYSTEM_PROPERTY_RK3288_DISPLAY_MARGIN);
            settings.m_CECEnabled = ReflectionUtil.getSystemProperty(SYSTEM_PROPERTY_DISPLAY_CEC_ENABLED);

            settings.m_UserRotation = SettingUtil.getSystemSettingInt(context, "user_rotation");
            settings.m_AccelerometerRotation = SettingUtil.getSystemSettingInt(context, "accelerometer_rotation");
        }

        return settings;
    }

    /**
     * Same steps as apply_RK3188, but writes the RK3288 sysfs paths.
     */
    private void apply_RK3288(Context context) {
        if (m_Id == 0) {
            if (m_Mode != null) {
                ReflectionUtil.setSystemProperty(SYSTEM_PROPERTY_RK3288_DISPLAY_MODE, m_Mode);
                File.writeSysClass(SYS_CLASS_RK3288_DISPLAY_HDMI_MODE, m_Mode+"\n");
            }
            if (m_Margin != null) {
                ReflectionUtil.setSystemProperty(SYSTEM_PROPERTY_RK3288_DISPLAY_MARGIN, m_Margin);
                File.writeSysClass(SYS_CLASS_RK3288_DISPLAY_HDMI_MARGIN, m_Margin+"\n");
            }
            if (m_AccelerometerRotation != null)
                SettingUtil.setSystemSettingInt(context, "accelerometer_rotation", m_AccelerometerRotation);
            if (m_UserRotation != null)
                SettingUtil.setSystemSettingInt(context, "user_rotation", m_UserRotation);
            
            // Must come before the positive-density check below, so that "auto" writes
            // RK3288_DENSITY_DEFAULT.
            if (m_DensityAuto)
                m_Density = RK3288_DENSITY_DEFAULT;
            
            if (m_CECEnabled != null)
                ReflectionUtil.setSystemProperty(SYSTEM_PROPERTY_DISPLAY_CEC_ENABLED, m_CECEnabled);
            if (m_Density > 0) {
                try {
                    Field f = Settings.Global.class.getField("DISPLAY_DENSITY_FORCED");
                    String DISPLAY_DENSITY_FORCED = (String)f.get(null);
                    Settings.Global.putInt(context.getContentResolver(), DISPLAY_DENSITY_FORCED, m_Density);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            Loge("Video Out ID: " + m_Id + " is not supported");
        }
    }

    /**
     * Same table as setFormat_RK3188 plus the two 2160 entries, e.g. "CEA_2160P50" becomes
     * "3840x2160p-50".
     */
    private void setFormat_RK3288(String format) throws IllegalArgumentException {

        String formatupper = format.toUpperCase();

        String mode = null;

        if(formatupper.equals("CEA_480P60")) {
            mode = "720x480p-60";
        } else if(formatupper.equals("CEA_576P50")) {
            mode = "720x576p-50";
        } else if(formatupper.equals("CEA_720P60")) {
            mode = "1280x720p-60";
        } else if(formatupper.equals("CEA_720P50")) {
            mode = "1280x720p-50";
        } else if(formatupper.equals("CEA_1080P60")) {
            mode = "1920x1080p-60";
        } else if(formatupper.equals("CEA_1080P50")) {
            mode = "1920x1080p-50";
        } else if(formatupper.equals("CEA_2160P60")) {
            mode = "3840x2160p-60";
        } else if(formatupper.equals("CEA_2160P50")) {
            mode = "3840x2160p-50";
        } else if(formatupper.equals("AUTO")) {
            mode = "auto";
        } else {
            String info = "Value of format, \"" + format + "\" is invalid";
            Loge(info);
            throw new IllegalArgumentException("Value of \"format\" is invalid");
        }

        m_Mode = mode;
    }

    /**
     * Inverse of setFormat_RK3288, including the 2160 modes; returns null for null or unlisted
     * modes.
     */
    private String getFormat_RK3288() {
        if (m_Mode != null) {
            if (m_Mode.equals("720x480p-60"))
                return "CEA_480p60";
            if (m_Mode.equals("720x576p-50"))
                return "CEA_576p50";
            if (m_Mode.equals("1280x720p-60"))
                return "CEA_720p60";
            if (m_Mode.equals("1280x720p-50"))
                return "CEA_720p50";
            if (m_Mode.equals("1920x1080p-60"))
                return "CEA_1080p60";
            if (m_Mode.equals("1920x1080p-50"))
                return "CEA_1080p50";
            if (m_Mode.equals("3840x2160p-60"))
                return "CEA_2160p60";
            if (m_Mode.equals("3840x2160p-50"))
                return "CEA_2160p50";
            if (m_Mode.equals("auto"))
                return "auto";
        }
        return null;
    }

    /**
     * Same conversion as setMargin_RK3188, e.g. "5%" becomes "500 10000".
     */
    private void setMargin_RK3288(String value_str) {
        StringBuilder str_buff = new StringBuilder();
        try {
            Scanner scanner = new Scanner(value_str);
            Pattern pattern = Pattern.compile("^(\\d+(\\.\\d*)?)(px|%|)$");
            for (int idx = 0; idx < 4; idx++) {
                Matcher matcher = pattern.matcher(scanner.next());
                if (!matcher.find())
                    break;
                double value = Double.parseDouble(matcher.group(1));
                int unit = 0;
                if ("%".equals(matcher.group(3))) {
                    value *= 100.0;
                    unit = 10000;
                }
                if (idx > 0)
                    str_buff.append(" ");
                str_buff.append(Math.round(value)).append(" ").append(unit);
            }
        } catch (Exception e) {
        }
        m_Margin = str_buff.toString();
    }

    /**
     * Same conversion as getMargin_RK3188, e.g. "500 10000" becomes "5%".
     */
    private String getMargin_RK3288() {
        StringBuilder str_buff = new StringBuilder();
        try {
            DecimalFormat df = new DecimalFormat("#.##");
            Scanner scanner = new Scanner(m_Margin);
            for (int idx = 0; idx < 4; idx++) {
                int value = scanner.nextInt(10);
                int unit = scanner.nextInt(10);
                if (value < 0) value = 0;
                if (unit < 0) unit = 0;
                if (unit > 0 && value > unit)
                    break;
                if (idx > 0)
                    str_buff.append(" ");
                if (unit <= 0) {
                    str_buff.append(Integer.toString(value)).append("px");
                } else {
                    str_buff.append(df.format(value*100.0 / unit)).append("%");
                }
            }
        } catch (Exception e) {
        }
        return str_buff.toString();
    }

    /**
     * Thin wrappers that read and write integer Settings.System values through the context's
     * content resolver.
     */
    static class SettingUtil {

        /**
         * Returns null instead of throwing when the setting is absent. fetchSystem stores that
         * null directly in the rotation fields.
         */
        public static Integer getSystemSettingInt(Context context, String key) {
            Integer result = null;

            try {
                result = new Integer(Settings.System.getInt(context.getContentResolver(), key));
            } catch (Settings.SettingNotFoundException e) {
                // Ignore
            }

            return result;
        }

        /**
         * Within this class it is called only from the family apply methods, for rotation fields
         * that are non-null.
         */
        public static void setSystemSettingInt(Context context, String key, int value) {
            Settings.System.putInt(context.getContentResolver(), key, value);
        }
    }
}
