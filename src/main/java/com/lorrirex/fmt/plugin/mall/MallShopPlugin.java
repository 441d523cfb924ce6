/*
 * Declares a shop-detail page as a PageLayout that answers every PluginInterface callback with no
 * action, so the page shows only the base layout's behavior.
 */
package com.lorrirex.fmt.plugin.mall;

import android.view.View;

import com.lorrirex.fmt.activity.ScreenPage;
import com.lorrirex.fmt.data.PageInfo;
import com.lorrirex.fmt.data.orm.Content;
import com.lorrirex.fmt.data.orm.Slot;
import com.lorrirex.fmt.plugin.PluginInterface;
import com.lorrirex.fmt.view.PageLayout;
import com.lorrirex.fmt.view.SlotHolderLayout;

public class MallShopPlugin extends PageLayout implements PluginInterface {
    public static final String TEMPLATE_REF = "SHOP_DETAIL";

    public MallShopPlugin(ScreenPage screenPage, PageInfo pi) {
        super(screenPage, pi);
    }

    /**
     * This hook and all the hooks below are empty: loading, content clicks, added content or slots
     * and page changes have no extra effect on this page.
     */
    @Override
    public void onLoad() {

    }

    @Override
    public void onLoadFinished() {

    }

    @Override
    public void onClickContent(Content content) {

    }

    @Override
    public void onContentAdded(Content content, View viewContainer) {

    }

    @Override
    public void onSlotAdded(SlotHolderLayout rlSlot, Slot slot) {

    }

    @Override
    public void onPageSelected(Slot slot, View currentView, int currentPosition) {

    }
}
