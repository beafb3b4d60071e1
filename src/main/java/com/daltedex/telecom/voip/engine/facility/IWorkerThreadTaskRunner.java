package com.daltedex.telecom.voip.engine.facility;

/**
 * Runs tasks on the engine's worker thread.
 */
public interface IWorkerThreadTaskRunner {
    void runInWorkerThread(Runnable task, boolean waitFinish);
}
