/*
 * Holds the single stream address that the playback service plays.
 */
package com.alsavio.radioapp;

public class Config {
    public static final String STREAMING_URL = "http://radio.example:8036/stream1";
}
