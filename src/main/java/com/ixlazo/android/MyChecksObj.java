package com.ixlazo.android;

/*=== Мои чеки ===*/

public class MyChecksObj {

    /**
     * Values are fixed at construction; there are no setters.
     */
    private String item_id;
    private String item_amount;
    private String item_date;
    private String item_reward_available;


    /*-- Constructor --*/
    public MyChecksObj(String id, String amount, String date, String reward_available) {
        // Fields keep the strings exactly as passed.
        this.item_id = id;
        this.item_amount = amount;
        this.item_date = date;
        this.item_reward_available = reward_available;
    }


    /*-- Get ID элемента --*/
    public String getItemId() {
        return this.item_id;
    }


    /*-- Получение суммы чека --*/
    public String getItemAmount() {
        return this.item_amount;
    }


    /*-- Получение даты чека --*/
    public String getItemDate() {
        return this.item_date;
    }


    /*-- Получение значения reward_available --*/
    public String getItemRewardAvailable() {
        return this.item_reward_available;
    }

}
