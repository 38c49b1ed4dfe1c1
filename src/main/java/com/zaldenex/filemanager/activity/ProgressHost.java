package com.zaldenex.filemanager.activity;

import android.support.v4.app.FragmentActivity;

public interface ProgressHost {
    FragmentActivity getFragment();
    boolean handleBack();
}
