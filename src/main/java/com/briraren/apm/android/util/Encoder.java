package com.briraren.apm.android.util;

/**
 * Turns bytes into text for a report.
 */
public interface Encoder {
    String encode(byte[] bytes);
}
