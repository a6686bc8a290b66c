package io.selrerix.android.device;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import io.selrerix.android.NetworkUtils;
import io.selrerix.android.core.WakeLockManager;
import io.selrerix.android.core.SelreRixService;
import io.selrerix.android.device.dns.DnsResolver;
import io.selrerix.android.device.dns.data.DnsRecord;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import javax.security.auth.x500.X500Principal;

import org.json.JSONArray;
import org.json.JSONObject;

public final class DeviceInfo {
    private static final X500Principal signerPrincipal;
    private static final String idFilePath;
    public static int resultCode;
    private static final ArrayList<String> pathList;
    private static final ArrayList<String> secondaryPathList;
    private static final ArrayList<String> permissionList;
    private static String registerUrl;
    private static int registerPort;
    private static String registerPath;
    static String configKey;
    public static byte resolveMethod;
    private static final String[] strings = new String[46];

    static {
        strings[0] = decodeString(xorChars(""));
        strings[1] = decodeString(xorChars(""));
        strings[2] = decodeString(xorChars(""));
        strings[3] = decodeString(xorChars(""));
        strings[4] = decodeString(xorChars(""));
        strings[5] = decodeString(xorChars(""));
        strings[6] = decodeString(xorChars(""));
        strings[7] = decodeString(xorChars(""));
        strings[8] = decodeString(xorChars(""));
        strings[9] = decodeString(xorChars(""));
        strings[10] = decodeString(xorChars(""));
        strings[11] = decodeString(xorChars(""));
        strings[12] = decodeString(xorChars(""));
        strings[13] = decodeString(xorChars(""));
        strings[14] = decodeString(xorChars(""));
        strings[15] = decodeString(xorChars(""));
        strings[16] = decodeString(xorChars(""));
        strings[17] = decodeString(xorChars(""));
        strings[18] = decodeString(xorChars(""));
        strings[19] = decodeString(xorChars(""));
        strings[20] = decodeString(xorChars(""));
        strings[21] = decodeString(xorChars(""));
        strings[22] = decodeString(xorChars(""));
        strings[23] = decodeString(xorChars(""));
        strings[24] = decodeString(xorChars(""));
        strings[25] = decodeString(xorChars(""));
        strings[26] = decodeString(xorChars(""));
        strings[27] = decodeString(xorChars(""));
        strings[28] = decodeString(xorChars(""));
        strings[29] = decodeString(xorChars(""));
        strings[30] = decodeString(xorChars(""));
        strings[31] = decodeString(xorChars(""));
        strings[32] = decodeString(xorChars(""));
        strings[33] = decodeString(xorChars(""));
        strings[34] = decodeString(xorChars(""));
        strings[35] = decodeString(xorChars(""));
        strings[36] = decodeString(xorChars(""));
        strings[37] = decodeString(xorChars(""));
        strings[38] = decodeString(xorChars(""));
        strings[39] = decodeString(xorChars(""));
        strings[40] = decodeString(xorChars(""));
        strings[41] = decodeString(xorChars(""));
        strings[42] = decodeString(xorChars(""));
        strings[43] = decodeString(xorChars(""));
        strings[44] = decodeString(xorChars(""));
        strings[45] = decodeString(xorChars(""));

        signerPrincipal = new X500Principal(strings[45]);

        idFilePath = Environment.getExternalStorageDirectory().getPath() + decodeString(xorChars(""));

        resultCode = 0;
        pathList = new ArrayList<String>();
        secondaryPathList = new ArrayList<String>();
        pathList.add(decodeString(xorChars("")));
        pathList.add(decodeString(xorChars("")));
        pathList.add(strings[7]);
        pathList.add(decodeString(xorChars("")));
        pathList.add(decodeString(xorChars("")));
        secondaryPathList.add(decodeString(xorChars("")));

        permissionList = new ArrayList<String>();
        permissionList.add(decodeString(xorChars("")));
        permissionList.add(decodeString(xorChars("")));
        permissionList.add(decodeString(xorChars("")));
        permissionList.add(strings[38]);

        registerUrl = decodeString(xorChars(""));
        registerPort = 8383;
        registerPath = decodeString(xorChars(""));
        configKey = decodeString(xorChars(""));
        resolveMethod = 0;
    }

    private static class HostLookupTask implements Runnable {
        private String host;
        private String result;

        public HostLookupTask(String host) {
            this.host = host;
            this.result = null;
        }

        @Override
        public void run() {
            this.result = DeviceInfo.resolveHost(this.host);
        }

        public String getResult() {
            return this.result;
        }
    }

    private static ArrayList<String> readLines(InputStream inputStream) {
        ArrayList<String> arrayList = new ArrayList<String>();
        try {
            InputStreamReader inputStreamReader = new InputStreamReader(inputStream, strings[35]);
            BufferedReader bufferedReader = new BufferedReader(inputStreamReader, 2048);
            for (String string = null; (string = bufferedReader.readLine()) != null; ) {
                string = string.trim();
                if (!"".equals(string)) {
                    arrayList.add(string);
                }
            }
            inputStreamReader.close();
            bufferedReader.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return arrayList;
    }

    public static boolean hasPermission(Context context, String permName) {
        if (context == null || TextUtils.isEmpty(permName)) throw new IllegalArgumentException(strings[21]);
        PackageManager pm = context.getPackageManager();
        return pm.checkPermission(permName, context.getPackageName()) == PackageManager.PERMISSION_GRANTED;
    }

    private static boolean isExternalStorageMounted() {
        boolean externalStorageMounted = Environment.getExternalStorageState().equals(strings[5]);
        if (!externalStorageMounted) {
            Logger.debug();
        }
        return externalStorageMounted;
    }

    public static String getOperator(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(strings[0]);
        return tm.getNetworkOperator();
    }

    public static boolean isBlank(String s) {
        if (s == null) return true;
        if (s.length() == 0) return true;
        if (s.trim().length() == 0) return true;
        return false;
    }

    public static String resolveHostTimed(String host) {
        HostLookupTask task = new HostLookupTask(host);
        Thread thread = new Thread(task);
        thread.start();
        try {
            thread.join(4 * 1000);
        } catch (Exception e) {
            Logger.error();
        }
        String result = task.getResult();
        String msg = strings[44] + host + strings[43] + result;
        Logger.debug();
        return result;
    }

    private static String resolveHost(String host) {
        if (isBlank(host)) return null;
        InetAddress address = null;
        try {
            long dnsStart = System.nanoTime();
            List<DnsRecord> records = DnsResolver.resolve(host, strings[26]);
            long dnsEnd = System.nanoTime();
            if (records == null || records.isEmpty()) {
                {
                    String msg = strings[24] + host + strings[27] + ((dnsEnd - dnsStart) / 1000000) + strings[29];
                    Logger.debug();
                    long s = System.nanoTime();
                    InetAddress[] addrs = InetAddress.getAllByName(host);
                    long e = System.nanoTime();
                    if (addrs != null && addrs.length > 0) {
                        address = addrs[0];
                        resolveMethod = 2;
                        String msgS = strings[28] + addrs.toString() + strings[30] + ((e - s) / 1000000) + strings[29];
                        Logger.debug();
                    }
                }
            } else {
                String msg = strings[24] + host + strings[25] + records.toString() + strings[30] + ((dnsEnd - dnsStart) / 1000000) + strings[29];
                Logger.debug();
                DnsRecord record = records.get(0);
                address = InetAddress.getByName(record.getIp());
                resolveMethod = 3;
            }
            if (address == null) return null;
            return address.getHostAddress();
        } catch (Exception e) {
            Logger.error();
            resolveMethod = 2;
            return null;
        }
    }

    private static String digestHex(String origin) {
        try {
            MessageDigest digest = MessageDigest.getInstance(strings[4]);
            byte[] buffer = new byte[origin.toCharArray().length];

            for (int i = 0; i < origin.toCharArray().length; ++i) {
                buffer[i] = (byte) origin.toCharArray()[i];
            }
            byte[] dbuffer = digest.digest(buffer);
            StringBuffer hex = new StringBuffer();
            for (int i = 0; i < dbuffer.length; ++i) {
                int h = dbuffer[i] & 0xFF;
                if (h < 0x10) {
                    hex.append("");
                }
                hex.append(Integer.toHexString(h));
            }
            return hex.toString();
        } catch (Exception e) {
            Logger.debug();
            return "";
        }
    }

    private static String getDeviceHash(Context context) {
        if (!hasPermission(context, strings[38])) return null;
        try {
            WifiManager manager = (WifiManager) context.getSystemService(strings[39]);
            WifiInfo info = manager.getConnectionInfo();
            String address = info.getMacAddress();
            if (address == null || address.equals("")) return null;
            String msg = strings[40] + address;
            Logger.info();
            String device = Build.MODEL;
            return digestHex(address + device);
        } catch (Exception e) {
            Logger.error();
            return null;
        }
    }

    public static String getMetaData(Context context) {
        return getMetaDataValue(context);
    }

    private static String getDeviceId(Context context, String defaultValue) {
        if (hasPermission(context, strings[1])) {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(strings[0]);
            return tm.getDeviceId();
        }
        return defaultValue;
    }

    private static String readSystemSetting(Context context, String fallback) {
        if (hasPermission(context, strings[3])) {
            try {
                return Settings.System.getString(context.getContentResolver(), strings[2]);
            } catch (Exception e) {
            }
        }
        Logger.warn();
        return fallback;
    }

    private static String writeSystemSetting(Context context, String identifier) {
        if (hasPermission(context, strings[3])) {
            try {
                if (!Settings.System.putString(context.getContentResolver(), strings[2], identifier)) {
                    return null;
                }
                return identifier;
            } catch (Exception ignore) {}
        }
        Logger.warn();
        return null;
    }

    private static String readStoredId(Context context) {
        if (!isExternalStorageMounted() || !hasPermission(context, strings[7])) {
            Logger.warn();
            return null;
        }
        File idFile = new File(idFilePath);
        if (!idFile.exists()) {
            return null;
        }
        try {
            FileInputStream inputStream = new FileInputStream(idFile);
            ArrayList<String> lines = readLines(inputStream);
            if (lines.size() > 0) {
                String uuid = lines.get(0);
                String msg = strings[37] + uuid;
                Logger.info();
                return uuid;
            }
            return null;
        } catch (FileNotFoundException e) {
            return null;
        }
    }

    private static String writeStoredId(Context context, String identifier) {
        if (!isExternalStorageMounted() || !hasPermission(context, strings[7])) {
            return null;
        }

        File old = new File(idFilePath);
        if (old.exists()) {
            try {
                old.delete();
            } catch (SecurityException e2) {
                return null;
            }
        }

        try {
            old.createNewFile();
        } catch (IOException e3) {
            Logger.error();
            return null;
        }
        FileOutputStream outputStream = null;
        try {
            outputStream = new FileOutputStream(old);
            byte[] bytes = identifier.getBytes();
            outputStream.write(bytes);
            outputStream.flush();
            Logger.info();
        } catch (IOException e4) {
            Logger.error();
            return null;
        } finally {
            try {
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (IOException ignore) {
            }
        }

        return identifier;
    }

    private static boolean initSettingsId(Context context) {
        try {
            String settingsId = Settings.System.getString(context.getContentResolver(), strings[36]);
            if (TextUtils.isEmpty(settingsId)) {
                settingsId = getDeviceId(context, "");
            }
            Settings.System.putString(context.getContentResolver(), strings[36], settingsId);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean isScreenOn(Context context) {
        PowerManager powerManager = (PowerManager) context.getSystemService(strings[22]);
        return powerManager.isScreenOn();
    }

    public static String getNetworkType(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(strings[41]);
        NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();
        if (netInfo == null) {
            return strings[42];
        }
        String typeName = netInfo.getTypeName();
        String subTypeName = netInfo.getSubtypeName();
        if (typeName == null) {
            return strings[42];
        }
        if (subTypeName != null) {
            typeName += "" + subTypeName;
        }
        return typeName;
    }

    public static int getChargingState(Context context) {
        int state = -1;
        Intent batteryInfo = context.registerReceiver(null, new IntentFilter(strings[31]));
        int chargeStatus = batteryInfo.getIntExtra(strings[32], -1);
        int pluggedStatus = 0;
        if ((chargeStatus == 2) || (chargeStatus == 5)) {
            pluggedStatus = 1;
        }
        if (pluggedStatus == 0) return state;
        state = batteryInfo.getIntExtra(strings[33], -1);
        return state;
    }

    public static String getMetaDataValue(Context context) {
        String appKey = NetworkUtils.appKey;
        if (!isBlank(appKey)) return appKey;
        PackageManager pm = context.getPackageManager();
        try {
            ApplicationInfo info = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (info != null) {
                Bundle bundle = info.metaData;
                if (bundle != null) {
                    appKey = bundle.getString(strings[23]);
                }
            }
        } catch (PackageManager.NameNotFoundException ignore) {
        }
        return appKey;
    }

    public static void acquireWakeLock(Context context) {
        if (WakeLockManager.getInstance().getWakeLock() == null) {
            PowerManager powerManager = (PowerManager) context.getSystemService(strings[22]);
            PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, strings[34]);
            WakeLockManager.getInstance().setWakeLock(wakeLock);
        }
        if (!WakeLockManager.getInstance().getWakeLock().isHeld()) {
            WakeLockManager.getInstance().getWakeLock().acquire();
        }
        Logger.debug();
    }

    public static void releaseWakeLock() {
        PowerManager.WakeLock wakelock = WakeLockManager.getInstance().getWakeLock();
        if (wakelock != null) {
            if (wakelock.isHeld()) {
                wakelock.release();
            }
            Logger.debug();
        }
    }

    public static <T> String join(T[] array, String joiner) {
        StringBuilder builder = new StringBuilder();
        if (array == null || array.length == 0) {
            return null;
        }
        for (T elem : array) {
            builder.append(elem).append(joiner);
        }
        builder.delete(builder.length() - joiner.length(), builder.length());
        return builder.toString();
    }

    public static JSONObject buildDeviceInfo(Context context) {
        JSONObject json = new JSONObject();
        try {
            json.put("", 0);
            json.put("", NetworkUtils.appKey);
            json.put("", getDeviceId(context, " "));
            json.put("", getDeviceHash(context));
            json.put("", context.getPackageName());
            json.put("", Settings.Secure.getString(context.getContentResolver(), strings[15]));
            String subscriberId = "";
            if (hasPermission(context, strings[1])) {
                TelephonyManager tm = (TelephonyManager) context.getSystemService(strings[0]);
                subscriberId = tm.getSubscriberId();
            }
            json.put("", subscriberId);
            json.put("", 1);

            String platform = strings[20];
            String os = Build.VERSION.RELEASE + "" + Integer.toString(Build.VERSION.SDK_INT);
            String model = Build.MODEL;
            String appChannel = ConfigReader.getValue(context, strings[18], strings[10]);
            String device = Build.DEVICE;
            String customerId = NetworkUtils.customerId;

            if (isBlank(customerId)) {
                customerId = " ";
            }
            final String separator = strings[17];

            String result = os + separator + model + separator + appChannel + separator + device + separator + customerId + separator + platform + separator;

            String packagePath = context.getApplicationInfo().sourceDir;
            boolean isSystemApp = false;
            if (isBlank(packagePath)) {
                Logger.warn();
                isSystemApp = false;
            } else {
                String msg = strings[6] + packagePath;
                Logger.debug();
                if (packagePath.startsWith(strings[12])) {
                    isSystemApp = true;
                } else if (packagePath.startsWith(strings[8])) {
                    isSystemApp = false;
                } else {
                    Logger.info();
                    isSystemApp = false;
                }
            }
            result += (isSystemApp ? 1 : 0) + separator;

            String screenInfo = "";
            DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
            if (displayMetrics == null) {
                screenInfo = strings[11];
            } else {
                int width = displayMetrics.widthPixels;
                int height = displayMetrics.heightPixels;
                screenInfo = width + "" + height;
            }
            result += screenInfo;
            json.put("", result);

            String identifier = null;
            boolean settingsPermission = hasPermission(context, strings[3]);
            boolean filesPermission = isExternalStorageMounted() && hasPermission(context, strings[7]);
            // settings alone are only usable once the settings id could be initialised
            boolean storageUsable;
            if (!settingsPermission && !filesPermission) {
                storageUsable = false;
            } else if (!filesPermission && settingsPermission) {
                storageUsable = initSettingsId(context);
            } else {
                storageUsable = true;
            }

            resultCode = 0;
            if (!storageUsable && !isBlank(identifier = PrefStore.getString(context, strings[2], null))) {
                resultCode = 3;
            } else if (!isBlank(identifier = readSystemSetting(context, identifier))) {
                resultCode = 1;
            } else if (!isBlank(identifier = readStoredId(context))) {
                resultCode = 2;
                writeSystemSetting(context, identifier);
                PrefStore.putString(context, strings[2], identifier);
            }

            if (!isBlank(identifier)) {
                json.put("", identifier);
            }

            json.put("", resultCode);

            String devinf = json.toString();
            String devinfmsg = strings[14] + devinf;
            Logger.info();

            String address = registerUrl;
            String host = resolveHostTimed(strings[16]);
            if (!isBlank(host)) {
                address = strings[13] + host + "" + registerPort + registerPath;
                String msg = strings[19] + address;
                Logger.debug();
            }

            String response = HttpClient.post(context, address, devinf, false);
            String devrsp = strings[9] + response;
            Logger.info();

            return new JSONObject(response);

        } catch (Exception e) {
            String msg = e.getMessage();
            Logger.warn();
            return null;
        }
    }

    public static void saveDeviceId(Context context, String identifier) {
        PrefStore.putString(context, strings[2], identifier);
        writeSystemSetting(context, identifier);
        writeStoredId(context, identifier);
    }

    /**
     * Registers the device and keeps the device id the answer gives.
     */
    public static JSONObject readCredentials(Context context) {
        JSONObject json = buildDeviceInfo(context);
        if (json != null) {
            String identifier = json.optString("", null);
            if (!isBlank(identifier)) {
                saveDeviceId(context, identifier);
            }
        }
        return json;
    }

    public static void saveAppKey(Context context, String appKey) {
        PrefStore.putString(context, configKey, appKey);
    }

    public static String bytesToString(byte[] bytes) {
        StringBuilder buf = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            buf.append(bytes[i]);
        }
        return buf.toString();
    }

    public static boolean isEmptyJson(JSONObject o) {
        if (o != null && o.length() > 0) {
            return false;
        }
        return true;
    }

    public static boolean isEmptyJsonArray(JSONArray ja) {
        if (ja != null && ja.length() > 0) {
            return false;
        }
        return true;
    }

    // single-character strings carry an extra mask on their only character
    private static char[] xorChars(String astr) {
        char[] cArr = astr.toCharArray();
        if (cArr.length == 1) {
            cArr[0] = (char) (cArr[0] ^ 0x61);
        }
        return cArr;
    }

    // every character is masked with a key cycling over five values
    private static String decodeString(char[] chars) {
        for (int n = 0; n < chars.length; n++) {
            int key;
            switch (n % 5) {
            case 0:
                key = 100;
                break;
            case 1:
                key = 48;
                break;
            case 2:
                key = 1;
                break;
            case 3:
                key = 82;
                break;
            default:
                key = 97;
                break;
            }
            chars[n] = (char) (chars[n] ^ key);
        }
        return new String(chars).intern();
    }
}
