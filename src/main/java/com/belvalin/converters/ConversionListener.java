/*
 * Callbacks through which AudioConverter reports library load, conversion progress, errors and
 * completion to its caller.
 */
package com.belvalin.converters;

public interface ConversionListener {
    void onProgress(int progress, long sizeBytes, long durationMs, long remainingMs, String speed);
    void onError(int code, String message, String inputPath, String[] codecs, String format, long size);
    void onComplete();
}
