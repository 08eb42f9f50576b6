package com.group.gp.lt.ad.state;

/**
 * 一个渠道一种广告类型的状态
 */
public class AdState {
    /** 加载进度框是否正在显示 */
    public static boolean progressShowing = false;

    /** 连续失败次数 */
    public int failCount = 0;

    /** 是否正在播放 */
    public boolean busy = false;

    /** 是否配置了该类型 */
    public boolean configured = true;
}
