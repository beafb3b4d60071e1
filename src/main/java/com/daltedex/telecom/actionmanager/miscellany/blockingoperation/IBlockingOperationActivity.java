package com.daltedex.telecom.actionmanager.miscellany.blockingoperation;

/**
 * A screen that waits while a blocking group operation runs.
 */
public interface IBlockingOperationActivity {
    void onBlockingOperationCompleted();
}
