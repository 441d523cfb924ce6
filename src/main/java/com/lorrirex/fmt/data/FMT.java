/*
 * Holds one FMT record and caches a single static instance of it. getFMT loads the record through
 * DataSourceFMT using Setting.FMT_CODE on the first call. resetFMT clears the cache so that the
 * next call queries again.
 */
package com.lorrirex.fmt.data;

import android.content.Context;

import com.lorrirex.fmt.data.source.DataSourceFMT;
import com.lorrirex.fmt.util.Setting;

/**
 * Model class for FMT table
 */
public class FMT extends Data {

  private static FMT fmt;

  public String address;
  public String code;
  public String name;
  public String password;
  public String state;
  public String status;
  public Long id;
  public Long client_id;
  public String last_update;
  public Integer ads_transition;
  public Integer ads_transition_effect;
  public Integer scrolltext_speed;
  public Integer idle_time;
  public String orientation;
  public String update_time_from;
  public String update_time_until;
  public Integer update_every;
  public String home_button = "";
  public String back_button = "";

  /**
   * Returns null while no code is set. If getByCode yields null, the cache stays empty and the
   * next call runs the query again.
   */
  public static FMT getFMT(Context context) {
    // loaded once, and only when an FMT code is set
    if (fmt == null && Setting.FMT_CODE != null) {
      DataSourceFMT dsFMT = new DataSourceFMT(context);
      fmt = dsFMT.getByCode(Setting.FMT_CODE);
    }
    return fmt;
  }

  /**
   * The next getFMT call reloads the record from the data source.
   */
  public static void resetFMT() {
    fmt = null;
  }

}
