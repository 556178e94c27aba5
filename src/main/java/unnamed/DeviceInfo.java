/*
 * Gathers facts about the handset and keeps app settings in RecordStorage. detectVendor must run
 * before adjustCommandType and isVendor give vendor-specific answers, since vendor starts at 0 and
 * only detectVendor sets it. initSettings does first-run setup and a reset on version change, then
 * caches the platform string. getSetting and getIntSetting read stored values and fall back to
 * built-in defaults. Property lookups go through getSystemProperty and getAppProperty, which turn
 * absence or errors into the text null, and getDeviceReport joins 28 such facts into one
 * length-prefixed string.
 */
package unnamed;

import java.util.TimeZone;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;

import ui.Base;

public final class DeviceInfo {
    /**
     * Set only by initSettings on the first run, from the device report plus the current time;
     * otherwise it stays null.
     */
    private static String seed = null;
    /**
     * Filled by initSettings and null until then.
     */
    public static String platform;
    // 1 = Sony Ericsson, 2 = Nokia
    private static byte vendor;
    
    /**
     * Compares against the code set by detectVendor. Before that call, or when neither vendor
     * matched, vendor is 0 and only isVendor(0) is true.
     */
    public static boolean isVendor(byte b) {
        if (DeviceInfo.vendor == b) return true;
        return false;
    }
    
    /**
     * Matches the platform string case-insensitively and tests Sony Ericsson first, so a string
     * containing both names yields 1. When neither name matches, vendor keeps its earlier value
     * instead of being reset.
     */
    public static void detectVendor() {
        String platform;
        if ((platform = getPlatform()).toLowerCase().indexOf("sonyericsson") != -1) {
            DeviceInfo.vendor = 1;
        } else {
            if (platform.toLowerCase().indexOf("nokia") != -1) {
                DeviceInfo.vendor = 2;
            }
        }
    }
    
    // On Nokia, CANCEL becomes ITEM and OK becomes STOP
    public static int adjustCommandType(int n) {
        // Reads vendor, so detectVendor must have run first, or every type passes through. Other
        // command types, and all types on other vendors, come back unchanged.
        if (isVendor((byte)2)) {
            switch (n) {
                case Command.CANCEL: {
                    n = Command.ITEM;
                    break;
                }
                case Command.OK: {
                    n = Command.STOP;
                    break;
                }
            }
        }
        return n;
    }
    
    /**
     * Runs two independent steps: first-run setup when key 1 is absent, and a settings reset when
     * the version stored at key 19 differs from 0.2.4. Any throw skips the remaining steps, the
     * platform assignment included, and is only logged.
     */
    public static void initSettings() {
        try {
            if (!RecordStorage.hasValue((short)1)) {
                // The seed mixes the device report with the current time, so two runs on one
                // handset give different seeds.
                DeviceInfo.seed = new StringBuffer().append(getDeviceReport()).append(System.currentTimeMillis()).toString();
                final Owner owner = new Owner();
                // The seed goes into an Owner, and its getDigest result is stored under key 2. Key
                // 1 is set afterwards so this block does not run again.
                owner.update(DeviceInfo.seed.getBytes(), DeviceInfo.seed.length());
                RecordStorage.saveString((short)2, owner.getDigest());
                RecordStorage.saveBoolean((short)1, true);
            }
            // On a version change, keys 17 and 38 get fixed booleans and key 39 gets the size
            // 640x480. The new version is then stored, so this runs once per version.
            if (!RecordStorage.getString((short)19).equals("0.2.4")) {
                RecordStorage.saveBoolean((short)17, false);
                RecordStorage.saveString((short)19, "0.2.4");
                RecordStorage.saveString((short)39, "640x480");
                RecordStorage.saveBoolean((short)38, true);
            }
            platform = getPlatform();
        }
        catch (Throwable throwable) {
            Log.error("OPIO", throwable);
        }
    }
    
    /**
     * A stored value wins unless it is null or empty. In that case only keys 0 and 13 have
     * built-in defaults, and any other key returns what was stored, which may be null or empty.
     */
    public static String getSetting(short n) {
        String s;
        if ((s = RecordStorage.getString(n)) == null || s.length() == 0) {
            switch (n) {
                case 0: {
                    s = "upload-host.example/cgi1/uploader.pl";
                    break;
                }
                case 13: {
                    // Default size list is space-separated with a trailing space, and def is its
                    // first entry.
                    s = "def 160x120 320x240 640x480 ";
                    break;
                }
            }
        }
        return s;
    }
    
    /**
     * Zero counts as unset, so a stored 0 for keys 3 to 7 is never kept. For example, key 6 then
     * returns -1 and key 7 returns 8192. Other keys return 0.
     */
    public static int getIntSetting(short n) {
        int n2;
        if ((n2 = RecordStorage.getInt(n)) == 0) {
            switch (n) {
                case 3: {
                    n2 = 50;
                    break;
                }
                case 6: {
                    n2 = -1;
                    break;
                }
                case 7: {
                    n2 = 8192;
                    break;
                }
                case 4: {
                    n2 = 5;
                    break;
                }
                case 5: {
                    n2 = 5;
                    break;
                }
            }
        }
        return n2;
    }
    
    /**
     * Reads an attribute of the running MIDlet. A missing attribute or any throw gives the text
     * null, never a Java null.
     */
    private static String getAppProperty(final String s) {
        String s2 = null;
        try {
            s2 = Base.midlet.getAppProperty(s);
        }
        catch (Throwable t) {}
        if (s2 == null) {
            s2 = "null";
        }
        return s2;
    }
    
    /**
     * Names without a dot get the microedition. prefix, so platform becomes microedition.platform.
     * Names containing a dot are passed as given. Missing properties and throws both come back as
     * the text null.
     */
    public static String getSystemProperty(final String s) {
        String s2 = null;
        try {
            s2 = System.getProperty(new StringBuffer().append((s.indexOf('.') == -1) ? "microedition." : "").append(s).toString());
        }
        catch (Throwable t) {}
        if (s2 == null) {
            s2 = "null";
        }
        return s2;
    }
    
    private static String getPlatform() {
        String s = null;
        try {
            s = getSystemProperty("platform");
        }
        catch (Throwable t) {}
        if (s == null) {
            s = "null";
        }
        return s;
    }
    
    /**
     * Tries the four property names in order and stops at the first one not reported as null. If
     * none is found the result is none.
     */
    private static String getImei() {
        String s2 = "";
        try {
            final String[] array = new String[] { "phone.imei", "com.nokia.IMEI", "com.siemens.IMEI", "com.sonyericsson.imei" };
            // getSystemProperty reports a missing property as "null"
            for (int i = 0; i < array.length && "null".equals(s2 = DeviceInfo.getSystemProperty(array[i])); ++i) {}
        }
        catch (Throwable t) {}
        if (s2 == null || s2.length() == 0 || s2.equals("null")) {
            s2 = "none";
        }
        return s2;
    }
    
    /**
     * Builds 28 fields in index order 0 to 27. Each field is written as its character length, a
     * space, then the value, with nothing between fields. For example, field 0 adds 5 0.2.4 and
     * field 1 adds 8 Uploader. A throw inside one field keeps what that field held so far, then
     * adds Ex: and the exception text. A throw outside the fields ends the loop, and the string
     * built so far is returned.
     */
    public static String getDeviceReport() {
        String s2 = "";
        try {
            for (int i = 0; i < 28; ++i) {
                String s3 = "";
                try {
                    switch (i) {
                        case 14: {
                            s3 = getAppProperty("Distribution");
                            break;
                        }
                        case 1: {
                            s3 = "Uploader";
                            break;
                        }
                        case 0: {
                            s3 = "0.2.4";
                            break;
                        }
                        case 17: {
                            s3 = getAppProperty("Sign");
                            break;
                        }
                        case 3: {
                            s3 = getPlatform();
                            break;
                        }
                        case 2: {
                            s3 = getImei();
                            break;
                        }
                        case 4: {
                            s3 = getSystemProperty("profiles");
                            break;
                        }
                        case 5: {
                            s3 = getSystemProperty("configuration");
                            break;
                        }
                        case 6: {
                            s3 = getSystemProperty("locale");
                            break;
                        }
                        case 11: {
                            // Screen size written as width x height, read from SplashCanvas2.
                            s3 = new StringBuffer().append(SplashCanvas2.width).append("x").append(SplashCanvas2.height).toString();
                            break;
                        }
                        case 12: {
                            // Asks the display for the best image size for three image types,
                            // giving three WxH# entries in a row.
                            final int[] array = { 1, 2, 3 };
                            for (byte b = 0; b < array.length; ++b) {
                                s3 = new StringBuffer().append(s3).append(Display.getDisplay(Base.midlet).getBestImageWidth(array[b])).append("x").append(Display.getDisplay(Base.midlet).getBestImageHeight(array[b])).append("#").toString();
                            }
                            break;
                        }
                        case 7: {
                            s3 = Integer.toString(RecordStorage.totalBytes);
                            break;
                        }
                        case 8: {
                            s3 = Integer.toString(RecordStorage.freeBytes);
                            break;
                        }
                        case 9: {
                            // The cast applies before the division, so the value is truncated to
                            // int and then counted in units of 1024 bytes.
                            s3 = Integer.toString((int)Runtime.getRuntime().totalMemory() / 1024);
                            break;
                        }
                        case 10: {
                            s3 = Integer.toString((int)Runtime.getRuntime().freeMemory() / 1024);
                            break;
                        }
                        case 15: {
                            s3 = TimeZone.getDefault().getID();
                            break;
                        }
                        case 16: {
                            s3 = Long.toString(System.currentTimeMillis());
                            break;
                        }
                        case 13: {
                            // When the media Manager class is absent, the field stays empty and is
                            // written with length 0.
                            if (Bytes.classExists("javax.microedition.media.Manager")) {
                                s3 = SnapshotCapture.supportedTypes();
                                break;
                            }
                            break;
                        }
                        case 18: {
                            s3 = getSystemProperty("video.snapshot.encodings");
                            break;
                        }
                        case 19: {
                            s3 = getSystemProperty("microedition.media.version");
                            break;
                        }
                        case 20: {
                            s3 = getSystemProperty("supports.mixing");
                            break;
                        }
                        case 21: {
                            s3 = getSystemProperty("supports.audio.capture");
                            break;
                        }
                        case 22: {
                            s3 = getSystemProperty("supports.video.capture");
                            break;
                        }
                        case 23: {
                            s3 = getSystemProperty("supports.recording");
                            break;
                        }
                        case 24: {
                            s3 = getSystemProperty("audio.encodings");
                            break;
                        }
                        case 25: {
                            s3 = getSystemProperty("video.encodings");
                            break;
                        }
                        case 26: {
                            s3 = getSystemProperty("streamable.contents");
                            break;
                        }
                        case 27: {
                            s3 = Navigator.serializeEnabled();
                            break;
                        }
                    }
                }
                catch (Throwable t) {
                    s3 = new StringBuffer().append(s3).append("Ex: ").append(t.toString()).toString();
                }
                // A field that came back null is written as the four letters null.
                if (s3 == null) {
                    s3 = "null";
                }
                s2 = new StringBuffer().append(s2).append(s3.length()).append(" ").append(s3).toString();
            }
        }
        catch (Throwable t2) {
            Log.error("OPDI", t2);
        }
        return s2;
    }
    
    /**
     * True when the profiles property names none of MIDP-2, MIDP-3, MIDP2 or MIDP3. A missing
     * property reads as null and so also gives true. The property is read up to four times.
     */
    public static boolean isUnsupportedProfile() {
        if (getSystemProperty("profiles").indexOf("MIDP-2") == -1 && getSystemProperty("profiles").indexOf("MIDP-3") == -1 && getSystemProperty("profiles").indexOf("MIDP2") == -1 && getSystemProperty("profiles").indexOf("MIDP3") == -1) {
            return true;
        }
        return false;
    }
    
    /**
     * Always returns ru, whatever the device locale.
     */
    public static String getLanguage() {
        return "ru";
    }
}
