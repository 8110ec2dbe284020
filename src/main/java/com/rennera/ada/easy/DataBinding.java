/*
 * Plain holder pairing an entity field with a view id, plus an optional reflective getter and
 * setter and the parser and binder classes.
 */
package com.rennera.ada.easy;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * DataBinding
 *
 */
public class DataBinding
{
  public Field          EntityField;
  public int            ViewId;
  public Method         getterMethod;
  public Method         setterMethod;
  
  public Class<?>       Parser;
  public Class<?>       Binder;
  
  public DataBinding()
  {
    super();
  }
  
  public DataBinding(Field pEntityField, int pViewId)
  {
    this();
    
    this.EntityField = pEntityField;
    this.ViewId = pViewId;
  }
  
  public DataBinding(Field pEntityField, int pViewId, Method pGetterMethod)
  {
    // Reuses the two-argument constructor, so setterMethod, Parser and Binder remain null.
    this(pEntityField, pViewId);
    
    this.getterMethod = pGetterMethod;
  }
  
}
