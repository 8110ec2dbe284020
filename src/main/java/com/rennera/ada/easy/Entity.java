package com.rennera.ada.easy;

/**
 * Base of every stored object. Holds the hidden row id (0 until stored; it is no column of the
 * entity) and the pending change status that ObjectSet.save applies.
 */
public abstract class Entity
{
  long rowId = 0;
  int dataState = 0;

  /**
   * 0 unchanged, 1 new, 2 changed, 3 deleted.
   */
  public void setStatus(int pStatus)
  {
    this.dataState = pStatus;
  }
}
