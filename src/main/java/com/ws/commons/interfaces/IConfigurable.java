/*
 * Declares two ways to configure: from an IConfig object or a path string.
 */
package com.ws.commons.interfaces;

public interface IConfigurable {

    public void setConfig(IConfig config) throws Exception;

    public void loadConfig(String path) throws Exception;

}
