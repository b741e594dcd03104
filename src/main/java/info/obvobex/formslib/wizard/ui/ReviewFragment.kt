/*
 * Shows a read-only summary of a wizard model's answers as a RecyclerView list and lets the user
 * tap a row to go back and edit its page. On each view creation, init gets the model from the host
 * activity through Callbacks, registers as a listener and fills the list. onDestroyView
 * unregisters it. Every model change rebuilds mCurrentReviewItems from the current page sequence,
 * sorted by index, and refreshes the adapter. The adapter maps each item's type string to a
 * holder: text, image, signature, rating, or vehicle damages, which shows per-side damage counts.
 */
package info.obvobex.formslib.wizard.ui

import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RatingBar
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.Gson
import com.google.gson.JsonParseException

import info.obvobex.formslib.R
import info.obvobex.formslib.models.ImageProps
import info.obvobex.formslib.ui.DamageInfo
import info.obvobex.formslib.ui.DamageLevel
import info.obvobex.formslib.ui.toDamageLevel
import info.obvobex.formslib.utils.ImageUtils
import info.obvobex.formslib.wizard.model.AbstractWizardModel
import info.obvobex.formslib.wizard.model.ModelCallbacks
import info.obvobex.formslib.wizard.model.Page
import info.obvobex.formslib.wizard.model.ReviewItem
import info.obvobex.formslib.wizard.model.VehicleDamageReviewItem
import info.obvobex.formslib.wizard.model.VehicleSide
import info.obvobex.formslib.wizard.model.toVehicleSide

import org.jetbrains.anko.dip
import org.json.JSONArray
import org.json.JSONException

/**
 * The host activity must implement Callbacks, or init throws ClassCastException from inside
 * onCreateView.
 */
class ReviewFragment : Fragment(), ModelCallbacks {
    /**
     * Contract with the host: it supplies the wizard model and reopens a page by its key when a
     * row is tapped.
     */
    interface Callbacks {
        fun onGetModel(): AbstractWizardModel?

        fun onEditScreenAfterReview(pageKey: String)
    }

    /**
     * Backing list the adapter reads. It is cleared and refilled in place rather than replaced, so
     * the adapter always reads the same instance.
     */
    private val mCurrentReviewItems = ArrayList<ReviewItem>()

    /**
     * Created once with the fragment, so it outlives view recreation and is reattached to each new
     * RecyclerView in onViewCreated.
     */
    private val mReviewAdapter = ReviewAdapter()
    private var mWizardModel: AbstractWizardModel? = null

    /**
     * Assigned in init, which runs in every onCreateView before any row exists to be clicked.
     */
    private lateinit var mCallbacks: Callbacks

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Runs before inflation, so the item list is already filled when the adapter is attached
        // in onViewCreated.
        init()
        return inflater.inflate(R.layout.fragment_review_page, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The layout fragment_review_page must contain a RecyclerView with id android.R.id.list,
        // or apply runs on a null receiver and fails.
        view.findViewById<RecyclerView>(android.R.id.list).apply {
            layoutManager = LinearLayoutManager(requireContext())
            adapter = mReviewAdapter
        }
    }

    private fun init() {
        // The local copy lets the is-check smart cast it. A detached fragment has a null activity,
        // which is not Callbacks and also throws.
        val activity = activity
        if (activity !is Callbacks) {
            throw ClassCastException("Activity must implement fragment's ReviewFragment callbacks")
        }

        mCallbacks = activity
        // A null model skips registration, and onPageTreeChanged then produces an empty list.
        mWizardModel = mCallbacks.onGetModel()
        mWizardModel?.registerListener(this)
        // The listener only reports later changes, so the first fill is done here by hand.
        onPageTreeChanged()
    }

    override fun onDestroyView() {
        // init registers again when the view is made again
        mWizardModel?.unregisterListener(this)
        super.onDestroyView()
    }

    /**
     * A tree change and a data change are handled the same way, by a full rebuild.
     */
    override fun onPageTreeChanged() {
        onPageDataChanged(null)
    }

    /**
     * Each page appends its items into one fresh list, which is then sorted by index. sortBy is
     * stable, so equal indexes keep page order. For example, page A giving indexes 2 and 0 and
     * page B giving 1 ends as 0, 1, 2. The changedPage argument is not used.
     */
    override fun onPageDataChanged(changedPage: Page?) {
        val reviewItems = ArrayList<ReviewItem>()
        mWizardModel?.currentPageSequence?.forEach {
            it.getReviewItems(reviewItems)
        }

        if (reviewItems.size > 1) {
            reviewItems.sortBy { it.index }
        }
        mCurrentReviewItems.clear()
        mCurrentReviewItems.addAll(reviewItems)
        // Rebinds every row, since the whole list may have changed.
        mReviewAdapter.notifyDataSetChanged()
    }

    /**
     * An item with a null pageKey sends an empty string to the host.
     */
    private fun onItemClick(reviewItem: ReviewItem) {
        mCallbacks.onEditScreenAfterReview(reviewItem.pageKey ?: "")
    }

    /**
     * Constant ordinals serve as RecyclerView view type ints. getItemViewType and
     * onCreateViewHolder both use ordinal, so they stay consistent if the constants are reordered.
     */
    enum class ViewType {
        TEXT,
        IMAGE,
        SIGNATURE,
        RATING,
        VEHICLE_DAMAGE
    }

    /**
     * Inner, so holders can read the fragment's item list, resources and context.
     */
    private inner class ReviewAdapter : RecyclerView.Adapter<ReviewAdapter.BaseViewHolder>() {

        /**
         * Every row layout needs text1, txtNoAnswer and separator views. A missing one fails when
         * the holder is built, because the fields are non-null.
         */
        abstract inner class BaseViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val question: TextView = view.findViewById(android.R.id.text1)
            val txtNoAnswer: TextView = view.findViewById(R.id.txtNoAnswer)
            val separator: View = view.findViewById(R.id.separator)

            /**
             * Receives the item's display string. VehicleDamagesViewHolder ignores it and uses its
             * map overload instead.
             */
            abstract fun bind(displayValue: String?)
        }

        inner class ImageViewHolder(view: View) : BaseViewHolder(view) {
            val image: AppCompatImageView = view.findViewById(R.id.image)
            val card: CardView = view.findViewById(R.id.card)
            override fun bind(displayValue: String?) {
                // The value is either a JSON array of ImageProps or a plain uri string. A
                // JsonParseException switches to treating the raw value as a uri.
                if (displayValue != null && !TextUtils.isEmpty(displayValue)) {
                    card.visibility = View.VISIBLE
                    txtNoAnswer.visibility = View.GONE
                    try {
                        // Only the first ImageProps of the array is shown.
                        val imageProp = ImageProps.parseArray(Gson(), displayValue).firstOrNull()
                        if (imageProp != null) {
                            val uri = Uri.parse(imageProp.uri)
                            // Passes 100 dp, converted to pixels by Anko's dip, as the target
                            // width and height.
                            val bitmap = ImageUtils.getBitmapFromUriAndPath(
                                requireContext(),
                                uri,
                                imageProp.path,
                                requireActivity().dip(100),
                                requireActivity().dip(100)
                            )
                            image.setImageBitmap(bitmap)
                        }
                    } catch (e: JsonParseException) {
                        e.printStackTrace()
                        // On fallback the ImageView resolves the raw uri itself, with no size
                        // limit.
                        val uri = Uri.parse(displayValue)
                        image.setImageURI(uri)
                    }
                } else {
                    card.visibility = View.GONE
                    txtNoAnswer.visibility = View.VISIBLE
                }
            }
        }

        inner class SignatureViewHolder(view: View) : BaseViewHolder(view) {
            val image: AppCompatImageView = view.findViewById(R.id.image)
            val card: CardView = view.findViewById(R.id.card)
            override fun bind(displayValue: String?) {
                if (displayValue != null && !TextUtils.isEmpty(displayValue)) {
                    card.visibility = View.VISIBLE
                    txtNoAnswer.visibility = View.GONE
                    var uri: Uri? = null
                    try {
                        // Any exception here, not only a JSON one, makes the raw display value the
                        // uri.
                        val props = ImageProps.parseArray(Gson(), displayValue).firstOrNull()
                        uri = Uri.parse(props?.uri)
                    } catch (e: Exception) {
                        e.printStackTrace()
                        uri = Uri.parse(displayValue)
                    }

                    if (uri != null) {
                        loadAsUri(uri)
                    }
                } else {
                    card.visibility = View.GONE
                    txtNoAnswer.visibility = View.VISIBLE
                }
            }

            /**
             * First tries the MediaStore mini thumbnail for the uri and loads the DATA path of its
             * first row. A null cursor or any exception falls back to decoding the full bitmap. A
             * cursor with zero rows sets no image.
             */
            private fun loadAsUri(uri: Uri) {
                try {
                    val cursor = MediaStore.Images.Thumbnails.queryMiniThumbnails(
                        requireContext().contentResolver,
                        uri, MediaStore.Images.Thumbnails.MINI_KIND, null
                    )
                    if (cursor != null) {
                        // Positions the cursor on the first row, so the getString below reads row
                        // zero.
                        cursor.moveToFirst()

                        val num: Int = cursor.getCount()
                        if (num > 0) {
                            val uri =
                                Uri.parse(cursor.getString(cursor.getColumnIndex(MediaStore.Images.Thumbnails.DATA)))
                            image.setImageURI(uri)
                        }
                        cursor.close()
                    } else {
                        loadAsBitmap(uri)
                    }
                } catch (e: Exception) {
                    loadAsBitmap(uri)
                }
            }

            private fun loadAsBitmap(uri: Uri) {
                // Copies into a mutable ARGB_8888 bitmap. A uri that can't be read, as of a deleted
                // file, shows no picture.
                try {
                    // Decodes the full-size image through the content resolver before copying it.
                    val bitmap =
                        MediaStore.Images.Media.getBitmap(requireContext().contentResolver, uri)
                            .copy(Bitmap.Config.ARGB_8888, true)
                    image.setImageBitmap(bitmap)
                } catch (e: Exception) {
                    e.printStackTrace()
                    image.setImageDrawable(null)
                }
            }
        }

        inner class TextViewHolder(view: View) : BaseViewHolder(view) {
            val answer: TextView = view.findViewById(android.R.id.text2)
            override fun bind(displayValue: String?) {
                // Uses isNullOrBlank, so a whitespace-only answer counts as unanswered here, while
                // the image, signature and rating holders only test for empty.
                if (displayValue.isNullOrBlank()) {
                    answer.visibility = View.GONE
                    txtNoAnswer.visibility = View.VISIBLE
                } else {
                    answer.visibility = View.VISIBLE
                    txtNoAnswer.visibility = View.GONE
                    answer.text = displayValue
                }
            }
        }

        inner class RatingViewHolder(view: View) : BaseViewHolder(view) {
            val ratingBar: RatingBar = view.findViewById<RatingBar>(R.id.ratingBar)
            override fun bind(displayValue: String?) {
                // Makes the bar display-only, so the review screen cannot change the rating.
                ratingBar.setIsIndicator(true)
                if (displayValue != null && !TextUtils.isEmpty(displayValue)) {
                    ratingBar.visibility = View.VISIBLE
                    txtNoAnswer.visibility = View.GONE
                    try {
                        // A value such as "3.5" shows three and a half stars. A non-numeric string
                        // is logged, and the rating is not set.
                        ratingBar.rating = displayValue.toFloat()
                    } catch (e: NumberFormatException) {
                        e.printStackTrace()
                    }
                } else {
                    ratingBar.visibility = View.GONE
                    txtNoAnswer.visibility = View.VISIBLE
                }
            }
        }

        inner class VehicleDamagesViewHolder(view: View) : BaseViewHolder(view) {
            /**
             * The !! makes a damages layout without any of the four side containers fail when the
             * holder is created.
             */
            val leftSide: View = view.findViewById<View>(R.id.leftSideLayout)!!
            val rightSide: View = view.findViewById<View>(R.id.rightSideLayout)!!
            val topSide: View = view.findViewById<View>(R.id.topSideLayout)!!
            val frontBackSide: View = view.findViewById<View>(R.id.frontBackSideLayout)!!

            /**
             * Left empty because onBindViewHolder calls the map overload for this holder when the
             * item is a VehicleDamageReviewItem.
             */
            override fun bind(displayValue: String?) {
            }

            /**
             * All four sides are hidden first so a recycled holder does not keep sides from an
             * earlier item. Only keys with a non-empty damage list are shown again.
             */
            fun bind(damagesMap: HashMap<String, List<DamageInfo>>?) {
                leftSide.visibility = View.GONE
                rightSide.visibility = View.GONE
                topSide.visibility = View.GONE
                frontBackSide.visibility = View.GONE
                if (damagesMap != null && damagesMap.isNotEmpty()) {
                    txtNoAnswer.visibility = View.GONE
                    val keys = damagesMap.keys
                    for (key in keys) {
                        val side = toVehicleSide(key)
                        val title =
                            getResources().getStringArray(R.array.vehicle_sides)[side.toInt()]
                        val damages = damagesMap.get(key)
                        if (!damages.isNullOrEmpty()) {
                            // The when has no else, so it must cover every VehicleSide value.
                            val layout = when (side) {
                                VehicleSide.LEFT -> leftSide
                                VehicleSide.RIGHT -> rightSide
                                VehicleSide.TOP -> topSide
                                VehicleSide.FRONT_BACK -> frontBackSide
                            }
                            layout.visibility = View.VISIBLE
                            val txtSideTitle =
                                layout.findViewById<TextView>(R.id.txtSideTitle)!!
                            val linearLayout =
                                layout.findViewById<LinearLayout>(R.id.linearLayout)!!
                            txtSideTitle.setText(title)
                            val counters = countEvents(damages)
                            // Clears the counters from a previous bind so rebinding does not add
                            // them twice.
                            linearLayout.removeAllViews()
                            counters.forEach {
                                val counterLayout = generateCountLayout(it.type, it.count)
                                linearLayout.addView(counterLayout)
                            }
                        }
                    }
                } else {
                    txtNoAnswer.visibility = View.VISIBLE
                }
            }

            /**
             * Type 0, 1 and 2 are minor, moderate and severe. Any other type, as the -1 from
             * countEvents, is a photo count. For example, type 1 with count 3 gives "3 " plus
             * damage_moderate_plural and an orange damage icon. A count of 1 picks the singular
             * string.
             */
            private fun generateCountLayout(type: Int, count: Int): View {
                // context is the fragment's context. The view is inflated with no parent and then
                // added by the caller.
                val layout = View.inflate(context, R.layout.damage_counter_inner_item, null)
                val text = when (type) {
                    0 -> "${count} ${
                        getString(
                            if (count == 1) R.string.damage_minor
                            else R.string.damage_minor_plural
                        )
                    }"

                    1 -> "${count} ${
                        getString(
                            if (count == 1) R.string.damage_moderate
                            else R.string.damage_moderate_plural
                        )
                    }"

                    2 -> "${count} ${
                        getString(
                            if (count == 1) R.string.damage_severe
                            else R.string.damage_severe_plural
                        )
                    }"

                    else -> "${count} ${
                        this@ReviewFragment.getString(
                            if (count == 1) R.string.photo
                            else R.string.photo_plural
                        )
                    }"
                }
                when (type) {
                    0 -> fillIcon(layout, R.drawable.ic_damage_white_24dp, R.color.damage_yellow)
                    1 -> fillIcon(layout, R.drawable.ic_damage_white_24dp, R.color.damage_orange)
                    2 -> fillIcon(layout, R.drawable.ic_damage_white_24dp, R.color.damage_red)
                    else -> fillIcon(
                        layout,
                        R.drawable.ic_photo_camera_white_24dp,
                        R.color.dark_gray_text
                    )
                }
                layout.findViewById<TextView>(R.id.txtCounter).text = text
                return layout
            }

            /**
             * Sets the icon and tints it with the resolved color resource.
             */
            private fun fillIcon(view: View, res: Int, color: Int) {
                val icon = view.findViewById<AppCompatImageView>(R.id.imgCounterIcon)
                icon.setImageResource(res)
                icon.setColorFilter(ContextCompat.getColor(icon.context, color))
            }

            /**
             * Tallies damage levels and adds up photo counts. The output lists minor, moderate,
             * severe and photos in that order, and leaves out zero counts. For example, MINOR with
             * photosInfo "[{},{}]", MINOR with unparseable photosInfo and SEVERE with "[{}]" give
             * (0,2), (2,1) and (-1,3).
             */
            private fun countEvents(damages: List<DamageInfo>): List<EventCount> {
                var minor = 0
                var moderate = 0
                var severe = 0
                var photo = 0
                damages.forEach {
                    val level = it.level.toDamageLevel()
                    when (level) {
                        DamageLevel.MINOR -> minor++
                        DamageLevel.MODERATE -> moderate++
                        DamageLevel.SEVERE -> severe++
                        else -> {}
                    }
                    // Unparseable photo info counts as no photos
                    val photosNum = try {
                        JSONArray(it.photosInfo).length()
                    } catch (e: JSONException) {
                        0
                    }
                    photo += photosNum
                }
                val out = ArrayList<EventCount>()
                if (minor > 0) {
                    out.add(EventCount(0, minor))
                }
                if (moderate > 0) {
                    out.add(EventCount(1, moderate))
                }
                if (severe > 0) {
                    out.add(EventCount(2, severe))
                }
                if (photo > 0) {
                    out.add(EventCount(-1, photo))
                }
                return out
            }
        }

        /**
         * One counter row. type uses the codes handled in generateCountLayout.
         */
        inner class EventCount(val type: Int, val count: Int)

        override fun getItemCount(): Int {
            return mCurrentReviewItems.size
        }

        /**
         * Unknown or null type strings fall back to the plain text row.
         */
        override fun getItemViewType(position: Int): Int {
            return when (mCurrentReviewItems[position].type) {
                "vehicle_damage" -> ViewType.VEHICLE_DAMAGE.ordinal
                "rating" -> ViewType.RATING.ordinal
                "takepicture" -> ViewType.IMAGE.ordinal
                "signature" -> ViewType.SIGNATURE.ordinal
                else -> ViewType.TEXT.ordinal
            }
        }

        /**
         * IMAGE and SIGNATURE share one layout and differ only in how the picture is loaded.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
            val inflater = LayoutInflater.from(parent.context)
            return when (viewType) {
                ViewType.IMAGE.ordinal -> {
                    ImageViewHolder(
                        inflater.inflate(
                            R.layout.list_item_image_review,
                            parent,
                            false
                        )
                    )
                }

                ViewType.SIGNATURE.ordinal -> {
                    SignatureViewHolder(
                        inflater.inflate(
                            R.layout.list_item_image_review,
                            parent,
                            false
                        )
                    )
                }

                ViewType.RATING.ordinal -> {
                    RatingViewHolder(
                        inflater.inflate(
                            R.layout.list_item_rating_review,
                            parent,
                            false
                        )
                    )
                }

                ViewType.VEHICLE_DAMAGE.ordinal -> {
                    VehicleDamagesViewHolder(
                        inflater.inflate(
                            R.layout.list_item_damages_review,
                            parent,
                            false
                        )
                    )
                }

                else -> {
                    // Covers TEXT and any view type int not matched above.
                    TextViewHolder(inflater.inflate(R.layout.list_item_review, parent, false))
                }
            }
        }

        override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
            val item = mCurrentReviewItems[position]
            holder.question.text = item.title
            // Only the damages holder paired with a VehicleDamageReviewItem gets the map. A null
            // or empty title is replaced by the default damages question.
            if (holder is VehicleDamagesViewHolder && item is VehicleDamageReviewItem) {
                holder.question.text = item.title?.takeIf {
                    it.isNotEmpty()
                } ?: getString(R.string.vehicle_damages_question)
                holder.bind(item.damagesMap)
            } else {
                holder.bind(item.displayValue)
            }
            // Set on every bind so a recycled row opens the page of its current item.
            holder.itemView.setOnClickListener { onItemClick(item) }

            // The last row shows no separator; a recycled holder gets it back.
            holder.separator.visibility =
                if (position == mCurrentReviewItems.size - 1) View.GONE else View.VISIBLE
        }
    }
}
