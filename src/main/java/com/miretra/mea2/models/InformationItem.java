/*
 * Contract for items with an id, weight, status, title and tag ids, plus a required-tag check.
 */
package com.miretra.mea2.models;

import java.util.List;

public interface InformationItem {
  public long getId();

  public long getWeight();

  public long getStatus();
  
  public String getTitle();
  
  public List<Long> getTagIds();
    
  public boolean hasTags(long[] requiredTagID);
}
