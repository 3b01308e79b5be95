// Stand-in for the phone's Nokia UI API, which no registry serves. The vibrator is a device:
// this plain stand-in does nothing.
package com.nokia.mid.ui;

public class DeviceControl {
    public static void startVibra(int freq, long duration) {
    }
}
