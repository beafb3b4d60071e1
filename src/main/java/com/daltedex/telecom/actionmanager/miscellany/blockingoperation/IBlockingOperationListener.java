package com.daltedex.telecom.actionmanager.miscellany.blockingoperation;

/**
 * Told when a blocking group operation starts and ends.
 */
public interface IBlockingOperationListener {
    void onBlockingOperationStart(int operationId, BlockingOperationType type);

    void onBlockingOperationEnd(String groupId, int operationId, int retCode);
}
