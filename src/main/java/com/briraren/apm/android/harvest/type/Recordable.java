package com.briraren.apm.android.harvest.type;

/**
 * Data that hands itself to the harvest.
 */
public interface Recordable {
    boolean record();
}
