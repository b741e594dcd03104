/*
 * Lets the user mark, grade, comment on and photograph damages on one side of a vehicle, and
 * returns the edited list to the caller. The side, vehicle type and any existing damages come in
 * through the intent extras, and imgVehicleDamages holds the damages while the activity runs.
 * Adding or tapping a damage icon sets damageSelected, expands the bottom sheet with level,
 * comment and photo controls, and switches the toolbar title, colour, background transition and
 * menu into selected mode. Photos are captured by the camera app into a FileProvider file and
 * attached to the selected damage when the result arrives. Pressing back sets RESULT_OK with the
 * side and the current damages.
 */
package info.obvobex.formslib.wizard.ui

import android.Manifest.permission.CAMERA
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.TransitionDrawable
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.text.Editable
import android.text.TextWatcher
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewTreeObserver
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Toast
import android.widget.Toast.LENGTH_LONG

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.text.HtmlCompat

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog

import info.obvobex.formslib.R
import info.obvobex.formslib.ui.DamageInfo
import info.obvobex.formslib.ui.DamageLevel
import info.obvobex.formslib.ui.DamageLevelSegmentedButtonGroup
import info.obvobex.formslib.ui.VehicleSideWithDamagesView
import info.obvobex.formslib.ui.VehicleType
import info.obvobex.formslib.ui.toDamageLevel
import info.obvobex.formslib.utils.ImageUtils
import info.obvobex.formslib.wizard.model.VehicleSide

import java.io.IOException

import kotlinx.android.synthetic.main.activity_vehicle_side_inspection.*

import org.jetbrains.anko.dip
import org.jetbrains.anko.appcompat.v7.navigationIconResource

/**
 * Receives level picks from segmentedButtonGroup and add or click events from imgVehicleDamages,
 * and applies each one to the currently selected damage.
 */
class VehicleSideDamageActivity : AppCompatActivity(), DamageLevelSegmentedButtonGroup.OnDamageLevelSelectedListener, VehicleSideWithDamagesView.OnDamageIconInteractionListener {

    /**
     * True while a damage icon is selected; it picks the toolbar look and the menu resource, and
     * it is saved across recreation.
     */
    private var damageSelected = false
    /**
     * Stays false until the first transitionToolbar call, so the initial unselected state does not
     * reverse a transition that never started.
     */
    private var hasTransitioned = false
    /**
     * Path and content URI of the file handed to the camera; onActivityResult reads both back to
     * attach the photo.
     */
    private var currentPhotoPath: String? = null
    private var currentPhotoUri: Uri? = null

    private lateinit var optionsBottomSheet: BottomSheetBehavior<View>
    private lateinit var toolbarTransition: TransitionDrawable

    /**
     * Defaults only; onCreate replaces both from the extras.
     */
    private var side = VehicleSide.LEFT
    private var vehicleType = VehicleType.CAR

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_vehicle_side_inspection)
        setSupportActionBar(toolbar)

        // Stays as the result unless onBackPressed replaces it with RESULT_OK.
        setResult(RESULT_CANCELED)

        intent.extras?.run {
            // The side and vehicle type extras are required, because these non-null casts accept
            // no missing value.
            side = getSerializable(EXTRA_SIDE) as VehicleSide
            vehicleType = getSerializable(EXTRA_VEHICLE_TYPE) as VehicleType
            val damages =  getSerializable(EXTRA_DAMAGES) as List<DamageInfo>?
            // After recreation the view restores its own damages
            if(damages != null && savedInstanceState == null) {
                // Adds the incoming damages only after the view's first layout pass, then removes
                // the listener so they are added a single time.
                imgVehicleDamages.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                    override fun onGlobalLayout() {
                        imgVehicleDamages.viewTreeObserver.removeOnGlobalLayoutListener(this)
                        imgVehicleDamages.addDamages(damages)
                    }
                })
            }
        }

        // The toolbar background must be a TransitionDrawable, or this cast throws.
        toolbarTransition = toolbar.background as TransitionDrawable

        // On a fresh start nothing is selected and the bottom sheet is hidden; after recreation
        // both come from the saved bundle.
        damageSelected = savedInstanceState?.getBoolean(STATE_DAMAGE_SELECTED, false) ?: false
        populate(savedInstanceState?.run { getInt(STATE_BOTTOM_SHEET) } ?: BottomSheetBehavior.STATE_HIDDEN)
    }

    private fun populate(bottomSheetState: Int) {

        // Renders the HTML markup in the instruction string.
        txtDamageInstructions.text = HtmlCompat.fromHtml(getString(R.string.vehicle_damages_specific_instructions), HtmlCompat.FROM_HTML_MODE_LEGACY)
        imgVehicleDamages.setImageDrawableResource(getVehicleImageResourceId())
        optionsBottomSheet = BottomSheetBehavior.from(options_bottom_sheet)
        optionsBottomSheet.isHideable = true
        // A 24dp strip of the sheet shows when it is collapsed.
        optionsBottomSheet.peekHeight = dip(24)
        optionsBottomSheet.state = bottomSheetState
        imgVehicleDamages.setOnDamageIconInteractionListener(this)
        segmentedButtonGroup.setOnDamageLevelSelectedListener(this)
        // Every edit, including the programmatic setText calls in the icon callbacks, writes the
        // text to the selected damage's comment.
        edtComment.onTextChanged {
            imgVehicleDamages.setCommentToSelected(it)
        }

        populateToolbar()


        imgBtnTakePhoto.setOnClickListener{
            takePhoto()
        }
    }

    // Forwards every text change of the field to the listener
    private fun EditText.onTextChanged(listener: (String) -> Unit) {
        addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {}

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                listener(s.toString())
            }
        })
    }

    private fun populateToolbar() {
        // The title is the vehicle_sides entry at index side.toInt().
        if(damageSelected) {
            supportActionBar?.setTitle(R.string.add_damage)
            toolbar.setTitleTextColor(Color.BLACK)
            toolbar.navigationIcon = null
        } else {
            supportActionBar?.setTitle(resources.getStringArray(R.array.vehicle_sides)[side.toInt()])
            toolbar.setTitleTextColor(Color.WHITE)
            toolbar.navigationIconResource = R.drawable.ic_arrow_back_white_24dp
        }
        transitionToolbar()
    }

    /**
     * Selecting plays the transition forward. Deselecting reverses it only after an earlier call.
     * Example: the first call during onCreate while unselected does nothing but set the flag;
     * selecting then starts the transition and deselecting reverses it.
     */
    private fun transitionToolbar() {
        if(damageSelected) {
            toolbarTransition.startTransition(TOOLBAR_TRANSITION_MILLIS)
        } else if(hasTransitioned) {
            toolbarTransition.reverseTransition(TOOLBAR_TRANSITION_MILLIS)
        }
        hasTransitioned = true
    }

    /**
     * Saves the selection flag and the sheet state, which onCreate reads back.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean(STATE_DAMAGE_SELECTED, damageSelected)
        outState.putInt(STATE_BOTTOM_SHEET, optionsBottomSheet.state)
    }

    /**
     * With camera permission, a selected damage that already has photos gets a replace-or-delete
     * dialog and any other damage goes straight to capture. Without permission, only the request
     * is made.
     */
    private fun takePhoto() {
        if(hasPermissions()) {
            if(imgVehicleDamages.selectedHasPhotos()) {
                showPhotoOptionsDialog()
            } else {
                dispatchTakePhoto()
            }
        } else {
            ActivityCompat.requestPermissions(this, arrayOf(CAMERA), REQUEST_PERMISSION_CAMERA)
        }
    }

    /**
     * Both buttons must exist in photo_options_layout, because the !! throws if either lookup
     * returns null.
     */
    private fun showPhotoOptionsDialog() {
        with(BottomSheetDialog(this)){
            setContentView(R.layout.photo_options_layout)
            findViewById<LinearLayout>(R.id.btnReplacePhoto)!!.setOnClickListener {
                dispatchTakePhoto()
                dismiss()
            }

            findViewById<LinearLayout>(R.id.btnDeletePhoto)!!.setOnClickListener {
                deletePhotosOfSelected()
                dismiss()
            }
            show()
        }
    }

    private fun deletePhotosOfSelected() {
        imgVehicleDamages.removePhotoFromSelected()
        // An empty string hides the photo indicator.
        populatePhoto("")
    }

    /**
     * Only a successful capture with the pending request code attaches the photo, and it uses the
     * URI and path stored by dispatchTakePhoto.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if(requestCode == REQUEST_CODE_TAKE_PHOTO && resultCode == Activity.RESULT_OK) {

            currentPhotoUri?.run {
                imgVehicleDamages.addPhotoInfoToSelected(this, currentPhotoPath)
                populatePhoto(currentPhotoPath)
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    private fun dispatchTakePhoto() {
        val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // Create the File where the photo should go
        try {
            // If the file cannot be created, the IOException skips the camera launch and shows a
            // toast.
            val photoFile = ImageUtils.createImageFile(this)
            currentPhotoPath = photoFile.absolutePath
            // Continue only if the File was successfully created
            photoFile.also {
                // The authority must match a FileProvider declared in the manifest under the
                // package name plus ".fileprovider".
                currentPhotoUri = FileProvider.getUriForFile(this, "$packageName.fileprovider", it)
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, currentPhotoUri)
                startActivityForResult(takePictureIntent, REQUEST_CODE_TAKE_PHOTO)
            }
        } catch (ex: IOException) {
            Toast.makeText(this, R.string.unable_to_create_file, LENGTH_LONG).show()
        }
    }

    private fun hasPermissions() = ContextCompat.checkSelfPermission(this, CAMERA) == PackageManager.PERMISSION_GRANTED

    /**
     * invalidateOptionsMenu in toggleDamageSelected calls this again, so the menu follows
     * damageSelected.
     */
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        val menuRes = if(damageSelected) R.menu.vehicle_damage_menu_selected else R.menu.vehicle_damage_menu_unselected
        menuInflater.inflate(menuRes, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when(item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                true
            }
            R.id.action_done -> {
                // Done while a damage is selected only deselects it and hides the sheet. Done with
                // nothing selected returns the result just as back does.
                if(damageSelected) {
                    imgVehicleDamages.selectNone()
                    this.transitionToUnselected()
                    optionsBottomSheet.state = BottomSheetBehavior.STATE_HIDDEN
                }
                else
                    onBackPressed()
                true
            }
            R.id.action_delete -> {
                // After deleting, the screen goes back to unselected mode with the sheet hidden.
                imgVehicleDamages.deleteSelected()
                this.transitionToUnselected()
                optionsBottomSheet.state = BottomSheetBehavior.STATE_HIDDEN
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Attaches the side and the damages currently in the view before the superclass call finishes
     * the activity.
     */
    override fun onBackPressed() {
        // Return back the side updated
        Intent()
                .putExtra(RESULT_EXTRA_SIDE, side)
                .putParcelableArrayListExtra(RESULT_EXTRA_DAMAGES, imgVehicleDamages.getDamages())
                .run {
                    setResult(RESULT_OK, this)
                }

        super.onBackPressed()
    }

    /**
     * Builds a drawable name from the vehicle type and side; getIdentifier returns 0 when no
     * drawable has that name.
     */
    private fun getVehicleImageResourceId() =
            resources.getIdentifier("vehicle_${vehicleType.toVehicleResourceName()}_${side.resourceName()}", "drawable", packageName)

    override fun onDamageLevelSelected(level: DamageLevel) {
        imgVehicleDamages.setDamageLevelOfSelectedIcon(level)
    }

    override fun onDamageIconAdded() {
        optionsBottomSheet.state = BottomSheetBehavior.STATE_EXPANDED
        // Clearing the field also fires the text watcher, which writes an empty comment to the
        // newly added damage.
        edtComment.setText("")
        populatePhoto("")
        this.transitionToSelected()
    }

    override fun onDamageIconClicked(damageInfo: DamageInfo) {
        optionsBottomSheet.state = BottomSheetBehavior.STATE_EXPANDED
        // Loads the clicked damage's level, comment and photo state into the sheet before
        // switching to selected mode.
        segmentedButtonGroup.selectDamageLevel(damageInfo.level.toDamageLevel())
        edtComment.setText(damageInfo.comment)
        populatePhoto(damageInfo.photosInfo)
        this.transitionToSelected()
    }

    /**
     * Only toggles the indicator's visibility; a null or blank value hides it and anything else
     * shows it, and the path itself is never displayed.
     */
    private fun populatePhoto(photoPaths: String?) {
        if(photoPaths.isNullOrBlank())
            imgPhotoTaken.visibility = View.GONE
        else imgPhotoTaken.visibility = View.VISIBLE

    }

    private fun toggleDamageSelected(selected: Boolean) {
        // Does nothing when the state is unchanged, so the toolbar transition and menu are not
        // rebuilt on repeated selections.
        if (damageSelected != selected) {
            damageSelected = selected
            populateToolbar()
            invalidateOptionsMenu()
        }
    }

    private fun transitionToSelected() {
        this.toggleDamageSelected(true)
    }

    private fun transitionToUnselected() {
        this.toggleDamageSelected(false)
    }

    companion object {
        const val EXTRA_SIDE = "extra_side"
        const val EXTRA_VEHICLE_TYPE = "extra_vehicle_type"
        const val EXTRA_DAMAGES = "extra_damages"
        const val RESULT_EXTRA_SIDE = "result_extra_side"
        const val RESULT_EXTRA_DAMAGES = "result_extra_damages"

        /**
         * Both codes are 1, but one is for activity results and the other for permission requests,
         * so they are handled on separate channels.
         */
        private const val REQUEST_CODE_TAKE_PHOTO = 1
        private const val REQUEST_PERMISSION_CAMERA = 1
        private const val STATE_BOTTOM_SHEET = "state_bottom_sheet"
        private const val STATE_DAMAGE_SELECTED = "state_bottom_damage_selected"
        /**
         * The toolbar background cross-fades in 100 ms each way.
         */
        private const val TOOLBAR_TRANSITION_MILLIS = 100
    }
}
