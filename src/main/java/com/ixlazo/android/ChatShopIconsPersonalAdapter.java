package com.ixlazo.android;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * Grid of the personal icon shop. It works on the caller's list itself, not a copy, so items the
 * caller adds after clear() are shown. A cell shows the icon and its price, or a mark when the
 * icon is already owned, and reports a tap to the listener.
 */
public class ChatShopIconsPersonalAdapter extends RecyclerView.Adapter<ChatShopIconsPersonalAdapter.ViewHolder> {

    public interface OnItemClickListener {
        void onItemClick(ChatShopIconsPersonal item);
    }

    private List<ChatShopIconsPersonal> items;
    private OnItemClickListener listener;

    public ChatShopIconsPersonalAdapter(List<ChatShopIconsPersonal> items, OnItemClickListener listener) {
        this.items = items;
        this.listener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_grid_chat_shop_icons_personal, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final ChatShopIconsPersonal item = items.get(position);

        Picasso.get().load(item.getImageUrl()).into(holder.icon);

        if (Integer.parseInt(item.getPurchased()) == 1) {
            holder.price.setText("Куплено");
        } else {
            // The price is in mandarins (the games balance).
            holder.price.setText(item.getPriceOtherBalance());
        }

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onItemClick(item);
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void clear() {
        items.clear();
        notifyDataSetChanged();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView icon;
        TextView price;

        ViewHolder(View view) {
            super(view);
            icon = view.findViewById(R.id.icon);
            price = view.findViewById(R.id.price);
        }
    }
}
