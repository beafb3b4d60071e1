/*
 * Stores chat messages in SQLite, in two tables per conversation: one for messages and one for
 * key/value attributes, both named from the part of the peer id before the first "@". initialize
 * must run first: it opens the database helper and reads all object names from sqlite_master into
 * mTableNameList. That list is the in-memory check for whether a peer's tables exist, and
 * createTable reloads it after creating them. Reads turn each cursor row into a MessageBundle,
 * parsing the content through MessageBundleUtils and running a second query for the row's
 * attributes. Failures are mostly caught and printed, so callers see null, an empty list, -1 or
 * false instead of an exception.
 */
package com.daltedex.telecom.pivot.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.daltedex.telecom.pivot.basic.MessageBundle;
import com.daltedex.telecom.pivot.basic.MessageBundleUtils;
import com.daltedex.telecom.tools.debug.TLog;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class MessageBundleAccessor implements IMessageBundleAccessor {
    private static final String TAG = "MessageBundleAccessor";

    private final Context mContext;
    /**
     * Null until initialize and null again after deinitialize; every query goes through it, so
     * initialize must come before any other call.
     */
    private MessageDBHelper mMessageDBHelper;
    private HashMap<String, MessageBundle> mMessageBundleCache;
    /**
     * Names of every object in sqlite_master, not only the chat tables, stored unquoted;
     * contains() checks on it decide whether createTable is needed.
     */
    private ArrayList<String> mTableNameList;

    // 消息表
    private static final String MESSAGE_TABLE_KEY_MESSAGE_INDEX = "messageIndex";
    private static final String MESSAGE_TABLE_KEY_MESSAGE_UNIQUE_ID = "messageUniqueId";
    private static final String MESSAGE_TABLE_KEY_RECIPIENT = "peerId"; //消息所属的会话
    private static final String MESSAGE_TABLE_KEY_GENERATOR = "senderId"; //消息发送者
    private static final String MESSAGE_TABLE_KEY_TRANSMISSION_STATUS = "transmissionStatus";
    private static final String MESSAGE_TABLE_KEY_MESSAGE_TYPE = "messageType";
    private static final String MESSAGE_TABLE_KEY_TIMESTAMP = "timestamp";
    private static final String MESSAGE_TABLE_KEY_KEYWORD = "keyword";
    private static final String MESSAGE_TABLE_KEY_CONTENT = "content";

    // 属性表
    private static final String ATTRIBUTE_TABLE_KEY_INDEX = "messageIndex";
    private static final String ATTRIBUTE_TABLE_KEY_KEY = "key";
    private static final String ATTRIBUTE_TABLE_KEY_VALUE = "value";

    public MessageBundleAccessor(Context context) {
        mContext = context;
        mMessageBundleCache = new HashMap<>();
        mTableNameList = new ArrayList<>();
    }

    /**
     * Reads every row of sqlite_master but keeps only the name column, replacing the previous list
     * contents.
     */
    private void loadTableNameList() {
        mTableNameList.clear();
        String[] columns = new String[] {
                "type",
                "name",
                "tbl_name",
                "rootpage",
                "sql"
        };

        Cursor cu = mMessageDBHelper.getReadableDatabase().query(
                "sqlite_master",
                columns,
                null,
                null,
                null,
                null,
                null);

        while (cu.moveToNext()) {
            mTableNameList.add(cu.getString(cu.getColumnIndex("name")));
        }
        cu.close();
    }

    @Override
    public void initialize(String userId) {
        mMessageDBHelper = new MessageDBHelper(mContext, userId);
        // Runs right away, so the database is opened here and the table list is filled before any
        // lookup relies on it.
        loadTableNameList();
    }

    @Override
    public void deinitialize() {
        // The null check lets deinitialize run before initialize or twice in a row without
        // failing.
        if (mMessageDBHelper != null) {
            mMessageDBHelper.close();
        }
        mMessageDBHelper = null;
        mMessageBundleCache.clear();
        mTableNameList.clear();
    }

    @Override
    public MessageBundle findMessageBundleByIndex(String peerId, long index) {
        //同步读取

        TLog.d(TAG, "findMessageBundleByIndex: peerId=[%s], index=[%d]", peerId, index);

        MessageBundle returnValue = null;
        // Derived before the try, so a null peerId throws from split here instead of being caught
        // below.
        String tableName = generateTableNameForMessage(peerId);
        Cursor cursor = null;

        try {
            cursor = mMessageDBHelper.getReadableDatabase()
                    .query(
                            quoteIdentifier(tableName),
                            null,
                            MESSAGE_TABLE_KEY_MESSAGE_INDEX + "=?",
                            new String[] {
                                    index + ""
                            },
                            null,
                            null,
                            null
                    );

            // The result of moveToFirst is ignored; for a missing index cursorToMessageBundle sees
            // a count of 0 and returns null. messageIndex is the primary key, so at most one row
            // matches.
            cursor.moveToFirst();
            returnValue = cursorToMessageBundle(cursor);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return returnValue;
    }

    @Override
    public MessageBundle findMessageBundleByUniqueId(String peerId, String uniqueId) {
        TLog.d(TAG, "findMessageBundleByUniqueId: peerId=[%s], uniqueId=[%s]", peerId, uniqueId);

        MessageBundle returnValue = null;
        String tableName = generateTableNameForMessage(peerId);
        Cursor cursor = null;

        try {
            cursor = mMessageDBHelper.getReadableDatabase()
                    .query(
                            quoteIdentifier(tableName),
                            null,
                            MESSAGE_TABLE_KEY_MESSAGE_UNIQUE_ID + "=?",
                            new String[] {
                                    uniqueId
                            },
                            null,
                            null,
                            null
                    );

            // messageUniqueId has no UNIQUE constraint, so several rows can match, and only the
            // first row the query returns, in no set order, is read.
            cursor.moveToFirst();
            returnValue = cursorToMessageBundle(cursor);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return returnValue;
    }

    @Override
    public ArrayList<MessageBundle> findMessageBundlesByIndex(String peerId, long fromIndex, int pageCount) {
        ArrayList<MessageBundle> returnValue = new ArrayList<>();
        String tableName = generateTableNameForMessage(peerId);
        // Clamps both inputs to zero or more, then limits the page to the rows that exist below
        // fromIndex. Example: fromIndex=100, pageCount=20 gives preIndexInt=20, finishIndex=80,
        // startIndex=100. fromIndex=5, pageCount=20 gives preIndexInt=5, finishIndex=0,
        // startIndex=5.
        long rangeValue = fromIndex <= 0 ? 0: fromIndex;
        int preIndexValue = pageCount > 0 ?  pageCount: 0;
        int preIndexInt = preIndexValue <= rangeValue ? preIndexValue: (int)rangeValue;
        long positiveFinishIndex = rangeValue - preIndexInt;
        if (positiveFinishIndex <= 0) {
            positiveFinishIndex = 0;
        }
        long finishIndex = positiveFinishIndex;
        // Always equals rangeValue. Both bounds in the query are inclusive, so the example 80..100
        // can return up to 21 rows, newest first.
        long startIndex = finishIndex + preIndexInt;
        Cursor cursor = null;

        // Locale.US keeps the %d numbers as ASCII digits. Only numeric values and the quoted table
        // name go into the SQL text.
        String querySql = String.format(Locale.US, "select * from %s where %s>=%d and %s<=%d order by %s desc",
                quoteIdentifier(tableName),
                MESSAGE_TABLE_KEY_MESSAGE_INDEX, finishIndex,
                MESSAGE_TABLE_KEY_MESSAGE_INDEX, startIndex,
                MESSAGE_TABLE_KEY_MESSAGE_INDEX);

        TLog.d(TAG, "querySql=" + querySql);

        try {
            cursor = mMessageDBHelper.getReadableDatabase()
                    .rawQuery(querySql, null);

            // Each row costs an extra attribute query inside cursorToMessageBundle.
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    returnValue.add(cursorToMessageBundle(cursor));
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }


        return returnValue;
    }

    @Override
    public long saveMessageBundle(MessageBundle messageBundle) {
        //同步写入

        TLog.d(TAG, "saveMessageBundle: messageBundle=[%s]", messageBundle);

        // A null bundle is rejected with -1, the same value returned when the write itself fails.
        if (messageBundle == null) {
            TLog.w(TAG, "saveMessageBundle: messageBundle is null, return!!!");
            return -1;
        }

        String tableName = generateTableNameForMessage(messageBundle.peerId);
        long returnValue = -1;
        // Starts as the caller's index; it changes only when a new row gets an index assigned by
        // SQLite.
        long attributeIndex = messageBundle.messageIndex;

        // The first save for a peer creates both of its tables.
        if (!mTableNameList.contains(tableName)) {
            createTable(messageBundle.peerId);
        }

        // Index 0 means a new message. A nonzero index whose row exists is updated. A nonzero
        // index with no row goes to the insert branch, where a positive index is written
        // explicitly.
        if (messageBundle.messageIndex != 0 &&
                findMessageBundleByIndex(messageBundle.peerId, messageBundle.messageIndex) != null) {
            // 更新消息
            try {
                // update returns the number of rows changed, normally 1, not the message index.
                // The return value therefore means something different in each branch.
                returnValue = mMessageDBHelper.getWritableDatabase().update(
                        quoteIdentifier(tableName),
                        toContentValues(messageBundle),
                        MESSAGE_TABLE_KEY_MESSAGE_INDEX + "=?",
                        new String[] {
                                messageBundle.messageIndex + ""
                        }
                );
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // 插入消息
            try {
                // Returns the new rowid, which is messageIndex because that column is an INTEGER
                // PRIMARY KEY. On failure, such as a null in a NOT NULL column, it throws, the
                // exception is caught below, and returnValue stays -1.
                returnValue = mMessageDBHelper.getWritableDatabase().replaceOrThrow(
                        quoteIdentifier(tableName),
                        null,
                        toContentValues(messageBundle)
                );
                // Example: a bundle with index 0 inserted as row 57 gets its attributes written
                // under 57.
                if (messageBundle.messageIndex == 0 && returnValue > 0) {
                    attributeIndex = returnValue;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Attributes are written under the row id assigned by the insert for a new message, or
        // under messageBundle.messageIndex otherwise. The row
        // id returned by the insert above is not written back into the bundle.
        for (Map.Entry<String, String> attribute : messageBundle.attributes.entrySet()) {
            // Each entry goes through setMessageAttributes, which reads the message's current
            // attributes again before every write.
            setMessageAttributes(
                    messageBundle.peerId,
                    new long[] { attributeIndex },
                    attribute.getKey(),
                    attribute.getValue()
            );
        }

        return returnValue;
    }

    /**
     * Creates both tables for the peer and reloads the name list. IF NOT EXISTS makes a repeat
     * call harmless. Callers here ignore the boolean result.
     */
    private boolean createTable(String peerId) {
        TLog.d(TAG, "createTable: peerId=[%s]", peerId);

        boolean returnValue = false;
        String messageTableName = generateTableNameForMessage(peerId);
        String attrTableName = generateTableNameForAttribute(peerId);

        try {
            mMessageDBHelper.getWritableDatabase().execSQL(getCreateSQLForTableMessages(quoteIdentifier(messageTableName)));
            mMessageDBHelper.getWritableDatabase().execSQL(getCreateSQLForTableAttributes(quoteIdentifier(attrTableName)));
            loadTableNameList();
            returnValue = true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return returnValue;
    }

    /**
     * The format arguments must stay in the same order as the column definitions. With
     * AUTOINCREMENT the index is the rowid alias and deleted indexes are not handed out again.
     * uniqueId, peerId, senderId and content are NOT NULL.
     */
    private static String getCreateSQLForTableMessages(String tableName) {
        return String.format("CREATE TABLE IF NOT EXISTS %s (" +
                        "%s INTEGER PRIMARY KEY AUTOINCREMENT," +
                        "%s TEXT NOT NULL," +
                        "%s TEXT NOT NULL," +
                        "%s TEXT NOT NULL," +
                        "%s INTEGER," +
                        "%s INTEGER," +
                        "%s TEXT NOT NULL," +
                        "%s TEXT," +
                        "%s INTEGER)",
                tableName,
                MESSAGE_TABLE_KEY_MESSAGE_INDEX,
                MESSAGE_TABLE_KEY_MESSAGE_UNIQUE_ID,
                MESSAGE_TABLE_KEY_RECIPIENT,
                MESSAGE_TABLE_KEY_GENERATOR,
                MESSAGE_TABLE_KEY_TRANSMISSION_STATUS,
                MESSAGE_TABLE_KEY_MESSAGE_TYPE,
                MESSAGE_TABLE_KEY_CONTENT,
                MESSAGE_TABLE_KEY_KEYWORD,
                MESSAGE_TABLE_KEY_TIMESTAMP);
    }

    /**
     * The attribute table has no key or unique constraint. replaceOrThrow can never replace a row
     * here, so duplicate keys are avoided only by the read-before-write in setMessageAttributes.
     */
    private static String getCreateSQLForTableAttributes(String tableName) {
        return String.format("CREATE TABLE IF NOT EXISTS %s (" +
                "%s INTEGER," +
                "%s TEXT NOT NULL," +
                "%s TEXT)",
                tableName,
                ATTRIBUTE_TABLE_KEY_INDEX,
                ATTRIBUTE_TABLE_KEY_KEY,
                ATTRIBUTE_TABLE_KEY_VALUE);
    }

    /**
     * Expects the cursor already positioned on a row and checks only that the result is not empty.
     * Columns are found by name, so any select * column order works.
     */
    private MessageBundle cursorToMessageBundle(Cursor cursor) {
        MessageBundle returnValue = null;

        if (cursor != null && cursor.getCount() > 0) {
            returnValue = new MessageBundle();
            returnValue.messageIndex = cursor.getLong(cursor.getColumnIndex(MESSAGE_TABLE_KEY_MESSAGE_INDEX));
            returnValue.messageUniqueId = cursor.getString(cursor.getColumnIndex(MESSAGE_TABLE_KEY_MESSAGE_UNIQUE_ID));
            returnValue.peerId = cursor.getString(cursor.getColumnIndex(MESSAGE_TABLE_KEY_RECIPIENT));
            returnValue.senderId = cursor.getString(cursor.getColumnIndex(MESSAGE_TABLE_KEY_GENERATOR));
            returnValue.transmissionStatus = cursor.getInt(cursor.getColumnIndex(MESSAGE_TABLE_KEY_TRANSMISSION_STATUS));
            returnValue.messageType = cursor.getInt(cursor.getColumnIndex(MESSAGE_TABLE_KEY_MESSAGE_TYPE));
            returnValue.timestamp = cursor.getLong(cursor.getColumnIndex(MESSAGE_TABLE_KEY_TIMESTAMP));
            returnValue.keyword = cursor.getString(cursor.getColumnIndex(MESSAGE_TABLE_KEY_KEYWORD));

            //处理消息内容

            String content = cursor.getString(cursor.getColumnIndex(MESSAGE_TABLE_KEY_CONTENT));
            // Reverses the MessageBundleUtils.toString conversion used when the row was written.
            returnValue.contentBundle = MessageBundleUtils.toBundle(content);

            //处理属性表

            returnValue.attributes = getMessageAttribute(returnValue.peerId, returnValue.messageIndex);
            TLog.d(TAG, "cursorToMessageBundle: attributes=" + returnValue.attributes);
        }

        return returnValue;
    }

    private ContentValues toContentValues(MessageBundle messageBundle) {
        ContentValues returnValue = new ContentValues();
        // Leaving the index out when it is 0 or less lets SQLite assign the next AUTOINCREMENT
        // value on insert.
        if (messageBundle.messageIndex > 0) {
            returnValue.put(MESSAGE_TABLE_KEY_MESSAGE_INDEX, messageBundle.messageIndex);
        }
        returnValue.put(MESSAGE_TABLE_KEY_MESSAGE_UNIQUE_ID, messageBundle.messageUniqueId);
        returnValue.put(MESSAGE_TABLE_KEY_RECIPIENT, messageBundle.peerId);
        returnValue.put(MESSAGE_TABLE_KEY_GENERATOR, messageBundle.senderId);
        returnValue.put(MESSAGE_TABLE_KEY_TRANSMISSION_STATUS, messageBundle.transmissionStatus);
        returnValue.put(MESSAGE_TABLE_KEY_MESSAGE_TYPE, messageBundle.messageType);
        returnValue.put(MESSAGE_TABLE_KEY_TIMESTAMP, messageBundle.timestamp);
        returnValue.put(MESSAGE_TABLE_KEY_KEYWORD, messageBundle.keyword);
        returnValue.put(MESSAGE_TABLE_KEY_CONTENT, MessageBundleUtils.toString(messageBundle.contentBundle));
        return returnValue;
    }

    private ContentValues toContentValues(long index, String key, String value) {
        ContentValues returnValue = new ContentValues();
        returnValue.put(ATTRIBUTE_TABLE_KEY_INDEX, index);
        returnValue.put(ATTRIBUTE_TABLE_KEY_KEY, key);
        returnValue.put(ATTRIBUTE_TABLE_KEY_VALUE, value);
        return returnValue;
    }

    @Override
    public boolean deleteMessageBundle(String peerId, long[] messageIndexes) {
        boolean returnValue = false;
        String messageTableName = generateTableNameForMessage(peerId);
        String attributeTableName = generateTableNameForAttribute(peerId);

        if (!mTableNameList.contains(messageTableName)) {
            TLog.w(TAG, "deleteMessageBundle: [%s] does not exist, return!!!", messageTableName);
            return returnValue;
        }

        try {
            SQLiteDatabase sqLiteDatabase = mMessageDBHelper.getWritableDatabase();

            if (messageIndexes == null) {
                //删除全部
                TLog.d(TAG, "deleteMessageBundle: delete all messages, peerId=[%s]!!", peerId);
                sqLiteDatabase.execSQL(String.format(
                        "delete from %s",
                        quoteIdentifier(messageTableName)
                ));

                sqLiteDatabase.execSQL(String.format(
                        "delete from %s",
                        quoteIdentifier(attributeTableName)
                ));
            } else {
                //删除指定的
                for (long index : messageIndexes) {
                    sqLiteDatabase.execSQL(String.format(
                            "delete from %s where %s=%d",
                            quoteIdentifier(messageTableName),
                            MESSAGE_TABLE_KEY_MESSAGE_INDEX,
                            index
                    ));

                    sqLiteDatabase.execSQL(String.format(
                            "delete from %s where %s=%d",
                            quoteIdentifier(attributeTableName),
                            ATTRIBUTE_TABLE_KEY_INDEX,
                            index
                    ));
                }
            }

            returnValue = true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return returnValue;
    }

    @Override
    public void setMessageAttributes(String peerId, long[] messageIndexes, String key, String value) {
        TLog.d(TAG, "setMessageAttributes: peerId=[%s], [key, value]=[%s, %s]", peerId, key, value);

        String tableName = generateTableNameForAttribute(peerId);

        if (!mTableNameList.contains(tableName)) {
            createTable(peerId);
        }

        for (int i = 0; i < messageIndexes.length; ++i) {
            HashMap<String, String> attributes = getMessageAttribute(peerId, messageIndexes[i]);
            ContentValues contentValues = toContentValues(messageIndexes[i], key, value);
            // containsKey is also true when the stored value is null. TextUtils.equals treats two
            // nulls as equal, so setting null over null writes nothing.
            if (attributes.containsKey(key)) {
                if (!TextUtils.equals(attributes.get(key), value)) {
                    try {
                        mMessageDBHelper.getWritableDatabase().update(quoteIdentifier(tableName),
                                contentValues,
                                ATTRIBUTE_TABLE_KEY_INDEX + "=? and " + ATTRIBUTE_TABLE_KEY_KEY + "=?",
                                new String[] {
                                        messageIndexes[i] + "",
                                        key
                                });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                try {
                    mMessageDBHelper.getWritableDatabase().replaceOrThrow(quoteIdentifier(tableName),
                            null,
                            contentValues);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public HashMap<String, String> getMessageAttribute(String peerId, long messageIndex) {
        String tableName = generateTableNameForAttribute(peerId);

        if (!mTableNameList.contains(tableName)) {
            createTable(peerId);
        }

        HashMap<String, String> returnValue = new HashMap<>();

        Cursor cursor = null;
        try {
            cursor = mMessageDBHelper.getReadableDatabase()
                    .query(
                            quoteIdentifier(tableName),
                            null,
                            ATTRIBUTE_TABLE_KEY_INDEX + "=?",
                            new String[]{
                                    messageIndex + ""
                            },
                            null,
                            null,
                            null
                    );

            if (cursor != null && cursor.moveToFirst()) {
                do {
                    String key = cursor.getString(cursor.getColumnIndex(ATTRIBUTE_TABLE_KEY_KEY));
                    String value = cursor.getString(cursor.getColumnIndex(ATTRIBUTE_TABLE_KEY_VALUE));
                    TLog.d(TAG, "getMessageAttribute: key=[%s], value=[%s]", key, value);
                    returnValue.put(key, value);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return returnValue;
    }

    @Override
    public ArrayList<MessageBundle> findMessageByAttribute(String peerId, String key, String value) {
        ArrayList<MessageBundle> returnValue = new ArrayList<>();
        String tableName = generateTableNameForAttribute(peerId);

        if (!mTableNameList.contains(tableName)) {
            createTable(peerId);
        }

        Cursor cursor = null;
        try {
            cursor = mMessageDBHelper.getReadableDatabase()
                    .query(
                            quoteIdentifier(tableName),
                            null,
                            ATTRIBUTE_TABLE_KEY_KEY + "=? and " + ATTRIBUTE_TABLE_KEY_VALUE + "=?",
                            new String[] {
                                    key,
                                    value
                            },
                            null,
                            null,
                            ATTRIBUTE_TABLE_KEY_INDEX + " desc"
                    );

            ArrayList<Long> indexList = new ArrayList<>();
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    long index = cursor.getLong(cursor.getColumnIndex(ATTRIBUTE_TABLE_KEY_INDEX));
                    // Keeps the first time each index appears, so duplicates are removed and the
                    // descending order is preserved. The list lookup is linear in the number of
                    // matches.
                    if (!indexList.contains(index)) {
                        indexList.add(index);
                    }
                } while (cursor.moveToNext());
            }

            for (Long index : indexList) {
                MessageBundle messageBundle = findMessageBundleByIndex(peerId, index);
                if (messageBundle != null) {
                    returnValue.add(messageBundle);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return returnValue;
    }

    @Override
    public long getMessageMaxIndex(String peerId) {
        String tableName = generateTableNameForMessage(peerId);
        long returnValue = -1;

        if (!mTableNameList.contains(tableName)) {
            TLog.w(TAG, "getMessageMaxIndex: [%s] does not exist, return!!!", tableName);
            return returnValue;
        }

        String sqlQuery = String.format(
                "select %s from %s order by %s desc limit 1",
                MESSAGE_TABLE_KEY_MESSAGE_INDEX,
                quoteIdentifier(tableName),
                MESSAGE_TABLE_KEY_MESSAGE_INDEX
        );

        Cursor cursor = null;
        try {
            cursor = mMessageDBHelper.getReadableDatabase().rawQuery(sqlQuery, null);
            if (cursor != null && cursor.moveToFirst()) {
                returnValue = cursor.getLong(cursor.getColumnIndex(MESSAGE_TABLE_KEY_MESSAGE_INDEX));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return returnValue;
    }

    /**
     * Example: "alice@host" becomes "ChatMessage_alice", and an id without "@" is used whole. Peer
     * ids that differ only after the first "@" share one table. An id made only of "@" characters
     * splits into an empty array, and split[0] throws.
     */
    private static String generateTableNameForMessage(String peerId) {
        String[] split = peerId.split("@");
        return "ChatMessage_" + split[0];
    }

    private static String generateTableNameForAttribute(String peerId) {
        String[] split = peerId.split("@");
        return "ChatMessageAttribute_" + split[0];
    }

    /**
     * Wraps the name in double quotes and doubles any quote inside it, so an id containing spaces
     * or symbols still forms one SQL identifier. The unquoted form is what sqlite_master stores
     * and mTableNameList is checked against.
     */
    private static String quoteIdentifier(String name) {
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }
}
