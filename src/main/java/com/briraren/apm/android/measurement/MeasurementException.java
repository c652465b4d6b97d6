package com.briraren.apm.android.measurement;

/**
 * Thrown when a finished measurement is changed.
 */
public class MeasurementException extends RuntimeException {
    public MeasurementException(String message) {
        super(message);
    }
}
