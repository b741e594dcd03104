/*
 * Shows a form for creating or editing a point of interest: its name, contact, remote id, images
 * and, when the view model asks for one, a group. All form state lives in an activity-scoped view
 * model, so edits survive view recreation. The text fields write back to it, and the pickers for
 * contacts, groups and images return through onActivityResult and update it. Saving checks the
 * form, shows a blocking progress dialog, and branches on the store result. On success it hands
 * the POI and its group back to the calling activity as its result.
 */
package info.obvobex.lib.pois.ui

import android.Manifest
import android.app.Activity
import android.app.ProgressDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.net.Uri
import android.os.Bundle
import android.provider.ContactsContract
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.widget.doAfterTextChanged
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import androidx.lifecycle.lifecycleScope
import androidx.viewpager2.widget.ViewPager2

import com.esafirm.imagepicker.features.ImagePicker

import info.obvobex.lib.pois.PoisModule
import info.obvobex.lib.pois.R
import info.obvobex.lib.pois.ViewModelFactory
import info.obvobex.lib.pois.models.ContactInfo
import info.obvobex.lib.pois.models.Poi
import info.obvobex.lib.pois.models.PoiGroup
import info.obvobex.lib.pois.models.PoiImage

import java.io.File

import kotlinx.android.synthetic.main.fragment_save_poi.*
import kotlinx.coroutines.launch

import org.jetbrains.anko.alert
import org.jetbrains.anko.intentFor
import org.jetbrains.anko.okButton

class SavePoiFragment : Fragment(), View.OnClickListener {

    /**
     * Created once per fragment instance rather than per view; its contents are always pushed from
     * viewModel.images by bindImages.
     */
    private val imagesAdapter = PoiImagesAdapter()

    //Modules
    private lateinit var poisModule: PoisModule


    /**
     * Kept so the asynchronous save callback can dismiss the progress dialog it opened.
     */
    private var dialog: ProgressDialog? = null

    /**
     * Init the POIs module from the application class
     */
    private fun initModules() {
        // The application object itself must implement PoisModule, or the fragment refuses to
        // start.
        val app = requireContext().applicationContext

        if (app !is PoisModule) {
            throw IllegalArgumentException("Must implement ${PoisModule::class.simpleName} in your application class")
        }

        poisModule = app
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Runs before inflation so that poisModule is set by the time onViewCreated reads the
        // group repository.
        initModules()
        return inflater.inflate(R.layout.fragment_save_poi, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val poiGroupRepository = poisModule.poiGroupRepository

        // Swallow clicks on the root view
        view.setOnClickListener { }
        toolbar.setNavigationOnClickListener { dismiss() }
        // The toolbar title depends on whether the view model is in edit mode.
        toolbar.setTitle(if (viewModel.isEditMode) R.string.edit_poi else R.string.new_poi)

        with(viewModel) {
            // Group loading may suspend, so it runs in a coroutine of the view, which ends with it.
            // An in-memory poiGroup wins over the repository lookup by localGroupId.
            viewLifecycleOwner.lifecycleScope.launch {
                if (needsGroup) bindGroupLayout(poiGroup ?: poiGroupRepository.getPoiGroup(localGroupId))
            }
        }

        bindView()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        dialog = null
    }

    private fun bindView() = with(viewModel) {
        btnSaveRefPoint.setOnClickListener(this@SavePoiFragment)
        btnAddContact.setOnClickListener(this@SavePoiFragment)

        // The fields are filled from the view model first, and only then do the listeners start
        // copying every edit back into it.
        edtRefPointName.setText(name)
        edtRefPointContact.setText(contact)
        edtRefPointRemoteId.setText(remoteId)

        edtRefPointName.doAfterTextChanged { name = it.toString() }
        edtRefPointContact.doAfterTextChanged { contact = it.toString() }
        edtRefPointRemoteId.doAfterTextChanged { remoteId = it.toString() }

        setupImages()
    }

    /**
     * Only called when the view model needs a group; the group section stays hidden otherwise.
     */
    internal fun bindGroupLayout(geofenceGroup: PoiGroup?) {
        groupLayout.visibility = View.VISIBLE

        updateGeofenceGroup(geofenceGroup)

        btnChangeGeofenceGroup.setOnClickListener(this)
        btnAssignGeofenceGroup.setOnClickListener(this)
    }

    private fun setupImages() {
        poiImageAdd.setOnClickListener(this)
        imagesAdapter.setImageRemovedListener {
            viewModel.images.remove(it)
        }

        poiImages.adapter = imagesAdapter

        bindImages()

        poiImageNext.setOnClickListener {
            // Moves the pager one page forward or back, with the index clamped by coerceAtMost and
            // coerceAtLeast.
            poiImages.currentItem = (poiImages.currentItem + 1).coerceAtMost(imagesAdapter.itemCount)
        }
        poiImagePrev.setOnClickListener {
            poiImages.currentItem = (poiImages.currentItem - 1).coerceAtLeast(0)
        }

        poiImages.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                val count = imagesAdapter.itemCount
                updatePrevNextIndicators(count, position)
            }

            override fun onPageScrollStateChanged(state: Int) = Unit
        })
    }

    /**
     * Shows an arrow only where there is a page to move to. For example, with 3 images at position
     * 0 only Next shows, at position 2 only Prev shows, and with 0 or 1 image neither shows.
     */
    private fun updatePrevNextIndicators(count: Int, position: Int) {
        poiImagePrev.visibility = if (count > 1 && position > 0) View.VISIBLE else View.GONE
        poiImageNext.visibility = if (count > 1 && position < count - 1) View.VISIBLE else View.GONE
    }

    /**
     * Fetched again on each access, but from the activity's ViewModelProvider. Every call
     * therefore returns the same instance for as long as the activity lives, and that instance is
     * shared with anything else that uses the same activity scope.
     */
    private val viewModel get() = with(requireActivity()) {
        ViewModelProviders.of(this, ViewModelFactory(application as PoisModule))
            .get(CreateOrEditPoiViewModel::class.java)
    }

    /**
     * Each button is routed by comparing its id. The trailing Unit makes the with block return
     * Unit, as the listener override requires.
     */
    override fun onClick(v: View) = with(viewModel) {
        when (v.id) {
            // The contact picker opens straight away only if READ_CONTACTS is already granted.
            // Otherwise the permission is requested, after an explanatory dialog when the system
            // says a rationale should be shown.
            btnAddContact.id -> if (ContextCompat.checkSelfPermission(
                    requireContext(),
                    Manifest.permission.READ_CONTACTS
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(
                        requireActivity(),
                        Manifest.permission.READ_CONTACTS
                    )
                ) {
                    requireActivity().alert {
                        titleResource = R.string.permission_needed_title
                        messageResource = R.string.read_contacts_permission_needed
                        negativeButton(android.R.string.cancel) { }
                        positiveButton(android.R.string.ok) {
                            // Request code 3 must match the check in onRequestPermissionsResult,
                            // which starts the contact pick once permission is granted. Asked
                            // through the fragment, so that result comes back here.
                            requestPermissions(arrayOf(Manifest.permission.READ_CONTACTS), CreateOrEditPoiActivity.REQUEST_READ_CONTACTS)
                        }
                    }.show()
                } else requestPermissions(arrayOf(Manifest.permission.READ_CONTACTS), CreateOrEditPoiActivity.REQUEST_READ_CONTACTS)
            } else pickContact()

            btnSaveRefPoint.id -> if (validatePoi(this)) storePoi()
            // Both group buttons open the group search with the current group as an extra. The
            // chosen group comes back under REQUEST_POI_GROUP.
            btnChangeGeofenceGroup.id, btnAssignGeofenceGroup.id -> startActivityForResult(
                requireActivity().intentFor<SearchPoiGroupActivity>(
                    SearchPoiGroupActivity.EXTRA_POI_GROUP to poiGroup
                ), CreateOrEditPoiActivity.REQUEST_POI_GROUP
            )
            poiImageAdd.id -> pickImage()
        }
        Unit
    }

    /**
     * The group check comes first, so a missing group is reported even when the name is also
     * blank. A name made only of whitespace counts as empty.
     */
    private fun validatePoi(vm: CreateOrEditPoiViewModel): Boolean = when {
        vm.needsGroup && !vm.hasGroup -> {
            Toast.makeText(requireActivity(), R.string.error_assign_group, Toast.LENGTH_LONG).show()
            false
        }
        vm.name.trim().isEmpty() -> {
            edtRefPointName.error = resources.getString(R.string.enter_name_error)
            false
        }
        else -> true
    }


    /**
     * A null group leaves the view model untouched and only rebinds the current state. A group
     * without a serverId is stored with groupId -1.
     */
    private fun updateGeofenceGroup(geofenceGroup: PoiGroup?) = with(viewModel) {

        geofenceGroup?.apply {
            poiGroup = this
            groupId = serverId ?: -1L
            localGroupId = localId
            hasGroup = true
        }
        bindGroup()
    }

    private fun bindGroup() = with(viewModel) {
        val geofenceGroup = poiGroup

        // With no group, the view shows the no-group text and the Assign button, and hides the
        // Change button and the icon row.
        if (geofenceGroup == null) {
            txtGeofenceGroup.setText(R.string.no_group)
            btnAssignGeofenceGroup.visibility = View.VISIBLE
            btnChangeGeofenceGroup.visibility = View.GONE
            poi_group_layout.visibility = View.GONE
        } else {
            val geofencingColor = parseColor(
                geofenceGroup.color,
                requireContext(),
                R.color.poi_without_group
            )

            txtGeofenceGroup.text = geofenceGroup.name
            // The group icon is tinted with the color that parseColor returns for the group's
            // color string, with R.color.poi_without_group passed as its last argument.
            img_poi_group_icon.imageTintList = ColorStateList.valueOf(geofencingColor)
            btnAssignGeofenceGroup.visibility = View.GONE
            btnChangeGeofenceGroup.visibility = View.VISIBLE
            poi_group_layout.visibility = View.VISIBLE
        }

    }

    private fun storePoi() {
        // The dialog is indeterminate and not cancelable, so the user cannot leave the form while
        // the save runs.
        dialog = ProgressDialog.show(
            requireContext(), null, getString(R.string.savingReferencePoint), true, false
        )

        // The dialog is dismissed first, then the callback branches on the result type: Success
        // finishes, Duplicate shows an alert, and Error shows a toast.
        viewModel.storePoiAsync().then {
            dialog?.dismiss()
            if (it is StorePoiResult.Success) finishSuccessfully(it.poi)
            else if (it is StorePoiResult.Duplicate) showDuplicateError()
            else if (it is StorePoiResult.Error) Toast.makeText(
                requireActivity(),
                R.string.referencePointNotSaved,
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    private fun showDuplicateError() {
        requireActivity().alert {
            titleResource = R.string.entity_duplicate_title
            messageResource = R.string.entity_duplicate_message
            okButton { }
        }.show()
    }

    /**
     * The saved POI and the current group are both put into the activity result before the
     * activity finishes.
     */
    private fun finishSuccessfully(refPoint: Poi) = with(viewModel) {

        dismiss()
        Toast.makeText(requireActivity(), R.string.referencePointSaved, Toast.LENGTH_SHORT).show()
        requireActivity().setResult(
            Activity.RESULT_OK, Intent()
                .putExtra(CreateOrEditPoiActivity.EXTRA_POI, refPoint)
                .putExtra(CreateOrEditPoiActivity.EXTRA_POI_GROUP, poiGroup)
        )
        requireActivity().finish()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            // A cancelled pick or missing data leaves the contact unchanged.
            CreateOrEditPoiActivity.PICK_CONTACT_REQUEST -> if (resultCode == Activity.RESULT_OK && data != null) {

                // Builds "name: phone - email", dropping each empty part along with its separator.
                // For example, name N and phone P without an email give "N: P"; an email E alone
                // gives "E".
                val (name, phone, email) = ContactInfo.getContactInfo(requireContext(), data)
                val sb = StringBuilder()
                if (name.isNotEmpty()) {
                    sb.append(name)
                    if (phone.isNotEmpty() || email.isNotEmpty()) sb.append(": ")
                }
                if (phone.isNotEmpty()) {
                    sb.append(phone)
                    if (email.isNotEmpty()) sb.append(" - ")
                }
                if (email.isNotEmpty()) sb.append(email)

                viewModel.contact = sb.toString()
                edtRefPointContact.setText(sb.toString())
            }
            CreateOrEditPoiActivity.REQUEST_POI_GROUP -> if (resultCode == Activity.RESULT_OK && data != null) {
                // Only a successful pick changes the group, and it also rebinds the group views.
                updateGeofenceGroup(data.getParcelableExtra(SearchPoiGroupActivity.EXTRA_POI_GROUP))
            }
            else -> if (ImagePicker.shouldHandle(requestCode, resultCode, data)) {
                (ImagePicker.getImages(data)).apply {
                    // Each picked file path becomes a file URI string wrapped in a PoiImage. The
                    // new images are appended to the view model list, then the adapter and arrows
                    // are refreshed.
                    val imgs = map { i -> Uri.fromFile(File(i.path)).let { PoiImage(uri = it.toString()) } }
                    viewModel.images.addAll(imgs)
                    bindImages()
                }

            }
        }
        // The super call runs for every request code after this fragment has handled its own.
        super.onActivityResult(requestCode, resultCode, data)
    }

    private fun pickImage() {
        ImagePicker.create(this)
            .start()
    }

    private fun bindImages() {
        imagesAdapter.setData(viewModel.images)
        // The arrows are refreshed here because setting data does not fire onPageSelected when the
        // page index stays the same.
        updatePrevNextIndicators(imagesAdapter.itemCount, poiImages.currentItem)
    }

    private fun pickContact() {
        val pickContact =
            Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI)
        startActivityForResult(pickContact, CreateOrEditPoiActivity.PICK_CONTACT_REQUEST)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the first result is checked because a single permission is requested. A grant then
        // opens the contact picker without another tap.
        if (requestCode == CreateOrEditPoiActivity.REQUEST_READ_CONTACTS && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) pickContact()
    }

}
