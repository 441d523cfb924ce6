/*
 * Runs the cash-insertion step of the card top-up against a bank-note device. On resume it fetches
 * the device handle from the app on a background thread. It then sets up the device and prepares a
 * deposit on the main thread, and starts a polling loop on the shared handler. Each poll reads the
 * cash info once. It then asks the user to confirm a note that matches the expected amount, or
 * calls CashOutFrom("1") and prepares the device again, or simply polls again. Confirming sends
 * the amount to the top-up URL for the member's card, and a SUCCESS reply opens the finish page.
 * onPause stops the loop by clearing isRunning and removing queued polls, and it also cancels the
 * prepared deposit.
 */
package com.lorrirex.fmt.plugin.nfccardtopup;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.dalmevan.ba08.ba08api;
import com.lorrirex.fmt.FMTapp;
import com.lorrirex.fmt.activity.ScreenPage;
import com.lorrirex.fmt.data.PageInfo;
import com.lorrirex.fmt.data.orm.Content;
import com.lorrirex.fmt.data.orm.Page;
import com.lorrirex.fmt.data.orm.Slot;
import com.lorrirex.fmt.data.orm.Template;
import com.lorrirex.fmt.plugin.PluginInterface;
import com.lorrirex.fmt.plugin.nfccardtopup.apiresponse.MemberInfo;
import com.lorrirex.fmt.plugin.nfccardtopup.apiresponse.TopUpResult;
import com.lorrirex.fmt.view.PageLayout;
import com.lorrirex.fmt.view.SlotHolderLayout;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;
import com.orm.SugarRecord;

import cz.msebera.android.httpclient.Header;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.List;

public class InsertCashPlugin extends PageLayout implements PluginInterface {
    private static final String LOG = "InsertCashPlugin";
    private static final String LOG_BA08 = "BA08API";
    public static final String TEMPLATE_NAME = "NFC_INSERT_CASH";
    /**
     * Fetched from the app on the first resume and kept across pauses; checkForBankNotes posts
     * nothing while it is null.
     */
    public ba08api CIM_BA08;

    /**
     * Holds only the top-up failure dialog, so that onPause can dismiss it.
     */
    private Dialog dialog;
    private MemberInfo memberInfo;
    /**
     * Compared as a decimal string with the denomination the device reports; it stays 0 unless
     * setExpectedTotalCashValue is called.
     */
    private Integer expectedTotalCashValue = 0;
    /**
     * Set on resume and cleared on pause, when the polls already posted are removed as well.
     */
    private boolean isRunning = true;
    /**
     * Every poll and every deposit re-arm is posted here, so onPause can remove them all with one
     * call.
     */
    private final Handler handler = new Handler();

    public InsertCashPlugin(ScreenPage screenPage, PageInfo pi){
        super(screenPage,pi);
    }

    /**
     * The device calls run in this order: communication parameters, Init(1), then PrepareDeposit.
     * Their result strings are only logged, never checked. The first poll is posted 5 s later and
     * then waits another 1 s, so the first read happens about 6 s after setup.
     */
    Runnable setupCashDeposit = new Runnable() {
        @Override
        public void run() {
            //To set the communication parameters
            String setCommParaRet;
            setCommParaRet = CIM_BA08.SetCommPara();
            Log.d(LOG_BA08, setCommParaRet);
            //To initialize the CIM device
            String InitRet;
            InitRet = CIM_BA08.Init(1);
            Log.d(LOG_BA08, InitRet);

            String prepareRet;
            prepareRet = CIM_BA08.PrepareDeposit();
            Log.d(LOG_BA08, prepareRet);

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    checkForBankNotes();
                }
            },5000);

        }
    };

    /**
     * Each call posts one read 1 s ahead, and every outcome that carries on calls this method
     * again, which forms the loop. isRunning is checked when a read is posted, not when it runs;
     * reads already queued are removed by onPause instead.
     */
    private void checkForBankNotes(){
        if(CIM_BA08 != null && isRunning) {
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {


                    final ba08api.GetCashInfoResult result = CIM_BA08.GetCashInfo();
                    Log.i(LOG_BA08, "GetCashInfo= " + result);

                    // no errors and cash number > 0 then finish and process total amount
                    if (result.DevReturn.iLogicCode == 0 && result.CashNumber > 0) {

                        Log.d(LOG_BA08, "Cash received");
                        resetSubPageIdle();

                        // Only the reported denomination is compared, as an exact string. With an
                        // expected value of 100000, "100000" opens the confirmation, while "50000"
                        // or "100000.00" takes the else branch. No further poll is posted from
                        // this branch, so the loop continues only through the buttons.
                        if (result.CIMCashInfo.lDenomination.equals(expectedTotalCashValue.toString())) {

                            AlertDialog.Builder b = new AlertDialog.Builder(getActivity());

                            DecimalFormat formatter = new DecimalFormat("###,###,###,###.00");
                            // For "100000" this shows "Received IDR 100,000.00".
                            b.setMessage("Received IDR " + formatter.format(Double.parseDouble(result.CIMCashInfo.lDenomination)));
                            b.setNeutralButton("Cancel Transaction", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Cancelling calls CashOutFrom("1") and goes home without
                                    // polling again.
                                    CIM_BA08.CashOutFrom("1");
                                    ((SlotHolderLayout) getParent()).showHomePage();
                                }
                            });
                            b.setPositiveButton("Proceed", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Proceeding calls CashInTo("2") and then starts the top-up
                                    // request for the same denomination string.
                                    CIM_BA08.CashInTo("2");
                                    onCashReceived(result.CIMCashInfo.lDenomination);
                                }
                            });

                            b.show();

                        } else {

                            // On a mismatch, the device is prepared again 5 s after CashOutFrom,
                            // and polling then resumes.
                            CIM_BA08.CashOutFrom("1");
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    CIM_BA08.PrepareDeposit();
                                    checkForBankNotes();
                                }
                            }, 5000);
                        }
                    }
                    // the error codes below are errors of CIM device
                    else if (result.DevReturn.iLogicCode >= 14440) {
                        Log.d(LOG_BA08, "error");

                        // These two codes take no step of their own; like any code from 14440
                        // upwards, they just lead to another read 1 s later.
                        if (result.DevReturn.iLogicCode == 14459) {
                        } else if (result.DevReturn.iLogicCode == 14454) {
                        }

                        checkForBankNotes();
                    }
                    // the error codes below are warning of CIM device
                    else {

                        Log.d(LOG_BA08, "warnings");

                        // Polling pauses while this dialog is up. OK calls CashOutFrom("1") and
                        // then prepares the deposit again 2 s later before polling.
                        if (result.DevReturn.iLogicCode == 14439) {
                            resetSubPageIdle();

                            AlertDialog.Builder b = new AlertDialog.Builder(getActivity());

                            b.setTitle("Bank Note Rejected");
                            b.setMessage("Please use other bank note or flip sides.");
                            b.setNeutralButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    CIM_BA08.CashOutFrom("1");
                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            CIM_BA08.PrepareDeposit();
                                            checkForBankNotes();
                                        }
                                    }, 2000);
                                }
                            });

                            b.show();

                        } else if (result.DevReturn.iLogicCode == 14414) {
                            checkForBankNotes();
                        } else if (result.DevReturn.iLogicCode == 14411) {
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    CIM_BA08.PrepareDeposit();
                                    checkForBankNotes();
                                }
                            }, 5000);
                        }
                        else {
                            checkForBankNotes();
                        }


                    }
                }
            }, 1000);
        }
    }

    @Override
    protected void onResume(){
        super.onResume();
        // Set before the task starts, so the first poll posted by setupCashDeposit is not skipped.
        isRunning = true;

        final FMTapp app = getActivity().getApp();

        // Only the device lookup runs off the main thread; the progress dialog stays up from
        // onPreExecute until setup has run in onPostExecute.
        new AsyncTask<Void,Void,Void>() {
            ProgressDialog p;
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                p = new ProgressDialog(getActivity());
                p.setIndeterminate(true);
                p.setMessage("Preparing cash deposit machine...");
                p.show();
            }

            @Override
            protected Void doInBackground(Void... params) {
                if(CIM_BA08 == null) {
                    CIM_BA08 = app.getBa08api();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                // Called directly on the main thread, so the device setup calls run there; only
                // the later polls go through the handler.
                setupCashDeposit.run();

                p.dismiss();
            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        if(new String() == null){
        }
    }

    /**
     * memberInfo must be set before this runs, because its card number goes into the URL together
     * with the amount string. Connecting has a 10 s limit and waiting for the response a 30 s
     * limit.
     */
    public void onCashReceived(String totalCashValue){
        AsyncHttpClient client = new AsyncHttpClient();
        client.setTimeout(10000);
        client.setResponseTimeout(30000);
        client.setConnectTimeout(10000);
        String topUpUrl = TopUpResult.getUrl(String.valueOf(memberInfo.nfc_no),totalCashValue);
        Log.d("LOG",topUpUrl);

        client.get(topUpUrl, null, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {

                AlertDialog.Builder b = new AlertDialog.Builder (getActivity());



                // A status of 0 means no HTTP response came back; any other code is shown, for
                // example "Server Error [500]".
                if(statusCode == 0){
                    b.setMessage("Network Error");
                    Log.e(LOG,"Network error");
                }
                else {
                    b.setMessage("Server Error ["+ statusCode +"]");
                    Log.e(LOG,String.valueOf(responseString));
                }


                b.setNeutralButton("Retry", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                dialog = b.create();
                dialog.show();

            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {

                ObjectMapper mapper = FMTapp.getJsonMapper();
                try {
                    final TopUpResult result = mapper.readValue(responseString, TopUpResult.class);

                    // Only the exact status "SUCCESS" moves on; any other value leaves this page
                    // as it is.
                    if(result.status_update_card.equals("SUCCESS")){

                        // This is a new local handler, not the field, so onPause does not remove
                        // this post.
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {

                                // As with the other lookups, get(0) throws when no NFC_FINISH
                                // template or page exists.
                                List<Template> templates = SugarRecord.find(Template.class, "PAGENAME=?", "NFC_FINISH");
                                List<Page> pages = SugarRecord.find(Page.class, "PAGETEMPLATEID=?",templates.get(0).id.toString());

                                PageInfo pi = new PageInfo(getActivity(),pages.get(0).id);
                                TopUpSuccessPlugin pageLayout = new TopUpSuccessPlugin(getActivity(),pi,result);

                                pageLayout.assignSlotContents();
                                pageLayout.onLoad();


                                ((SlotHolderLayout)getParent()).showPageLayout(pageLayout);
                            }
                        },1);
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                    // A body that cannot be parsed is reported through onFailure with the success
                    // status code, so a 200 reply shows "Server Error [200]".
                    onFailure(statusCode, headers, responseString, e);
                }


            }
        });

    }

    @Override
    public void onLoad() {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

            }
        },3000);
    }

    @Override
    public void onPause(){
        super.onPause();
        // Stops polls from being scheduled again and removes those already posted; the device
        // deposit is cancelled as well.
        isRunning = false;
        handler.removeCallbacksAndMessages(null);
        if(dialog != null && dialog.isShowing()){
            dialog.dismiss();
        }

        if(CIM_BA08 != null){
            // Called on every pause once the handle exists, whatever state the deposit is in.
            CIM_BA08.CancelPrepare();
        }
    }

    @Override
    public void onLoadFinished() {

    }

    @Override
    public void onClickContent(Content content) {

    }

    @Override
    public void onViewAdded(Content content, View viewContainer) {
        // For INSERT_CASH_CONTENT, a Cancel button is placed at the bottom right of the container.
        // This needs the container to be a RelativeLayout, since it is cast to one.
        switch(content.slot_code){
            case "INSERT_CASH_CONTENT":
                Button btnCancel = new Button(getActivity());
                btnCancel.setText("Cancel");
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
                lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,1);
                lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM,1);
                btnCancel.setLayoutParams(lp);
                ((RelativeLayout)viewContainer).addView(btnCancel);

                btnCancel.setOnClickListener(new View.OnClickListener(){

                    @Override
                    public void onClick(View v) {
                        ((SlotHolderLayout)getParent()).showHomePage();
                    }
                });
                break;
        }
    }

    @Override
    public void onSlotAdded(SlotHolderLayout rlSlot, Slot slot) {

    }

    public void setMemberInfo(MemberInfo memberInfo){
        this.memberInfo = memberInfo;
    }

    /**
     * The int is boxed into the Integer field, whose string form is what checkForBankNotes
     * compares.
     */
    public void setExpectedTotalCashValue(int expectedTotalCashValue){
        this.expectedTotalCashValue = expectedTotalCashValue;
    }

    @Override
    public void onPageSelected(Slot slot, View currentView, int currentPosition) {

    }
}
