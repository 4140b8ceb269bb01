/*
 * Shows a list of PartnerItem values as carousel cells, all inflated from one layout. Each bind
 * puts the item's partner name in the text view, hands the logo view and partner to ImageLoader
 * and wires the tap to onClick. The caller owns the list through items.
 */
package com.belsaro.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.belsaro.R
import com.belsaro.helpers.ImageLoader
import com.belsaro.viewmodel.LinkItemsViewModel

/** The list screen's carousel of link items: logo and name per cell; a tap opens the item. */
class AnimatedListAdapter(
    @Suppress("UNUSED_PARAMETER") model: LinkItemsViewModel,
    private val onClick: (PartnersAdapter.PartnerItem) -> Unit
) : RecyclerView.Adapter<AnimatedListAdapter.ViewHolder>() {

    /**
     * Read by position when binding and for the count. Assigning a new list does not notify
     * RecyclerView by itself.
     */
    var items: List<PartnersAdapter.PartnerItem> = emptyList()

    /**
     * Looks up the two views once per inflated cell, so binding reuses them instead of searching
     * the cell each time.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val logo: AppCompatImageView = itemView.findViewById(R.id.carouselLogo)
        val name: AppCompatTextView = itemView.findViewById(R.id.carouselName)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // attachToRoot is false because RecyclerView adds the cell to the parent itself.
        val view = LayoutInflater.from(parent.context).inflate(R.layout.arg_partners_carousel_item, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        holder.name.text = item.dataPartner.name
        // Clears the drawable first so a recycled cell does not keep the logo of the item it
        // showed before.
        holder.logo.setImageDrawable(null)
        ImageLoader.load(holder.logo, item.dataPartner, null, null)
        // The listener is replaced on every bind, so a recycled cell reports the item it now
        // shows, not its earlier one.
        holder.itemView.setOnClickListener { onClick(item) }
    }

    override fun getItemCount(): Int = items.size
}
