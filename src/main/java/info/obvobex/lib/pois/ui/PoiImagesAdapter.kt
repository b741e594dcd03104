/*
 * Shows the place's pictures, each loaded from its URI, and lets the user drop one. The adapter
 * updates its own list first and then tells the listener which picture went.
 */
package info.obvobex.lib.pois.ui

import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import info.obvobex.lib.pois.R
import info.obvobex.lib.pois.models.PoiImage

/**
 * The pages of the place's photos, each with a button that takes it off.
 */
class PoiImagesAdapter : RecyclerView.Adapter<PoiImagesAdapter.ViewHolder>() {

    /**
     * The adapter's own list; setData copies into it, so later changes to the caller's collection
     * do not show.
     */
    private val images = ArrayList<PoiImage>()

    private var imageRemovedListener: ((PoiImage) -> Unit)? = null

    fun setImageRemovedListener(listener: (PoiImage) -> Unit) {
        imageRemovedListener = listener
    }

    fun setData(images: Collection<PoiImage>) {
        this.images.clear()
        this.images.addAll(images)
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = images.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder = ViewHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.poislib_poi_image_item, parent, false)
    )

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val image = images[position]
        holder.imgPoi.setImageURI(Uri.parse(image.uri))
        // The image, not the position, is captured, so the right one goes after earlier pages shift.
        holder.btnRemove.setOnClickListener {
            // remove drops the first equal picture; PoiImage is a data class, so two pictures with
            // all fields equal count as the same.
            images.remove(image)
            notifyDataSetChanged()
            // Runs after the page is gone, and is skipped when no listener was set.
            imageRemovedListener?.invoke(image)
        }
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val imgPoi: ImageView = view.findViewById(R.id.imgPoi)
        val btnRemove: View = view.findViewById(R.id.btnRemoveImage)
    }
}
