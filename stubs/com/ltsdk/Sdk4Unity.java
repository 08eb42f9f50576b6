/* Stand-in for the platform SDK's Unity bridge, which the game ships: only the VIP flag AdManager reads. */
package com.ltsdk;

public class Sdk4Unity {
    /** Whether the player is a VIP; false unless a test's own call sets it. */
    public static boolean isVip = false;
}
