/*
 * Lists places and an any-place row for a picker, with a name filter over the places. allItems
 * holds the rows last given and items holds what is shown. filter derives items from allItems and
 * remembers its text, so setDataWithFilter can apply it again to new rows. Each place row looks up
 * its group in poiGroups for the group's name and colour, and taps go to the PoiClickListener.
 */
package info.obvobex.lib.pois.ui

import android.content.Context
import android.content.res.ColorStateList
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import info.obvobex.lib.pois.R
import info.obvobex.lib.pois.models.Poi
import info.obvobex.lib.pois.models.PoiGroup
import info.obvobex.locationrepository.PlainLocation

/**
 * The place picker's rows: places with their group and distance, and the "any place" row.
 */
class PoiListAdapter(private val context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    interface PoiClickListener {
        fun onPoiClick(poi: Poi, poiGroup: PoiGroup?)
        fun onAnyPlaceClick(location: PlainLocation, address: String?)
    }

    /**
     * The rows as last given; filtering always starts from these, never from items.
     */
    private var allItems: List<Item> = emptyList()
    private var items: List<Item> = emptyList()
    /**
     * setData keeps this text but shows every row, so a later setDataWithFilter brings the old
     * filter back.
     */
    private var filterText: String? = null
    private var poiGroups: List<PoiGroup> = emptyList()
    private var itemClickListener: PoiClickListener? = null

    /**
     * Returns the adapter so that calls can be chained.
     */
    fun setItemClickListener(listener: PoiClickListener): PoiListAdapter {
        itemClickListener = listener
        return this
    }

    /**
     * Rebinds every row, since each place row reads its group from this list.
     */
    fun setPoiGroups(poiGroups: List<PoiGroup>) {
        this.poiGroups = poiGroups
        notifyDataSetChanged()
    }

    fun setData(items: List<Item>) {
        allItems = items
        this.items = items
        notifyDataSetChanged()
    }

    /** Sets the rows and keeps the places filtered by the last [filter] text. */
    fun setDataWithFilter(items: List<Item>) {
        allItems = items
        filter(filterText)
    }

    /** Shows only the places whose name holds [text] (any case); the "any place" row stays. */
    fun filter(text: String?) {
        filterText = text
        // For example, the text off keeps Main Office and drops Depot; null or empty text shows
        // all rows.
        items = if (text.isNullOrEmpty()) allItems else allItems.filter {
            it !is Item.PoiItem || it.poi.name.contains(text, ignoreCase = true)
        }
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = items.size

    /**
     * Places use type 0 and every other row uses type 1, which picks the layout in
     * onCreateViewHolder.
     */
    override fun getItemViewType(position: Int): Int = if (items[position] is Item.PoiItem) TYPE_POI else TYPE_ANY_PLACE

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(context)
        return if (viewType == TYPE_POI) {
            PoiViewHolder(inflater.inflate(R.layout.poislib_poi_item, parent, false))
        } else {
            AnyPlaceViewHolder(inflater.inflate(R.layout.poislib_any_place_item, parent, false))
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (val item = items[position]) {
            is Item.PoiItem -> (holder as PoiViewHolder).bind(item)
            is Item.AnyPlaceItem -> (holder as AnyPlaceViewHolder).bind(item)
        }
    }

    /**
     * The group by server id, or by local id for a group not yet uploaded.
     */
    private fun groupOf(poi: Poi): PoiGroup? = poiGroups.firstOrNull {
        (poi.serverGroupId ?: 0L) > 0L && it.serverId == poi.serverGroupId ||
                (poi.localGroupId ?: 0L) > 0L && it.localId == poi.localGroupId
    }

    /**
     * An inner class, so it reaches the adapter's context, groups and click listener.
     */
    private inner class PoiViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val imgGroup: ImageView = view.findViewById(R.id.imgPoiGroup)
        private val txtName: TextView = view.findViewById(R.id.txtPoiName)
        private val txtGroup: TextView = view.findViewById(R.id.txtPoiGroupName)
        private val txtDistance: TextView = view.findViewById(R.id.txtPoiDistance)

        fun bind(item: Item.PoiItem) {
            // For example, a place with server group 7 matches the group with serverId 7. With no
            // server group but local group 3, it matches the group with localId 3. With neither id
            // above 0 it matches none and shows as no group.
            val poiGroup = groupOf(item.poi)
            txtName.text = item.poi.name
            txtGroup.text = poiGroup?.name ?: context.getString(R.string.no_group)
            imgGroup.imageTintList = ColorStateList.valueOf(
                parseColor(poiGroup?.color.orEmpty(), context, R.color.poi_without_group)
            )
            // Hidden when no distance is known; the text is still set, with 0.
            txtDistance.visibility = if (item.distance != null) View.VISIBLE else View.GONE
            txtDistance.text = context.getString(R.string.pois_distance_meters, item.distance ?: 0)
            // Passes the group found at bind time, which may be null.
            itemView.setOnClickListener { itemClickListener?.onPoiClick(item.poi, poiGroup) }
        }
    }

    private inner class AnyPlaceViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val txtAddress: TextView = view.findViewById(R.id.txtAnyPlaceAddress)

        fun bind(item: Item.AnyPlaceItem) {
            // The address line is hidden when no address was found.
            txtAddress.visibility = if (item.address != null) View.VISIBLE else View.GONE
            txtAddress.text = item.address
            itemView.setOnClickListener { itemClickListener?.onAnyPlaceClick(item.location, item.address) }
        }
    }

    private companion object {
        const val TYPE_POI = 0
        const val TYPE_ANY_PLACE = 1
    }
}
