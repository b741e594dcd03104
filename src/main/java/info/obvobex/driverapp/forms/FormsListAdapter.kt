/*
 * Shows forms in a list sorted by title and narrowed by a case-insensitive substring match on the
 * title. setData sorts the new list and reruns the last constraint. filter stores a new constraint
 * and runs it. Matching runs on the Filter's worker thread, then publishResults copies the matches
 * into the list the RecyclerView reads and refreshes it. Row clicks go to the optional listener.
 */
package info.obvobex.driverapp.forms

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import info.obvobex.driverapp.R
import info.obvobex.formslib.data.Form

import java.util.Locale

class FormsListAdapter(private val clickListener: FormClickListener? = null) :
    RecyclerView.Adapter<FormsListAdapter.ViewHolder>() {

    // Replaced, never changed in place, as a filter pass may be reading it on its worker thread
    @Volatile private var data: List<Form> = emptyList()
    /**
     * The list the RecyclerView reads; only publishResults changes it, right before
     * notifyDataSetChanged, so the item count and the shown rows stay in step.
     */
    private val filteredData = ArrayList<Form>()
    /**
     * Stored already lowercased so setData can rerun it unchanged; empty shows every form.
     */
    private var lastFilterConstraint = ""

    fun setData(list: List<Form>) {
        // Sorting here lets every filtered result keep alphabetical order, e.g. "beta", "Alpha"
        // becomes "Alpha", "beta".
        this.data = list.sortedBy { it.title.lowercase(Locale.getDefault()) }
        filter.filter(lastFilterConstraint)
    }

    override fun getItemCount(): Int {
        return filteredData.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.form_item_layout, parent, false)
        return ViewHolder(v)
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        val form = filteredData[position]
        viewHolder.txtFormName.text = form.title
        viewHolder.txtFormId.text = "ID: ${form.id}"
        // Reset on every bind so a recycled row reports the form it now shows.
        clickListener?.let { clickListener ->
            viewHolder.getView().setOnClickListener {
                clickListener.onFormClick(form)
            }
        }
    }

    fun filter(constraint: String) {
        // Lowered here because performFiltering compares the constraint as-is against lowercased
        // titles.
        lastFilterConstraint = constraint.lowercase(Locale.getDefault())
        filter.filter(lastFilterConstraint)
    }

    private val filter = object : Filter() {
        override fun performFiltering(constraint: CharSequence?): FilterResults {
            val results = FilterResults()
            val filtered = ArrayList<Form>()
            // A blank constraint such as "  " keeps every form.
            if (constraint.isNullOrBlank()) {
                filtered.addAll(data)
            } else {
                filtered.addAll(data.filter { it.title.lowercase(Locale.getDefault()).contains(constraint) })
            }
            results.count = filtered.size
            results.values = filtered
            return results
        }

        override fun publishResults(constraint: CharSequence?, results: FilterResults?) {
            results?.let {
                // Always the ArrayList built in performFiltering.
                val filtered = it.values as ArrayList<Form>
                filteredData.clear()
                filteredData.addAll(filtered)
                notifyDataSetChanged()
            }
        }
    }

    class ViewHolder(private val view: View) : RecyclerView.ViewHolder(view) {
        fun getView(): View {
            return view
        }
        val txtFormName: TextView = itemView.findViewById(R.id.txtFormName)
        val txtFormId: TextView = itemView.findViewById(R.id.txtFormID)
    }

    interface FormClickListener {
        fun onFormClick(form: Form)
    }
}
