/*
 * Feeds a RecyclerView with a flat list of POI rows and inserts one header row before the first
 * entry whose distance is positive. setItems rebuilds the backing list through prepareData and
 * refreshes the whole view. getItemViewType reports each row's type, onCreateViewHolder inflates a
 * header or POI layout from that type, and onBindViewHolder fills only the POI rows. A tap on a
 * POI row passes that row's Poi to the optional PoiClickListener.
 */
package info.obvobex.driverapp.forms

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView

import info.obvobex.driverapp.R
import info.obvobex.driverapp.utils.parseColor
import info.obvobex.lib.pois.models.Poi

class InsideAndNearbyPoiAdapter(
    private val context: Context,
    private val clickListener: PoiClickListener?
) : RecyclerView.Adapter<InsideAndNearbyPoiAdapter.BaseViewHolder>() {

    /**
     * Header rows carry no PoiListItem, and rows default to the ITEM type.
     */
    inner class Item(val type: Int = ITEM, val poiListItem: PoiListItem? = null)

    companion object {
        private const val HEADER = 0
        private const val ITEM = 1
    }

    private val items = arrayListOf<Item>()

    fun setItems(pois: List<PoiListItem>) {
        items.clear()
        items.addAll(prepareData(pois))
        notifyDataSetChanged()
    }

    /**
     * Input order is kept, and a header is added at most once, just before the first item with
     * distance > 0. For example, distances [0, 0, 120, 3000] give item, item, header, item, item.
     * If no item has a positive distance, the list has no header.
     */
    private fun prepareData(data: List<PoiListItem>): ArrayList<Item> {
        val list = arrayListOf<Item>()
        var isHeaderAdded = false
        for (item in data) {
            if (item.distance > 0 && !isHeaderAdded) {
                isHeaderAdded = true
                list.add(Item(type = HEADER))
            }
            list.add(Item(poiListItem = item))
        }
        return list
    }

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * The type stored here decides which layout onCreateViewHolder inflates.
     */
    override fun getItemViewType(position: Int): Int {
        return items[position].type
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        // Any type other than HEADER gets the POI layout. BaseViewHolder looks up R.id.txtTitle in
        // both layouts, so each layout needs that id.
        return if (viewType == HEADER) {
            val view = inflater.inflate(R.layout.poi_with_distance_header, parent, false)
            BaseViewHolder(view)
        } else {
            val view = inflater.inflate(R.layout.poi_with_distance_item, parent, false)
            PoiViewHolder(view)
        }
    }

    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        val poiListItem = items[position].poiListItem
        // Header rows are skipped, because they are not PoiViewHolder and hold no item.
        if (holder is PoiViewHolder && poiListItem != null) {
            // The group's color is passed with R.color.poi_without_group as the fallback, and the
            // result tints both the group text and the tack icon.
            val color = context.parseColor(
                poiListItem.group?.color, R.color.poi_without_group
            )
            val groupName = poiListItem.group?.name ?: context.getString(R.string.no_group)
            holder.txtTitle.text = poiListItem.poi.name
            holder.txtGroup.setTextColor(color)
            holder.txtGroup.text = groupName
            holder.imgTack.setColorFilter(color)
            // Holders are recycled, so visibility must be set in both branches. Otherwise a hidden
            // distance could reappear, or stale text could show.
            if (poiListItem.distance > 0) {
                holder.txtDistance.visibility = View.VISIBLE
                holder.txtDistance.text = poiListItem.distance.toFormattedDistance()
            } else {
                holder.txtDistance.visibility = View.GONE
            }
            // The listener is reassigned on every bind so that a recycled view reports its current
            // POI. If the listener is null, the tap does nothing.
            holder.itemView.setOnClickListener { clickListener?.onPoiClick(poiListItem.poi) }
        }
    }

    open inner class BaseViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val txtTitle: AppCompatTextView = view.findViewById(R.id.txtTitle)
    }

    inner class PoiViewHolder(view: View) : BaseViewHolder(view) {
        val txtGroup: AppCompatTextView = itemView.findViewById(R.id.txtGroup)
        val txtDistance: AppCompatTextView = itemView.findViewById(R.id.txtDistance)
        val imgTack: AppCompatImageView = itemView.findViewById(R.id.imgTack)
    }

    interface PoiClickListener {
        fun onPoiClick(poi: Poi)
    }

    /**
     * The distance_colon string is prefixed, and kilometres use integer division, so 1500 becomes
     * "1 km" and 999 becomes "999 m".
     */
    private fun Int.toFormattedDistance(): String {
        return context.getString(R.string.distance_colon) + if (this >= 1000) {
            " ${this/1000} km"
        } else {
            " $this m"
        }
    }
}
