/*
 * Holds one payment-system row: a string id compared with the stored selection, an icon resource
 * id, a title and a description, set only in the constructor and read through getters, with no
 * setters.
 */
package com.ixlazo.android;

public class WithdrawPaymentsSystemsObj {

    private String item_id;
    private int item_icon;
    private String item_title;
    private String item_description;

    public WithdrawPaymentsSystemsObj(String id, int icon, String title, String description) {
        this.item_id = id;
        this.item_icon = icon;
        this.item_title = title;
        this.item_description = description;
    }

    public String getItemId() {
        return item_id;
    }

    public int getItemIcon() {
        return item_icon;
    }

    public String getItemTitle() {
        return item_title;
    }

    public String getItemDescription() {
        return item_description;
    }
}
