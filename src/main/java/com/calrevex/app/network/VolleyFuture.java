package com.calrevex.app.network;

import java.util.concurrent.CountDownLatch;

/**
 * Holds the result that a Volley listener sets; get() blocks the calling thread until then.
 */
public class VolleyFuture<T> {
    private final CountDownLatch done = new CountDownLatch(1);
    private volatile T result;

    public void setResult(T result) {
        this.result = result;
        done.countDown();
    }

    public T get() throws InterruptedException {
        done.await();
        return result;
    }
}
