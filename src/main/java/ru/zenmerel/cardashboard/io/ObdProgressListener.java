/*
 * Declares one callback, stateUpdate, which receives an ObdCommandJob.
 */
package ru.zenmerel.cardashboard.io;

public interface  ObdProgressListener {

    void stateUpdate(final ObdCommandJob job);

}
