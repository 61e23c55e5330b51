/*
 * Shows payment systems as rows, each with an icon, a title, a description and a radio button. The
 * chosen entry's id is kept in the "users_data" shared preferences under
 * "withdraw_payments_systems_select_id" instead of in the adapter. Each getView reads that id to
 * set its row's check state. A click on the row or on its radio button writes the row's id and
 * calls notifyDataSetChanged, so every visible row is rebound against the new id.
 */
package com.ixlazo.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.ArrayList;

public class WithdrawPaymentsSystemsAdapter extends BaseAdapter {

    private Context context;
    private ArrayList<WithdrawPaymentsSystemsObj> items;
    /**
     * Reassigned on each bind and in each click, always to the app context's "users_data"
     * preferences.
     */
    SharedPreferences prefs_users_data;

    /**
     * Keeps the caller's list reference, so getCount and getItem read it directly and later
     * changes appear after notifyDataSetChanged.
     */
    WithdrawPaymentsSystemsAdapter(Context context, ArrayList<WithdrawPaymentsSystemsObj> items) {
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
        // The position doubles as the id, so an id matches its item only while the list order is
        // unchanged.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        prefs_users_data = MandarinApp.getContext().getSharedPreferences("users_data", Context.MODE_PRIVATE);
        // "0" stands for no choice, and any stored value must parse as an int, otherwise parseInt
        // below throws NumberFormatException.
        final String select_id = prefs_users_data.getString("withdraw_payments_systems_select_id", "0");

        // The holder lives only for this call and is not kept on the view, so both lookups repeat
        // on every bind.
        final ViewHolder viewHolder = new ViewHolder();
        // A recycled row is reused as is. A new one is inflated against the parent without being
        // attached, since the list attaches it.
        if (convertView == null)
            convertView = LayoutInflater.from(context).inflate(R.layout.layout_list_view_withdraw_payments_systems, parent, false);

        final WithdrawPaymentsSystemsObj currentItem = (WithdrawPaymentsSystemsObj) getItem(position);

        viewHolder.item = convertView.findViewById(R.id.item);
        viewHolder.payment_system_rb = convertView.findViewById(R.id.payment_system_rb);
        // While no positive id is stored, the check state is left as inflated or recycled.
        // Otherwise only the row whose id is stored is checked.
        if (Integer.parseInt(select_id) > 0) {
            // Ids compare as strings: with "3" stored, the row whose id is "3" is checked and
            // every other bound row is unchecked.
            viewHolder.payment_system_rb.setChecked(currentItem.getItemId().equals(select_id));
        }

        // Listeners capture this call's item. They are replaced each time the view is rebound.
        viewHolder.item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks this row at once, before the redraw clears the others.
                viewHolder.payment_system_rb.setChecked(true);
                prefs_users_data = MandarinApp.getContext().getSharedPreferences("users_data", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor_users_data = prefs_users_data.edit();
                editor_users_data.putString("withdraw_payments_systems_select_id", currentItem.getItemId());
                editor_users_data.apply();
                // Re-runs getView for all rows so only the stored id's row stays checked.
                notifyDataSetChanged();
            }
        });

        // Tapping the radio button checks it by itself, so this handler only stores the id and
        // redraws.
        viewHolder.payment_system_rb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                prefs_users_data = MandarinApp.getContext().getSharedPreferences("users_data", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor_users_data = prefs_users_data.edit();
                editor_users_data.putString("withdraw_payments_systems_select_id", currentItem.getItemId());
                editor_users_data.apply();
                notifyDataSetChanged();
            }
        });

        ((ImageView) convertView.findViewById(R.id.icon)).setImageResource(currentItem.getItemIcon());
        ((TextView) convertView.findViewById(R.id.title)).setText(currentItem.getItemTitle());
        ((TextView) convertView.findViewById(R.id.description)).setText(currentItem.getItemDescription());

        return convertView;
    }

    private class ViewHolder {
        LinearLayout item;
        RadioButton payment_system_rb;
    }
}
