/*
 * Shows data partners as logo tiles whose look depends on connection and sync status, and passes
 * taps to the onDataPartnerClicked callback. Callers fill the public items list, and
 * DataPartnerDiffCallback compares two such lists for DiffUtil. Each bind loads the partner logo
 * into both a large and a small image and resets every view to a default of large logo plus action
 * badge. A when on status then switches the row to the pending layout with a progress bar, a red
 * badge, or no badge.
 */
package com.belsaro.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.belsaro.R
import com.belsaro.adapters.PartnersAdapter.PartnerItem
import com.belsaro.api.response.ConnectionStatus
import com.belsaro.api.response.SyncStatus
import com.belsaro.helpers.ImageLoader

internal class DataPartnerAdapter(
    private val onDataPartnerClicked: (PartnerItem) -> Unit,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * The constructor takes the new list before the old one, so callers must pass them in that
     * order for sizes and positions to line up.
     */
    class DataPartnerDiffCallback(
        private var newList: List<PartnerItem>,
        private var oldList: List<PartnerItem>
    ) : DiffUtil.Callback() {
        override fun getOldListSize(): Int {
            return oldList.size
        }

        override fun getNewListSize(): Int {
            return newList.size
        }

        /**
         * Requires the same position as well as the same partner id, so an item that moved is
         * reported as a removal plus an insertion, not as a move.
         */
        override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            return oldItemPosition == newItemPosition
                    && oldList[oldItemPosition].dataPartner.id == newList[newItemPosition].dataPartner.id
        }

        /**
         * Only status is compared, so a change to syncStatus or statusDetail alone is not reported
         * as a content change.
         */
        override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            val oldItem = oldList[oldItemPosition]
            val newItem = newList[newItemPosition]
            return newItem.status === oldItem.status
        }
    }

    /**
     * Read by index in onBindViewHolder and by size in getItemCount; the adapter sends no change
     * notifications of its own when this list is replaced or edited, so callers must send them.
     */
    var items: ArrayList<PartnerItem> = ArrayList()

    internal class DataPartnerViewHolder(
        itemView: View
    ) : RecyclerView.ViewHolder(itemView) {
        val dataPartnerLogoImageView = itemView.findViewById<ImageView>(R.id.largeItemIcon)
        val dataPartnerLogoImageViewBg = itemView.findViewById<ImageView>(R.id.largeItemBackground)
        val dataPartnerLogoImageSmallView = itemView.findViewById<ImageView>(R.id.smallItemIcon)
        val dataPartnerLogoImageSmallViewBg = itemView.findViewById<ImageView>(R.id.smalItemBackground)
        val partnerStatusImageView = itemView.findViewById<ImageView>(R.id.largeItemNotifOrange)
        val partnerStatusImageViewBg = itemView.findViewById<ImageView>(R.id.largeItemNotifBackground)
        val holderProgress = itemView.findViewById<ProgressBar>(R.id.progressBar)
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.arg_my_connections_item, parent, false)
        return DataPartnerViewHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val viewHolder = holder as DataPartnerViewHolder
        val item = items[position]

        ImageLoader.load(
            viewHolder.dataPartnerLogoImageView,
            item.dataPartner,
            null,
            null
        )

        // The same logo goes into the small image, which only the pending layout shows.
        ImageLoader.load(
            viewHolder.dataPartnerLogoImageSmallView,
            item.dataPartner,
            null,
            null
        )

        // Set default values
        viewHolder.dataPartnerLogoImageView.visibility = View.VISIBLE
        // Each branch below changes only some of these views, so this reset stops a recycled row
        // from keeping another partner's layout. A CONNECTED item whose syncStatus matches none of
        // the checks below keeps these defaults: the action badge over the large logo.
        viewHolder.dataPartnerLogoImageViewBg.visibility = View.VISIBLE
        viewHolder.dataPartnerLogoImageSmallView.visibility = View.GONE
        viewHolder.dataPartnerLogoImageSmallViewBg.visibility = View.GONE
        viewHolder.partnerStatusImageView.visibility = View.VISIBLE
        viewHolder.partnerStatusImageView.setImageResource(R.drawable.arg_ic_action)
        viewHolder.partnerStatusImageViewBg.visibility = View.VISIBLE
        viewHolder.holderProgress.visibility = View.GONE

        when {
            item.status === ConnectionStatus.AUTHENTICATING ||
                    item.status == ConnectionStatus.PENDING ||
                    item.status == ConnectionStatus.SUBMITTING_MFA -> {
                showPendingState(viewHolder)
            }
            // Reached only when status is not one of the pending states, so a statusDetail of
            // "authenticating" turns the badge red for any other status, CONNECTED included.
            item.status == ConnectionStatus.ERROR ||
                    item.statusDetail == "authenticating" -> {
                viewHolder.partnerStatusImageView
                    .setImageResource(R.drawable.arg_ic_red_circle_small)
            }
            item.status == ConnectionStatus.CONNECTED -> {
                val syncStatus = item.syncStatus
                // Sync states that mean work is in progress use the same pending layout as a
                // connection still authenticating.
                if (syncStatus === SyncStatus.AWAITING_CONNECTION ||
                    syncStatus === SyncStatus.SCANNING ||
                    syncStatus === SyncStatus.UPDATING
                ) {
                    showPendingState(viewHolder)
                } else if (
                    syncStatus === SyncStatus.SUCCESS ||
                    syncStatus === SyncStatus.IDLE ||
                    syncStatus === SyncStatus.UPDATE_SCHEDULED
                ) {
                    hideStatusIcons(viewHolder)
                } else if (syncStatus === SyncStatus.ERROR) {
                    viewHolder.partnerStatusImageView
                        .setImageResource(R.drawable.arg_ic_red_circle_small)
                }
            }
            else -> {
                // Any status not listed above shows the large logo with no badge.
                hideStatusIcons(viewHolder)
            }
        }

        // Handle data partner tap
        viewHolder.itemView.setOnClickListener {
            // The listener captures the item bound at this moment; rebinding the row replaces it
            // with a listener for the new item.
            onDataPartnerClicked(item)
        }
    }

    override fun getItemCount(): Int {
        return items.size
    }

    private fun hideStatusIcons(holder: DataPartnerViewHolder) {
        holder.partnerStatusImageView.visibility = View.GONE
        holder.partnerStatusImageViewBg.visibility = View.GONE
    }

    /**
     * Swaps the large logo and badge for the small logo and a progress bar, whereas
     * hideStatusIcons removes only the badge and leaves the large logo.
     */
    private fun showPendingState(holder: DataPartnerViewHolder) {
        holder.partnerStatusImageView.visibility = View.GONE
        holder.partnerStatusImageViewBg.visibility = View.GONE
        holder.dataPartnerLogoImageView.visibility = View.GONE
        holder.dataPartnerLogoImageViewBg.visibility = View.GONE
        holder.dataPartnerLogoImageSmallView.visibility = View.VISIBLE
        holder.dataPartnerLogoImageSmallViewBg.visibility = View.VISIBLE
        holder.holderProgress.visibility = View.VISIBLE
    }
}
