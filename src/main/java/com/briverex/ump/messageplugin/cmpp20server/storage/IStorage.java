/*
 * Contract for storing message parts and joining them into a long message, with init, start and
 * stop lifecycle and task-id bookkeeping.
 */
package com.briverex.ump.messageplugin.cmpp20server.storage;

import java.util.Collection;

/**
 * storage interface
 */
public interface IStorage<T> {
    void init();

    void start();

    void stop();

    T getFullLSM(T value);

    long put(T value);

    Collection<String> getLSMTaskIds(String true_task_id);

    boolean removeLSMWaitReportAnswerId(String true_task_id,String report_id);
}
