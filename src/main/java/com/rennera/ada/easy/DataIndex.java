/*
 * Holds an index name and direction, defaulting to an empty name and zero.
 */
package com.rennera.ada.easy;

/**
 * DataIndex
 *
 */
class DataIndex
{
  public String Name;
  public int Direction;
  
  /**
   * Constructor by default
   */
  DataIndex()
  {
    this.Name = "";
    this.Direction = 0;
  }
  
}
