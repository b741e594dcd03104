/*
 * Lets the user pick a place group from the stored ones or create a new one, then returns it as a
 * Parcelable extra and finishes. onCreate loads the groups into PoiGroupsAdapter in a coroutine
 * and marks the group passed in as checked; a tap on any row ends the screen with that group. The
 * add button opens a dialog for a name and a colour. storeGroup saves the new group and finishes
 * with it once the repository returns its local id.
 */
package info.obvobex.lib.pois.ui

import android.app.Activity
import android.content.Intent
import android.content.res.ColorStateList
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.CheckedTextView
import android.widget.EditText
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.RadioGroup

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.floatingactionbutton.FloatingActionButton

import info.obvobex.lib.pois.PoisModule
import info.obvobex.lib.pois.R
import info.obvobex.lib.pois.models.PoiGroup

import kotlinx.coroutines.launch

/**
 * Picks the group of a place, or creates a new one (name and colour). In: the current group
 * under "extra_poi_group", if any. Out: RESULT_OK with the chosen group under "extra_poi_group".
 */
class SearchPoiGroupActivity : AppCompatActivity() {

    companion object {
        const val EXTRA_POI_GROUP = "extra_poi_group"
    }

    /**
     * The application itself; the cast in onCreate throws ClassCastException if the application
     * does not implement PoisModule.
     */
    private lateinit var poisModule: PoisModule
    private lateinit var adapter: PoiGroupsAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        poisModule = application as PoisModule
        setContentView(R.layout.poislib_activity_search_poi_group)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // With no group in the intent the extra is null, and no row is checked.
        adapter = PoiGroupsAdapter(intent.getParcelableExtra<PoiGroup>(EXTRA_POI_GROUP)) { finishWithGroup(it) }
        findViewById<RecyclerView>(R.id.poiGroupsRecyclerView).apply {
            layoutManager = LinearLayoutManager(this@SearchPoiGroupActivity)
            adapter = this@SearchPoiGroupActivity.adapter
        }
        findViewById<FloatingActionButton>(R.id.createPoiGroupFAB).setOnClickListener { showNewGroupDialog() }

        // Tied to the activity's lifecycle, so loading stops if the screen is destroyed first.
        lifecycleScope.launch {
            adapter.setData(poisModule.poiGroupRepository.getPoiGroups())
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            // The toolbar's up arrow acts like the back button and sets no result, so the caller
            // gets RESULT_CANCELED.
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    private fun showNewGroupDialog() {
        val view = View.inflate(this, R.layout.poislib_new_poi_group_dialog, null)
        val edtName = view.findViewById<EditText>(R.id.edtPoiGroupName)
        val colors = resources.getStringArray(R.array.poislib_group_colors)
        val rgColors = view.findViewById<RadioGroup>(R.id.rgPoiGroupColors)
        // One button per colour, tinted with it; the button's id is the colour's index.
        colors.forEachIndexed { index, color ->
            rgColors.addView(RadioButton(this).apply {
                id = index
                buttonTintList = ColorStateList.valueOf(parseColor(color, context, R.color.poi_without_group))
            })
        }
        // The first colour starts selected, so the id read on OK is 0 unless the user picks
        // another colour.
        rgColors.check(0)

        val dialog = AlertDialog.Builder(this)
            .setTitle(R.string.pois_new_group)
            .setView(view)
            .setPositiveButton(R.string.ok, null)
            .setNegativeButton(R.string.cancel, null)
            .show()
        // Set here rather than in the builder so an empty name keeps the dialog open.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            // Trimmed, so a name of only spaces counts as empty.
            val name = edtName.text.toString().trim()
            if (name.isEmpty()) {
                edtName.error = getString(R.string.enter_name_error)
            } else {
                dialog.dismiss()
                // For example, with the third button checked its id is 2, so colors[2] becomes the
                // group's colour.
                storeGroup(name, colors[rgColors.checkedRadioButtonId])
            }
        }
    }

    private fun storeGroup(name: String, color: String) {
        lifecycleScope.launch {
            // The group is saved with local id 0 and no server id. The Long returned becomes the
            // local id of the group handed back; for example, 12 gives PoiGroup(12, null, name,
            // color).
            val localId = poisModule.poiGroupRepository.insertOrUpdatePoiGroup(PoiGroup(0L, null, name, color))
            finishWithGroup(PoiGroup(localId, null, name, color))
        }
    }

    private fun finishWithGroup(poiGroup: PoiGroup) {
        // The caller reads the group from EXTRA_POI_GROUP; PoiGroup is Parcelable, so it can
        // travel in the Intent.
        setResult(Activity.RESULT_OK, Intent().putExtra(EXTRA_POI_GROUP, poiGroup))
        finish()
    }

    /**
     * The groups, the current one checked.
     */
    private class PoiGroupsAdapter(
        private val currentGroup: PoiGroup?,
        private val onGroupClick: (PoiGroup) -> Unit
    ) : RecyclerView.Adapter<PoiGroupsAdapter.ViewHolder>() {

        /**
         * The adapter's own copy of the groups, replaced as a whole by setData.
         */
        private val groups = ArrayList<PoiGroup>()

        fun setData(groups: List<PoiGroup>) {
            this.groups.clear()
            this.groups.addAll(groups)
            notifyDataSetChanged()
        }

        override fun getItemCount(): Int = groups.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder = ViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.poislib_poi_group_item, parent, false)
        )

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val group = groups[position]
            val context = holder.itemView.context
            holder.imgColor.imageTintList = ColorStateList.valueOf(parseColor(group.color, context, R.color.poi_without_group))
            holder.txtName.text = group.name
            // Matched by local id only; with no current group the compared id is null, so nothing
            // is checked.
            holder.txtName.isChecked = group.localId == currentGroup?.localId
            // Hands the tapped group to the activity, which finishes with it.
            holder.itemView.setOnClickListener { onGroupClick(group) }
        }

        class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val imgColor: ImageView = view.findViewById(R.id.imgPoiGroupColor)
            val txtName: CheckedTextView = view.findViewById(R.id.txtPoiGroupName)
        }
    }
}
