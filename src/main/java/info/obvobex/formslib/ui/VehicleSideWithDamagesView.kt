/*
 * Shows a vehicle image in a FrameLayout and lets the user tap it to place damage markers. Each
 * marker is a CircularImageView paired with a DamageInfo that keeps its position as fractions of
 * the image width and height, plus a level, a comment and photo info. A tap on the image stores
 * the ACTION_UP coordinates, and the click that follows turns them into a new, selected icon and
 * tells the listener. The damages map is the shared state: selection, level, comment, photo and
 * delete calls all act on the entry for currentSelectedDamageIcon. Saving writes every DamageInfo
 * and the selected icon's fractions, and restoring waits for the image's next layout, because
 * placing icons needs its measured size.
 */
package info.obvobex.formslib.ui

import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import info.obvobex.formslib.R
import java.io.File
import org.jetbrains.anko.dip

class VehicleSideWithDamagesView @JvmOverloads constructor(context: Context, attrs: AttributeSet) : FrameLayout(context, attrs), View.OnClickListener {
    /**
     * Keys are the icon views currently on screen; getDamages, saved state and the opacity helpers
     * all iterate this map.
     */
    private val damages = HashMap<CircularImageView, DamageInfo>()
    private var currentSelectedDamageIcon: CircularImageView? = null
    /**
     * Last down, move and up coordinates per icon, read only by checkForFalseDrags.
     */
    private val touchEvents = HashMap<CircularImageView, TouchEventPositions>()

    private val damageIconSize = context.dip(DAMAGE_ICON_SIZE)
    /**
     * Integer division, so an odd size such as 105 px gives 52.
     */
    private val damageIconHalfSize = damageIconSize / 2

    /**
     * Level given to newly tapped icons; setDamageLevelOfSelectedIcon updates it, so a new icon
     * takes the last chosen level.
     */
    private var currentDamageLevel: DamageLevel = DamageLevel.MINOR
    /**
     * Written by the image's touch listener on ACTION_UP and read by its click listener, which
     * runs after the touch listener has seen the same gesture.
     */
    private var lastTouchUpX = 0f
    private var lastTouchUpY = 0f

    interface OnDamageIconInteractionListener {
        fun onDamageIconAdded()
        fun onDamageIconClicked(damageInfo: DamageInfo)
    }

    /**
     * Save the View state and all the damage information to it. Like all the icon positions, levels, photos, etc
     */
    override fun onSaveInstanceState(): Parcelable {
        val bundle = Bundle()

        // Stays null when no icon is selected, because the map has no null key.
        val selectedIconDamageInfo: DamageInfo? = damages[currentSelectedDamageIcon]

        bundle.putParcelableArrayList(STATE_DAMAGES, ArrayList(damages.values.toList()))
        if (selectedIconDamageInfo != null) {
            // The selection is saved by its fractions rather than by view, since the views are
            // rebuilt on restore and matched again by exact float equality.
            bundle.putFloat(STATE_SELECTED_ICON_X, selectedIconDamageInfo.xp)
            bundle.putFloat(STATE_SELECTED_ICON_Y, selectedIconDamageInfo.yp)
        }
        // The parent state is nested under STATE_SUPER so onRestoreInstanceState can unwrap it.
        bundle.putParcelable(STATE_SUPER, super.onSaveInstanceState())
        return bundle
    }

    /**
     * Re-creates the saved damage icons once the vehicle image has been laid out.
     */
    private class RestoreDamagesListener(private val imgVehicle: AppCompatImageView,
                                         private val parcelableArrayList: ArrayList<out Parcelable>?,
                                         private val vehicleSideWithDamagesView: VehicleSideWithDamagesView,
                                         private val selectedIconX: Float,
                                         private val selectedIconY: Float) : ViewTreeObserver.OnGlobalLayoutListener {
        override fun onGlobalLayout() {
            // The listener removes itself so it runs once; otherwise each later layout pass would
            // add a second set of icons.
            imgVehicle.viewTreeObserver.removeOnGlobalLayoutListener(this)
            for (damageInfo: DamageInfo in parcelableArrayList as Iterable<DamageInfo>) {
                //add the Views
                val newDamageIcon = vehicleSideWithDamagesView.addDamageIconView(damageInfo)
                //add them also to the damages list
                vehicleSideWithDamagesView.damages.put(newDamageIcon, damageInfo)

                // All three positions start at the icon's current x and y, the same seeding a
                // tapped icon gets.
                vehicleSideWithDamagesView.touchEvents.put(newDamageIcon, vehicleSideWithDamagesView.TouchEventPositions(
                        vehicleSideWithDamagesView.TouchPosition(newDamageIcon.x, newDamageIcon.y),
                        vehicleSideWithDamagesView.TouchPosition(newDamageIcon.x, newDamageIcon.y),
                        vehicleSideWithDamagesView.TouchPosition(newDamageIcon.x, newDamageIcon.y)))

                // With no saved selection both values are -1f, so no icon is reselected.
                if (damageInfo.xp == selectedIconX && damageInfo.yp == selectedIconY) {
                    vehicleSideWithDamagesView.currentSelectedDamageIcon = newDamageIcon
                    vehicleSideWithDamagesView.removeShadowOfIcons()
                    vehicleSideWithDamagesView.addShadowToIcon(newDamageIcon)
                }
            }
        }
    }


    override fun onRestoreInstanceState(state: Parcelable) {
        if (state is Bundle) {
            val parcelableArrayList: ArrayList<out Parcelable>? = state.getParcelableArrayList(STATE_DAMAGES)
            val selectedIconX = state.getFloat(STATE_SELECTED_ICON_X, -1f)
            val selectedIconY = state.getFloat(STATE_SELECTED_ICON_Y, -1f)

            /**
             * add the icons bigger than 0 size doesn't happen yet
             * listen when the imageView size is good
             */
            val imgVehicle = findViewById<AppCompatImageView>(R.id.imgVehicle)!!
            // Icons need the image's width and height, which are still zero at this point, so
            // creation waits for the next global layout.
            imgVehicle.viewTreeObserver
                    .addOnGlobalLayoutListener(RestoreDamagesListener(imgVehicle, parcelableArrayList, this, selectedIconX, selectedIconY))
            super.onRestoreInstanceState(state.getParcelable(STATE_SUPER))
        } else {
            super.onRestoreInstanceState(state)
        }
    }

    companion object {
        private const val DAMAGE_ICON_SIZE = 40

        private const val STATE_SUPER = "state_super"
        private const val STATE_DAMAGES = "state_damages"
        private const val STATE_SELECTED_ICON_X = "state_selected_icon_x"
        private const val STATE_SELECTED_ICON_Y = "state_selected_icon_y"
    }

    init {
        View.inflate(context, R.layout.vehicle_side_with_damages_image_layout, this)
        val imgVehicle = findViewById<AppCompatImageView>(R.id.imgVehicle)

        // Returning false leaves the event unconsumed, so the view's own click handling still
        // fires the click listener below.
        imgVehicle.setOnTouchListener { _, event ->
            when (event.actionMasked) {
                MotionEvent.ACTION_UP -> {
                    lastTouchUpX = event.x
                    lastTouchUpY = event.y
                }
            }
            false
        }

        imgVehicle.setOnClickListener {
            // Tap coordinates become fractions: a tap at (300, 150) on a 600 by 300 image gives xp
            // 0.5 and yp 0.5.
            val damageInfo = DamageInfo(currentDamageLevel.toInt(), lastTouchUpX / imgVehicle.width, lastTouchUpY / imgVehicle.height)

            val damageIconView = addDamageIconView(damageInfo)

            // The new icon is not yet in damages, so this dims only the older icons, and the new
            // one is highlighted.
            removeShadowOfIcons()
            addShadowToIcon(damageIconView)

            damages.put(damageIconView, damageInfo)
            touchEvents.put(damageIconView, TouchEventPositions(
                    TouchPosition(damageIconView.x, damageIconView.y),
                    TouchPosition(damageIconView.x, damageIconView.y),
                    TouchPosition(damageIconView.x, damageIconView.y)))

            currentSelectedDamageIcon = damageIconView
            damageIconInteractionListener?.onDamageIconAdded()
        }
    }

    fun getDamages(): ArrayList<DamageInfo> {
        return ArrayList(damages.values)
    }

    internal fun addDamageIconView(damageInfo: DamageInfo): CircularImageView {
        // Inflated without a parent and then added with an explicit square size of damageIconSize.
        val damageIconView = View.inflate(context, R.layout.damage_icon, null) as CircularImageView
        val imgVehicle = findViewById<AppCompatImageView>(R.id.imgVehicle)!!
        val vehicleFrameLayout = findViewById<FrameLayout>(R.id.vehicleFrameLayout)!!
        vehicleFrameLayout.addView(damageIconView, damageIconSize, damageIconSize)
        // Centers the icon on the point: xp 0.5 on a 600 px wide image gives 300 minus the half
        // size.
        damageIconView.translationX = (damageInfo.xp * imgVehicle.width) - damageIconHalfSize
        damageIconView.translationY = (damageInfo.yp * imgVehicle.height) - damageIconHalfSize

        val damageLevel = damageInfo.level.toDamageLevel()
        setLevelIcon(damageIconView, damageLevel)

        damageIconView.setOnClickListener(this)

        // The false-drag check is attached only on devices whose manufacturer contains "huawei".
        if (Build.MANUFACTURER.contains("huawei", ignoreCase = true)) {
            checkForFalseDrags(damageIconView)
        }

        // The inverse of the placement above: the icon's top-left plus half its size, divided by
        // the image size, is written back so saved state follows drags.
        damageIconView.onDragged { newDamageIconX, newDamageIconY ->
            val newX = (newDamageIconX + damageIconHalfSize) / imgVehicle.width
            val newY = (newDamageIconY + damageIconHalfSize) / imgVehicle.height

            damages[damageIconView]?.xp = newX
            damages[damageIconView]?.yp = newY
        }

        return damageIconView
    }

    private fun checkForFalseDrags(damageIconView: CircularImageView) {
        damageIconView.setOnTouchListener { _, event ->
            val touchEvents = touchEvents[damageIconView] ?: TouchEventPositions()

            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    touchEvents.down.x = event.y
                    touchEvents.down.y = event.x

                    this.touchEvents.put(damageIconView, touchEvents)
                }
                MotionEvent.ACTION_MOVE -> {
                    touchEvents.move.x = event.y
                    touchEvents.move.y = event.x

                    this.touchEvents.put(damageIconView, touchEvents)
                }
                MotionEvent.ACTION_UP -> {
                    touchEvents.up.x = event.y
                    touchEvents.up.y = event.x

                    this.touchEvents.put(damageIconView, touchEvents)

                    // When down, move and up hold exactly the same values, the gesture counts as a
                    // tap: a click is forced and the event consumed.
                    if (touchEvents.samePosition()) {
                        damageIconView.callOnClick()
                        return@setOnTouchListener true
                    }
                }
            }
            // Anything else is left unconsumed so the icon's own drag handling still receives it.
            false
        }
    }

    fun setImageDrawableResource(res: Int) {
        findViewById<AppCompatImageView>(R.id.imgVehicle)!!.setImageResource(res)
    }

    private var damageIconInteractionListener: OnDamageIconInteractionListener? = null

    fun setOnDamageIconInteractionListener(listener: OnDamageIconInteractionListener) {
        this.damageIconInteractionListener = listener
    }

    /**
     * Selects the clicked icon, dims the others, highlights it and passes its DamageInfo to the
     * listener if one is set.
     */
    override fun onClick(view: View?) {
        if (view is CircularImageView) {
            currentSelectedDamageIcon = view
            removeShadowOfIcons()
            addShadowToIcon(view)
            damages[view]?.let { damageIconInteractionListener?.onDamageIconClicked(it) }
        }
    }

    internal fun addShadowToIcon(icon: CircularImageView) {
        icon.alpha = 1f
        icon.setShadowRadius(context.dip(2).toFloat())
        icon.setShadowColor(ContextCompat.getColor(context, R.color.black_transparent_2))
    }

    /**
     * Every icon drops to half opacity with no shadow; callers then highlight the selected one.
     */
    internal fun removeShadowOfIcons() {
        for (damageIconView in damages.keys) {
            damageIconView.alpha = 0.5f
            damageIconView.setShadowColor(ContextCompat.getColor(context, android.R.color.transparent))
        }
    }

    /**
     * The default level changes even when nothing is selected.
     */
    fun setDamageLevelOfSelectedIcon(level: DamageLevel) {
        currentDamageLevel = level
        currentSelectedDamageIcon?.let { setLevelIcon(it, level) }
        // Does nothing when no icon is selected.
        damages[currentSelectedDamageIcon]?.level = level.toInt()
    }

    private fun setLevelIcon(icon: CircularImageView, damageLevel: DamageLevel) {
        val drawableId: Int = when (damageLevel) {
            DamageLevel.MINOR -> R.drawable.ic_damage_yellow_48dp
            DamageLevel.MODERATE -> R.drawable.ic_damage_orange_48dp
            DamageLevel.SEVERE -> R.drawable.ic_damage_red_48dp
        }
        icon.setImageResource(drawableId)
    }

    fun selectNone() {
        currentSelectedDamageIcon = null
        restoreOpacityOfIcons()
    }

    /**
     * Dropping the map entry removes this damage from getDamages and saved state; the view is then
     * removed and the rest go back to full opacity.
     */
    fun deleteSelected() {
        damages.remove(currentSelectedDamageIcon)
        findViewById<FrameLayout>(R.id.vehicleFrameLayout)!!.removeView(currentSelectedDamageIcon)
        restoreOpacityOfIcons()
    }

    internal fun restoreOpacityOfIcons() {
        for (damageIcon in damages.keys) {
            damageIcon.alpha = 1f
            damageIcon.setShadowColor(ContextCompat.getColor(context, android.R.color.transparent))
        }
    }

    /**
     * Replaces earlier photos: the files at the old paths are deleted and the info cleared before
     * the new URI and path are appended.
     */
    fun addPhotoInfoToSelected(uri: Uri, path: String?) {
        val damageInfo: DamageInfo? = damages[currentSelectedDamageIcon]
        damageInfo?.let {
            //erase the current files
            deletePhotoFiles(it)
            it.removePhotosInfo()
            it.appendPhotoInfo(uri.toString(), path)
        }
    }

    fun setCommentToSelected(comment: String) {
        val damageInfo: DamageInfo? = damages[currentSelectedDamageIcon]
        damageInfo?.comment = comment
    }

    fun removePhotoFromSelected() {
        val damageInfo: DamageInfo? = damages[currentSelectedDamageIcon]

        damageInfo?.let {
            deletePhotoFiles(it)
            it.removePhotosInfo()
        }
    }

    private fun deletePhotoFiles(damageInfo: DamageInfo) {
        // The Boolean result of each File.delete is ignored, so a file that cannot be deleted is
        // skipped silently.
        damageInfo.photoPaths().forEach { File(it).delete() }
    }

    fun selectedHasPhotos(): Boolean {
        // True only when an icon is selected and its photosInfo is neither null nor blank.
        return damages[currentSelectedDamageIcon]?.let { !it.photosInfo.isNullOrBlank() } == true
    }

    /**
     * Unlike a tap, no touchEvents entry is added and the listener is not called; placement uses
     * the image's current size, so it must already be laid out.
     */
    fun addDamages(damages: List<DamageInfo>) {
        for (damage in damages) {
            val damageIcon = addDamageIconView(damage)
            this.damages[damageIcon] = damage
        }
        restoreOpacityOfIcons()
    }

    inner class TouchPosition(var x: Float, var y: Float)

    inner class TouchEventPositions(
            val down: TouchPosition = TouchPosition(0f, 0f),
            val move: TouchPosition = TouchPosition(0f, 0f),
            val up: TouchPosition = TouchPosition(0f, 0f)) {

        /**
         * Exact float comparison of all three positions on both axes.
         */
        fun samePosition(): Boolean {
            return down.x == move.x &&
                    down.x == up.x &&
                    down.y == move.y &&
                    down.y == up.y
        }
    }
}
