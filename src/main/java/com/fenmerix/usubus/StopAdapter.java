/*
 * Shows every stop as a row with its route colour, a tick box and a description. The ticked ids
 * are kept in one in-memory set, and the whole set is written back to shared preferences after
 * each tick change. The set is loaded once, in the constructor, so a value saved by other code
 * after that is not seen by this adapter.
 */
package com.fenmerix.usubus;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Lists stops with a tick box each. The ticked stop ids are saved, comma-separated, under
 * Config's SELECTED_STOPS, where MyStopsFragment reads them.
 */
public final class StopAdapter extends RecyclerView.Adapter<StopAdapter.StopViewHolder> {

    private final List<Stop> stops;
    private final SharedPreferences prefs;
    /**
     * Stop ids as decimal strings, in the order they were ticked, with duplicates collapsed; that
     * order is the order in which they are saved.
     */
    private final Set<String> selected;

    public StopAdapter(List<Stop> stops, Context context) {
        this.stops = stops;
        this.prefs = context.getSharedPreferences(Config.Companion.getPREFS_NAME(), Context.MODE_PRIVATE);
        // TextUtils.split returns an empty array for an empty string, so with nothing saved the
        // set starts empty; a saved "2,11,21" gives {"2", "11", "21"}.
        this.selected = new LinkedHashSet<>(Arrays.asList(
                TextUtils.split(prefs.getString(Config.Companion.getSELECTED_STOPS(), ""), ",")));
    }

    static final class StopViewHolder extends RecyclerView.ViewHolder {
        final View color;
        final CheckBox check;
        final TextView description;

        StopViewHolder(View view) {
            super(view);
            color = view.findViewById(R.id.stop_color);
            check = view.findViewById(R.id.stop_check);
            description = view.findViewById(R.id.stop_description);
        }
    }

    @Override
    public StopViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.stop_picker_item, parent, false);
        return new StopViewHolder(view);
    }

    @Override
    public void onBindViewHolder(StopViewHolder holder, int position) {
        Stop stop = stops.get(position);
        final String id = String.valueOf(stop.getStopId());
        // Color.parseColor throws IllegalArgumentException on a colour string it cannot read, so
        // each stop needs a colour such as "#0033A0".
        holder.color.setBackgroundColor(Color.parseColor(stop.getColor()));
        holder.check.setText(stop.getName());
        holder.description.setText(stop.getDescription());
        // The listener of the stop this holder showed before is dropped before the box is set.
        holder.check.setOnCheckedChangeListener(null);
        // Without the null listener set just above, this setChecked would fire the recycled row's
        // old listener and add or remove the id of the previous stop.
        holder.check.setChecked(selected.contains(id));
        holder.check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                if (checked) {
                    selected.add(id);
                } else {
                    selected.remove(id);
                }
                // The whole set is rejoined each time: ticking Stadium (2) after Old Main (11)
                // saves "11,2". apply() writes in the background.
                prefs.edit().putString(Config.Companion.getSELECTED_STOPS(), TextUtils.join(",", selected)).apply();
            }
        });
    }

    @Override
    public int getItemCount() {
        return stops.size();
    }

    @Override
    public long getItemId(int position) {
        // The item id is the stop's numeric id, widened to long.
        return stops.get(position).getStopId();
    }
}
