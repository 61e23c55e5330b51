/*
 * Binds each MyChecksObj in the caller's list to a row of layout_list_view_my_checks, reusing the
 * recycled row when the ListView passes one. Each row shows the check number, the amount in rubles
 * and the date. It shows a reward button only when the check's reward-available field parses to 1.
 * Tapping that button starts mRewardedVideoActivity for that check.
 */
package com.ixlazo.android;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;

/*=== Адаптер для списка Мои чеки ===*/

public class MyChecksAdapter extends BaseAdapter {
    private Context context;
    /**
     * Held by reference, not copied, so changes the caller makes to this list show once the
     * ListView is refreshed.
     */
    private ArrayList<MyChecksObj> items;

    MyChecksAdapter(Context context, ArrayList<MyChecksObj> items) {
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
        // Ids are positions, so an id follows the slot in the list rather than the check, and it
        // changes when rows are inserted or removed above it.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new holder is made on every call and is never stored on the view, so the lookups below
        // run on each bind.
        ViewHolder holder = new ViewHolder();

        // A row is inflated only when there is no recycled one. Otherwise an old row is rebound,
        // so every field below must be set on every call.
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(R.layout.layout_list_view_my_checks, parent, false);
        }

        final MyChecksObj obj = (MyChecksObj) getItem(position);

        holder.title = convertView.findViewById(R.id.title);
        holder.amount = convertView.findViewById(R.id.amount);
        holder.date = convertView.findViewById(R.id.date);
        holder.reward_button = convertView.findViewById(R.id.reward_button);

        // For a check with id 17 and amount 250 this shows "Чек #17" and "250 ₽".
        holder.title.setText("Чек #" + obj.getItemId());
        holder.amount.setText(obj.getItemAmount() + " ₽");
        holder.date.setText(obj.getItemDate());

        // A check whose reward is still available offers a video for an extra bonus (reward type 2).
        if (Integer.parseInt(obj.getItemRewardAvailable()) == 1) {
            holder.reward_button.setVisibility(View.VISIBLE);
            // The listener is replaced on each bind, so a recycled row opens the check it now
            // shows. obj is final so the anonymous listener can capture it.
            holder.reward_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, mRewardedVideoActivity.class);
                    intent.putExtra("check_id", obj.getItemId());
                    intent.putExtra("reward_type", "2");
                    context.startActivity(intent);
                }
            });
        } else {
            // Hiding the button here matters because a recycled row may have shown the button for
            // an earlier check.
            holder.reward_button.setVisibility(View.GONE);
        }
        return convertView;
    }

    private class ViewHolder {
        private TextView title;
        private TextView amount;
        private TextView date;
        private Button reward_button;
    }
}
