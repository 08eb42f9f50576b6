/*
 * When two marker files exist on external storage, the code switches into a test mode and posts
 * diagnostic messages about the host app and its ad configuration to a remote test log. initLog
 * sets the shared static isTest flag and gameId, then reports the app name, version, package, slot
 * id and signing-certificate hashes. The set*Id methods and checkManifestParams compare the
 * identifiers actually in use with values in AdConfig.configMap and report a match or a mismatch.
 * Every report goes through sendTestMsg, which does nothing until initLog has turned isTest on, so
 * reports made before initLog are dropped.
 */
package com.group.gp.lt.ad.test;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Environment;
import android.util.Base64;

import com.common.UrlConfig;
import com.group.gp.logging.Logger;
import com.group.gp.ad.AdManager;
import com.group.gp.lt.ad.config.GameIdReader;
import com.group.gp.lt.ad.config.AdConfig;
import com.group.gp.lt.ad.remote.TestLogSender;

import java.io.File;
import java.security.MessageDigest;

import org.json.JSONObject;

public class OnlineTestBiz {
    /**
     * Gate checked by sendTestMsg. Only initLog sets it to true, and only when both marker files
     * exist. It goes back to false if initLog throws outside its inner try blocks.
     */
    private static boolean isTest = false;
    /**
     * An empty value means not yet resolved. It is filled lazily, by initLog or by any sendTestMsg
     * thread, with the second underscore-separated part of GameIdReader's result. For example,
     * "abc_123_x" splits into ["abc","123","x"], so gameId becomes "123".
     */
    private static String gameId = "";

    public static void initLog(){
        try {
            String apkTestPath = Environment.getExternalStorageDirectory().getPath() + "/.aa/aa/aa/aaa.txt";
            String bbTestPath = Environment.getExternalStorageDirectory().getPath() + "/.bb/bb/bb/bbb.txt";
            File aFile = new File(apkTestPath);
            File bFile = new File(bbTestPath);
            // test mode is enabled only when both marker files exist
            if (aFile.exists() && bFile.exists()) {
                isTest = true;
                try{
                    // The id is read only while still unknown, so a value found earlier is kept.
                    if("".equals(gameId)){
                        String gameIdMsg = GameIdReader.readGameId(AdManager.getActivity());
                        if(gameIdMsg != null){
                            // Containing "_" does not guarantee two parts: "abc_" splits into
                            // ["abc"] because trailing empty strings are dropped. In that case
                            // s[1] throws, the exception is logged below, and gameId stays empty.
                            if(!gameIdMsg.equals("") && gameIdMsg.contains("_")){
                                String[] s = gameIdMsg.split("_");
                                gameId = s[1];
                            }
                        }
                    }
                }catch (Exception e){
                    Logger.logException(e);
                }
                // The success flag mirrors whether the lookup worked, so a missing game id is
                // reported as a wrong result.
                if(gameId != null && !"".equals(gameId)){
                    sendTestMsg("游戏id："+gameId ,true);
                }else{
                    sendTestMsg("游戏id：gameId未找到",false);
                }

                try{
                    // getMyResourceId returns 0 when app_name is not found, and getString(0) then
                    // throws. The catch below turns that into the no-app_name message.
                    String gameName = AdManager.getActivity().getString(getMyResourceId(AdManager.getActivity(),"app_name","string"));
                    sendTestMsg("游戏名："+gameName,true);
                }catch (Exception e){
                    Logger.logException(e);
                    sendTestMsg("游戏名：没有app_name属性",true);
                }

                try{
                    PackageManager packageManager = AdManager.getActivity().getApplicationContext().getPackageManager();
                    // Flags 0 are enough here because only versionCode and versionName are read.
                    PackageInfo packInfo = packageManager.getPackageInfo(AdManager.getActivity().getPackageName(), 0);
                    int version = packInfo.versionCode;
                    String versionName = packInfo.versionName;
                    sendTestMsg("版本："+version, true);
                    sendTestMsg("版本号：" + versionName,true);
                }catch (Exception e){
                    Logger.logException(e);
                }

                sendTestMsg("游戏包名：" + AdManager.getActivity().getPackageName(),true);
                // The value reported under the SDK version label is AdManager.defaultSlotId.
                sendTestMsg("广告SDK版本：" + AdManager.defaultSlotId,true);

                try{
                    // GET_SIGNATURES fills info.signatures, and one message is sent per
                    // certificate. Each message holds the SHA-1 digest of the certificate bytes in
                    // Base64; Base64.DEFAULT appends a line break.
                    PackageInfo info = AdManager.getActivity().getPackageManager().getPackageInfo(AdManager.getActivity().getPackageName(), PackageManager.GET_SIGNATURES);
                    for (Signature signature : info.signatures) {
                        MessageDigest md = MessageDigest.getInstance("SHA");
                        md.update(signature.toByteArray());
                        sendTestMsg("FB Hash值：" + Base64.encodeToString(md.digest(), Base64.DEFAULT), true);
                    }
                }catch (Exception e){
                    Logger.logException(e);
                }

            }
        }catch (Exception e){
            Logger.logException(e);
            isTest = false;
        }
    }

    /**
     * Looks up a resource id by name and type in the app's own package. It returns 0 both when
     * getIdentifier finds nothing and when the lookup throws, so callers must treat 0 as not
     * found.
     */
    public static int getMyResourceId(Context context,String nameStr, String type) {
        int id = 0;
        try {
            id = context.getApplicationContext().getResources().getIdentifier(nameStr, type, context.getPackageName());
        } catch (Exception ex) {
            Logger.logException(ex);
        }
        return id;
    }

    /**
     * Matching is by value only: the id counts as configured if it equals any value in configMap,
     * whatever key holds it. A null configMap is reported as a mismatch.
     */
    public static void setUnityId(String unityId){
        if(AdConfig.configMap != null && AdConfig.configMap.containsValue(unityId)){
            sendTestMsg("Unity实际使用UnityId<<" + unityId + ">> 与后台配置相同", true);
        }else{
            sendTestMsg("Unity实际使用UnityId<<" + unityId + ">> 与后台配置不符", false);
        }
    }

    public static void setVungleId(String vungleId){
        if(AdConfig.configMap != null && AdConfig.configMap.containsValue(vungleId)){
            sendTestMsg("Vungle实际使用vungleId<<" + vungleId + ">> 与后台配置相同", true);
        }else{
            sendTestMsg("Vungle实际使用vungleId<<" + vungleId + ">> 与后台配置不符", false);
        }
    }

    /**
     * This uses the same any-value check as setUnityId. An interstitial id equal to the value
     * stored under some other key, such as a banner entry, still reports a match.
     */
    public static void setFacebookInterstitialId(String facebookInterstitialId){
        if(AdConfig.configMap != null && AdConfig.configMap.containsValue(facebookInterstitialId)){
            sendTestMsg("Facebook实际使用InterstitialId<<" + facebookInterstitialId + ">> 与后台配置相同", true);
        }else{
            sendTestMsg("Facebook实际使用InterstitialId<<" + facebookInterstitialId + ">> 与后台配置不符", false);
        }
    }

    public static void setFacebookBannerId(String facebookBannerId){
        if(AdConfig.configMap != null && AdConfig.configMap.containsValue(facebookBannerId)){
            sendTestMsg("Facebook实际使用BannerId<<" + facebookBannerId + ">> 与后台配置相同", true);
        }else{
            sendTestMsg("Facebook实际使用BannerId<<" + facebookBannerId + ">> 与后台配置不符", false);
        }
    }

    public static void setFacebookVideoId(String facebookVideoId){
        if(AdConfig.configMap != null && AdConfig.configMap.containsValue(facebookVideoId)){
            sendTestMsg("Facebook实际使用VideoId<<" + facebookVideoId + ">> 与后台配置相同", true);
        }else{
            sendTestMsg("Facebook实际使用VideoId<<" + facebookVideoId + ">> 与后台配置不符", false);
        }
    }

    /**
     * The remaining id setters differ only in their label; each sends exactly one message, either
     * right or wrong.
     */
    public static void setAdmobAppId(String admobAppId){
        if(AdConfig.configMap != null && AdConfig.configMap.containsValue(admobAppId)){
            sendTestMsg("Admob实际使用AppId<<" + admobAppId + ">> 与后台配置相同", true);
        }else{
            sendTestMsg("Admob实际使用AppId<<" + admobAppId + ">> 与后台配置不符", false);
        }
    }

    public static void setAdmobInterstitialId(String admobInterstitialId){
        if(AdConfig.configMap != null && AdConfig.configMap.containsValue(admobInterstitialId)){
            sendTestMsg("Admob实际使用InterstitialId<<" + admobInterstitialId + ">> 与后台配置相同", true);
        }else{
            sendTestMsg("Admob实际使用InterstitialId<<" + admobInterstitialId + ">> 与后台配置不符", false);
        }
    }

    public static void setAdmobBannerId(String admobBannerId){
        if(AdConfig.configMap != null && AdConfig.configMap.containsValue(admobBannerId)){
            sendTestMsg("Admob实际使用BannerId<<" + admobBannerId + ">> 与后台配置相同", true);
        }else{
            sendTestMsg("Admob实际使用BannerId<<" + admobBannerId + ">> 与后台配置不符", false);
        }
    }

    /**
     * Reads four manifest meta-data entries and compares each with one specific configMap key,
     * unlike the set*Id methods, which accept any value. Each entry ends in one of four reports:
     * missing from the manifest, key absent from the config, match or mismatch.
     */
    public static void checkManifestParams(){
        try {
            // If the application info cannot be read, the outer catch only logs, and none of the
            // four checks reports anything.
            ApplicationInfo appInfo = AdManager.getActivity().getPackageManager().getApplicationInfo(AdManager.getActivity().getPackageName(), PackageManager.GET_META_DATA);

            // Starting from "" lets a failed read, such as a NullPointerException from a null
            // metaData Bundle, fall into the same not-added branch as an absent key.
            String flurryApiKey = "";
            try{
                flurryApiKey = appInfo.metaData.getString("flurryApiKey");
            }catch (Exception e){
                Logger.logException(e);
            }
            if(flurryApiKey == null || "".equals(flurryApiKey)){
                sendTestMsg("Flurry Id：flurry插件未添加",false);
            }else{
                if(AdConfig.configMap != null && AdConfig.configMap.containsKey("FlurryId")){
                    if(flurryApiKey.equals(AdConfig.configMap.get("FlurryId"))){
                        sendTestMsg("实际使用Flurry Id<<" + flurryApiKey + ">> 与后台配置相同", true);
                    }else{
                        sendTestMsg("实际使用Flurry Id<<" + flurryApiKey + ">> 与后台配置不符", false);
                    }
                }else{
                    sendTestMsg("Flurry Id：后台未配FlurryId", false);
                }
            }

            String facebookAppkey = "";
            try{
                // Bundle.getString returns null when the stored value is not a String. A meta-data
                // value that the manifest stores as a number is therefore reported as missing.
                facebookAppkey = appInfo.metaData.getString("com.facebook.sdk.ApplicationId");
            }catch (Exception e){
                Logger.logException(e);
            }
            if(facebookAppkey == null || "".equals(facebookAppkey)){
                sendTestMsg("FB AppId：未打FB插件", false);
            }else{
                if(AdConfig.configMap != null && AdConfig.configMap.containsKey("FacebookAppId")){
                    if(facebookAppkey.equals(AdConfig.configMap.get("FacebookAppId"))){
                        sendTestMsg("实际使用Facebook AppId<<" + facebookAppkey + ">> 与后台配置相同", true);
                    }else{
                        sendTestMsg("实际使用Facebook AppId<<" + facebookAppkey + ">> 与后台配置不符", false);
                    }
                }else{
                    sendTestMsg("FB AppId：后台未配Facebook AppId", false);
                }
            }

            // The applovin and umeng checks below follow the same three-way pattern, each with its
            // own manifest key and configMap key.
            String applovin_key = "";
            try{
                applovin_key = appInfo.metaData.getString("applovin.sdk.key");
            }catch (Exception e){
                Logger.logException(e);
            }
            if(applovin_key == null || "".equals(applovin_key)){
                sendTestMsg("applovin key：manifest未配置", false);
            }else{
                if(AdConfig.configMap != null && AdConfig.configMap.containsKey("applovin_key")){
                    if(applovin_key.equals(AdConfig.configMap.get("applovin_key"))){
                        sendTestMsg("实际使用applovin key<<" + applovin_key + ">> 与后台配置相同", true);
                    }else{
                        sendTestMsg("实际使用applovin key<<" + applovin_key + ">> 与后台配置不符", false);
                    }
                }else{
                    sendTestMsg("applovin key：后台未配applovin key", false);
                }
            }

            String umeng_appkey = "";
            try{
                umeng_appkey = appInfo.metaData.getString("UMENG_APPKEY");
            }catch (Exception e){
                Logger.logException(e);
            }
            if(umeng_appkey == null || "".equals(umeng_appkey)){
                sendTestMsg("umeng_appkey：umeng插件未添加", false);
            }else{
                if(AdConfig.configMap != null && AdConfig.configMap.containsKey("umeng_appkey")){
                    if(umeng_appkey.equals(AdConfig.configMap.get("umeng_appkey"))){
                        sendTestMsg("实际使用umeng appkey<<" + umeng_appkey + ">> 与后台配置相同", true);
                    }else{
                        sendTestMsg("实际使用umeng appkey<<" + umeng_appkey + ">> 与后台配置不符", false);
                    }
                }else{
                    sendTestMsg("umeng appkey：后台未配umeng_appkey", false);
                }
            }
        }catch (Exception e){
            Logger.logException(e);
        }
    }

    /**
     * Returns at once unless isTest is set. Otherwise it starts a new thread for each message, so
     * the network call stays off the caller's thread and messages may reach the log out of order.
     */
    public static void sendTestMsg(final String msg,final boolean isSuccess){
        if(isTest){
            new Thread() {
                @Override
                public void run() {
                    try{
                        // The game id is resolved again here with the same split rule, so messages
                        // can still be sent when initLog could not find it. This thread may write
                        // the shared static gameId.
                        if ("".equals(gameId)){
                            String gameIdMsg = GameIdReader.readGameId(AdManager.getActivity());
                            if(gameIdMsg != null){
                                if(!gameIdMsg.equals("") && gameIdMsg.contains("_")){
                                    String[] s = gameIdMsg.split("_");
                                    gameId = s[1];
                                }
                            }
                        }

                        // A message is discarded, not queued, when no game id is known.
                        if(!"".equals(gameId)){
                            JSONObject jo = new JSONObject();
                            jo.put("game_id",gameId);
                            // The payload looks like
                            // {"game_id":"123","msg":"...","result":"right"}, with result set to
                            // "wrong" when isSuccess is false.
                            jo.put("msg","测试日志:[ " + msg +" ]");
                            if(isSuccess){
                                jo.put("result","right");
                            }else{
                                jo.put("result","wrong");
                            }
                            // The JSON text is posted to the test-log URL from UrlConfig. A
                            // failure here is only logged, and the message is lost.
                            TestLogSender.send(UrlConfig.getInstance().getURL_TEST_LOG(),jo.toString());
                        }
                    }catch (Exception e){
                        Logger.logException(e);
                    }
                }

            }.start();
        }
    }


}
