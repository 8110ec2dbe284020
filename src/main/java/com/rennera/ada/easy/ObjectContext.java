package com.rennera.ada.easy;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens (creating it if missing) one SQLite database; each ObjectSet built on it creates its own
 * table.
 */
public class ObjectContext
{
  private final SQLiteDatabase database;

  public ObjectContext(Context pContext, String pDatabaseName, int pVersion)
  {
    this.database = new SQLiteOpenHelper(pContext, pDatabaseName, null, pVersion) {
      @Override
      public void onCreate(SQLiteDatabase pDatabase) { }

      @Override
      public void onUpgrade(SQLiteDatabase pDatabase, int pOldVersion, int pNewVersion) { }
    }.getWritableDatabase();
  }

  SQLiteDatabase getDatabase()
  {
    return this.database;
  }
}
