/*
 * Declares a two-way mapping: parse reads from a T, convert produces one.
 */
package com.ws.commons.interfaces;

public interface Convertable<T> {

    public void parse(T t);

    public T convert();

}
