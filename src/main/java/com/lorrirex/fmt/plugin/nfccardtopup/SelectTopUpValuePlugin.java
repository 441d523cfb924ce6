/*
 * Lets a member pick one of three top-up amounts, and opens an insert-cash page for the chosen
 * amount. The member info must be given through setMemberInfo before a choice is made, because it
 * is handed on unchanged to the next page.
 */
package com.lorrirex.fmt.plugin.nfccardtopup;

import android.view.View;

import com.lorrirex.fmt.activity.ScreenPage;
import com.lorrirex.fmt.data.PageInfo;
import com.lorrirex.fmt.data.orm.Content;
import com.lorrirex.fmt.data.orm.Page;
import com.lorrirex.fmt.data.orm.Slot;
import com.lorrirex.fmt.data.orm.Template;
import com.lorrirex.fmt.plugin.PluginInterface;
import com.lorrirex.fmt.plugin.nfccardtopup.apiresponse.MemberInfo;
import com.lorrirex.fmt.view.PageLayout;
import com.lorrirex.fmt.view.SlotHolderLayout;
import com.orm.SugarRecord;

public class SelectTopUpValuePlugin extends PageLayout implements PluginInterface{

    public static final String TEMPLATE_NAME = "NFC_TOPUP_MENU";
    /**
     * Null until setMemberInfo is called; passed as-is to each insert-cash page.
     */
    private MemberInfo memberInfo;

    public SelectTopUpValuePlugin(ScreenPage screenPage, PageInfo pi) {
        super(screenPage, pi);
    }

    @Override
    public void onLoad() {

    }

    @Override
    public void onLoadFinished() {

    }

    @Override
    public void onClickContent(Content content) {
        // Only the three top-up slots respond; clicks on any other slot are ignored.
        switch(content.slot_code) {
            case "TOP_1":
            case "TOP_2":
            case "TOP_3":
                // Finds the page through its template's page name. get(0) throws when no such
                // template or page row exists.
                Template template = SugarRecord.find(Template.class, "PAGENAME=?", "NFC_INSERT_CASH").get(0);
                Page page = SugarRecord.find(Page.class, "PAGETEMPLATEID=?", template.id.toString()).get(0);

                PageInfo pi = new PageInfo(getActivity(), page.id);
                // A new insert-cash page is built on every click instead of reusing a registered
                // one.
                InsertCashPlugin pageLayout = new InsertCashPlugin(getActivity(), pi);
                pageLayout.setMemberInfo(memberInfo);
                // Maps the choice to an expected total: TOP_1 gives 20000, TOP_2 gives 50000,
                // TOP_3 gives 100000.
                switch(content.slot_code) {
                    case "TOP_1":
                        pageLayout.setExpectedTotalCashValue(20000);
                        break;
                    case "TOP_2":
                        pageLayout.setExpectedTotalCashValue(50000);
                        break;
                    case "TOP_3":
                        pageLayout.setExpectedTotalCashValue(100000);
                        break;
                }

                // Both setters run before the slots are filled and before onLoad, so the new page
                // starts with the member and the amount in place.
                pageLayout.assignSlotContents();
                pageLayout.onLoad();
                ((SlotHolderLayout)getParent()).showPageLayout(pageLayout);

                break;
        }
    }

    @Override
    public void onViewAdded(Content content, View viewContainer) {

    }

    @Override
    public void onSlotAdded(SlotHolderLayout rlSlot, Slot slot) {

    }

    @Override
    public void onPageSelected(Slot slot, View currentView, int currentPosition) {

    }

    public void setMemberInfo(MemberInfo memberInfo) {
        this.memberInfo = memberInfo;
    }
}
