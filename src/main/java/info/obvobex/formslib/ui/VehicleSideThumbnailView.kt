package info.obvobex.formslib.ui

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.annotation.ColorInt
import androidx.appcompat.widget.AppCompatImageView
import info.obvobex.formslib.R
import org.jetbrains.anko.dip

/**
 * View used to display a thumbnail image for a vehicle side.
 * This thumbnail view will also display the count of damages mirrored on a vehicle side.
 */
class VehicleSideThumbnailView: FrameLayout {
    /**
     * Image button used to display a vehicle side thumbnail.
     */
    private val imgBtnVehicleSide: AppCompatImageView

    /**
     * Layout used to display the count of damages made on the thumbnail image.
     */
    private val damageCountersLayout: LinearLayout

    /**
     * Listener to a click from the user on the thumbnail view.
     */
    private var clickListener: OnClickListener? = null

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        inflate(context, R.layout.vehicle_side_thumbnail_layout, this)

        val vehicleSideStyledAttributes = context.obtainStyledAttributes(attrs, R.styleable.VehicleSideThumbnailView)
        // The drawable is read before recycle() below, after which the TypedArray must not be
        // used.
        val imageSource = vehicleSideStyledAttributes.getDrawable(R.styleable.VehicleSideThumbnailView_src)

        imgBtnVehicleSide = findViewById(R.id.imgBtnVehicleSide)
        damageCountersLayout = findViewById(R.id.damageCountersLayout)

        imgBtnVehicleSide.setImageDrawable(imageSource)
        // Clicks are caught on the inner image and re-sent with this view as the source, so
        // listeners receive the thumbnail view itself.
        imgBtnVehicleSide.setOnClickListener {
            clickListener?.onClick(this)
        }

        vehicleSideStyledAttributes.recycle()
    }

    /**
     * Sets a click listener on the thumbnail view.
     */
    override fun setOnClickListener(listener: OnClickListener?) {
        // The listener is kept here instead of being passed to super; it is only invoked from the
        // image's click handler. Passing null still marks the view clickable.
        if (!this.isClickable) {
            this.isClickable = true
        }

        clickListener = listener
    }

    /**
     * Sets [drawableResId] as the thumbnail image associated with this vehicle side thumbnail view.
     */
    fun setImageResource(drawableResId: Int) {
        imgBtnVehicleSide.setImageResource(drawableResId)
    }

    /**
     * Sets the damages made on this thumbnail image to display them on the screen.
     * A circular counter will be displayed for each damage level with the appropriate
     * colour based on that damage level, plus a camera icon if any damage has photos.
     */
    fun setDamages(damages: List<DamageInfo>) {
        // Remove everything from the container
        damageCountersLayout.removeAllViews()

        // Group damages in a Map
        val groups = HashMap<DamageLevel, MutableList<DamageInfo>>()
        for(damage in damages) {
            // Level integers outside 1..3 are counted as MINOR.
            val level = damage.level.toDamageLevel()
            val levelGroup = groups.getOrPut(level) {
                arrayListOf()
            }

            levelGroup += damage
        }

        // Sort out everything by damage level
        val sortedGroups = groups.toSortedMap()

        for ((damageLevel, levelDamages) in sortedGroups) {
            // This is the number of damages at this level, not the level itself; for example,
            // three SEVERE damages show "3".
            val damageCount = levelDamages.size
            val levelResId = backgroundCircleRes(damageLevel)
            val textColor = textColor(damageLevel)

            // I need a new damage counter that I can just draw in my already
            // existing layout.
            damageCountersLayout.addView(generateCounterTextView(damageCount, levelResId, textColor))
        }

        // A single camera icon is added after all counters if any damage has non-blank photosInfo.
        // An empty list leaves the container empty.
        val areThereAnyImages = damages.any { it.photosInfo.isNotBlank() }
        if (areThereAnyImages) {
            val imageView = ImageView(context).apply {
                layoutParams = RelativeLayout.LayoutParams(context.dip(20), context.dip(20)).also {
                    it.marginStart = context.dip(4)
                }
                setImageResource(R.drawable.ic_photo_camera_white_24dp)
                imageTintList = ColorStateList.valueOf(Color.GRAY)
            }

            damageCountersLayout.addView(imageView)
        }
    }

    @ColorInt
    private fun textColor(damageLevel: DamageLevel) = when(damageLevel) {
        DamageLevel.MINOR -> Color.BLACK
        DamageLevel.MODERATE, DamageLevel.SEVERE -> Color.WHITE
    }

    private fun generateCounterTextView(number: Int, circleResource: Int, @ColorInt textColor: Int): TextView {
        return TextView(context).apply {
            layoutParams = RelativeLayout.LayoutParams(context.dip(20), context.dip(20)).also {
                it.marginStart = context.dip(4)
                it.marginEnd = context.dip(4)
            }

            // Counts above 9 are shown as "9+" to fit the 20dp circle; for example, 12 shows "9+".
            val counterText = if (number <= 9) number.toString() else "9+"
            text = counterText
            setTextColor(textColor)
            textSize = 12f
            gravity = Gravity.CENTER
            typeface = Typeface.DEFAULT_BOLD
            setBackgroundResource(circleResource)
        }
    }
}
