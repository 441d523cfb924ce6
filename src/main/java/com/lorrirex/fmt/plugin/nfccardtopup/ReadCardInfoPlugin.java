/*
 * Polls an NFC reader while this page is showing and takes each detected card through power-on,
 * protocol setup and an identifier request, then looks the card up over HTTP and opens the
 * member's card menu. onResume gets the reader from the application object off the UI thread, and
 * scanning starts once the reader reports it is ready. The reader then calls back in a chain:
 * onCardPowered sets the protocol, onProtocolDone sends the "FF CA 00 00 00" command, and
 * onTransmitUpdated passes the ID to onCardDetected. nfcReader, selectedSlot and the Handler are
 * shared by every step, and onPause drops any pending poll.
 */
package com.lorrirex.fmt.plugin.nfccardtopup;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.view.View;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.lorrirex.fmt.FMTapp;
import com.lorrirex.fmt.activity.ScreenPage;
import com.lorrirex.fmt.data.PageInfo;
import com.lorrirex.fmt.data.orm.Content;
import com.lorrirex.fmt.data.orm.Page;
import com.lorrirex.fmt.data.orm.Slot;
import com.lorrirex.fmt.data.orm.Template;
import com.lorrirex.fmt.plugin.PluginInterface;
import com.lorrirex.fmt.plugin.nfccardtopup.apiresponse.MemberInfo;
import com.lorrirex.fmt.util.NetIO;
import com.lorrirex.fmt.view.PageLayout;
import com.lorrirex.fmt.view.SlotHolderLayout;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;
import com.orm.SugarRecord;

import cz.msebera.android.httpclient.Header;

import java.io.IOException;

public class ReadCardInfoPlugin extends PageLayout implements PluginInterface, NfcInterface {

    private static final String LOG = "ReadCardInfoPlugin";
    public static final String TEMPLATE_NAME = "NFC_TOUCH";

    /**
     * Stays null until onResume's background lookup finishes; every reader step after that reads
     * it.
     */
    private NfcReader nfcReader;

    public final int  TEMPLATE_NFC_TOUCH= 62;
    public final int TEMPLATE_NFC_CARD_MENU = 63;
    public final int TEMPLATE_NFC_TOPUP_MENU = 64;
    public final int TEMPLATE_NFC_MAIN = 65;

    /**
     * Holds the most recent error dialog; each new error or offline dialog replaces it.
     */
    private AlertDialog dialog;

    /**
     * Reader slot used for polling, power, protocol and transmit. Nothing in this class changes it
     * from 0.
     */
    private int selectedSlot = 0;
    /**
     * A no-argument Handler binds to the Looper of the thread that builds this page, so every
     * delayed poll runs on that thread.
     */
    private final Handler handler = new Handler();

    public ReadCardInfoPlugin(ScreenPage screenPage, PageInfo pi) {
        super(screenPage, pi);
    }

    @Override
    public void onLoad() {

    }

    @Override
    protected void onResume() {
        super.onResume();

        // The reader is fetched on THREAD_POOL_EXECUTOR, so it runs in parallel instead of
        // queueing behind other AsyncTasks. onPostExecute then stores it and may start scanning on
        // the UI thread.
        new AsyncTask<NfcInterface, Void, NfcReader>() {

            @Override
            protected NfcReader doInBackground(NfcInterface... params) {

                // params[0] is this plugin, handed to the reader as the receiver of its callbacks.
                return ((FMTapp)params[0].getActivity().getApplication()).getNfcReader(params[0]);
            }

            @Override
            protected void onPostExecute(NfcReader nfcReader) {
                super.onPostExecute(nfcReader);

                ReadCardInfoPlugin.this.nfcReader = nfcReader;

                // When the reader is not ready yet, scanning waits for a later onReadyToScan call.
                if (nfcReader.isReadyToScan) {
                    onReadyToScan();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this);
    }

    @Override
    public void onLoadFinished() {

    }

    @Override
    public void onClickContent(Content content) {
    }

    @Override
    public void onViewAdded(Content content, View viewContainer) {
        if(content.slot_code.equals("TOUCH_BG")) {
        }
    }

    @Override
    public void onSlotAdded(SlotHolderLayout rlSlot, Slot slot) {

    }

    @Override
    public void onReadyToScan() {
        // The first state check still comes 500 ms from now, because run only posts a delayed
        // task.
        scanForCard.run();
    }

    @Override
    public void onCardPowered(NfcReader.PowerResult result) {
        Log.i(LOG, "ATR: " + nfcReader.getStringFromBuffer(result.atr));
        // Only a non-null ATR moves on to protocol setup. Otherwise the chain ends here, and
        // nothing in this class polls again until the next onReadyToScan or onResume.
        if(result.atr != null) {
            nfcReader.setProtocol(selectedSlot, false, true);
        }
    }

    @Override
    public void onProtocolDone(NfcReader.SetProtocolResult result) {
        // The expected state works out to 6 (1 << 2 is 4, plus 2). This check reads slot 0
        // directly rather than selectedSlot, and any other state only logs.
        if(nfcReader.getState(0) == (1 << 2) + 0x02) {
            // FF CA 00 00 00 is the PC/SC Get Data command that asks the card for its identifier;
            // the reply comes back through onTransmitUpdated.
            nfcReader.transmitApdu(selectedSlot, "FF CA 00 00 00");
        } else {
            Log.e(LOG, "Card reader state NOT SPECIFIC");
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Removes the pending poll; onResume starts scanning again.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onTransmitUpdated(byte[] command, byte[] response, int responseLength) {
        String cardId = nfcReader.getStringFromBuffer(response, responseLength);

        Log.i(LOG, "Got Card ID: " + cardId);

        // Only a reply to the identifier command leads to a lookup. trim lets the formatted
        // command text carry surrounding whitespace and still match.
        if(nfcReader.getStringFromBuffer(command).trim().equals("FF CA 00 00 00")) {
            onCardDetected(cardId);
        }
    }

    @Override
    public void onTransmitUpdated(NfcReader.TransmitProgress progress) {

        // Keeps only the first 16 characters of the formatted response as the card ID. A shorter
        // response is kept whole.
        String response = nfcReader.getStringFromBuffer(progress.response);
        String cardId = response.substring(0, Math.min(16, response.length()));

        Log.i(LOG, "Got Card ID: " + cardId);

        if(nfcReader.getStringFromBuffer(progress.command).trim().equals("FF CA 00 00 00")) {
            onCardDetected(cardId);
        }
    }

    /**
     * Each run posts one check 500 ms later. State 0x01 (no card) calls run again, so polling
     * repeats every 500 ms. State 0x02 asks the reader to power the card, and the result arrives
     * in onCardPowered. Any other state ends the loop.
     */
    private Runnable scanForCard = new Runnable() {

        @Override
        public void run() {

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Thread t = new Thread(new Runnable() {
                        @Override
                        public void run() {

                            if(nfcReader.getState(selectedSlot) == 0x01) {
                                // not present
                                scanForCard.run();
                            } else if(nfcReader.getState(selectedSlot) == 0x02) {
                                // present but not powered
                                nfcReader.power(selectedSlot, 0x01); // power on / run atr
                            }
                        }
                    });

                    // Calling run instead of start runs the check synchronously on the Handler's
                    // thread, so no new thread is started.
                    t.run();
                }
            }, 500);
        }
    };

    /**
     * Looks up the member for a card ID and chooses the next screen. A reply with nfc_no opens the
     * card menu, a reply without it shows an "unrecognized card" dialog, and a failed request or
     * an unreadable body shows an error dialog. No request is sent while the device is offline.
     */
    public void onCardDetected(String cardId) {
        AsyncHttpClient client = new AsyncHttpClient();

        // setTimeout comes first, so the two setters after it decide the final values: a 10 s
        // connect timeout and a 30 s response timeout.
        client.setTimeout(10000);
        client.setResponseTimeout(30000);
        client.setConnectTimeout(10000);

        String memberInfoUrl = MemberInfo.getUrl(cardId);

        Log.i("LOG", memberInfoUrl);

        if(NetIO.isOnline(getActivity())) {
            client.get(memberInfoUrl, null, new TextHttpResponseHandler() {
                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable
                        throwable) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                    // A status of 0 means no HTTP reply arrived, so it is reported as a connection
                    // error instead of a server code.
                    if (statusCode == 0) {
                        builder.setMessage("Network Connection Error");
                        Log.e(LOG, "Network Connection error");
                    } else {
                        builder.setMessage("Server Error [" + statusCode + "]");
                        Log.e(LOG, String.valueOf(responseString));
                    }

                    builder.setNeutralButton("Retry", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {

                        }
                    });

                    dialog = builder.create();
                    dialog.show();
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, String responseString) {
                    ObjectMapper mapper = FMTapp.getJsonMapper();

                    try {
                        MemberInfo memberInfo = mapper.readValue(responseString, MemberInfo.class);

                        // A parsed reply with no nfc_no is treated as an unknown card.
                        if (memberInfo.nfc_no != null) {
                            // find returns a list, and get(0) throws IndexOutOfBoundsException
                            // unless a template named NFC_CARD_MENU and a page using it exist.
                            Template template = SugarRecord.find(Template.class, "PAGENAME=?", "NFC_CARD_MENU").get(0);
                            Page page = SugarRecord.find(Page.class, "PAGETEMPLATEID=?", template.id.toString()).get(0);

                            CardMenuPlugin pageLayout;

                            // The menu page is built and registered once. Later detections reuse
                            // the registered instance and overwrite its member info.
                            if (getActivity().getPageLayout(page.plugin_id) == null) {
                                PageInfo pi = new PageInfo(getActivity(), page.id);
                                pageLayout = new CardMenuPlugin(getActivity(), pi);
                                getActivity().addSubPage(pageLayout);
                            } else {
                                pageLayout = (CardMenuPlugin) getActivity().getPageLayout(page.plugin_id);
                            }

                            // The member info is set before the slots are filled and before onLoad
                            // runs, so both steps see the current member.
                            pageLayout.setMemberInfo(memberInfo);
                            pageLayout.assignSlotContents();
                            pageLayout.onLoad();
                            ((SlotHolderLayout) getParent()).showPageLayout(pageLayout);
                        } else {
                            // no such member card
                            AlertDialog.Builder builder = new AlertDialog.Builder(ReadCardInfoPlugin.this.getActivity());
                            builder.setTitle("Unrecognized Member Card");
                            builder.setMessage("Please use a real card.");
                            builder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    ((SlotHolderLayout) getParent()).showHomePage();
                                }
                            });
                            builder.show();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        // A body Jackson cannot parse goes to onFailure with the real HTTP status,
                        // so a bad body under status 200 shows "Server Error [200]".
                        onFailure(statusCode, headers, responseString, e);
                    }
                }
            });
        } else {
            // Offline: no request is made, and the dialog has no buttons.
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage("Internet is Not Ready");
            Log.e(LOG, "Please enable internet connection for this device.");
            dialog = builder.create();
            dialog.show();
        }

    }

    @Override
    public void onReaderClosed() {
    }

    @Override
    public void onPageSelected(Slot slot, View currentView, int currentPosition) {

    }
}
