package com.daltedex.baker;

/**
 * Fetches one patch of data for a handler.
 */
interface IDataFetcher {
    void fetchPatch(long fromVersion, IFetchHandler handler);
}
