/*
 * Caches objects under string keys in two layers: a small in-memory LruCache that holds the live
 * object with its write time, and database DataSource rows that hold the object as JSON. Each key
 * is hashed with a fixed prefix, and that hash is the column_type used in both layers. Writes go
 * to the database first and then to memory. Reads try memory first and fall back to the database,
 * filtering by age. The async variants run the same calls on the ExecutorKit pool and deliver the
 * result through LiveData.
 */
package com.ixvoro.android.kit.core;

import androidx.collection.LruCache;
import androidx.core.util.Pair;
import androidx.lifecycle.LiveData;

import com.ixvoro.android.kit.tool.sqlite.DataSource;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * 使用Lru内存缓存和数据库实现的缓存框架，Key用md5处理后存放，内容以Json形式存入数据库
 * 写入时会删除六个月之前的缓存
 * <p><strong>注意：</strong>使用时保证Key的唯一性
 *
 * @see LruCache
 */
@SuppressWarnings("unused")
public class CacheKit extends BestKit {

    /**
     * Prepended to every key before hashing, so a given key always maps to the same column_type in
     * memory and in the database.
     */
    private static final String CACHE_TAG = "com.ixvoro.android.kit.cache";

    /**
     * Holds at most 16 entries, because LruCache counts each entry as size 1 by default. Each
     * value pairs the write time in milliseconds with the original object, not its JSON.
     */
    private final LruCache<String, Pair<Long, Object>> lruCache = new LruCache<>(16);

    /*************************     初始化     *************************/

    CacheKit() {
    }

    /**
     * Returns the single instance that the holder class CacheKits creates on first use.
     */
    static CacheKit instance() {
        return CacheKits.KIT;
    }

    /**
     * Runs put on a pool thread, and the LiveData receives its result once the write has been
     * attempted.
     */
    public LiveData<Boolean> asyncPut(final String key, final Object value) {
        return executor().asyncTask(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return put(key, value);
            }
        });
    }

    /*************************     存储缓存信息     *************************/

    /**
     * 根据Key写入到缓存中
     *
     * @param key   不能为Null
     * @param value 不能为Null
     * @return 总是返回true
     */
    public boolean put(String key, Object value) {
        return put(key, value, System.currentTimeMillis());
    }

    /**
     * Looks up any existing row for the hashed key and reuses that DataSource object if found,
     * then stores the time and JSON through insertSource. Any failure is logged with the key and
     * value, and the method still returns true. Example: a put at time 1000 and then at 2000 for
     * the same key reuses the queried row object and sets column_time to 2000.
     */
    private boolean put(String key, Object value, long time) {
        try {
            String column_type = getType(key);

            List<DataSource> sourceList = database().querySource("column_type =? LIMIT 1", column_type);
            DataSource dataSource = sourceList.isEmpty() ? null : sourceList.get(0);
            if (dataSource == null) {
                dataSource = new DataSource();
            }
            dataSource.column_type = column_type;
            dataSource.column_time = time;
            dataSource.column_text_01 = json().toJson(value);
            database().insertSource(Collections.singleton(dataSource));

            // After every write, deletes rows older than six months before now. The condition
            // filters only on column_time, so it applies to every row it matches, not just rows
            // for this key.
            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.MONTH, -6);
            long minTime = calendar.getTimeInMillis();
            database().delete("column_time <?", minTime);

            // Memory is updated only after the database steps succeed, because an exception skips
            // this line.
            lruCache.put(column_type, Pair.create(time, value));
        } catch (Throwable t) {
            log(t, key, value);
        }

        return true;
    }

    private String getType(String key) {
        return cipher().md5(CACHE_TAG + key);
    }

    /*************************     移除缓存信息     *************************/

    public LiveData<Boolean> asyncRemove(final String... keys) {
        return executor().asyncTask(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return remove(keys);
            }
        });
    }

    /**
     * 移除Key对应的缓存
     *
     * @param keys 多个Key
     * @return 返回是否成功移除所有的数据
     */
    public boolean remove(String... keys) {
        // Hashes each key, drops it from memory, and deletes all matching rows in one IN query.
        // For example, keys a and b build column_type IN (?,?) with their two hashes as arguments.
        // Returns false for a null or empty array or on any error, and otherwise returns the
        // result of database().delete.
        boolean remove = false;
        try {
            if (isEmpty(keys)) {
                return false;
            }
            StringBuilder sb = new StringBuilder();
            sb.append("column_type IN (");
            Object[] args = new Object[keys.length];
            int length = keys.length;
            String key;
            for (int i = 0; i < length; i++) {
                sb.append("?");
                if (i < length - 1) {
                    sb.append(",");
                }
                key = keys[i];
                key = getType(key);
                args[i] = key;
                // Memory entries are removed before the database delete runs, so they are already
                // gone if the delete then fails.
                lruCache.remove(key);
            }
            sb.append(")");

            remove = database().delete(sb.toString(), args);
            return remove;
        } catch (Throwable e) {
            log(e);
        }

        return remove;
    }

    /*************************     获取缓存信息     *************************/

    public <T> LiveData<T> asyncGet(final String key, final Type type) {
        return asyncGet(key, type, Long.MAX_VALUE);
    }

    public <T> LiveData<T> asyncGet(final String key, final Type type, final long maxAge) {
        return executor().asyncTask(new Callable<T>() {
            @Override
            public T call() {
                return get(key, type, maxAge);
            }
        });
    }

    public <T> LiveData<List<T>> asyncGetList(final String key, final Class<T> clazz) {
        return asyncGetList(key, clazz, Long.MAX_VALUE);
    }

    public <T> LiveData<List<T>> asyncGetList(final String key, final Class<T> clazz, final long maxAge) {
        return executor().asyncTask(new Callable<List<T>>() {
            @Override
            public List<T> call() {
                return getList(key, clazz, maxAge);
            }
        });
    }

    /**
     * 使用Key获取对象列表
     *
     * @param key   键，不能为Null
     * @param clazz 对象类型，不能为Null
     * @return 返回获取到的对象列表
     */
    public <T> List<T> getList(final String key, final Class<T> clazz) {
        return getList(key, clazz, Long.MAX_VALUE);
    }

    /**
     * 使用Key获取对象列表
     *
     * @param key    键
     * @param clazz  对象类型
     * @param maxAge 缓存最大存在时间
     * @return 返回获取到的对象
     */
    public <T> List<T> getList(final String key, final Class<T> clazz, final long maxAge) {
        return runSafely(new Callable<List<T>>() {
            @Override
            public List<T> call() {
                // Builds the Gson type List<clazz> so that a JSON array deserialises into a list
                // of that element class.
                Type type = TypeToken.getParameterized(List.class, clazz).getType();
                return get(key, type, maxAge);
            }
        });
    }

    /**
     * 采用Key，获取缓存内容
     *
     * @param key   键
     * @param type  对象类型
     * @param <T>   对象类型
     * @return 返回获取到的缓存内容，Null则没有缓存数据（可能是没有缓存也可能是缓存过期）
     */
    public <T> T get(String key, Type type) {
        return get(key, type, Long.MAX_VALUE);
    }

    /**
     * 采用Key，获取缓存内容
     *
     * @param key    键
     * @param type   对象类型
     * @param maxAge 缓存最大存在时间
     * @param <T>    对象类型
     * @return 返回获取到的缓存内容，Null则没有缓存数据（可能是没有缓存也可能是缓存过期）
     */
    @SuppressWarnings("unchecked")
    public <T> T get(String key, Type type, long maxAge) {
        // A zero or negative maxAge always reports a miss without touching either layer.
        if (maxAge <= 0) {
            return null;
        }
        try {
            String column_type = getType(key);

            // A memory hit decides the answer on its own: a stale entry returns null without
            // checking the database. Example: now 10000 and maxAge 3000 give min 7000, so an entry
            // written at 8000 is returned and one written at 7000 is not.
            Pair<Long, Object> pair = lruCache.get(column_type);
            if (pair != null && pair.first != null && pair.second != null) {
                long min = System.currentTimeMillis() - maxAge;
                // Clamps to zero when maxAge exceeds the current time, as with Long.MAX_VALUE,
                // where the subtraction goes negative.
                min = Math.max(min, 0);
                return pair.first.compareTo(min) > 0 ? (T) pair.second : null;
            }

            long maxTime = System.currentTimeMillis();
            long minTime = maxTime - maxAge;
            minTime = Math.max(minTime, 0);
            // The database window includes both ends, from minTime to now. A row found here is
            // deserialised with the requested type but is not copied into memory.
            List<DataSource> sourceList = database().querySource("column_type =? AND " +
                            "column_time >=? AND column_time <=? LIMIT 1",
                    column_type, minTime, maxTime);
            DataSource dataSource = sourceList.isEmpty() ? null : sourceList.get(0);
            return dataSource != null ? json().fromJson(dataSource.column_text_01, type) : null;
        } catch (Throwable throwable) {
            log(throwable, key);
        }

        return null;
    }

    /**************************  单例  **************************/

    private static class CacheKits {
        private final static CacheKit KIT = new CacheKit();
    }
}
