/*
 * Unbounded, thread-safe pool. acquire reuses a queued object when there is one and otherwise asks
 * the subclass to create it; release queues non-null objects; destroyAll destroys the queued
 * objects and empties the queue. Objects still checked out are not tracked, so destroyAll does not
 * reach them.
 */
package com.zaldenex.filemanager.core;

import com.zaldenex.filemanager.exception.FileException;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Implements simple Object Pool
 * 
 * no max size.
 */
public abstract class ObjectPool<T> {
    private ConcurrentLinkedQueue<T> pool;
    
    public ObjectPool () {
        pool = new ConcurrentLinkedQueue<T>();
    }
    
    public T acquire() throws FileException {
        T e = pool.poll();
        if (e == null) {
            // A FileException thrown by create propagates to the caller of acquire.
            e = create();
        }
        return e;
    }
    
    public void release(T releaseObject) {
        if (releaseObject != null) {
            pool.offer(releaseObject);
        }
    }
    
    public void destroyAll() {
        for(T e : pool) {
            destroy(e);
        }
        pool.clear();
    }
    
    protected abstract void destroy(T t);
    
    protected abstract T create() throws FileException;
}
