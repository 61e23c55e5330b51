/*
 * Turns each ChatMessagesObj into a chat row and reuses a recycled row view when the ListView
 * supplies one. On every call, getView looks up the row's child views again. It then fills the
 * name, date, message text, verified badge and personal icon from the object's string fields.
 */
package com.ixlazo.android;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * Binds ChatMessagesObj rows to layout_list_view_chat_messages. Keeps the caller's list, not a
 * copy, so ChatActivity's notifyDataSetChanged shows appended messages. Item ids are positions.
 */
public class ChatMessagesAdapter extends BaseAdapter {
    private Context context;
    private ArrayList<ChatMessagesObj> items;

    ChatMessagesAdapter(Context context, ArrayList<ChatMessagesObj> items) {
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
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The holder is built fresh on each call and never attached to the view, so it only groups
        // the lookups below.
        ChatMessagesAdapter.ViewHolder holder = new ChatMessagesAdapter.ViewHolder();

        // Only a missing view is inflated. A recycled one keeps its old content until each field
        // below is set again.
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(R.layout.layout_list_view_chat_messages, parent, false);
        }

        ChatMessagesObj obj = (ChatMessagesObj) getItem(position);

        holder.name = convertView.findViewById(R.id.name);
        holder.icon_verified = convertView.findViewById(R.id.icon_verified);
        holder.icon_personal = convertView.findViewById(R.id.icon_personal);
        holder.message = convertView.findViewById(R.id.message);
        holder.date = convertView.findViewById(R.id.date);

        holder.name.setText(obj.getItemName());
        holder.date.setText(obj.getItemDate());

        // "{SNOW}" is what the snow button sends; it is shown as a row of snowflakes.
        if (obj.getItemMessage().equals("{SNOW}")) {
            holder.message.setText("❄❄❄");
        } else {
            holder.message.setText(obj.getItemMessage());
        }

        // The verified flag is a numeric string: "1" shows the badge and any other number hides
        // it. A non-numeric value makes parseInt throw NumberFormatException.
        if (Integer.parseInt(obj.getItemVerified()) == 1) {
            holder.icon_verified.setVisibility(View.VISIBLE);
        } else {
            holder.icon_verified.setVisibility(View.GONE);
        }

        // A user without a personal icon has id "0" or an empty url; the icon is hidden then.
        if (!obj.getItemChatIconPersonalId().equals("0") && obj.getItemChatIconPersonalUrl().length() > 0) {
            holder.icon_personal.setVisibility(View.VISIBLE);
            // Picasso fetches the image in the background and sets it on the view when it arrives.
            Picasso.get().load(obj.getItemChatIconPersonalUrl()).into(holder.icon_personal);
        } else {
            // GONE, unlike INVISIBLE, also frees the space the icon would take in the row.
            holder.icon_personal.setVisibility(View.GONE);
        }
        return convertView;
    }

    /**
     * A plain group of one row's child views.
     */
    private class ViewHolder {
        private TextView name;
        private ImageView icon_verified;
        private ImageView icon_personal;
        private TextView message;
        private TextView date;
    }
}
