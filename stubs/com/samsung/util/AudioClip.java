/*
 * Stand-in for the phone maker's audio API (com.samsung.util.AudioClip), a device API that no
 * package registry serves. It plays no sound and needs no sound device: it only checks its
 * arguments and keeps the clip's state (stopped, playing, paused), so the game runs on
 * MicroEmulator. Only the members the game calls are here.
 */
package com.samsung.util;

import java.io.IOException;

public class AudioClip {

    private static final int STOPPED = 0;
    private static final int PLAYING = 1;
    private static final int PAUSED = 2;

    private int state = STOPPED;

    /**
     * Wraps length bytes of data from offset. A null data throws NullPointerException, a range
     * outside data throws ArrayIndexOutOfBoundsException, and an empty clip or a type below 1
     * throws IllegalArgumentException. The bytes are neither kept nor decoded.
     */
    public AudioClip(int type, byte[] data, int offset, int length) {
        if (offset < 0 || length < 0 || offset > data.length - length) {
            throw new ArrayIndexOutOfBoundsException("offset " + offset + ", length " + length
                    + " outside " + data.length + " bytes");
        }
        if (type < 1) {
            throw new IllegalArgumentException("type " + type);
        }
        if (length == 0) {
            throw new IllegalArgumentException("empty clip");
        }
    }

    /**
     * Starts the clip from its beginning: loop is 0 to 255 (255 plays for ever), volume 0 to 5;
     * other values throw IllegalArgumentException. Nothing is heard.
     */
    public void play(int loop, int volume) throws IOException {
        if (loop < 0 || loop > 255) {
            throw new IllegalArgumentException("loop " + loop);
        }
        if (volume < 0 || volume > 5) {
            throw new IllegalArgumentException("volume " + volume);
        }
        state = PLAYING;
    }

    /** Stops the clip; a stopped clip stays stopped. */
    public void stop() {
        state = STOPPED;
    }

    /** Pauses a playing clip; a stopped or paused one is left as it is. */
    public void pause() {
        if (state == PLAYING) {
            state = PAUSED;
        }
    }

    /** Goes on with a paused clip; a stopped or playing one is left as it is. */
    public void resume() {
        if (state == PAUSED) {
            state = PLAYING;
        }
    }
}
