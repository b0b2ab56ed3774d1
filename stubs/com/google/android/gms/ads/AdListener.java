// Stand-in for Play services' ad callbacks; with no ad network nothing calls them.
package com.google.android.gms.ads;

public class AdListener {
    public void onAdLoaded() {
    }
}
