/*
 * RecyclerView adapter that shows State items as cards, each with a name and a color circle tinted
 * from the state's color string. setData swaps in a new list and redraws all rows; binding reads
 * each state by position and routes card clicks to the optional listener given at construction.
 */
package info.obvobex.driverapp.main

import android.content.res.ColorStateList
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView

import info.obvobex.driverapp.R
import info.obvobex.driverapp.models.State

class StatesAdapter(
    private var stateClickListener: StateClickListener? = null
) : RecyclerView.Adapter<StatesAdapter.ViewHolder>() {

    private val data = ArrayList<State>()

    /**
     * The list's items are copied into the adapter's own list, so later changes to the caller's
     * list show only after another setData call; notifyDataSetChanged then rebinds every row.
     */
    fun setData(list: List<State>) {
        data.clear()
        data.addAll(list)
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = data.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.state_item, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val state = data[position]
        holder.name.text = state.name
        // Color.parseColor throws IllegalArgumentException for a string it cannot parse, so a
        // malformed color fails the bind.
        val color = Color.parseColor(state.color)
        holder.colorCircle.backgroundTintList = ColorStateList.valueOf(color)
        // The lambda captures this state rather than the position; with no listener set, clicks do
        // nothing.
        holder.card.setOnClickListener {
            stateClickListener?.onStateClicked(state)
        }
    }

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val colorCircle: View = view.findViewById(R.id.colorCircle)
        val name: TextView = view.findViewById(R.id.txtName)
        val card: CardView = view.findViewById(R.id.card)
    }

    interface StateClickListener {
        fun onStateClicked(state: State)
    }
}
