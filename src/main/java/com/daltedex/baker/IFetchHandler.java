package com.daltedex.baker;

import org.json.JSONObject;

/**
 * One kind of data Baker fetches in versioned patches: how to ask, and how to read the answer.
 */
interface IFetchHandler {
    void syncData(long fromVersion);

    String getFetchUrl();

    long parseFromVersion(JSONObject responseJson);

    long parseToVersion(JSONObject responseJson);

    long parseServerDispatchTimestamp(JSONObject responseJson);

    String parseResponseContent(JSONObject responseJson);

    JSONObject formatRequestJsonObject(long fromVersion);

    void onFetchDataResult(long fromVersion, long toVersion, long serverDispatchTimestamp, String dataContent);

    void onFetchDataError(long fromVersion, FetchDataFailureType failureType, String extraInfo);
}
