/*
 * Holds one task row's data for TasksAdapter; the constructor fixes the values and getters read
 * them.
 */
package com.ixlazo.android;

public class TasksObj {
    /**
     * Kept as text and parsed to an int only when the go button is tapped.
     */
    private String item_id;
    /**
     * Passed to ImageView.setImageResource, so it holds a drawable resource id.
     */
    private int item_image;
    private String item_title;
    private String item_description;
    private String item_go_button_text;

    public TasksObj(String item_id, int item_image, String item_title, String item_description, String item_go_button_text){
        this.item_id = item_id;
        this.item_image = item_image;
        this.item_title = item_title;
        this.item_description = item_description;
        this.item_go_button_text = item_go_button_text;
    }

    public String getItemId(){
        return item_id;
    }

    public int getItemImage(){
        return item_image;
    }

    public String getItemTitle(){
        return item_title;
    }

    public String getItemDescription(){
        return item_description;
    }

    public String getItemGoButtonText(){return item_go_button_text;}
}
