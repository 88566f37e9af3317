/*
 * Names the ways the player gets its tracks; streaming is the only one.
 */
package com.dalvito.migosnewsongs;

/**
 * How the player takes its tracks: this app streams them.
 */
public enum StreamType {
    STREAM
}
