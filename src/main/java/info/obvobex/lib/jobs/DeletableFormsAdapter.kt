/*
 * Lists form summaries, each row with a remove button. Pressing it deletes that summary from the
 * adapter's own list, refreshes the view and notifies the optional RemoveFormListener. setData
 * replaces the whole list, and data exposes that same list. setEditable decides whether remove
 * buttons show.
 */
package info.obvobex.lib.jobs

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import info.obvobex.formslib.models.FormSummaryDAO

class DeletableFormsAdapter(private val removeFormListener: RemoveFormListener? = null) : RecyclerView.Adapter<DeletableFormsAdapter.ViewHolder>() {

    private val forms = ArrayList<FormSummaryDAO>()

    /**
     * Read only while rows bind, so setEditable affects rows bound after the call; it does not
     * refresh the adapter itself.
     */
    private var editable = true

    fun setData(forms: List<FormSummaryDAO>) {
        this.forms.clear()
        this.forms.addAll(forms)
        notifyDataSetChanged()
    }

    /**
     * Returns the live backing list, not a copy, so it reflects removals made through the rows.
     */
    val data : ArrayList<FormSummaryDAO>
        get() = forms


    override fun getItemCount(): Int {
        return forms.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.jobs_lib_form_item_added_for_jobs, parent, false)
        return ViewHolder(view)
    }


    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val dao = forms[position]
        holder.txtName.text = dao.title
        // Removal finds the summary by equals rather than by position. The listener is called
        // after the list and the view are refreshed.
        holder.imgRemove.setOnClickListener({
            forms.remove(dao)
            notifyDataSetChanged()
            removeFormListener?.onFormRemoved(dao)
        })

        // The last row hides its separator, so the list does not end with a divider line.
        if (position == forms.size - 1) {
            holder.separator.visibility = View.GONE
        } else {
            holder.separator.visibility = View.VISIBLE
        }

        if (editable) {
            holder.imgRemove.visibility = View.VISIBLE
        } else {
            holder.imgRemove.visibility = View.GONE
        }
    }

    fun setEditable(editable: Boolean) {
        this.editable = editable
    }

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val txtName: TextView = view.findViewById<TextView>(R.id.txtFormName)
        val imgRemove: ImageView = view.findViewById<ImageView>(R.id.imgRemove)
        val separator: View = view.findViewById(R.id.separator)
    }

    interface RemoveFormListener {
        fun onFormRemoved(form: FormSummaryDAO)
    }
}
