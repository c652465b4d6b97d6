package com.briraren.apm.android.measurement;

/**
 * Holder of one part of an activity measurement; it carries no data of its own yet.
 */
public class Measure {
}
