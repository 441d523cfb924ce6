/*
 * Plain holder for one scrolling-text entry, with display period, ordering and status fields.
 */
package com.lorrirex.fmt.data;

public class ScrollText
{
  public Long id;
  public String title;
  public String description;
  public Integer duration;
  public String display_start;
  public String display_end;
  public Integer ordering;
  public Boolean status;
  public String updated;
  public String last_update;
}
