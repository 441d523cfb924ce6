/*
 * Holds one top-up reply, the member-status fields plus status_update_card, with member_status_id
 * as an int here, and builds the top-up URL from a card number and amount.
 */
package com.lorrirex.fmt.plugin.nfccardtopup.apiresponse;

public class TopUpResult {
    public String amount;
    public String member_email;
    public int member_id;
    public String member_name;
    public String member_phone_number;
    public String member_status;
    public int member_status_id;
    public int nfc_card_id;
    public int nfc_card_status_id;
    public String nfc_card_status_name;
    public String nfc_no;
    public String status_update_card;

    /**
     * Card number and amount become two path segments, appended as given.
     */
    public static String getUrl(String cardNumber, String amount) {
        return "https://api.example/staging/nfc_cms_staging/api/topup/topup/" + cardNumber + "/" + amount;
    }
}
