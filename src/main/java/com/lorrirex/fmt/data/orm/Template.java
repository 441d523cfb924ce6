/*
 * Persisted page-template row. Its page_name is turned into a layout resource name, which
 * getLayoutById resolves through the app's resources.
 */
package com.lorrirex.fmt.data.orm;

import android.content.Context;
import android.util.Log;

import com.orm.dsl.Table;

import java.util.Locale;

@Table(name = "TEMPLATE")
public class Template {
    public Long id;
    public String page_name;
    public String orientation;
    public Integer width;
    public Integer height;
    public boolean adv_status;
    public boolean is_sub_page;
    public boolean isDynamic;
    public String remark;
    public String updated;
    public String plugin_ref;



    /**
     * Resources.getIdentifier returns 0 when no layout resource has that name.
     */
    public static int getStringIdentifier(Context pContext, String pString) {
        return pContext.getResources().getIdentifier(pString, "layout",
                pContext.getPackageName());

    }

    /**
     * Lower-cases page_name in Locale.US and replaces spaces with underscores, so "Main Page"
     * becomes "main_page". page_name must be non-null.
     */
    public int getLayoutById(Context c) {
        Log.d("Template", this.page_name.toLowerCase(Locale.US).replace(" ", "_"));
        return Template.getStringIdentifier(c, this.page_name.toLowerCase(Locale.US).replace(" ", "_"));
    }


}
