/*
 * Declares start and stop operations, each allowed to throw any exception.
 */
package com.ws.commons.interfaces;

public interface IBootable {
    public void start() throws Exception;

    public void stop() throws Exception;
}
