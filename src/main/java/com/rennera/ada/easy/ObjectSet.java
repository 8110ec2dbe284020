package com.rennera.ada.easy;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.rennera.ada.easy.annotations.Table;
import com.rennera.ada.easy.annotations.TableField;
import com.rennera.ada.easy.exceptions.AdaFrameworkException;
import com.rennera.ada.easy.exceptions.ModelGenerationException;
import com.rennera.ada.easy.exceptions.PopulateObjectSetException;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * The rows of one entity table as a list. Changes are only marked on the entities (setStatus,
 * remove, removeAll) and written by save.
 */
public class ObjectSet<T extends Entity> extends ArrayList<T>
{
  private static final String ROW_ID = "_id";

  private final Class<T> entityType;
  private final SQLiteDatabase database;
  private final String tableName;
  private final List<Field> fields = new ArrayList<Field>();

  /**
   * Creates the table when missing: the hidden row id plus one column per TableField.
   */
  public ObjectSet(Class<T> pEntityType, ObjectContext pContext) throws AdaFrameworkException
  {
    this.entityType = pEntityType;
    this.database = pContext.getDatabase();
    this.tableName = pEntityType.getAnnotation(Table.class).name();

    StringBuilder script = new StringBuilder("CREATE TABLE IF NOT EXISTS \"").append(tableName).append("\" (").append(ROW_ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT");
    for (Field field : pEntityType.getFields())
    {
      TableField column = field.getAnnotation(TableField.class);
      if (column != null)
      {
        this.fields.add(field);
        script.append(", \"").append(column.name()).append(column.datatype() == 6 ? "\" TEXT" : "\" INTEGER");
      }
    }
    script.append(")");

    try
    {
      this.database.execSQL(script.toString());
    }
    catch (Exception e)
    {
      throw new ModelGenerationException(tableName, script.toString(), e.getMessage(), e);
    }
  }

  public String getDataBaseTableName()
  {
    return this.tableName;
  }

  /**
   * Replaces the content with every stored row, all unchanged (status 0).
   */
  public void fill() throws AdaFrameworkException
  {
    List<T> rows = search(tableName, false, null, null, null, null, null, null, null, null);
    clear();
    addAll(rows);
  }

  /**
   * Rows of pTable as new entities (the set is left as it is).
   */
  public List<T> search(String pTable, boolean pDistinct, String[] pColumns, String pSelection, String[] pSelectionArgs, String pOrderBy, String pGroupBy, String pHaving, Integer pOffset, Integer pLimit) throws AdaFrameworkException
  {
    List<T> rows = new ArrayList<T>();
    Cursor cursor = null;
    try
    {
      cursor = database.query(pDistinct, pTable, pColumns, pSelection, pSelectionArgs, pGroupBy, pHaving, pOrderBy, null);
      while (cursor.moveToNext())
      {
        rows.add(read(cursor));
      }
    }
    catch (Exception e)
    {
      throw new PopulateObjectSetException(e);
    }
    finally
    {
      if (cursor != null)
      {
        cursor.close();
      }
    }
    return rows;
  }

  /**
   * Only marks the entity deleted (status 3); the row goes at the next save.
   */
  @Override
  public boolean remove(Object pEntity)
  {
    if (!contains(pEntity))
    {
      return false;
    }
    ((Entity) pEntity).setStatus(3);
    return true;
  }

  /**
   * Marks every entity deleted; the rows go at the next save.
   */
  public void removeAll()
  {
    for (T entity : this)
    {
      entity.setStatus(3);
    }
  }

  /**
   * Writes every pending change in one transaction; deleted entities then leave the list and
   * the others are unchanged (status 0).
   */
  public void save() throws AdaFrameworkException
  {
    database.beginTransaction();
    try
    {
      for (T entity : this)
      {
        write(entity);
      }
      database.setTransactionSuccessful();
    }
    catch (Exception e)
    {
      throw new AdaFrameworkException(e);
    }
    finally
    {
      database.endTransaction();
    }

    for (int i = size() - 1; i >= 0; i--)
    {
      if (get(i).dataState == 3)
      {
        super.remove(i);
      }
      else
      {
        get(i).dataState = 0;
      }
    }
  }

  /**
   * Writes the pending change of one entity.
   */
  public void save(T pEntity) throws AdaFrameworkException
  {
    try
    {
      write(pEntity);
    }
    catch (Exception e)
    {
      throw new AdaFrameworkException(e);
    }
    if (pEntity.dataState == 3)
    {
      super.remove(pEntity);
    }
    else
    {
      pEntity.dataState = 0;
    }
  }

  /**
   * Applies the entity's status. An entity that already has a row is updated even when marked
   * new, never stored twice.
   */
  private void write(T pEntity) throws IllegalAccessException
  {
    String[] rowId = { String.valueOf(pEntity.rowId) };
    switch (pEntity.dataState)
    {
      case 1:
        if (pEntity.rowId == 0)
        {
          pEntity.rowId = database.insertOrThrow(tableName, null, values(pEntity));
          break;
        }
        // falls through: already stored
      case 2:
        database.update(tableName, values(pEntity), ROW_ID + " = ?", rowId);
        break;
      case 3:
        database.delete(tableName, ROW_ID + " = ?", rowId);
        break;
      default:
        break;
    }
  }

  private ContentValues values(T pEntity) throws IllegalAccessException
  {
    ContentValues values = new ContentValues();
    for (Field field : fields)
    {
      TableField column = field.getAnnotation(TableField.class);
      switch (column.datatype())
      {
        case 1:
          values.put(column.name(), field.getBoolean(pEntity) ? 1 : 0);
          break;
        case 2:
          values.put(column.name(), field.getInt(pEntity));
          break;
        default:
          values.put(column.name(), (String) field.get(pEntity));
          break;
      }
    }
    return values;
  }

  /**
   * One entity from the cursor's current row.
   */
  private T read(Cursor pCursor) throws Exception
  {
    T entity = entityType.newInstance();
    entity.rowId = pCursor.getLong(pCursor.getColumnIndex(ROW_ID));
    for (Field field : fields)
    {
      TableField column = field.getAnnotation(TableField.class);
      int index = pCursor.getColumnIndex(column.name());
      switch (column.datatype())
      {
        case 1:
          field.setBoolean(entity, pCursor.getInt(index) != 0);
          break;
        case 2:
          field.setInt(entity, pCursor.getInt(index));
          break;
        default:
          field.set(entity, pCursor.getString(index));
          break;
      }
    }
    return entity;
  }
}
