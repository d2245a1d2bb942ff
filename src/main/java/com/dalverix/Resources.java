/*
 * Holds the opened local radio and its network as static fields, set in Test.main.
 */
package com.dalverix;

import com.digi.xbee.api.DigiMeshDevice;
import com.digi.xbee.api.DigiMeshNetwork;

/**
 * Stores useful resources.
 */
public class Resources {
    public static DigiMeshDevice localDevice;
    public static DigiMeshNetwork network;
}
