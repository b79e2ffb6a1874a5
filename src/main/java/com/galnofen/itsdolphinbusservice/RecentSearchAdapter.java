/*
 * Binds a list of RecentSearch records, held by reference, to recycled rows that show the route as
 * source "To" destination (for example "Pune To Goa") and the journey date. The list's order is
 * the display order.
 */
package com.galnofen.itsdolphinbusservice;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.galnofen.itsdolphinbusservice.data.RecentSearch;

import java.util.List;

/**
 * One row per saved search. Tapping a row opens the search screen again with that search as the
 * "data" extra, which fills in its cities.
 */
public class RecentSearchAdapter extends BaseAdapter {
    private List<RecentSearch> searches;
    private Context context;

    public RecentSearchAdapter(List<RecentSearch> searches, Context context) {
        this.searches = searches;
        this.context = context;
    }

    @Override
    public int getCount() {
        return searches.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the RecentSearch record itself, not a row view or its text.
        return searches.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            row = LayoutInflater.from(context).inflate(R.layout.recent_search_row, parent, false);
        }
        // Captured as final so the listener below keeps this bind's search. When the row is
        // recycled for another position, a fresh listener replaces it.
        final RecentSearch search = searches.get(position);
        ((TextView) row.findViewById(R.id.tv_recent_route)).setText(search.sourceCityName + " To " + search.destinationCityName);
        ((TextView) row.findViewById(R.id.tv_recent_date)).setText(search.journeyDate);
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the top returns to the search screen already open below this list.
                Intent intent = new Intent(context, SelectJourneyActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // The whole record travels as the extra, so the search screen receives both city
                // ids and names along with the date.
                intent.putExtra("data", search);
                context.startActivity(intent);
            }
        });
        return row;
    }
}
