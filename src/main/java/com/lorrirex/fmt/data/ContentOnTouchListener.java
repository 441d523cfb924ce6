/*
 * Turns a touch on a view into a click on one Content. ACTION_DOWN stores the start point, and
 * ACTION_UP calls content.onClick only if the finger moved less than 100 pixels on both axes. A
 * click returns false; every other event returns true and is consumed.
 */
package com.lorrirex.fmt.data;

import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.lorrirex.fmt.activity.ScreenPage;
import com.lorrirex.fmt.activity.SlotRecyclerViewAdapter;
import com.lorrirex.fmt.data.orm.Content;

public class ContentOnTouchListener implements View.OnTouchListener {
  private static final String LOG_TAG = "ContentOnTouchListener";
  final private SlotRecyclerViewAdapter adapter;
  final private int position;
  private PageInfo pageInfo;
  private Content content;
  private ScreenPage currentActivity;
  private String message;
  private float initialTouchX;
  private float initialTouchY;

  /**
   * Used where no list is involved: adapter is left null and position 0, and both are still passed
   * to onClick.
   */
  public ContentOnTouchListener(Content content, ScreenPage currentActivity, String message) {
    this.content = content;
    this.currentActivity = currentActivity;
    this.message = message;
    pageInfo = null;
    this.adapter = null;
    this.position = 0;

  }

  public ContentOnTouchListener(Content content, ScreenPage currentActivity, SlotRecyclerViewAdapter adapter, int position, String message) {
    this.content = content;
    this.currentActivity = currentActivity;
    this.message = message;
    pageInfo = null;
    this.adapter = adapter;
    this.position = position;

  }

  @Override
  public boolean onTouch(View v, MotionEvent event) {

    switch (event.getAction()) {
      case MotionEvent.ACTION_DOWN:
        Log.d(LOG_TAG, "Touch down: " + content.content_file);
        initialTouchX = event.getX();
        initialTouchY = event.getY();
        break;

      case MotionEvent.ACTION_UP:
        Log.d(LOG_TAG, "Touch up: ");
        Log.d(LOG_TAG, initialTouchX + "-" + event.getX() + " " + initialTouchY + "-" + event.getY());
        // The limits are strict and checked per axis. For example, a drift of 99 in x and 40 in y
        // is a click, but a drift of exactly 100 in x is not.
        if (Math.abs(initialTouchX - event.getX()) < 100 && Math.abs(initialTouchY - event.getY()) < 100) {
          Log.d(LOG_TAG, "Clicked: " + message);
          content.onClick(currentActivity, event, adapter, position);
          return false;
        }

        break;
    }


    return true;
  }
}
