/*
 * Base thread holding the SIP service that subclasses call from run(); the reference may be null.
 */
package com.calrevex.app.runnables;

import com.normetix.api.ISipService;

import javax.annotation.Nullable;

abstract class CalrevexServiceThread extends Thread {
    protected ISipService service;

    public CalrevexServiceThread(@Nullable ISipService service) {
        this.service = service;
    }
}
