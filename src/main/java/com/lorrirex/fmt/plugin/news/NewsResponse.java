/*
 * The feed's top-level JSON object; Jackson fills bernama_news with its headlines.
 */
package com.lorrirex.fmt.plugin.news;

import java.util.List;

public class NewsResponse {
    public List<News> bernama_news;

}
