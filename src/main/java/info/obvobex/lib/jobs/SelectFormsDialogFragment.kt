/*
 * Shows a full-screen dialog that lists stored form summaries sorted by title, lets the user tick
 * forms, and hands the ticked ones to the hosting context. When the dialog is created, it reads
 * the summaries from the application's forms repository off the main thread, then shows either the
 * list or an error text. Swipe-to-refresh fetches forms, stores them if the fetch succeeded, and
 * reloads the list. Ticks live in the adapter, keyed by server ID, so they survive reloads. The
 * host context must implement FormsSelectedListener and the application must implement
 * FormsModule, or attach or view creation throws.
 */
package info.obvobex.lib.jobs

import android.content.Context
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.OvershootInterpolator
import android.widget.TextView

import androidx.annotation.AttrRes
import androidx.annotation.ColorInt
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.Toolbar
import androidx.collection.LongSparseArray
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import info.obvobex.formslib.models.FormSummaryDAO
import info.obvobex.formslib.repository.FormsModule

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SelectFormsDialogFragment : DialogFragment() {

    companion object {
        const val TAG = "SelectFormsDialogFragmentTag"
    }

    /**
     * Assigned by initModules in onCreateView; being lateinit, reading it before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var formsModule: FormsModule
    /**
     * Set in onAttach and cleared in onDetach, so the OK action only reaches a host that is still
     * attached.
     */
    private var listener: FormsSelectedListener? = null

    /**
     * Created with the fragment rather than with its view, so ticks preset through
     * setSelectedForms before the view exists are kept.
     */
    private val adapter: SelectFormsAdapter =
        SelectFormsAdapter()

    /**
     * Uses the application context rather than the activity, so the module is the single
     * application object.
     */
    private fun initModules() {
        val application = requireContext().applicationContext

        if (application is FormsModule) {
            this.formsModule = application
        } else {
            throw IllegalArgumentException("Must implement ${FormsModule::class.simpleName} in your application class")
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        dialog?.window?.attributes?.windowAnimations = R.style.FullScreenDialogStyle
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // setStyle must run before the dialog is built, which happens after onCreate.
        setStyle(STYLE_NORMAL, R.style.DialogStyle)
        loadForms()
    }

    // Read the stored forms on Dispatchers.IO, then update views/adapter on Main.
    private fun loadForms() {
        // Runs on Main; onDestroy cancels it, so a result never arrives once the view is gone.
        loadFormsScope.launch {
            val forms = withContext(Dispatchers.IO) { formsModule.formsRepository.retrieveSimplifiedFormsSummary() }
            // On an empty result the adapter keeps whatever data it held before; only the
            // visibility changes.
            if (forms.isEmpty()) {
                requireView().findViewById<RecyclerView>(R.id.recyclerView).visibility = View.GONE
                requireView().findViewById<TextView>(R.id.txtResultsError).visibility = View.VISIBLE
            } else {
                requireView().findViewById<RecyclerView>(R.id.recyclerView).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.txtResultsError).visibility = View.GONE
                adapter.setData(forms)
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // The window exists by onStart, so this is where the dialog is stretched to fill the
        // screen.
        dialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Runs before any coroutine touches the repository and throws if the application does not
        // implement FormsModule.
        initModules()
        // attachToRoot is false because the dialog fragment adds the returned view itself.
        return inflater.inflate(R.layout.jobs_lib_fragment_select_forms, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        requireView().findViewById<Toolbar>(R.id.toolbar)
            .setNavigationOnClickListener { dismiss() }

        requireView().findViewById<Toolbar>(R.id.toolbar).inflateMenu(R.menu.select_forms_menu)

        requireView().findViewById<Toolbar>(R.id.toolbar)
            .setOnMenuItemClickListener { item ->
                if (item.itemId == R.id.action_ok) {
                    listener?.onFormsSelected(adapter.getData())
                    dismiss()
                    // Returning true marks the OK click as handled; any other menu item returns
                    // false and falls through to default handling.
                    return@setOnMenuItemClickListener true
                } else {
                    return@setOnMenuItemClickListener false
                }
            }

        requireView().findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(requireContext())
        requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
        // The refresh spinner takes the theme's colorAccent.
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).setColorSchemeColors(getColorAttribute(R.attr.colorAccent))
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).setOnRefreshListener {
            loadFormsFromNetwork()
        }
    }

    @ColorInt
    private fun getColorAttribute(@AttrRes resId: Int): Int {
        val typedValue = TypedValue()
        val typedArray = requireContext().obtainStyledAttributes(typedValue.data, intArrayOf(resId))
        // getColor(0, 0) yields 0 when the attribute cannot be resolved.
        val color = typedArray.getColor(0, 0)
        // The TypedArray must be recycled after reading, as the framework API requires.
        typedArray.recycle()
        return color
    }

    private fun loadFormsFromNetwork() {
        networkFormsScope.launch {
            val forms = withContext(Dispatchers.IO) {
                val repo = formsModule.formsRepository
                // The timestamp is taken before the fetch and stored with the fetched data by
                // updateForms.
                val time = System.currentTimeMillis()
                val response = repo.fetchForms()
                // If the fetch fails, nothing is written, but the stored summaries are still
                // reloaded below, so the list shows what was already saved.
                if (response.success) {
                    val data = response.data
                    repo.updateForms(data, time)
                }
                repo.retrieveSimplifiedFormsSummary()
            }
            // Unlike loadForms, this does not switch between the list and the error text.
            adapter.setData(forms)
            requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = false
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is FormsSelectedListener) {
            listener = context
        } else {
            throw RuntimeException("$context must implement FormsSelectedListener")
        }
    }

    override fun onDestroy() {
        // Both loads end with the dialog, so neither reaches for its view after it is gone.
        loadFormsTask.cancel()
        networkFormsScope.cancel()
        super.onDestroy()
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    class SelectFormsAdapter: RecyclerView.Adapter<ViewHolder>() {

        private var forms: MutableList<FormSummaryDAO> = mutableListOf()
        /**
         * Maps serverID to ticked state; unticking stores false instead of removing the key, and
         * setData leaves this map untouched.
         */
        private val checkedForms: LongSparseArray<Boolean> = LongSparseArray()

        fun setData(data: List<FormSummaryDAO>) {
            forms.clear()
            // Titles "B", "A" become "A", "B"; getData sorts its result the same way.
            forms.addAll(data.sortedBy { it.title })
            notifyDataSetChanged()
        }

        fun getData(): List<FormSummaryDAO> {
            val selected = mutableListOf<FormSummaryDAO>()
            // If two forms share a serverID, the later one in the list wins.
            val formsMap = forms.associateBy { it.serverID }
            var i = 0
            while (i < checkedForms.size()) {
                val id = checkedForms.keyAt(i)
                val isChecked = checkedForms.valueAt(i)
                if (isChecked) {
                    // Ticked IDs missing from the current list are skipped: with ticks {5: true,
                    // 9: false, 12: true} and forms 5 and 9 loaded, only form 5 is returned.
                    formsMap[id]?.let { dao -> selected.add(dao) }
                }
                i += 1
            }
            return selected.sortedBy { it.title }
        }

        fun setCheckedForms(data: List<FormSummaryDAO>) {
            // Only adds ticks; earlier ticks stay, and no redraw is requested.
            data.map { checkedForms.put(it.serverID, true) }
        }

        override fun getItemCount() = forms.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val inflater = LayoutInflater.from(parent.context)
            val itemView = inflater.inflate(R.layout.jobs_lib_form_select_item_for_jobs, parent, false)
            return ViewHolder(itemView)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val form = forms[position]
            holder.txtName.text = form.title
            holder.txtId.text = "ID: ${form.serverID}"

            // IDs never seen default to unticked.
            var isChecked = checkedForms.get(form.serverID, false)
            if (isChecked) {
                holder.imgCheck.setImageResource(R.drawable.ic_check_circle_blue_24dp)
            } else {
                holder.imgCheck.setImageResource(R.drawable.ic_circle_outline_24px)
            }

            // Manage item click
            holder.itemView.setOnClickListener {
                // The local flag starts from the bound state, so each click flips it and writes it
                // back to checkedForms below.
                isChecked = !isChecked
                // Toggle
                if (isChecked) {
                    holder.imgCheck.setImageResource(R.drawable.ic_check_circle_blue_24dp)
                    // Animate
                    holder.imgCheck.scaleX = 0f
                    holder.imgCheck.scaleY = 0f
                    holder.imgCheck.animate()
                        .scaleY(1f)
                        .scaleX(1f)
                        .setDuration(300)
                        .setInterpolator(OvershootInterpolator())
                        .start()
                } else {
                    holder.imgCheck.setImageResource(R.drawable.ic_circle_outline_24px)
                }
                // Set data
                checkedForms.put(form.serverID, isChecked)
            }
        }
    }

    class ViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        val txtName: TextView = itemView.findViewById(R.id.txtFormName)
        val txtId: TextView = itemView.findViewById(R.id.txtFormId)
        /**
         * The tick icon is looked up under the view ID imgRemove.
         */
        val imgCheck: AppCompatImageView = itemView.findViewById(R.id.imgRemove)
    }

    /**
     * Implemented by the context the dialog attaches to; it receives the ticked forms sorted by
     * title.
     */
    interface FormsSelectedListener {
        fun onFormsSelected(forms: List<FormSummaryDAO>)
    }

    /**
     * Ticks are matched by serverID, so they apply to whichever loaded forms carry those IDs.
     */
    fun setSelectedForms(forms: ArrayList<FormSummaryDAO>) {
        adapter.setCheckedForms(forms)
    }

    /**
     * Parent job for loadFormsScope; cancelling it in onDestroy cancels the coroutine started by
     * loadForms.
     */
    private val loadFormsTask = Job()
    private val loadFormsScope = CoroutineScope(Dispatchers.Main + loadFormsTask)

    /**
     * MainScope runs on the main dispatcher under a SupervisorJob; it is cancelled as a whole in
     * onDestroy.
     */
    private val networkFormsScope = MainScope()

}
