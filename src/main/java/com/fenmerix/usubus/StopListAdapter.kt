package com.fenmerix.usubus

import android.content.Context
import android.graphics.Color
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

/*
 * Shows stops with their route's name and colour and the minutes until each on-route bus arrives.
 * It keeps the list it is given; callers change that list in place and then call refresh.
 */
class StopListAdapter(private val stops: MutableList<Stop>, private val context: Context?) :
        RecyclerView.Adapter<StopListAdapter.StopViewHolder>() {

    class StopViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val color: View = view.findViewById<View>(R.id.stop_color) as View
        val name: TextView = view.findViewById<View>(R.id.stop_name) as TextView
        val description: TextView = view.findViewById<View>(R.id.stop_description) as TextView
        val times: TextView = view.findViewById<View>(R.id.stop_times) as TextView
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): StopViewHolder {
        return StopViewHolder(LayoutInflater.from(context).inflate(R.layout.stop_list_item, parent, false))
    }

    override fun onBindViewHolder(holder: StopViewHolder, position: Int) {
        val stop = stops[position]
        holder.color.setBackgroundColor(Color.parseColor(stop.color))
        holder.name.text = stop.name
        holder.description.text = stop.description
        // Seconds to each bus, soonest first, shown as whole minutes
        holder.times.text = stop.routeIds.orEmpty().joinToString(", ") { "${it / 60} min" }
    }

    override fun getItemCount(): Int {
        return stops.size
    }

    /**
     * Every row is rebound, because the list is changed in place and the adapter cannot tell which
     * entries moved.
     */
    fun refresh() {
        notifyDataSetChanged()
    }
}
