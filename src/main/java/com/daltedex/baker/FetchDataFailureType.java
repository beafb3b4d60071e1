package com.daltedex.baker;

/**
 * Why a fetch failed.
 */
enum FetchDataFailureType {
    NETWORK_ERROR,
    PARSE_ERROR_EMPTY_CONTENT,
    PARSE_RESPONSE_ERROR,
    PARSE_MESSAGE_ARRAY_ERROR,
    PARSE_MESSAGE_ITEM_ERROR
}
