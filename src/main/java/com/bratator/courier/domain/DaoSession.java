/*
 * Builds one database session that holds three DAOs, for TmplInfo, PhoneInfo and CallInfo records.
 * The constructor copies each DAO's configuration from the shared map, initialises an identity
 * scope of the requested type on that copy, builds the DAO on it and registers the DAO under its
 * entity class. clear() later empties those same three scopes.
 */
package com.bratator.courier.domain;

import android.database.sqlite.SQLiteDatabase;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.identityscope.IdentityScopeType;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.Map;

public class DaoSession extends AbstractDaoSession {

    private final DaoConfig tmplInfoDaoConfig;
    private final DaoConfig phoneInfoDaoConfig;
    private final DaoConfig callInfoDaoConfig;
    private final TmplInfoDao tmplInfoDao;
    private final PhoneInfoDao phoneInfoDao;
    private final CallInfoDao callInfoDao;

    /**
     * daoConfigMap must contain an entry for each of the three DAO classes; a missing one makes
     * get return null and the clone call throw NullPointerException. Each copy gets its scope
     * before a DAO is built from it.
     */
    public DaoSession(SQLiteDatabase db, IdentityScopeType type,
                      Map<Class<? extends AbstractDao<?, ?>>, DaoConfig> daoConfigMap) {
        super(db);

        tmplInfoDaoConfig = daoConfigMap.get(TmplInfoDao.class).clone();
        tmplInfoDaoConfig.initIdentityScope(type);

        phoneInfoDaoConfig = daoConfigMap.get(PhoneInfoDao.class).clone();
        phoneInfoDaoConfig.initIdentityScope(type);

        callInfoDaoConfig = daoConfigMap.get(CallInfoDao.class).clone();
        callInfoDaoConfig.initIdentityScope(type);

        tmplInfoDao = new TmplInfoDao(tmplInfoDaoConfig, this);
        phoneInfoDao = new PhoneInfoDao(phoneInfoDaoConfig, this);
        callInfoDao = new CallInfoDao(callInfoDaoConfig, this);

        // Registering by entity class lets the session's generic methods find the matching DAO for
        // a TmplInfo, PhoneInfo or CallInfo object.
        registerDao(TmplInfo.class, tmplInfoDao);
        registerDao(PhoneInfo.class, phoneInfoDao);
        registerDao(CallInfo.class, callInfoDao);
    }

    /**
     * Empties the cached entity instances of all three identity scopes; the rows in the database
     * stay as they are.
     */
    public void clear() {
        tmplInfoDaoConfig.getIdentityScope().clear();
        phoneInfoDaoConfig.getIdentityScope().clear();
        callInfoDaoConfig.getIdentityScope().clear();
    }

    public TmplInfoDao getTmplInfoDao() {
        return tmplInfoDao;
    }

    public PhoneInfoDao getPhoneInfoDao() {
        return phoneInfoDao;
    }

    public CallInfoDao getCallInfoDao() {
        return callInfoDao;
    }

}
