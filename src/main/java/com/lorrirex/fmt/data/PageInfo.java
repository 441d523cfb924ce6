/*
 * Loads everything needed to render one page. It picks the page by ID, finds its template, and
 * scales the geometry of the template, text styles and slots by Screen.RESIZE_FACTOR. It then
 * groups the page's currently active contents by slot. All database work happens in the
 * constructor, and afterwards the object is read through getters. Slots are kept in ORDERING order
 * and indexed by both ID and code. Each slot's contents are keyed 0,1,2… in PRIORITY order, and
 * contentIndex maps each content ID back to its key. The constructor also blocks video in slots
 * after the first video slot and, when there are many ads, computes the longest slot display time.
 */
package com.lorrirex.fmt.data;

import android.content.Context;
import android.support.v4.util.LongSparseArray;
import android.util.Log;
import android.util.SparseArray;

import com.lorrirex.fmt.data.orm.Content;
import com.lorrirex.fmt.data.orm.Page;
import com.lorrirex.fmt.data.orm.Slot;
import com.lorrirex.fmt.data.orm.Template;
import com.lorrirex.fmt.data.orm.TextStyle;
import com.lorrirex.fmt.data.source.DataSourcePage;
import com.lorrirex.fmt.util.DateUtil;
import com.lorrirex.fmt.util.Screen;
import com.lorrirex.fmt.view.PageLayout;
import com.orm.SugarRecord;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class PageInfo {

  private static final String LOG_TAG = "PageInfo";
  private Page page;
  private FMT fmt;
  private Template template;
  private List<Slot> slots;
  /**
   * Maps slot ID to an inner map of position (0,1,2… in PRIORITY ASC order) to Content.
   */
  private LongSparseArray<LongSparseArray<Content>> contents;
  private SparseArray<PluginType> plugins;
  private PageLayout pageLayout;
  private final LongSparseArray<TextStyle> textStyles = new LongSparseArray<>();
  /**
   * Set to false only when no first page exists and the ads page is shown instead.
   */
  private boolean interactiveMode = true;
  private boolean hasAdvertisement = true;
  /**
   * Maps slot ID to its index in slots; getSlot(Long) reads it.
   */
  private LongSparseArray<Integer> slotsPosition = new LongSparseArray<>();
  private HashMap<String, Integer> slotsPositionByCode = new HashMap<>();
  /**
   * Set only when hasManyAds is true; otherwise it keeps its default of 0.
   */
  private long durationMax;
  /**
   * Maps slot ID to an inner map of content ID to that content's position key in contents, the
   * inverse of contents for each slot.
   */
  public LongSparseArray<LongSparseArray<Long>> contentIndex;
  private boolean hasManyAds;

  /**
   * When the template has slots, contents are queried with fmt.id, so an FMT record must be
   * loadable at that point.
   */
  public PageInfo(Context context, Long page_id) {
    fmt = FMT.getFMT(context);
    slots = new ArrayList<Slot>();
    DataSourcePage dsPage = new DataSourcePage(context);


    // Get page
    page = new Page();

    // page ID 0: first page, -1: ads page, otherwise the page with that ID
    if (page_id == 0) {
      page = dsPage.getFirstPage();
      if (page == null) {
        // when no page is available, just use the ads page
        interactiveMode = false;
        page = dsPage.getAdsPage();
        hasAdvertisement = true;
      } else {
        // if no ads page was found then set hasAdvertisement to false
        if (dsPage.getAdsPage() == null) {
          hasAdvertisement = false;
        }
      }
    } else if (page_id == -1) {
      // return ads page, when -1 given
      page = dsPage.getAdsPage();
      // When the ads page itself is requested, hasAdvertisement is false whether or not the ads
      // page exists.
      hasAdvertisement = false;
    } else if (page_id == -1) {
      page = dsPage.getAdsPage();
      hasAdvertisement = false;
    } else {
      // get page using ID
      page = dsPage.getById(page_id);
      // if no ads page was found then set hasAdvertisement to false
      if (dsPage.getAdsPage() == null) {
        hasAdvertisement = false;
      }
    }

    Log.d(LOG_TAG, "Has ads: " + hasAdvertisement());

    // This flag decides whether durationMax is computed at the end of the constructor.
    hasManyAds = dsPage.hasManyAds();


    if (page != null) {
      page.setInfo(this);
      // === Get Template ===
      template = SugarRecord.findById(Template.class, page.page_template_id);

      if (template != null) {
        // === Resize Template
        template.width = template.width != null ? (int) (Screen.RESIZE_FACTOR * template.width) : Screen.SCREEN_WIDTH.intValue();
        template.height = template.height != null ? (int) (Screen.RESIZE_FACTOR * template.height) : Screen.SCREEN_HEIGHT.intValue();

        // === Get TextStyle for Template ===
        Iterator<TextStyle> textStyles = SugarRecord.findAsIterator(TextStyle.class, "");
        while (textStyles.hasNext()) {
          TextStyle ts = textStyles.next();
          // === Resize TextStyle ===
          ts.text_size = ts.text_size == null ? null : (int) (Screen.RESIZE_FACTOR * ts.text_size);
          ts.shadow_dx = ts.shadow_dx == null ? null : (int) (Screen.RESIZE_FACTOR * ts.shadow_dx);
          ts.shadow_dy = ts.shadow_dy == null ? null : (int) (Screen.RESIZE_FACTOR * ts.shadow_dy);
          ts.shadow_radius = ts.shadow_radius == null ? null : (int) (Screen.RESIZE_FACTOR * ts.shadow_radius);
          ts.max_width = ts.max_width == null ? null : (int) (Screen.RESIZE_FACTOR * ts.max_width);
          ts.max_height = ts.max_height == null ? null : (int) (Screen.RESIZE_FACTOR * ts.max_height);
          ts.pos_x = ts.pos_x == null ? null : (int) (Screen.RESIZE_FACTOR * ts.pos_x);
          ts.pos_y = ts.pos_y == null ? null : (int) (Screen.RESIZE_FACTOR * ts.pos_y);

          // Cached by ID so that each slot can pick up its style further down.
          this.textStyles.put(ts.id, ts);
        }

        // === Get Slot for Template ===
        String whereQuery = "PAGETEMPLATEID=?";
        String[] params = {template.id.toString()};
        // Ascending ORDERING fixes each slot's index in slots and in both position maps.
        Iterator<Slot> slots = SugarRecord.findAsIterator(Slot.class, whereQuery, params, null, "ORDERING ASC", null);
        int position = 0;
        while (slots.hasNext()) {
          Slot slot = slots.next();
          // === Resize Slot === //
          slot.slot_width = (int) (Screen.RESIZE_FACTOR * slot.slot_width);
          slot.slot_height = (int) (Screen.RESIZE_FACTOR * slot.slot_height);
          slot.frame_width = (int) (Screen.RESIZE_FACTOR * slot.frame_width);
          slot.frame_height = (int) (Screen.RESIZE_FACTOR * slot.frame_height);
          slot.slot_x = (int) (Screen.RESIZE_FACTOR * slot.slot_x);
          slot.slot_y = (int) (Screen.RESIZE_FACTOR * slot.slot_y);

          // Spacing is scaled only when positive, so zero or negative spacing is kept as stored.
          if (slot.grid_horizontal_spacing > 0) {
            slot.grid_horizontal_spacing = (int) (Screen.RESIZE_FACTOR * slot.grid_horizontal_spacing);
          }
          if (slot.grid_vertical_spacing > 0) {
            slot.grid_vertical_spacing = (int) (Screen.RESIZE_FACTOR * slot.grid_vertical_spacing);
          }

          // A style_id of 0 or less means the slot has no style. An ID missing from textStyles
          // leaves style null.
          if (slot.style_id > 0) {
            // === assign TextStyle to slot ===
            slot.style = this.textStyles.get(slot.style_id);
          }
          this.slots.add(slot);
          this.slotsPosition.put(slot.id, position);
          // If two slots share a code, the later one in ORDERING overwrites the earlier one here.
          this.slotsPositionByCode.put(slot.slot_code, position);
          position++;
        }

        if (this.slots.size() > 0) {

          Long start_date = System.currentTimeMillis();
          // The query keeps contents whose active period overlaps the span from now to ten minutes
          // ahead, with 0 meaning unbounded. A content starting 5 minutes from now is included;
          // one starting 15 minutes from now is not.
          Long end_date = start_date + (10 * 60 * 1000);// 10 minutes
          Log.d(LOG_TAG, "Start: " + start_date + " End: " + end_date);
          Log.d(LOG_TAG, "Start: " + DateUtil.getIsoFormatted(start_date) + " End: " + DateUtil.getIsoFormatted(end_date));

          String query = "PAGEID = ? AND ( FMTID = ? )  AND ( (ENDDATE >= ? OR ENDDATE = 0) AND (STARTDATE <= ? OR STARTDATE = 0))  AND STATUS = 1";
          contentIndex = new LongSparseArray<LongSparseArray<Long>>();
          this.contents = new LongSparseArray<>();
          Iterator<Content> content = SugarRecord.findAsIterator(Content.class, query, new String[]{this.page.id.toString(), this.fmt.id.toString(), start_date.toString(), end_date.toString()}, null, "PRIORITY ASC", null);
          while (content.hasNext()) {
            Content c = content.next();
            c.setPage(this.page);
            // Both inner maps are created together, so contents and contentIndex always have the
            // same slot keys.
            if (this.contents.get(c.slot_id) == null) {
              this.contents.put(c.slot_id, new LongSparseArray<Content>());
              this.contentIndex.put(c.slot_id, new LongSparseArray<Long>());
            }
            // The key is the slot's current count, so keys run 0,1,2… in priority order. The third
            // content of a slot gets key 2, and contentIndex maps its ID to 2.
            Long new_position = (long) this.contents.get(c.slot_id).size();
            this.contents.get(c.slot_id).put(new_position, c);

            this.contentIndex.get(c.slot_id).put(c.id, new_position);
          }
        } else {
          Log.w(LOG_TAG, "Slot not available for template");
        }
      } else {
        Log.w(LOG_TAG, "Template not found");
      }
    } else {
      Log.w(LOG_TAG, "Page not found");
    }

    // check for video: only slots up to the first one with a video may play videos
    boolean scanVideoNotFound = true;
    // contents is read only while slots is non-empty, and that is the only case in which it was
    // created.
    if (this.slots != null) {
      for (Slot slot : this.slots) {
        if (scanVideoNotFound) {
          if (slotContentsHasVideo(this.contents.get(slot.id))) {
            scanVideoNotFound = false;
          }
        } else {
          slot.setCanNotPlayVideo();
        }
      }
    }


    // getting max duration
    if (hasManyAds) {
      LongSparseArray<Content> slotContents;
      durationMax = 0L;
      Long durationCurrentSlot;
      for (Slot slot : this.slots) {
        durationCurrentSlot = 0L;
        slotContents = this.contents.get(slot.id);
        if (slotContents != null) {

          switch (slot.slot_display_type) {
            case GRIDVIEW:
            case LIST:
              // only the first item counts
              durationCurrentSlot += slotContents.get(slotContents.keyAt(0)).getDisplayDuration();
              break;

            default:
              for (int i = 0; i < slotContents.size(); i++) {
                // get item at position i in the sparse array
                durationCurrentSlot += slotContents.get(slotContents.keyAt(i)).getDisplayDuration();
              }
          }

          if (durationCurrentSlot > durationMax) {
            durationMax = durationCurrentSlot;
          }
        }
      }
    }
  }


  /**
   * These setters replace data without rebuilding slotsPosition or slotsPositionByCode, so getSlot
   * keeps using the maps built in the constructor.
   */
  public void setPage(Page page) {
    this.page = page;
  }

  public void setTemplate(Template template) {
    this.template = template;
  }

  public void setSlots(List<Slot> slots) {
    this.slots = slots;
  }

  public void setContents(LongSparseArray<LongSparseArray<Content>> contents) {
    this.contents = contents;
  }

  public void setPlugin(SparseArray<PluginType> plugin) {
    this.plugins = plugin;
  }

  public Page getPage() {
    return page;
  }

  public Template getTemplate() {
    return template;
  }

  public List<Slot> getSlots() {
    return slots;
  }

  public LongSparseArray<LongSparseArray<Content>> getContents() {
    return contents;
  }

  public SparseArray<PluginType> getPlugin() {
    return plugins;
  }


  /**
   * Returns true at the first VIDEO content; a null or empty map gives false.
   */
  private boolean slotContentsHasVideo(LongSparseArray<Content> slotContents) {
    if (slotContents != null) {
      for (int i = 0; i < slotContents.size(); i++) {
        // get item at position i in the sparse array
        Content content = slotContents.get(slotContents.keyAt(i));
        if (content.content_type == Content.ContentType.VIDEO) {
          return true;
        }
      }
    }

    return false;
  }

  /**
   * Requires a page, a template and at least one slot loaded.
   */
  public boolean isValid() {
    return page != null && template != null && slots.size() > 0;
  }

  public boolean isInteractive() {
    return interactiveMode;
  }

  public boolean hasAdvertisement() {
    return hasAdvertisement;
  }

  /**
   * Returns 0 unless hasManyAds was true during construction.
   */
  public Long getSlotMaxDisplayTime() {

    return durationMax;
  }

  public boolean hasManyAds() {
    return hasManyAds;
  }

  public boolean isAlwaysShowScrollText() {
    Long templateId = getTemplate().id;
    // True for template IDs 24 through 28, inclusive at both ends.
    return templateId >= 24 && templateId <= 28;
  }

  /**
   * This overload ignores the page data and asks the layout instead; a null layout gives false.
   */
  public boolean isAlwaysShowScrollText(PageLayout rlContentView) {
    boolean hasScrollText = false;
    if (rlContentView instanceof PageLayout) {
      hasScrollText = rlContentView.hasScrollText();
    }
    return hasScrollText;
  }

  public LongSparseArray<LongSparseArray<Long>> getContentIndex() {
    return contentIndex;
  }

  public void setPageLayout(PageLayout pageLayout) {
    this.pageLayout = pageLayout;
  }

  public PageLayout getPageLayout() {
    return pageLayout;
  }

  /**
   * The ID must belong to a slot loaded in the constructor, because the Integer index is unboxed.
   */
  public Slot getSlot(Long slot_id) {
    return slots.get(slotsPosition.get(slot_id));
  }

  /**
   * If several slots share the code, this returns the one with the highest ORDERING.
   */
  public Slot getSlot(String slot_code) {
    return slots.get(slotsPositionByCode.get(slot_code));
  }
}
