package info.obvobex.driverapp.route

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.OvershootInterpolator
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.brandongogetap.stickyheaders.exposed.StickyHeaderHandler
import info.obvobex.driverapp.R
import info.obvobex.driverapp.models.Route
import info.obvobex.driverapp.models.RoutePoi
import info.obvobex.driverapp.utils.parseColor
import info.obvobex.lib.pois.models.Poi
import info.obvobex.lib.pois.models.PoiGroup
import java.util.ArrayList
import java.util.HashMap
import java.util.LinkedList

/**
 * Lists a route's POIs with pending ones first, then one HEADER, then the visited ones shown
 * greyed out.
 */
class RoutePoiAdapter(
    private val context: Context,
    private val routePoiClickListener: RoutePoiClickListener? = null
) : RecyclerView.Adapter<RoutePoiAdapter.BaseViewHolder>(), StickyHeaderHandler {

    /**
     * The ordinal is used as the RecyclerView view type, so reordering these constants changes
     * which layout onCreateViewHolder picks.
     */
    enum class Type {
        HEADER,
        ITEM_ENABLED,
        ITEM_DISABLED
    }

    interface RoutePoiClickListener {
        fun onRoutePoiClicked(routePoi: RoutePoi)
    }

    private val pois = HashMap<Long, Poi>()
    private val poiGroups = HashMap<Long, PoiGroup>()
    private val items = ArrayList<AdapterItem>()

    private var route: Route? = null
    /**
     * -1L means no POI is selected.
     */
    private var selectedPoiId = -1L

    /**
     * True when the list follows the server's sequence. It turns on the sequence label and turns
     * off the check mark and click handling.
     */
    private var type = false
    private var nextSeq = -1

    /**
     * Set a route poi that should show the selected indicator (check mark)
     */
    fun setSelectedPoi(poiId: Long?) {
        // A null id clears the selection.
        selectedPoiId = poiId ?: -1L
        notifyDataSetChanged()
    }

    fun setData(route: Route, pois: List<Poi>?, poiGroups: List<PoiGroup>?) {
        this.route = route

        if (pois != null) {
            this.pois.clear()
            // POIs with a null serverId share key 0, and on duplicate keys the later entry wins. A
            // null list keeps the previous map.
            this.pois.putAll(pois.associateBy { it.serverId ?: 0L })
        }

        if (poiGroups != null) {
            this.poiGroups.clear()
            this.poiGroups.putAll(poiGroups.associateBy { it.serverId ?: 0L })
        }

        // When route.pois is null, the old items stay and nothing is notified.
        route.pois?.let { routePois ->

            items.clear()

            // if the route carries a valid next sequence...
            if (route.nextSeq != null && route.nextSeq!! >= 0) {

                // We must use the sequence provided by the server
                type = RouteActivity.TYPE_POI_LIST
                nextSeq = route.nextSeq!!

                // With nextSeq 3, seq 0, 1 and 2 are visited and seq 3 and up are pending. A null
                // seq counts as 0, so it is visited whenever nextSeq is above 0.
                val pendingPois = LinkedList<RoutePoi>()
                val visitedPois = LinkedList<RoutePoi>()

                // Split the sequence into visited POIs and pending POIs
                routePois.forEach { routePoi ->
                    if ((routePoi.seq ?: 0) < nextSeq) {
                        visitedPois.add(routePoi)
                    } else {
                        pendingPois.add(routePoi)
                    }
                }

                // Map the items, keeping the order provided by the server.
                items.addAll(pendingPois.map { AdapterItem(Type.ITEM_ENABLED, it) })

                // If we have visited POIs, map them with a header. If we do not have visited POIs, then this is a fresh route. Since
                // all POIs in the payload are labeled as pending, there is no need for the header
                if (visitedPois.isNotEmpty()) {
                    items.add(AdapterItem(Type.HEADER))
                    items.addAll(visitedPois.map { AdapterItem(Type.ITEM_DISABLED, it) })
                }

            } else {

                type = RouteActivity.TYPE_POI_BAG

                // Generate a list of pending POIs and a list of visited POIs.
                val pendingPois = ArrayList<RoutePoi>()
                val visitedPois = ArrayList<RoutePoi>()

                val visitedPoiIds = route.visitedPoiIds
                // With no visited ids, every POI is pending and no header is added.
                if (!visitedPoiIds.isNullOrEmpty()) {
                    routePois.forEach { routePoi ->
                        if (visitedPoiIds.contains(routePoi.id)) {
                            visitedPois.add(routePoi)
                        } else {
                            pendingPois.add(routePoi)
                        }
                    }
                } else {
                    // This is a fresh route. All POIs are pending
                    pendingPois.addAll(routePois)
                }

                // Sort the pending and the visited POIs by name
                if (pendingPois.size > 1) {
                    // sortBy is stable and puts null names first.
                    pendingPois.sortBy { it.name }
                }

                if (visitedPois.size > 1) {
                    visitedPois.sortBy { it.name }
                }

                // Map the items.
                items.addAll(pendingPois.map { AdapterItem(Type.ITEM_ENABLED, it) })

                // If we have visited POIs, map them with a header. If we do not have visited POIs, then this is a fresh route. Since
                // all POIs in the payload are labeled as pending, there is no need for the header. Otherwise, we will display a header
                // and put the visited POIs after it.
                if (visitedPois.isNotEmpty()) {
                    items.add(AdapterItem(Type.HEADER))
                    items.addAll(visitedPois.map { AdapterItem(Type.ITEM_DISABLED, it) })
                }
            }

            notifyDataSetChanged()
        }
    }

    data class AdapterItem(val type: Type, val routePoi: RoutePoi? = null)

    override fun getItemViewType(position: Int): Int {
        return items[position].type.ordinal
    }

    override fun getItemCount() = items.size

    /**
     * Hands the sticky-header handler the live list rather than a copy.
     */
    override fun getAdapterData() = items

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {

        val inflater = LayoutInflater.from(parent.context)

        return when (viewType) {
            Type.HEADER.ordinal -> {
                val view = inflater.inflate(R.layout.route_poi_header, parent, false)
                BaseViewHolder(view)
            }

            else -> {
                val view = inflater.inflate(R.layout.route_poi_item, parent, false)
                // Both item types share one layout and differ only in how they are bound.
                ViewHolder(view)
            }
        }
    }

    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {

        val item = items[position]
        val routePoi = item.routePoi

        // Header items carry no RoutePoi
        if (holder is ViewHolder && routePoi != null) {

            if (item.type == Type.ITEM_DISABLED) {
                holder.txtName.setTextColor(ContextCompat.getColor(context, R.color.gray_text))
            } else {
                holder.txtName.setTextColor(ContextCompat.getColor(context, android.R.color.black))
            }

            // POI Name
            holder.txtName.text = routePoi.name

            // POI Sequence
            when {

                // There is no sequence so hide it
                type == RouteActivity.TYPE_POI_BAG -> holder.txtSequence.visibility = View.GONE

                // If there is a POI Sequence, show it
                routePoi.seq != null -> {
                    holder.txtSequence.visibility = View.VISIBLE
                    // seq is zero-based. With seq 2 and 10 route POIs this shows "3 <sequence>
                    // 10".
                    holder.txtSequence.text = routePoi.seq!!.plus(1).toString() + " " + context.getString(R.string.sequence) +
                            " " + route?.pois?.size
                }
            }

            // POI Group & Color
            val poi = pois[routePoi.id]
            val poiGroup = poi?.serverGroupId?.let { poiGroups[it] }
            if (poiGroup != null) {
                holder.txtGroup.text = poiGroup.name
                // A color string that cannot be parsed gets the color of no group.
                holder.imgTack.setColorFilter(parseColor(context, poiGroup.color, R.color.dark_gray_text))
            } else {
                holder.txtGroup.text = context.getString(R.string.no_group)
                holder.imgTack.setColorFilter(ContextCompat.getColor(context, R.color.dark_gray_text))
            }

            // Selected indicator
            holder.imgCheck.visibility = View.GONE
            // Selection and clicks exist only in the name-sorted mode. In sequence mode no click
            // listener is set, and a recycled row's listener for another POI is cleared.
            holder.itemView.setOnClickListener(null)
            if (this.type == RouteActivity.TYPE_POI_BAG) {
                if (selectedPoiId == routePoi.id) {
                    holder.imgCheck.apply {
                        // Starting from scale 0, every rebind of the selected row replays the
                        // overshoot pop, including each notifyDataSetChanged.
                        scaleX = 0F
                        scaleY = 0F
                        visibility = View.VISIBLE

                        animate()
                            .setInterpolator(OvershootInterpolator())
                            .scaleX(1F)
                            .scaleY(1F)
                            .start()
                    }
                } else {
                    // The selected row gets no click listener in this bind.
                    holder.itemView.setOnClickListener {
                        routePoiClickListener?.onRoutePoiClicked(routePoi)
                    }
                }
            }
        }
    }

    /**
     * Header rows bind nothing, so the plain holder is enough.
     */
    open inner class BaseViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    inner class ViewHolder(itemView: View) : BaseViewHolder(itemView) {
        val imgCheck: ImageView = itemView.findViewById(R.id.imgCheck)
        /**
         * These ids come from other modules' R classes, so the item layout must contain those
         * views.
         */
        val imgTack: ImageView = itemView.findViewById(info.obvobex.formslib.R.id.imgTack)
        val txtName: TextView = itemView.findViewById(info.obvobex.lib.jobs.R.id.txtTitle)
        val txtGroup: TextView = itemView.findViewById(R.id.txtGroup)
        val txtSequence: TextView = itemView.findViewById(R.id.txtSequence)
    }
}
