package com.ralnoro.iquery.metadata;

import com.ralnoro.codepolicy.SASScope;

import java.beans.PropertyChangeListener;
import java.util.List;

/**
 * An object that tells registered listeners when one of its properties changes.
 */
@SASScope("ALL")
public interface PropertyChangeListenee
{
  /**
   * Registers a listener for the property changes of this object.
   * @param listener the listener to add
   */
  void addListener(PropertyChangeListener listener);

  /**
   * Unregisters a listener added by addListener.
   * @param listener the listener to remove
   */
  void removeListener(PropertyChangeListener listener);

  /**
   * Gets the registered listeners.
   * @return a copy of the list of the listeners, in the order they were added
   */
  List getListeners();
}
