/*
 * Shows points of interest in a RecyclerView, each row tinted with the color of its group.
 * setItems replaces the backing list and indexes the groups by server id in a LongSparseArray.
 * onBindViewHolder then looks up each poi's group by serverGroupId to pick the row's group text
 * and color. Row clicks go to the optional listener. The context is used to parse colors and to
 * fetch the fallback string.
 */
package info.obvobex.driverapp.selectpoi

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.collection.LongSparseArray
import androidx.recyclerview.widget.RecyclerView

import info.obvobex.driverapp.R
import info.obvobex.driverapp.utils.parseColor
import info.obvobex.lib.pois.models.Poi
import info.obvobex.lib.pois.models.PoiGroup

class PoiAdapter(
        private val context: Context,
        private val clickListener: PoiClickListener?
) : RecyclerView.Adapter<PoiAdapter.PoiViewHolder>() {
    interface PoiClickListener {
        fun onPoiClick(poi: Poi)
    }

    private val pois = arrayListOf<Poi>()
    /**
     * Keyed by group serverId, and a group with a null serverId is stored under 0, so a poi whose
     * serverGroupId is 0 would find it.
     */
    private val poiGroups = LongSparseArray<PoiGroup>()

    fun setItems(pois: List<Poi>?, poiGroups: List<PoiGroup>?) {
        // A null poi list leaves the current rows and groups as they were. A null group list
        // clears the groups only, so every row falls back to the no-group look.
        if (pois == null) return
        this.pois.clear()
        this.pois += pois
        this.poiGroups.clear()
        // If two groups share a serverId, the later one in the list replaces the earlier one.
        poiGroups?.forEach { poiGroup ->
            this.poiGroups.put(poiGroup.serverId ?: 0, poiGroup)
        }

        notifyDataSetChanged()

    }

    override fun getItemCount(): Int {
        return pois.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PoiViewHolder {
        return PoiViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.select_poi_item, parent, false))
    }

    override fun onBindViewHolder(viewHolder: PoiViewHolder, position: Int) {
        val poi = pois[position]
        // With no group id, or an id not in the map, poiGroup is null, and the row gets the
        // poi_without_group color and the no_group text.
        val poiGroup = poi.serverGroupId?.let { id -> poiGroups.get(id) }
        val color = parseColor(context, poiGroup?.color, R.color.poi_without_group)
        viewHolder.txtName.text = poi.name
        viewHolder.txtGroup.setTextColor(color)
        viewHolder.txtGroup.text = poiGroup?.name ?: context.getString(R.string.no_group)
        viewHolder.imgTack.setColorFilter(color)
        // Set again on every bind, so a recycled row reports the poi it shows now.
        viewHolder.itemView.setOnClickListener {
            clickListener?.onPoiClick(poi)
        }
    }

    inner class PoiViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val txtName: AppCompatTextView = itemView.findViewById(R.id.txtTitle)
        val txtGroup: AppCompatTextView = itemView.findViewById(R.id.txtGroup)
        val imgTack: AppCompatImageView = itemView.findViewById(R.id.imgTack)
    }
}
