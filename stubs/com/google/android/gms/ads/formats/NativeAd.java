// Stand-in for Google Mobile Ads (play-services-ads); not the real library: a loaded native ad
// (none is ever made by this stand-in).
package com.google.android.gms.ads.formats;

import android.graphics.drawable.Drawable;

public abstract class NativeAd {

    public abstract static class Image {

        public abstract Drawable getDrawable();
    }
}
