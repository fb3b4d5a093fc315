/*
 * Declares start, doWork and end hooks; nothing here enforces their call order.
 */
package com.bralerex.common;

public interface CallBack {
    void start();

    void doWork(Object... params);

    void end(Object[] resultOfWork);
}
