package com.ixlazo.android;

/**
 * One chat message as the server returned it. Every field, including date, the verified flag and
 * the personal icon, is kept as a string. Values are set only in the constructor.
 */
public class ChatMessagesObj {
    private String item_user_id;
    private String item_name;
    private String item_message;
    private String item_date;
    private String item_verified;
    private String item_chat_icon_personal_id;
    private String item_chat_icon_personal_url;

    public ChatMessagesObj(String item_user_id, String item_name, String item_message, String item_date, String item_verified, String item_chat_icon_personal_id, String item_chat_icon_personal_url){
        this.item_user_id = item_user_id;
        this.item_name = item_name;
        this.item_message = item_message;
        this.item_date = item_date;
        this.item_verified = item_verified;
        this.item_chat_icon_personal_id = item_chat_icon_personal_id;
        this.item_chat_icon_personal_url = item_chat_icon_personal_url;
    }

    public String getItemName(){
        return item_name;
    }

    public String getItemMessage(){
        return item_message;
    }

    public String getItemDate(){return item_date;}

    public String getItemVerified(){return item_verified;}

    public String getItemChatIconPersonalId(){return item_chat_icon_personal_id;}

    public String getItemChatIconPersonalUrl(){return item_chat_icon_personal_url;}
}
