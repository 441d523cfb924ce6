/*
 * Plain holder for a plugin record, with an enum for what it refers to.
 */
package com.lorrirex.fmt.data;

public class PluginType
{
  public Long id;
  public boolean status;
  public String name;
  public String value;
  public String value2;
  public String remark;

  public PluginRefType pluginRefType;

  public enum PluginRefType {
    SLOT,
    OPEN_PAGE,
    BUILT_IN
  }
}
