package com.ixlazo.android;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * Sizes a ListView that sits inside a scrolling page, where it would otherwise show one row only.
 */
public class ListViewHelper {

    /**
     * Sets the list's height to the sum of its measured rows plus the dividers between them. The
     * adapter must already be attached.
     */
    public static void getListViewSize(ListView list_view) {
        ListAdapter adapter = list_view.getAdapter();

        // Rows are measured at the list's width once it is laid out, so wrapped text counts.
        int width_spec = list_view.getWidth() > 0
                ? View.MeasureSpec.makeMeasureSpec(list_view.getWidth(), View.MeasureSpec.EXACTLY)
                : View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);

        int total_height = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list_view);
            row.measure(width_spec, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            total_height += row.getMeasuredHeight();
        }

        ViewGroup.LayoutParams params = list_view.getLayoutParams();
        params.height = total_height + list_view.getDividerHeight() * Math.max(adapter.getCount() - 1, 0);
        list_view.setLayoutParams(params);
        list_view.requestLayout();
    }
}
