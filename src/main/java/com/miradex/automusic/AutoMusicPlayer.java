/*
 * Control contract for a music playback backend.
 */
package com.miradex.automusic;

interface AutoMusicPlayer {
    void start();
    void stop();
    void stopImmediately();
    void setPaused(boolean paused);
    void setBaseVolume(float volume);
    boolean isAlive();
}
