/*
 * Memory cache for thumbnails that forwards every MemoryCache call to an LRU cache. That cache is
 * wrapped in the library's fuzzy-key cache, whose comparator treats keys for the same URI at
 * different sizes as one entry. This class adds lookup and removal by URI prefix, which
 * ThumbnailManager relies on because the stored keys carry a size suffix.
 */
package com.zaldenex.filemanager.thumbnail;

import android.graphics.Bitmap;

import com.nostra13.universalimageloader.cache.memory.MemoryCache;

import java.util.Collection;

public class LruBitmapCache implements MemoryCache {

    MemoryCache delegate;

    public LruBitmapCache(int maxSize) {
        delegate = new com.nostra13.universalimageloader.cache.memory.impl.FuzzyKeyMemoryCache(new com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache(maxSize), com.nostra13.universalimageloader.utils.MemoryCacheUtils.createFuzzyKeyComparator());
    }

    @Override
    public Bitmap get(String key) {
        return delegate.get(key);
    }

    @Override
    public Collection<String> keys() {
        return delegate.keys();
    }

    @Override
    public boolean put(String key, Bitmap value) {
        return delegate.put(key, value);
    }

    @Override
    public Bitmap remove(String key) {
        return delegate.remove(key);
    }

    @Override
    public void clear() {
        delegate.clear();
    }

    public void removePrefix(String prefix) {
        for (String key : keys()) {
            if (key.startsWith(prefix)) {
                remove(key);
            }
        }
    }

    /**
     * 키의 뒷 부분인 "_" 이후의 숫자는 MemCacheKey와 다를 수 있다.
     */
    public Bitmap findByKey(String key) {
        if (key != null) {
            for (String value : keys()) {
                if (value.startsWith(key)) {
                    String postfix = value.substring(0, value.lastIndexOf("_"));
                    if (key.equals(postfix)) {
                        return get(value);
                    }
                }
            }
        }
        return null;
    }

}
