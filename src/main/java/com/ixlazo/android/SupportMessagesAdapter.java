/*
 * Supplies the rows of the support conversation ListView: each row shows the sender's name, the
 * message text and the date. A verified mark is shown when the message's verified field parses to
 * 1. getView reuses the row the ListView hands back, or inflates a new one. It then looks up and
 * fills every field again.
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

/**
 * Binds SupportMessagesObj rows to layout_list_view_support_messages. Keeps the caller's list, not
 * a copy. Item ids are list positions.
 */
public class SupportMessagesAdapter extends BaseAdapter {
    private Context context;
    private ArrayList<SupportMessagesObj> items;

    SupportMessagesAdapter(Context context, ArrayList<SupportMessagesObj> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        // position must lie in 0..getCount()-1. ArrayList.get throws IndexOutOfBoundsException for
        // any other value.
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new holder is made on every call and is never attached to the view with setTag, so it
        // only groups the lookups of this call.
        SupportMessagesAdapter.ViewHolder holder = new SupportMessagesAdapter.ViewHolder();

        // A row is inflated only when the ListView has no recycled row to give. A reused row still
        // holds the previous message until the setters below run.
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(R.layout.layout_list_view_support_messages, parent, false);
        }

        SupportMessagesObj obj = (SupportMessagesObj) getItem(position);

        // The views are found again on every bind, both for new rows and for recycled ones.
        holder.name = convertView.findViewById(R.id.name);
        holder.icon_verified = convertView.findViewById(R.id.icon_verified);
        holder.message = convertView.findViewById(R.id.message);
        holder.date = convertView.findViewById(R.id.date);

        holder.name.setText(obj.getItemName());
        holder.message.setText(obj.getItemMessage());
        holder.date.setText(obj.getItemDate());

        // Set on every bind, so a recycled row does not keep the mark of the row it showed before.
        if (Integer.parseInt(obj.getItemVerified()) == 1) {
            holder.icon_verified.setVisibility(View.VISIBLE);
        } else {
            holder.icon_verified.setVisibility(View.GONE);
        }
        return convertView;
    }

    private class ViewHolder {
        private TextView name;
        private ImageView icon_verified;
        private TextView message;
        private TextView date;
    }
}
