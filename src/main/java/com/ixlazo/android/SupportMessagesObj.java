/*
 * Holds one support message as the five strings taken from a server reply; the constructor sets
 * them once and getters only read them back.
 */
package com.ixlazo.android;

public class SupportMessagesObj {
    private String item_user_id;
    private String item_name;
    private String item_message;
    private String item_date;
    /**
     * Stored as the string the server value produced, with no parsing.
     */
    private String item_verified;

    public SupportMessagesObj(String item_user_id, String item_name, String item_message, String item_date, String item_verified){
        this.item_user_id = item_user_id;
        this.item_name = item_name;
        this.item_message = item_message;
        this.item_date = item_date;
        this.item_verified = item_verified;
    }

    public String getItemUserId(){
        return item_user_id;
    }

    public String getItemName(){
        return item_name;
    }

    public String getItemMessage(){
        return item_message;
    }

    public String getItemDate(){return item_date;}

    public String getItemVerified(){return item_verified;}
}
