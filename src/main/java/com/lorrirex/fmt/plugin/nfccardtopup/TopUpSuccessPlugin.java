/*
 * Shows the outcome of a top-up: the member's name and an amount formatted with thousands
 * separators. An exit button switches to a fixed page. onSlotAdded creates the two text views for
 * their slot codes, and onLoad writes into them. Both slots must therefore be added before onLoad
 * runs.
 */
package com.lorrirex.fmt.plugin.nfccardtopup;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorrirex.fmt.activity.ScreenPage;
import com.lorrirex.fmt.data.PageInfo;
import com.lorrirex.fmt.data.orm.Content;
import com.lorrirex.fmt.data.orm.Page;
import com.lorrirex.fmt.data.orm.Slot;
import com.lorrirex.fmt.plugin.PluginInterface;
import com.lorrirex.fmt.plugin.nfccardtopup.apiresponse.TopUpResult;
import com.lorrirex.fmt.view.DynamicTextView;
import com.lorrirex.fmt.view.PageLayout;
import com.lorrirex.fmt.view.SlotHolderLayout;
import com.orm.SugarRecord;

import java.text.DecimalFormat;

public class TopUpSuccessPlugin extends PageLayout implements PluginInterface {

    public final static String TEMPLATE_NAME = "NFC_FINISH";

    /**
     * Fixed at construction; onLoad reads member_name and amount from it.
     */
    private final TopUpResult result;

    /**
     * These stay null until onSlotAdded sees the matching slot code, and onLoad needs both.
     */
    private TextView tvName;
    private TextView tvBalance;

    public TopUpSuccessPlugin(ScreenPage screenPage, PageInfo pi, TopUpResult result) {
        super(screenPage, pi);
        this.result = result;
    }

    @Override
    public void onLoad() {
        tvName.setText(result.member_name);
        // parseDouble throws NumberFormatException when amount is not numeric.
        double balance = Double.parseDouble(result.amount);
        // The grouping size is 3 and there are always two decimals, so 1250000 becomes
        // "1,250,000.00". With no required integer digit, 0 prints as ".00" and 0.5 as ".50".
        DecimalFormat formatter = new DecimalFormat("###,###,###,###.00");
        tvBalance.setText("IDR " + formatter.format(balance));
    }

    @Override
    public void onLoadFinished() {

    }

    @Override
    public void onClickContent(Content content) {
        if(content.slot_code.equals("FINISH_EXIT_BTN")) {
            // The exit page is loaded by its fixed id of 70, not by template name. findById
            // returns null when that row is missing, and page.id then throws.
            Page page = SugarRecord.findById(Page.class, 70);
            PageInfo pi = new PageInfo(getActivity(), page.id);
            // A plain PageLayout is shown, and onLoad is not called on it, unlike the plugin pages
            // opened elsewhere in this flow.
            PageLayout pageLayout = new PageLayout(getActivity(), pi);
            pageLayout.assignSlotContents();
            ((SlotHolderLayout)getParent()).showPageLayout(pageLayout);
        }
    }

    @Override
    public void onSlotAdded(SlotHolderLayout rlSlot, Slot slot) {
        if(slot.slot_code.equals("FINISH_CARD_HOLDER_NAME")) {
            tvName = new DynamicTextView(getContext(), slot);

            RelativeLayout.LayoutParams lpTvName = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            tvName.setLayoutParams(lpTvName);
            rlSlot.addView(tvName);
        } else if(slot.slot_code.equals("FINISH_TOTAL_BALANCE")) {
            tvBalance = new DynamicTextView(getContext(), slot);
            rlSlot.addView(tvBalance);
            // Both views use wrap_content. The balance view is added to the slot before its
            // parameters are set, while the name view gets them first.
            RelativeLayout.LayoutParams lpTvBalance = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            tvBalance.setLayoutParams(lpTvBalance);
        }
    }

    @Override
    public void onViewAdded(Content content, View viewContainer) {

    }

    @Override
    public void onPageSelected(Slot slot, View currentView, int currentPosition) {

    }


}
