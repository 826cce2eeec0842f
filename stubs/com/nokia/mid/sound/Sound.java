// Stand-in for the Nokia UI API class com.nokia.mid.sound.Sound, which no registry serves.
// Only the members the game calls; it keeps the sound's data, gain and state and plays nothing.
package com.nokia.mid.sound;

public class Sound {
    private final byte[] data;
    private final int type;
    private int gain = 255;
    private boolean playing;

    public Sound(byte[] data, int type) {
        this.data = data;
        this.type = type;
    }

    /**
     * Ignores loop and stays silent, unlike Nokia's.
     */
    public void play(int loop) {
        playing = data != null && data.length > 0;
    }

    public void stop() {
        playing = false;
    }

    public void setGain(int gain) {
        this.gain = Math.max(0, Math.min(255, gain));
    }
}
