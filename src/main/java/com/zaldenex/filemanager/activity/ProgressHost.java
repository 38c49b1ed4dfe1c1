package com.zaldenex.filemanager.activity;

import android.support.v4.b.r;

public interface ProgressHost {
    r getFragment();
    boolean handleBack();
}
