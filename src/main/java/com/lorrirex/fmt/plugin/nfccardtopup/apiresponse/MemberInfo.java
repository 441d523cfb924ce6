/*
 * Holds one member-status reply as public snake_case fields and builds the request URL for a card,
 * with amount and member_status_id kept as strings.
 */
package com.lorrirex.fmt.plugin.nfccardtopup.apiresponse;

public class MemberInfo {
    public String amount;
    public String member_email;
    public int member_id;
    public String member_name;
    public String member_phone_number;
    public String member_status;
    public String member_status_id;
    public int nfc_card_id;
    public int nfc_card_status_id;
    public String nfc_card_status_name;
    public String nfc_no;

    /**
     * The card number is appended as given to the fixed staging status path, with no encoding.
     */
    public static String getUrl(String cardNumber) {
        return "https://api.example/staging/nfc_cms_staging/api/members/status/" + cardNumber;
    }
}
