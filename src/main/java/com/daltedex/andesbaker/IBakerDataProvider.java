package com.daltedex.andesbaker;

import java.util.ArrayList;

/**
 * The groups Baker knows of, and their records.
 */
interface IBakerDataProvider {
    ArrayList<String> getAllGroupIds();

    String getGroupRecordContent(String groupId);
}
