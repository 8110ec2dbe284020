/*
 * Callback contract for an ObjectSet: fill and save completion, save progress as a count against a
 * total, and errors with the exception.
 */
package com.rennera.ada.easy.listeners;

import com.rennera.ada.easy.ObjectSet;

public interface ObjectSetEventsListener
{
  void OnFillComplete(ObjectSet<?> pObjectSet);
  void OnSaveComplete(ObjectSet<?> pObjectSet);
  
  void OnSaveProgress(ObjectSet<?> pObjectSet, int pProgress, int pTotalCount);
  
  void OnError(ObjectSet<?> pObjectSet, Exception pException);

}
