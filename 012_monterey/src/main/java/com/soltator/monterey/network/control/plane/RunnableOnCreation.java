/*
 * Callback contract: run an action against a newly created resource handle.
 */
package com.soltator.monterey.network.control.plane;

interface RunnableOnCreation {
    void run(ControllableResourceHandle resource) throws Exception;
}
