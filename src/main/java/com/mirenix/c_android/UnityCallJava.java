/*
 * Serves as a static entry point that the game engine calls into, as the "[Unity Call Java]" log
 * lines show. Most methods wrap their arguments in a Bundle or pass a plain string, then hand it
 * with an integer code to GssHelper.mainActivity.sendHandleMessage; the real work happens wherever
 * that handler dispatches the code. Getters return static fields of GssHelper directly, so
 * GssHelper.mainActivity and GssHelper.mContext must be set before any method that uses them is
 * called. Device queries read system services, Build, StatFs and /proc/meminfo themselves.
 * getStringSet and putStringSet store a string set in SharedPreferences as one pipe-joined string.
 */
package com.mirenix.c_android;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.HashSet;
import java.util.Set;

/**
 * Every member is static, so callers use the class without creating an instance and share
 * GssHelper's state.
 */
public class UnityCallJava {

    static String TAG = "com.mirenix.unitycalljava";

    public static void shareTo(String base64, String type) {
        // The full base64 payload is logged, so large images produce very long log lines.
        Log.i(TAG,"share bytes: "+base64);
        Bundle data = new Bundle();
        // The handler for code 63 has to read these same two keys, "bitmap" and "platform", so
        // renaming either key here breaks sharing.
        data.putString("bitmap",base64);
        data.putString("platform",type);
        GssHelper.mainActivity.sendHandleMessage(63,data);
    }

    public static void callAccountTransferBackup(String jsonTokens) {
        Log.i(TAG,"didAccountTransferBackup UnityCallJava");
        // The tokens go as a raw string rather than a Bundle, so the handler for code 60 must read
        // the string form of the message.
        GssHelper.mainActivity.sendHandleMessage(60,jsonTokens);
    }

    public static void callAccountTransfer(String code,String pwd) {
        // Only the transfer code is logged; the password is put into the bundle but never written
        // to the log.
        Log.i(TAG,"didAccountTransfer UnityCallJava："+code);
        Bundle data = new Bundle();
        data.putString("code",code);
        data.putString("password",pwd);

        GssHelper.mainActivity.sendHandleMessage(61,data);

    }

    public static void callClipboard(String pwd) {

        Log.i(TAG,"callClipboard");

        GssHelper.mainActivity.sendHandleMessage(62,pwd);
    }

    public static String callIsGuest() {

        // Returns the stored isGuest value as a String, exactly as GssHelper holds it, with no
        // conversion.
        return GssHelper.isGuest;
    }

    public static void createNewGameAccount() {

        // Codes that carry no data pass an empty string rather than null, as most calls here do.
        GssHelper.mainActivity.sendHandleMessage(50,"");

    }

    public static void getThirdBindInfo(String jsonParam) {

        GssHelper.mainActivity.sendHandleMessage(51,jsonParam);
    }


    public static void bindThirdAccount(String jsonParams) {

        GssHelper.mainActivity.sendHandleMessage(52,jsonParams);
    }

    public static void unbindThirdAccount(String jsonParams) {

        GssHelper.mainActivity.sendHandleMessage(53,jsonParams);
    }

    public static void switchThirdAccount(String jsonParams) {
        GssHelper.mainActivity.sendHandleMessage(54,jsonParams);
    }

    public static void pullUpSwitchLoginView() {
        GssHelper.mainActivity.sendHandleMessage(55,"");
    }

    public static void getGoodsLocalInfo(String pids) {

        GssHelper.mainActivity.sendHandleMessage(56,pids);

    }

    public static void showAppstoreReview() {

        GssHelper.mainActivity.sendHandleMessage(57,"");

    }

    public static void callFaqHelp(String serverName) {

        GssHelper.mainActivity.sendHandleMessage(58,serverName);

    }

    public static void callCustomServiceHelp(String serverName) {

        GssHelper.mainActivity.sendHandleMessage(59,serverName);

    }

    public static void login() {
        // Code 14 is sent before the login code 2. loginQQ and loginWx send the same code 14
        // first, so that step comes ahead of every login variant.
        GssHelper.mainActivity.sendHandleMessage(14, "");
        Log.i(TAG, "[Unity Call Java].Login Game.");

        GssHelper.mainActivity.sendHandleMessage(2, "");

    }

    public static String loginQQ() {
        GssHelper.mainActivity.sendHandleMessage(14, "");
        Log.i(TAG, "[Unity Call Java].Login Game By QQ.");

        GssHelper.mainActivity.sendHandleMessage(19, "");
        // The result is always the empty string; any login outcome has to come back through the
        // handler, not through this return value.
        return "";
    }

    public static String loginWx() {
        GssHelper.mainActivity.sendHandleMessage(14, "");
        Log.i(TAG, "[Unity Call Java].Login Game By WeiXin.");
        GssHelper.mainActivity.sendHandleMessage(20, "");
        return "";
    }

    public static void logout() {
        Log.i(TAG, "[Unity Call Java].Logout Game.");
        GssHelper.mainActivity.sendHandleMessage(3, "");

    }

    public static void bindRealName () {
        GssHelper.mainActivity.sendHandleMessage(33, "");
    }

    public static void bindAccount () {
        GssHelper.mainActivity.sendHandleMessage(21, "");
    }

    public static void bindPhone () {
        GssHelper.mainActivity.sendHandleMessage(22, "");
    }

    public static void hideToolBar() {
        GssHelper.mainActivity.sendHandleMessage(9,"");
    }

    public static void showToolBar(){
        GssHelper.mainActivity.sendHandleMessage(8,"");
    }

    public static void showUserCenter() {
        GssHelper.mainActivity.sendHandleMessage(10, "");
    }

    public static void getBulletinList() {

        GssHelper.mainActivity.sendHandleMessage(5, "");

    }

    public static void onLoginWithServer(String serverId,String serverName,String userId,String userName,int lv) {
        // Each null string is replaced by "", so the bundle never holds null for these four keys.
        // lv goes in as an int under "level".
        if (serverId==null) {
            serverId = "";
        }
        if (serverName==null) {
            serverName = "";
        }
        if (userId==null) {
            userId = "";
        }
        if (userName==null) {
            userName = "";
        }

        Bundle data = new Bundle();
        data.putString("server_id",serverId);
        data.putString("server_name",serverName);
        data.putString("userId", userId);
        data.putString("userName", userName);
        data.putInt("level", lv);

        GssHelper.mainActivity.sendHandleMessage(4, data);
    }

    //带有appstore审核相关字段的接口
    public static void onLoginWithServer(String serverId,String serverName,String userId,String userName,int lv,boolean isAppstore,
                                         String secreteData,String roleInfo) {
        // The same null handling as the five-argument overload, then three extra keys. secreteData
        // and roleInfo are not null-checked. Both overloads send code 4, so when the shorter one
        // is used the handler sees no "isAppstore" key, and Bundle.getBoolean falls back to false.
        if (serverId==null) {
            serverId = "";
        }
        if (serverName==null) {
            serverName = "";
        }
        if (userId==null) {
            userId = "";
        }
        if (userName==null) {
            userName = "";
        }

        Bundle data = new Bundle();
        data.putString("server_id",serverId);
        data.putString("server_name",serverName);
        data.putString("userId", userId);
        data.putString("userName", userName);
        data.putInt("level", lv);
        data.putBoolean("isAppstore",isAppstore);
        data.putString("secreteData",secreteData);
        data.putString("roleInfo",roleInfo);

        GssHelper.mainActivity.sendHandleMessage(4, data);
    }

    public static void statisticWithEvent(String data) {
        // The event string is forwarded as it is, with no parsing or checking here.
        GssHelper.mainActivity.sendHandleMessage(11, data);
    }

    public static String getAId () {
        // Returns the same GssHelper.channel field as getChannelId.
        return GssHelper.channel;
    }

    public static String getDeviceId() {
        return GssHelper.getDeviceId();
    }

    public static String getLanguage() {
        return GssHelper.language;
    }

    public static String getCountry() {
        return GssHelper.country;
    }

    public static void onSetServerId(String serverId) {
    }

    public static String getPlatformId() {
        return GssHelper.platform_id;
    }

    public static void uploadLog(String jsonData) {
        // uploadLog and uploadCustomLog build the same "logJson" bundle and differ only in the
        // code they send, 23 or 31.
        Bundle data = new Bundle();
        data.putString("logJson",jsonData);
        GssHelper.mainActivity.sendHandleMessage(23,data);
    }

    public static void uploadCustomLog(String jsonData) {
        Bundle data = new Bundle();
        data.putString("logJson",jsonData);
        GssHelper.mainActivity.sendHandleMessage(31,data);
    }

    public static void paymentWithParameters(
            String productId,
            int rmb,
            String secreteData,
            String price) {
        // Supplies "" as productName. The next overload then adds report = true.
        paymentWithParameters(productId,rmb,secreteData,price,"");
    }
    public static void paymentWithParameters(
            String productId,
            int rmb,
            String secreteData,
            String price,
            String productName) {
        paymentWithParameters(productId,rmb,secreteData,price,productName,true);
    }
    public static void paymentWithParameters(
            String productId,
            int rmb,
            String secreteData,
            String price,
            String productName,
            boolean report) {
        Bundle data = new Bundle();
        data.putString("productId",productId);
        data.putString("secreteData", secreteData);
        data.putString("price", price);
        // The three shorter overloads end here, filling productName with "" and report with true.
        // A null productName is replaced by the fixed default label. rmb is never put into the
        // bundle.
        data.putString("productName",productName == null ? "双倍卡":productName);//传空处理
        data.putBoolean("report",report);
        // All three payment overloads end in this single message with code 12.
        GssHelper.mainActivity.sendHandleMessage(12,data);
    }

    public static void androidBack() {
        // appExit sends the same code 0, but with a null payload instead of "".
        GssHelper.mainActivity.sendHandleMessage(0,"");
    }

    public static void setAlwaysAwake(boolean isAwake) {

    }

    public static void UpdateClient(String packageName,String versionNum,String apkUrl) {

    }

    public static String getChannelId() {
        return GssHelper.channel;
    }

    public static void onUnityStart() {
        GssHelper.mainActivity.sendHandleMessage(16, "");
    }

    public static void onLogout() {

    }

    public static boolean isWIFI() {
        // Reads the Wi-Fi NetworkInfo from ConnectivityManager and returns its connected flag,
        // logging which case applied.
        ConnectivityManager conMan = (ConnectivityManager)GssHelper.mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo wifi = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (wifi.isConnected()){
            Log.i(TAG, "[Unity Call Java].WIFI Is Connected.");
            return true;
        }else{
            Log.i(TAG, "[Unity Call Java].NO WIFI.");
            return false;
        }
    }

    public static long getRunMemory(){
        //返回内存　受ａｎｄｒｏｉｄ虚拟机分配策略的影响　当app内存占达到上限时，虚拟机自动分配更大的内存
        return Runtime.getRuntime().totalMemory();
    }

    /**
     * On mounted external storage this returns the bytes available there. Otherwise it returns the
     * device's available RAM in bytes.
     */
    public static String getfreeDiskSpaceInBytes(){
        if (hasSDCard()) {
            StatFs statFs = new StatFs(Environment.getExternalStorageDirectory().getPath());
            // getAvailableBytes returns a long that is widened to double, so large values come out
            // in scientific notation: 1234567890 bytes becomes "1.23456789E9".
            double sdFreeBytes = statFs.getAvailableBytes();
            return Double.toString(sdFreeBytes);
        }else{
            //返回可以使用的内存　比实际可以使用的小
            ActivityManager am = (ActivityManager)GssHelper.mContext.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(mi);
            // availMem also passes through a double, so the same notation applies, for example
            // "2.147483648E9" for 2147483648 bytes.
            double availableBytes = mi.availMem;
            return Double.toString(availableBytes);
        }
    }

    public static boolean hasSDCard(){
        // Returns true only when the state equals MEDIA_MOUNTED. Any other state, such as
        // read-only mounted, returns false.
        String status = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(status)) {
            return true;
        }else {
            return false;
        }
    }

    public static String getSDCardPath() {
        // Both branches return the absolute path of the external storage directory; hasSDCard only
        // decides which debug message is logged.
        if (!hasSDCard()) {
            String path = Environment.getExternalStorageDirectory().getAbsolutePath();
            Log.d(TAG,"has no SD card, path = "+path);
            return path;
        }else {
            String path = Environment.getExternalStorageDirectory().getAbsolutePath();
            Log.d(TAG,"has SD card, path = "+path);
            return path;
        }
    }

    private static void appExit() {
        GssHelper.mainActivity.sendHandleMessage(0, null);
    }

    public static void startPush(double beginTime, String content, int pushId) {
        Log.d(TAG, "[Unity Call Java].Push Start : " + Double.toString(beginTime) + " : " + content);
    }

    public static void stopPush() {
        Log.i(TAG, "[Unity Call Java].Push Stop.");
        // The stop request carries a null payload under code 18.
        GssHelper.mainActivity.sendHandleMessage(18, null);
    }


    public static void createRolePush(String roleName, String roleId) {
        Log.i(TAG, "[Unity Call Java].创角推送接口 createRolePush.");
        // createRolePush and rolePush build identical "role_name"/"role_id" bundles and differ
        // only in code, 25 or 26.
        Bundle data = new Bundle();
        data.putString("role_name", roleName);
        data.putString("role_id", roleId);
        GssHelper.mainActivity.sendHandleMessage(25, data);
    }

    public static void rolePush(String roleName, String roleId) {
        Log.i(TAG, "[Unity Call Java].角色推送接口 rolePush.");
        Bundle data = new Bundle();
        data.putString("role_name", roleName);
        data.putString("role_id", roleId);
        GssHelper.mainActivity.sendHandleMessage(26, data);
    }

    public static void createRole(String nickName) {
        Log.i(TAG, "[Unity Call Java].创角接口 createRole.");
        Bundle data = new Bundle();
        // The nickName argument is stored under "role_name", the same key the push methods use.
        data.putString("role_name", nickName);
        GssHelper.mainActivity.sendHandleMessage(27, data);
    }

    public static void selectServer(String serverId,String serverName) {
        Log.i(TAG, "[Unity Call Java].选服接口 selectServer.");
        Bundle data = new Bundle();
        // These keys are camelCase, unlike the "server_id"/"server_name" keys used by
        // onLoginWithServer.
        data.putString("serverId", serverId);
        data.putString("serverName", serverName);
        GssHelper.mainActivity.sendHandleMessage(30, data);
    }

    /**
     * 升级接口
     */
    public static void levelup(int level) {
        Log.i(TAG, "[Unity Call Java].升级接口 levelUp. level:" + level);
        Bundle data = new Bundle();
        // The level goes in as a String under "level", while onLoginWithServer stores an int under
        // that same key, so the handler for code 28 must use getString. A level of 12 becomes
        // "12".
        data.putString("level", ""+level);
        GssHelper.mainActivity.sendHandleMessage(28, data);
    }

    /**
     * 分享到FaceBook
     */
    public static void shareByFacebook(String picturePath) {
        Log.i(TAG, "[Unity Call Java].拉起Facebook.");
        // The picture path is passed as a plain string, not a Bundle.
        GssHelper.mainActivity.sendHandleMessage(29, picturePath);
    }

    public static boolean isServiceRun() {
        ActivityManager activityManager = (ActivityManager)
                GssHelper.mContext.getSystemService(Context.ACTIVITY_SERVICE);

        // Only the first 30 running services are checked, and the match is on the exact class
        // name. From Android 8.0 on, getRunningServices lists only the caller's own services.
        for (ActivityManager.RunningServiceInfo serviceInfo : activityManager.getRunningServices(30)) {
            if (serviceInfo.service.getClassName().equals("com.mirenix.PushService")) {
                return true;
            }
        }

        return false;
    }

    public static int getAndroidSDKVersion() {
        int version = 0;
        try {
            // Reads the platform API level straight from Build.VERSION.SDK_INT.
            version = Build.VERSION.SDK_INT;
        } catch (NumberFormatException e) {
            Log.e(e.toString(), null);
        }
        return version;
    }

    /**
     * 将以|分隔保存的字符串读取为HashSet
     */
    public static Set<String> getStringSet(SharedPreferences pref,
                                           String tag,Set<String> defaultVal) {
        Set<String> values = defaultVal;
        // A missing key reads as "", and then defaultVal is returned unchanged. Otherwise a new
        // HashSet is built and defaultVal is ignored. For example, "a||b|" splits into "a", "",
        // "b", which gives {a, b}. A stored "|" splits to nothing and gives an empty set rather
        // than the default.
        String str = pref.getString(tag,"");
        if (!str.isEmpty()) {
            String [] pieces = str.split("\\|");
            values = new HashSet<String>();
            for (String piece:pieces) {
                if (!piece.isEmpty()) {
                    values.add(piece);
                }
            }
        }
        return values;
    }



    public static SharedPreferences.Editor putStringSet(SharedPreferences.Editor editor,String tag,Set<String> values) {
        // Each value is followed by "|", so {a, b} is written as "a|b|", in the set's iteration
        // order. An empty set writes "", which getStringSet reads back as its default. Values must
        // not contain "|", or they come back split into pieces.
        String str = "";
        for(String value: values){
            str = str+value.toString();
            str = str+"|";
        }
        editor.putString(tag, str);
        // Returns the same editor it was given. The caller still has to commit or apply it for the
        // value to be saved.
        return editor;
    }

    public static long getTotalMemorySize() {//获得系统总内存，单位是MB
        String path = "/proc/meminfo";//系统内存信息文件
        String firstLine = null;//读出path 中第一行的数据
        long totalMemorySize = 0;//系统总内存同KB为单位，换算成MB，除以1024
        try {
            BufferedReader br =new BufferedReader(new FileReader(path),8192);
            // Takes the second whitespace-separated token of the first line. For "MemTotal:
            // 3809324 kB" that is 3809324 (kB), and the integer division below gives 3720 MB. Any
            // read or parse failure leaves firstLine null, so the result is 0.
            firstLine = br.readLine().split("\\s+")[1];
            br.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (firstLine != null) {
            totalMemorySize = Long.parseLong(firstLine);
        }
        return totalMemorySize/1024;
    }

    public static String getNetWork() {
        // Turns whatever the network-state call returns into a String by concatenating it with "".
        return ""+IntenetUtil.getNetworkState(GssHelper.mContext);
    }

    public static String getDeviceModelName() {
        return Build.MODEL;
    }
    public static String getSystemVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     *
     * @param isTimeline 是否分享到朋友圈
     * @param inviteCode 邀请码
     * @param title 分享标题
     * @param description 分享过去的描述
     */
    public static void wxShareByUrl(boolean isTimeline,String inviteCode,
                                    String title,String description) {
        // The share flag, invite code, title and description all travel in one bundle under code
        // 24.
        Bundle data = new Bundle();
        data.putBoolean("isTimeline",isTimeline);
        data.putString("inviteCode",inviteCode);
        data.putString("title",title);
        data.putString("description",description);
        GssHelper.mainActivity.sendHandleMessage(24, data);
    }

    public static String getInviteCode() {
        // Returns GssHelper.inviteCode exactly as stored, with no lookup or conversion.
        return GssHelper.inviteCode;
    }
}
