/*
 * Lists the two playback states, playing and paused.
 */
package ru.zenmerel.cardashboard.classes;

public enum PlaybackStatus {
    PLAYING,
    PAUSED
}
