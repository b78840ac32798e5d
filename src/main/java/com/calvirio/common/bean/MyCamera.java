/*
 * Extends HiCamera with a display name and persistence. values() maps the camera to a row of the
 * device table; saveInDatabase inserts or replaces that row by uid, and updateInDatabase rewrites
 * an existing row. saveInCameraList adds the object to the shared HiDataValue list. A camera can
 * only be built after MyApp.onCreate, because the application comes from MyApp.getInstance.
 */
package com.calvirio.common.bean;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.calvirio.common.base.MyApp;
import com.velrevia.control.HiCamera;

/**
 * 应用的摄像机：名称，保存在数据库和摄像机列表中
 */
public class MyCamera extends HiCamera {
	private String nikeName;

	public MyCamera(String name, String uid, String user, String pwd) {
		super(MyApp.getInstance(), uid, user, pwd);
		nikeName = name;
	}

	public void saveInDatabase(Context context) {
		SQLiteDatabase db = new DatabaseHelper(context).getWritableDatabase();
		// uid is the primary key, so saving a camera whose uid is already stored replaces that
		// whole row.
		db.insertWithOnConflict(DatabaseHelper.TABLE, null, values(), SQLiteDatabase.CONFLICT_REPLACE);
		db.close();
	}

	public void updateInDatabase(Context context) {
		SQLiteDatabase db = new DatabaseHelper(context).getWritableDatabase();
		// Changes nothing when no row has this uid.
		db.update(DatabaseHelper.TABLE, values(), "uid = ?", new String[]{getUid()});
		db.close();
	}

	public void saveInCameraList() {
		if (!HiDataValue.CameraList().contains(this))
			HiDataValue.CameraList().add(this);
	}

	private ContentValues values() {
		ContentValues values = new ContentValues();
		values.put("uid", getUid());
		values.put("name", nikeName);
		values.put("username", getUsername());
		values.put("password", getPassword());
		return values;
	}

	/** 摄像机表：uid, name, username, password */
	public static class DatabaseHelper extends SQLiteOpenHelper {
		public static final String TABLE = "device";

		public DatabaseHelper(Context context) {
			// Uses the application context, so the helper keeps no Activity alive.
			super(context.getApplicationContext(), "camera.db", null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE " + TABLE + " (uid TEXT PRIMARY KEY, name TEXT, username TEXT, password TEXT)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}
}
