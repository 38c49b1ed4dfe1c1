package com.zaldenex.filemanager.thumbnail;

import android.graphics.Bitmap;

import com.d.a.a.b.a_2;

import java.util.Collection;

/**
 * Memory cache that forwards every call to delegate. It adds removal by prefix and lookup that
 * ignores the key suffix.
 */
public class LruBitmapCache implements a_2 {

    a_2 delegate;

    public LruBitmapCache(int maxSize) {
        delegate = new com.d.a.a.b.a.a_2(new com.d.a.a.b.a.b_2(maxSize), com.d.a.c.e_2.a());
    }

    @Override
    public Bitmap a(String key) {
        return delegate.a(key);
    }

    @Override
    public Collection<String> a() {
        return delegate.a();
    }

    @Override
    public boolean a(String key, Bitmap value) {
        return delegate.a(key, value);
    }

    @Override
    public Bitmap b(String key) {
        return delegate.b(key);
    }

    public void removePrefix(String prefix) {
        for (String key : a()) {
            if (key.startsWith(prefix)) {
                b(key);
            }
        }
    }

    /**
     * 키의 뒷 부분인 "_" 이후의 숫자는 MemCacheKey와 다를 수 있다.
     */
    public Bitmap findByKey(String key) {
        if (key != null) {
            for (String value : a()) {
                if (value.startsWith(key)) {
                    String postfix = value.substring(0, value.lastIndexOf("_"));
                    if (key.equals(postfix)) {
                        return a(value);
                    }
                }
            }
        }
        return null;
    }

}
