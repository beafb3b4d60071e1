package com.bratator.courier.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.bratator.courier.domain.DaoMaster;
import com.bratator.courier.domain.DaoSession;

/**
 * The one greenDAO database of the app.
 */
public class GreenDaoManager {

	private static final String DB_NAME = "courier-db";

	private static GreenDaoManager instance;

	private final Context appContext;
	private final DaoMaster daoMaster;

	private GreenDaoManager(Context context) {
		appContext = context.getApplicationContext();
		DaoMaster.OpenHelper helper = new DaoMaster.OpenHelper(appContext, DB_NAME, null) {
			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
				// the stored records stay; only tables that a new version adds are created
				DaoMaster.createAllTables(db, true);
			}
		};
		daoMaster = new DaoMaster(helper.getWritableDatabase());
	}

	public static synchronized GreenDaoManager getInstance(Context context) {
		// a new Application (a new process, or a new test) opens its own database
		if (instance == null || instance.appContext != context.getApplicationContext()) {
			instance = new GreenDaoManager(context);
		}
		return instance;
	}

	public DaoSession getNewSession() {
		return daoMaster.newSession();
	}
}
