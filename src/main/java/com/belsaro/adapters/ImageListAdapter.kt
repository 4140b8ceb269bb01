/*
 * Shows a RecyclerView list of rows, each with a title, an optional subtitle and an optional
 * image, and reports row taps to onItemClicked. While filter is non-null, both the count and the
 * binding read filteredItems instead of items, so a caller that sets filter has to fill
 * filteredItems to match before refreshing. Each bind sets the visibility of every optional view
 * and, when there is an image, starts a load whose callbacks hide the spinner.
 */
package com.belsaro.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.belsaro.R
import com.belsaro.helpers.ImageLoader

class ImageListAdapter(
    private val onItemClicked: (ImageItem) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    var items: ArrayList<ImageItem> = ArrayList()
    var filteredItems: ArrayList<ImageItem> = ArrayList()
    /**
     * Any non-null value, even an empty string, switches the adapter to filteredItems; the adapter
     * never compares this text with the items itself.
     */
    var filter: String? = null

    class ImageViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val image: AppCompatImageView = itemView.findViewById(R.id.imageListImage)
        val titleView: AppCompatTextView = itemView.findViewById(R.id.imageListTitle)
        val subtitleView: AppCompatTextView = itemView.findViewById(R.id.imageListSubtitle)
        val progress: ProgressBar = itemView.findViewById(R.id.imageProgress)
    }

    class ImageItem(
        val id: String,
        val title: String,
        val imageUrl: String?,
        private val tag: String?
    ) {
        val subtitle: String? = null
    }

    override fun getItemCount(): Int {
        filter?.let {
            return filteredItems.size
        }
        return items.size
    }

    // Adapter needed functions
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.arg_image_list_item, parent, false)
        return ImageViewHolder(view)
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        val holder = viewHolder as ImageViewHolder
        // With filter set, position 2 binds filteredItems[2]; otherwise it binds items[2].
        var item = items[position]
        filter?.let {
            item = filteredItems[position]
        }

        holder.titleView.text = item.title

        // HIDE SUBTITLE IF NOT PRESENT
        if (item.subtitle.isNullOrBlank()) {
            holder.subtitleView.visibility = View.GONE
        } else {
            holder.subtitleView.text = item.subtitle
            holder.subtitleView.visibility = View.VISIBLE
        }

        // HIDE IMAGE IF NOT PRESENT
        if (item.imageUrl.isNullOrBlank()) {
            // Both the spinner and the image are hidden so that a recycled row shows no picture
            // left over from its previous item.
            holder.progress.visibility = View.GONE
            holder.image.visibility = View.GONE
        } else {
            // The spinner is shown again because an earlier load on this recycled row may have
            // hidden it.
            holder.progress.visibility = View.VISIBLE
            holder.image.visibility = View.VISIBLE
            ImageLoader.load(
                item.imageUrl!!,
                holder.image,
                ImageLoadSuccess(holder),
                ImageLoadFailure(holder)
            )
        }

        // SEND ITEM CLICK
        holder.itemView.setOnClickListener(ImageItemClickListener(this, item))
    }

    /**
     * The success and failure callbacks behave the same way: each only hides the row's spinner.
     */
    private class ImageLoadSuccess(private val holder: ImageViewHolder): () -> Unit {
        override fun invoke() {
            holder.progress.visibility = View.GONE
        }
    }

    private class ImageLoadFailure(private val holder: ImageViewHolder): () -> Unit {
        override fun invoke() {
            holder.progress.visibility = View.GONE
        }
    }

    /**
     * Keeps the item captured at bind time, so a recycled row reports the item it currently shows.
     */
    private class ImageItemClickListener(
        private val adapter: ImageListAdapter,
        private val item: ImageItem
    ): View.OnClickListener {
        override fun onClick(p0: View?) {
            adapter.onItemClicked.invoke(item)
        }
    }

}
