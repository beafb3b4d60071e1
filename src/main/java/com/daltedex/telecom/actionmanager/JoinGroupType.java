package com.daltedex.telecom.actionmanager;

/**
 * How a group was entered: created or joined.
 */
public enum JoinGroupType {
    CREATE_GROUP, JOIN
}
