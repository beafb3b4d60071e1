package com.bratator.courier.util;

import android.content.Context;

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
		DaoMaster.DevOpenHelper helper = new DaoMaster.DevOpenHelper(appContext, DB_NAME, null);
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
