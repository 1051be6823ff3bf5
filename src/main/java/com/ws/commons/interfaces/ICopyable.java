/*
 * Declares one operation that fills the receiver from a value of type T.
 */
package com.ws.commons.interfaces;

public interface ICopyable<T> {

    public void copyFrom(T t);

}
