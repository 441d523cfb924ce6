/*
 * Shows an RSS feed inside a scrolling slot. The constructor builds the single vertical list that
 * the scroll view holds, then calls load(). load() requests the feed without waiting for it and
 * returns. When the answer arrives, parse() turns the bytes into items and showItems() rebuilds
 * the list from them. The slot supplies the text style for every line. The content supplies the
 * feed address.
 */
package com.lorrirex.fmt.view.slot;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Html;
import android.util.Log;
import android.util.Xml;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lorrirex.fmt.data.orm.Content;
import com.lorrirex.fmt.data.orm.Slot;
import com.lorrirex.fmt.view.SlotHolderLayout;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import cz.msebera.android.httpclient.Header;

/**
 * Slot view for an RSS content: the feed at the content's url (content_text, as for web
 * contents) is fetched and its items are listed, each as a bold title over its description.
 */
public class Rss extends ScrollView {

    private static final String LOG_TAG = "Rss";

    private final Slot slot;
    private final Content content;
    private final LinearLayout llItems;
    /**
     * Each load() call sends a new request and does not cancel one still running. Because
     * showItems() clears the list first, the answer that arrives last decides what is shown.
     */
    private final AsyncHttpClient client = new AsyncHttpClient();

    /**
     * One feed item; the description may hold HTML.
     */
    public static class Item {
        public String title;
        public String description;
    }

    public Rss(Context context, Slot slot, SlotHolderLayout slotHolder, Content content) {
        super(context);
        this.slot = slot;
        this.content = content;

        setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        llItems = new LinearLayout(context);
        llItems.setOrientation(LinearLayout.VERTICAL);
        // A ScrollView takes only one direct child, so every line goes into llItems. Its
        // WRAP_CONTENT height lets the list grow taller than the view, which is what makes it
        // scroll.
        addView(llItems, new ScrollView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // Called last, because the response handler writes into llItems, which must already exist.
        load();
    }

    /**
     * Fetches the feed; a failed fetch keeps the items already shown.
     */
    public void load() {
        Log.i(LOG_TAG, "Loading feed " + content.content_text);
        // content_text is used directly as the request URL. The items appear only after the answer
        // arrives, not when the constructor returns.
        client.get(content.content_text, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    // A parse error is caught here before showItems() runs, so a malformed feed
                    // only logs and the old items stay on screen.
                    showItems(parse(responseBody));
                } catch (XmlPullParserException | IOException e) {
                    Log.e(LOG_TAG, "Feed not readable " + content.content_text, e);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                Log.e(LOG_TAG, "Feed not loaded " + content.content_text + " status " + statusCode, error);
            }
        });
    }

    /**
     * Reads the title and description of every item element. The parser takes the encoding from
     * the XML declaration.
     */
    public static List<Item> parse(byte[] feed) throws XmlPullParserException, IOException {
        List<Item> items = new ArrayList<>();
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new ByteArrayInputStream(feed), null);

        // item is null outside an item element, so title and description elements at channel level
        // are ignored. For example,
        // <channel><title>News</title><item><title>A</title></item></channel> gives one Item
        // titled "A".
        Item item = null;
        int event = parser.getEventType();
        while (event != XmlPullParser.END_DOCUMENT) {
            // Prefixed elements such as media:title belong to feed extensions, not to the item.
            if (event == XmlPullParser.START_TAG && parser.getPrefix() == null) {
                String name = parser.getName();
                if ("item".equals(name)) {
                    item = new Item();
                } else if (item != null && "title".equals(name)) {
                    // nextText() leaves the parser on the closing title tag, so the next() below
                    // moves past it. A title holding child elements makes nextText() throw, which
                    // fails the whole parse.
                    item.title = parser.nextText().trim();
                } else if (item != null && "description".equals(name)) {
                    item.description = parser.nextText().trim();
                }
            } else if (event == XmlPullParser.END_TAG && "item".equals(parser.getName()) && item != null) {
                // An item is kept only when its end tag is reached. One with neither title nor
                // description is still added but produces no lines.
                items.add(item);
                item = null;
            }
            event = parser.next();
        }
        return items;
    }

    @SuppressWarnings("deprecation")
    private void showItems(List<Item> items) {
        // Clearing first makes a reload replace the list rather than append to it.
        llItems.removeAllViews();
        for (Item item : items) {
            if (item.title != null) {
                TextView tvTitle = newTextView();
                tvTitle.setTypeface(tvTitle.getTypeface(), Typeface.BOLD);
                // fromHtml decodes entities and drops tags, so "A &amp; B" shows as "A & B".
                tvTitle.setText(Html.fromHtml(item.title).toString());
                llItems.addView(tvTitle);
            }
            if (item.description != null) {
                TextView tvDescription = newTextView();
                // trim() removes the trailing line breaks that block tags such as <p> leave after
                // fromHtml.
                tvDescription.setText(Html.fromHtml(item.description).toString().trim());
                // No top padding, so the description sits right under its title, which itself has
                // none below. The 20 below separates it from the next item's title.
                tvDescription.setPadding(10, 0, 10, 20);
                llItems.addView(tvDescription);
            }
        }
        // Returns to the top so a reload does not leave the view scrolled part way down.
        scrollTo(0, 0);
    }

    /**
     * A line in the slot's text colour and size, or light text at 14sp without a style.
     */
    private TextView newTextView() {
        TextView tv = new TextView(getContext());
        tv.setPadding(10, 10, 10, 0);
        if (slot.style != null && slot.style.text_color != null) {
            tv.setTextColor(slot.style.text_color.intValue());
        } else {
            tv.setTextColor(Color.WHITE);
        }
        if (slot.style != null && slot.style.text_size != null) {
            // setTextSize(float) takes scaled pixels (sp), so the style's size is read as sp.
            tv.setTextSize(slot.style.text_size.intValue());
        } else {
            tv.setTextSize(14f);
        }
        return tv;
    }
}
