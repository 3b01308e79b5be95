// Stand-in for the phone's Nokia UI API, which no registry serves. The speaker is a device:
// this stand-in keeps the tune and its state, and nothing sounds.
package com.nokia.mid.sound;

public class Sound {
    private byte[] data;
    private int type;
    /** 0 while playing, 1 when stopped, as the game reads it. */
    private int state = 1;

    public Sound(byte[] data, int type) {
        this.data = data;
        this.type = type;
    }

    public void play(int loops) {
        state = 0;
    }

    public void stop() {
        state = 1;
    }

    public int getState() {
        return state;
    }
}
