/*
 * Holds one withdrawal request from the history reply as eight strings, taken as the text of the
 * server's values, for WithdrawHistoryAdapter to display. It has only a constructor and getters,
 * so its values are fixed once it is built.
 */
package com.ixlazo.android;

public class WithdrawHistoryObj {
    
    private String item_id;
    private String item_payment_system_id;
    private String item_payment_system_title;
    private String item_amount;
    private String item_purse;
    private String item_status;
    private String item_status_title;
    private String item_created_time_text;
    
    /**
     * The parameters follow the order of the keys read in WithdrawHistoryActivity, with amount
     * before purse. status and payment_system_id must hold integer text for the adapter to parse
     * them.
     */
    public WithdrawHistoryObj(String id, String payment_system_id, String payment_system_title, String amount, String purse, String status, String status_title, String created_time_text) {
        item_id = id;
        item_payment_system_id = payment_system_id;
        item_payment_system_title = payment_system_title;
        item_amount = amount;
        item_purse = purse;
        item_status = status;
        item_status_title = status_title;
        item_created_time_text = created_time_text;
    }
    
    public String getItemId() {
        return item_id;
    }
    
    public String getItemPaymentSystemId() {
        return item_payment_system_id;
    }
    
    public String getItemPaymentSystemTitle() {
        return item_payment_system_title;
    }
    
    public String getItemAmount() {
        return item_amount;
    }
    
    public String getItemPurse() {
        return item_purse;
    }
    
    public String getItemStatus() {
        return item_status;
    }
    
    public String getItemStatusTitle() {
        return item_status_title;
    }
    
    public String getItemCreatedTimeText() {
        return item_created_time_text;
    }
}
