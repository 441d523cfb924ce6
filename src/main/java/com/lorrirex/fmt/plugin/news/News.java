/*
 * One headline from the news feed; Jackson fills its title field.
 */
package com.lorrirex.fmt.plugin.news;

public class News {
    public String title;

}
