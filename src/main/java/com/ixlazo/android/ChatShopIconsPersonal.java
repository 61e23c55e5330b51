package com.ixlazo.android;

/**
 * One icon of the personal icon shop. purchased is "1" when the user already owns it.
 */
public class ChatShopIconsPersonal {
    private String id;
    private String image_url;
    private String price_other_balance;
    private String purchased;

    public ChatShopIconsPersonal(String id, String image_url, String price_other_balance, String purchased){
        this.id = id;
        this.image_url = image_url;
        this.price_other_balance = price_other_balance;
        this.purchased = purchased;
    }

    public String getId(){
        return id;
    }

    public String getImageUrl(){
        return image_url;
    }

    public String getPriceOtherBalance(){
        return price_other_balance;
    }

    public String getPurchased(){
        return purchased;
    }
}
