// Stand-in for the ffmpeg Android library's load callbacks.
package com.github.hiteshsondhi88.libffmpeg;

public class LoadBinaryResponseHandler {
    public void onFailure() {
    }

    public void onSuccess() {
    }

    public void onStart() {
    }

    public void onFinish() {
    }
}
