/*
 * Turns each WithdrawHistoryObj into a history row showing the request number with a label, the
 * payment system name and icon, the purse, the amount in roubles, the creation time, and a status
 * icon with its label. getView reuses the given convertView when there is one and otherwise
 * inflates the row layout. It then looks up every child view and fills it on each call. The status
 * and payment system id strings are parsed as integers to choose the icons.
 */
package com.ixlazo.android;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class WithdrawHistoryAdapter extends BaseAdapter {
    private Context context;
    /**
     * The caller's list itself is kept, so getCount reflects whatever the activity has appended to
     * it.
     */
    private ArrayList<WithdrawHistoryObj> items;
    
    WithdrawHistoryAdapter(Context context, ArrayList<WithdrawHistoryObj> items) {
        this.context = context;
        this.items = items;
    }
    
    @Override
    public int getCount() {
        return items.size();
    }
    
    @Override
    public Object getItem(int position) {
        return items.get(position);
    }
    
    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an item's id changes if the list changes order.
        return position;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        
        // A new holder is made on every call and is not stored on the view, so each call repeats
        // all eight view lookups.
        ViewHolder holder = new ViewHolder();
        
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(R.layout.layout_list_view_withdraw_history, parent, false);
        }
        
        WithdrawHistoryObj obj = (WithdrawHistoryObj) getItem(position);
        
        String item_id = obj.getItemId();
        String item_amount = obj.getItemAmount();
        String item_payment_system_id = obj.getItemPaymentSystemId();
        String item_payment_system_title = obj.getItemPaymentSystemTitle();
        String item_purse = obj.getItemPurse();
        String item_status = obj.getItemStatus();
        String item_status_title = obj.getItemStatusTitle();
        String item_created_time_text = obj.getItemCreatedTimeText();
        
        holder.title = convertView.findViewById(R.id.title);
        holder.payment_system_icon = convertView.findViewById(R.id.payment_system_icon);
        holder.payment_system_title = convertView.findViewById(R.id.payment_system_title);
        holder.purse = convertView.findViewById(R.id.purse);
        holder.amount = convertView.findViewById(R.id.amount);
        holder.created_time_text = convertView.findViewById(R.id.created_time_text);
        holder.status = convertView.findViewById(R.id.status);
        holder.status_title = convertView.findViewById(R.id.status_title);
        
        // The request id and the amount are shown as the server sent them, with only the fixed
        // prefix or the ₽ suffix added.
        holder.title.setText("Заявка #" + item_id);
        holder.payment_system_title.setText(item_payment_system_title);
        holder.purse.setText(item_purse);
        holder.amount.setText(item_amount + " ₽");
        holder.created_time_text.setText(item_created_time_text);
        holder.status_title.setText(item_status_title);
        
        // Status 1 gives the success icon, 2 the error icon and any other number the waiting icon.
        // A non-numeric status throws NumberFormatException out of getView.
        if (Integer.parseInt(item_status) == 1) {
            holder.status.setImageResource(R.drawable.icon_success_rounded);
        } else if (Integer.parseInt(item_status) == 2) {
            holder.status.setImageResource(R.drawable.icon_error_rounded);
        } else {
            holder.status.setImageResource(R.drawable.icon_waiting_rounded);
        }
        
        // Ids 1 to 6 match the ids WithdrawActivity assigns to its payment systems. Any other id
        // sets no image, so a reused row keeps the icon of the row it showed before.
        if (Integer.parseInt(item_payment_system_id) == 1) {
            holder.payment_system_icon.setImageResource(R.drawable.icon_webmoney);
        } else if (Integer.parseInt(item_payment_system_id) == 2) {
            holder.payment_system_icon.setImageResource(R.drawable.icon_yandex_money);
        } else if (Integer.parseInt(item_payment_system_id) == 3) {
            holder.payment_system_icon.setImageResource(R.drawable.icon_qiwi);
        } else if (Integer.parseInt(item_payment_system_id) == 4) {
            holder.payment_system_icon.setImageResource(R.drawable.icon_mobile_telephone);
        } else if (Integer.parseInt(item_payment_system_id) == 5) {
            holder.payment_system_icon.setImageResource(R.drawable.icon_bank_card);
        } else if (Integer.parseInt(item_payment_system_id) == 6) {
            holder.payment_system_icon.setImageResource(R.drawable.icon_sbp);
        }
        return convertView;
    }
    
    private class ViewHolder {
        private TextView title;
        private ImageView payment_system_icon;
        private TextView payment_system_title;
        private TextView purse;
        private TextView amount;
        private TextView created_time_text;
        private ImageView status;
        private TextView status_title;
    }
}
