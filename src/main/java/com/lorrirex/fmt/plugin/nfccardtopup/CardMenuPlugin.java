/*
 * A page layout that shows a card holder's name and balance and sends button taps to the top-up
 * flow or back home. onLoad creates one text view for each of the CARD_HOLDER_NAME and
 * CARD_BALANCE slots. onResume fills both views from the member info passed in through
 * setMemberInfo. onPause drops that info, so it has to be set again before the next resume. A
 * TOPUP_BTN tap builds the top-up value page and passes the member info on to it.
 */
package com.lorrirex.fmt.plugin.nfccardtopup;

import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import com.lorrirex.fmt.activity.ScreenPage;
import com.lorrirex.fmt.data.PageInfo;
import com.lorrirex.fmt.data.orm.Content;
import com.lorrirex.fmt.data.orm.Page;
import com.lorrirex.fmt.data.orm.Slot;
import com.lorrirex.fmt.data.orm.Template;
import com.lorrirex.fmt.plugin.PluginInterface;
import com.lorrirex.fmt.plugin.nfccardtopup.apiresponse.MemberInfo;
import com.lorrirex.fmt.view.DynamicTextView;
import com.lorrirex.fmt.view.PageLayout;
import com.lorrirex.fmt.view.SlotHolderLayout;
import com.orm.SugarRecord;

import java.text.DecimalFormat;
import java.util.List;

public class CardMenuPlugin extends PageLayout implements PluginInterface{
    public static final String TEMPLATE_NAME = "NFC_CARD_MENU";
    /**
     * Set by setMemberInfo, read on resume and passed on to the top-up page; onPause sets it back
     * to null.
     */
    private MemberInfo memberInfo;
    private DynamicTextView tvMemberName;
    private DynamicTextView tvCardBalance;

    public CardMenuPlugin(ScreenPage screenPage, PageInfo pi){
        super(screenPage,pi);
    }

    public void setMemberInfo(MemberInfo memberInfo){
        this.memberInfo = memberInfo;
    }

    @Override
    protected void onResume(){
        super.onResume();

        // With no member info, both views keep whatever text they already hold.
        if(memberInfo != null) {
            tvMemberName.setText(memberInfo.member_name);

            // amount arrives as a string, so a non-numeric value makes parseDouble throw here.
            // With "150000" the balance view shows "IDR 150,000.00" (the grouping sign follows the
            // default locale). Because the pattern has no leading zero, 0.5 formats as ".50".
            double balance = Double.parseDouble(memberInfo.amount);
            DecimalFormat formatter = new DecimalFormat("###,###,###,###.00");
            tvCardBalance.setText("IDR "+formatter.format(balance));
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        memberInfo = null;
    }

    @Override
    public void onLoad() {
        // onLoad must run before onResume, which writes to the two views created here.
        Slot slotName = pageInfo.getSlot("CARD_HOLDER_NAME");
        Slot slotBalance = pageInfo.getSlot("CARD_BALANCE");

        SlotHolderLayout slhName = getSlotHolderById(slotName.id);
        tvMemberName = new DynamicTextView(getContext(),slotName);
        // Each view gets the slot's stored width and height, truncated to int.
        RelativeLayout.LayoutParams nameLp = new RelativeLayout.LayoutParams(slotName.slot_width.intValue(),slotName.slot_height.intValue());
        tvMemberName.setLayoutParams(nameLp);
        slhName.addView(tvMemberName);

        SlotHolderLayout slhBalance = getSlotHolderById(slotBalance.id);
        tvCardBalance = new DynamicTextView(getContext(),slotBalance);
        RelativeLayout.LayoutParams balanceLp = new RelativeLayout.LayoutParams(slotBalance.slot_width.intValue(),slotBalance.slot_height.intValue());
        tvCardBalance.setLayoutParams(balanceLp);
        slhBalance.addView(tvCardBalance);


    }

    @Override
    public void onLoadFinished() {

    }

    @Override
    public void onClickContent(Content content) {
        switch (content.slot_code){
            case "TOPUP_BTN":
                // get(0) throws when no template is named NFC_TOPUP_MENU or that template has no
                // page; only the first match of each query is used.
                List<Template> templates = SugarRecord.find(Template.class, "PAGENAME=?", "NFC_TOPUP_MENU");
                List<Page> pages = SugarRecord.find(Page.class, "PAGETEMPLATEID=?", templates.get(0).id.toString());

                PageInfo pi = new PageInfo(getActivity(), pages.get(0).id);
                SelectTopUpValuePlugin pageLayout = new SelectTopUpValuePlugin(getActivity(), pi);

                // The page's slots are filled and its onLoad runs, and the member info is handed
                // over, before the page is shown.
                pageLayout.assignSlotContents();
                pageLayout.onLoad();
                pageLayout.setMemberInfo(memberInfo);

                ((SlotHolderLayout) getParent()).showPageLayout(pageLayout);
                break;

            case "EXIT_BTN":
                ((SlotHolderLayout) getParent()).showHomePage();
                break;

            default:
                break;
        }

        // Logs every tapped slot code, including codes that no case handles.
        Log.i("Clicked", content.slot_code);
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
}
