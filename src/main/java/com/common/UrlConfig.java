/*
 * Holds the endpoint addresses for ad configuration, ad and operation logs, notices, full-screen
 * media ads, pay and login stats, test logs and icons as public static strings. It also has a
 * lazily created singleton whose getters read those same static fields. Because the instance keeps
 * no state of its own, reassigning a field changes what every getter returns.
 */
package com.common;

public class UrlConfig
{
    private  static UrlConfig instance = null;

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static UrlConfig getInstance()
    {
        if(instance == null)
            instance = new UrlConfig();
        return instance;
    }

    private UrlConfig() {}

    /**
     * These fields are not final, so any code can replace an address at runtime, and each getter
     * then returns the new value.
     */
    public static String URL_USER_LOGIN_TMP = "http://players.example";


    public static String URL_REQ_ADCONFIG = "http://config.example/api/Advert/ios_ad_config";
    public static String URL_REQ_SPRINKLE = "http://config.example/api/Advert/gmgADIssue2";
    public static String URL_SEND_ADLOG = "http://stats.example/Log/adSwitchStat";
    public static String URL_REQ_ADOPERATION = "http://notice.example/index.php/notify/params";
    public static String URL_SEND_OPERATIONLOG = "http://notice.example/index.php/notify/stats_new";
    public static String URL_REQ_FULLAD = "http://media.example/jymg/ad";
    public static String URL_CLICK_NUM_FULLADLOG = "http://media.example/joyad/click2_stats";
    public static String URL_SEND_PIC_FULLADLOG = "http://media.example/jymg/statistics";
    public static String URL_PAY_LOG = "http://stats.example/Log/GpPayStatNew";
    public static String URL_USER_LOGIN = "http://stats.example/log/gpStat";
    public static String URL_TEST_LOG = "http://stats.example/Log/GameTestLog";
    public static String URL_REQ_ICON = "http://stats.example/log/geticon";
    public static String URL_SEND_ICONLOG = "http://stats.example/Log/on";

    /**
     * Each getter is an instance method, but it returns the shared static field, so it gives the
     * same value no matter which instance calls it.
     */
    public String getURL_USER_LOGIN_TMP() {return URL_USER_LOGIN_TMP;}
    public String getURL_REQ_ADCONFIG() { return URL_REQ_ADCONFIG;}
    public String getURL_REQ_SPRINKLE() { return URL_REQ_SPRINKLE;}
    public String getURL_SEND_ADLOG() { return URL_SEND_ADLOG;}
    public String getURL_REQ_ADOPERATION() { return URL_REQ_ADOPERATION;}
    public String getURL_SEND_OPERATIONLOG() { return URL_SEND_OPERATIONLOG;}
    public String getURL_REQ_FULLAD() { return URL_REQ_FULLAD;}
    public String getURL_CLICK_NUM_FULLADLOG() { return URL_CLICK_NUM_FULLADLOG;}
    public String getURL_SEND_PIC_FULLADLOG() { return URL_SEND_PIC_FULLADLOG;}
    public String getURL_PAY_LOG() { return URL_PAY_LOG;}
    public String getURL_USER_LOGIN() { return URL_USER_LOGIN;}
    public String getURL_TEST_LOG() { return URL_TEST_LOG;}
    public String getURL_REQ_ICON() { return URL_REQ_ICON;}
    public String getURL_SEND_ICONLOG() { return URL_SEND_ICONLOG;}



}
