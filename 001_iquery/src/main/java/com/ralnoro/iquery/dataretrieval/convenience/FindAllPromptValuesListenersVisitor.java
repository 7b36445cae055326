/*
 * Records, for each prompt values object it visits, the change listeners registered on it at that
 * moment, so they can be detached as a group and later reattached. accept fills an
 * insertion-ordered map keyed by the prompt values object, and shouldContinue always returns true,
 * so no visit is cut short. removeAllListeners and restoreAllListeners both walk that same map in
 * visit order. The map itself is handed out by getPromptValuesToListenerMap.
 */
package com.ralnoro.iquery.dataretrieval.convenience;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.prompts.PromptValueChangeListener;
import com.ralnoro.prompts.PromptValuesInterface;
import com.ralnoro.prompts.PromptValuesVisitorInterface;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

@SASScope
final class FindAllPromptValuesListenersVisitor implements PromptValuesVisitorInterface
{
  /**
   * Visiting the same prompt values object twice keeps only the later listener array, because put
   * replaces the earlier entry.
   */
  @SuppressWarnings("unchecked")
  private Map promptValuesToVisitorMap = new LinkedHashMap();

  public FindAllPromptValuesListenersVisitor() {};
  
  @SuppressWarnings("unchecked")
  public void accept(final PromptValuesInterface promptValues)
  {
    final PromptValueChangeListener []copyOfAllListeners = 
      promptValues.getPromptValueChangeListeners();
    promptValuesToVisitorMap.put(promptValues, copyOfAllListeners);
  }

  public boolean shouldContinue()
  {
    return true;
  }

  /**
   * @return the map of visited prompt values to their recorded listeners
   */
  @SuppressWarnings("unchecked")
  public Map getPromptValuesToListenerMap()
  {
    return promptValuesToVisitorMap;
  }

  /**
   * Removes every recorded listener from its prompt values.
   */
  public void removeAllListeners()
  {
    final Set promptValuesAddresses = promptValuesToVisitorMap.keySet();
    final Iterator promptValuesIterator = promptValuesAddresses.iterator();

    while(promptValuesIterator.hasNext())
    {
      final PromptValuesInterface promptValues = 
        (PromptValuesInterface)promptValuesIterator.next();
      final PromptValueChangeListener []listeners = 
        (PromptValueChangeListener [])promptValuesToVisitorMap.get(promptValues);
      final int listenerCount = listeners.length;
      
      // Listeners are removed in the order they were recorded.
      for(int i = 0; i < listenerCount; i++)
        promptValues.removePromptValueChangeListener(listeners[i]);
    }
  }

  /**
   * Adds back every recorded listener that is not currently registered on its
   * prompt values.
   */
  public void restoreAllListeners()
  {
    final Set promptValuesAddresses = promptValuesToVisitorMap.keySet();
    final Iterator promptValuesIterator = promptValuesAddresses.iterator();

    while(promptValuesIterator.hasNext())
    {
      final PromptValuesInterface promptValues = 
        (PromptValuesInterface)promptValuesIterator.next();
      final PromptValueChangeListener []listeners = 
        (PromptValueChangeListener [])promptValuesToVisitorMap.get(promptValues);
      final int listenerCount = listeners.length;
      
      for(int i = 0; i < listenerCount; i++)
      {
        // The current listeners are fetched again on every pass, so a listener added earlier in
        // this loop counts as present. For a recorded array [a, a] on an object with no listeners,
        // the first pass adds a and the second pass finds it and skips it.
        final PromptValueChangeListener []currentCheckList = 
          promptValues.getPromptValueChangeListeners();
        
        if(hasPromptValueChangeListener(currentCheckList, listeners[i]) == false)
          promptValues.addPromptValueChangeListener(listeners[i]);
      }
    }
  }

  /**
   * Checks by identity whether the listener is contained in the array.
   * 
   * @param currentCheckList
   * @param currentCheckValue
   * @return true if the listener is found
   */
  private boolean hasPromptValueChangeListener(
                       final PromptValueChangeListener []currentCheckList, 
                       final PromptValueChangeListener currentCheckValue)
  {
    final int listenerCount = currentCheckList.length;
    
    for(int i = 0; i < listenerCount; i++)
    {
      // Comparison is by identity, so a distinct but equal listener is not treated as present.
      if(currentCheckList[i] == currentCheckValue)
        return true;
    }
    
    return false;
  }
}
