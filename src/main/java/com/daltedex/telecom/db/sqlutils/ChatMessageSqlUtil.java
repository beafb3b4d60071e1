package com.daltedex.telecom.db.sqlutils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The chat message tables of a database: their names, and listeners told when they change.
 */
public class ChatMessageSqlUtil {
    private static final Map<String, ChatMessageSqlUtil> sInstances = new HashMap<>();
    private final List<Runnable> mListeners = new ArrayList<>();

    /** "chat_" and the group id with anything but letters and digits made '_'. */
    public static String getTableName(String groupId) {
        return "chat_" + (groupId == null ? "" : groupId.replaceAll("[^A-Za-z0-9]", "_"));
    }

    public static synchronized ChatMessageSqlUtil getInstance(String dbName) {
        ChatMessageSqlUtil u = sInstances.get(dbName);
        if (u == null) {
            u = new ChatMessageSqlUtil();
            sInstances.put(dbName, u);
        }
        return u;
    }

    public synchronized void addChangeListener(Runnable listener) {
        mListeners.add(listener);
    }

    public void notifyChanged() {
        List<Runnable> copy;
        synchronized (this) {
            copy = new ArrayList<>(mListeners);
        }
        for (Runnable r : copy) {
            r.run();
        }
    }
}
