/*
 * Feeds a list of TasksObj to a ListView, one row per task. getView inflates the row layout only
 * when no recycled view is given. It then rebinds the image, title, id, button text and HTML
 * description from the task at that position, and wires the go button to
 * MainActivity.tasksGoButtonHandler with the task id.
 */
package com.ixlazo.android;

import android.content.Context;
import android.os.Build;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class TasksAdapter extends BaseAdapter{
    private Context context;
    private ArrayList<TasksObj> items;

    TasksAdapter(Context context, ArrayList<TasksObj> items){
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position){
        return items.get(position);
    }

    @Override
    public long getItemId(int position){
        // Ids are just positions, so a row's id changes if the list is reordered.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent){
        ViewHolder holder = new ViewHolder();
        // A recycled view keeps its old contents, so every field below is set again on each call.
        if(view == null){
            LayoutInflater inflater = LayoutInflater.from(context);
            view = inflater.inflate(R.layout.layout_list_view_tasks, parent, false);
        }

        final TasksObj currentItem = (TasksObj) getItem(position);

        holder.image = view.findViewById(R.id.image);
        holder.image.setImageResource(currentItem.getItemImage());

        holder.title = view.findViewById(R.id.title);
        holder.title.setText(currentItem.getItemTitle());

        holder.id = view.findViewById(R.id.id);
        holder.id.setText(currentItem.getItemId());

        holder.go_button = view.findViewById(R.id.go_button);
        holder.go_button.setText(currentItem.getItemGoButtonText());

        // API 24 and later take the flag form of Html.fromHtml; older versions use the
        // single-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            ((TextView) view.findViewById(R.id.description)).setText(Html.fromHtml(currentItem.getItemDescription(), Html.FROM_HTML_MODE_COMPACT));
        } else {
            ((TextView) view.findViewById(R.id.description)).setText(Html.fromHtml(currentItem.getItemDescription()));
        }

        holder.go_button.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                // The id must be a decimal integer string, for example "12" gives 12; currentItem
                // is final, so the listener keeps the task bound in this call.
                MainActivity.tasksGoButtonHandler(v, Integer.parseInt(currentItem.getItemId()));
            }
        });
        return view;
    }

    private class ViewHolder{
        private ImageView image;
        private TextView title;
        private TextView description;
        private TextView id;
        private Button go_button;
    }
}
