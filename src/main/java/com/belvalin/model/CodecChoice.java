/*
 * Holds the codecs allowed for one format and the default codec. The single-argument constructor
 * picks the first codec, or "" when the list is null or empty.
 */
package com.belvalin.model;

import android.text.TextUtils;

public class CodecChoice {
    public final String[] codecs;
    public final String defaultCodec;

    public CodecChoice(String[] codecs, String defaultCodec) {
        this.codecs = codecs;
        this.defaultCodec = defaultCodec;
    }

    public CodecChoice(String[] codecs) {
        this.codecs = codecs;
        if (codecs != null && codecs.length > 0) {
            defaultCodec = codecs[0];
        } else {
            defaultCodec = "";
        }
    }

    /**
     * A null or empty codec always matches. Otherwise only the first listed codec is compared, so
     * {"aac", "mp3"} matches "aac" but not "mp3".
     */
    public boolean matches(String codec) {
        if (TextUtils.isEmpty(codec)) {
            return true;
        }
        if (codecs.length > 0) {
            return codecs[0].equals(codec);
        }
        return false;
    }
}
