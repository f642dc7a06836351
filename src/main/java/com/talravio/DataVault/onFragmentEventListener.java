/*
 * Declares two callbacks for implementers: a save event and a save-and-refresh event.
 */
package com.talravio.DataVault;

public interface onFragmentEventListener
{
   public void saveEvent();
   
   public void saveEventAndRefresh();
   
}
