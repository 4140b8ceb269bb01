/*
 * Shows a RecyclerView list of data partners, with a separate "can't find" row type for items
 * whose notFound flag is set. For partner rows, binding fills in the name and tag, the optional
 * "via platform" overlay and the logo, then maps connection and sync status to a status icon. That
 * icon spins while connecting and stays hidden unless the account returned by getAccount enables
 * status icons. Both row types send taps to onDataPartnerClicked. Setting animateNext makes the
 * next bound row fade in, after which the flag resets itself. PartnerDiffCallback compares two
 * item lists by position, partner id and status.
 */
package com.belsaro.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.animation.LinearInterpolator
import android.view.animation.RotateAnimation
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.belsaro.Belsaro
import com.belsaro.R
import com.belsaro.api.response.Account
import com.belsaro.api.response.ConnectionStatus
import com.belsaro.api.response.PartnerResponse.PartnerDetails
import com.belsaro.api.response.SyncStatus
import com.belsaro.helpers.ImageLoader
import com.belsaro.viewmodel.ListViewModel

class PartnersAdapter(
    private val listModel: ListViewModel,
    private val getAccount: (PartnerItem) -> Account?,
    private val onDataPartnerClicked: (PartnerItem) -> Unit,
    private val hideViaTag: Boolean
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private val animations = mutableMapOf<Int, Animation>()
    private val notFoundViewType = 2
    private val partnerViewType = 1
    /**
     * One-shot flag: only the first row bound after it is set plays the fade-in, because
     * animateItem clears it.
     */
    var animateNext = false
    var items: ArrayList<PartnerItem> = ArrayList()

    class PartnerDiffCallback(
        private val newList: List<PartnerItem>,
        private val oldList: List<PartnerItem>
    ): DiffUtil.Callback() {
        override fun getOldListSize(): Int {
            return oldList.count()
        }

        override fun getNewListSize(): Int {
            return newList.count()
        }

        // An item counts as the same only if it sits at the same position and has the same partner
        // id, so an item that moved is reported as a removal and an insertion, not as a move.
        override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            return oldItemPosition == newItemPosition &&
                    oldList[oldItemPosition].dataPartner.id == newList[newItemPosition].dataPartner.id
        }

        override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            // Only update if status change (or if item status removed)
            return oldList[oldItemPosition].status == newList[newItemPosition].status
        }
    }

    class PartnerItem(
        var id: String?,
        var status: ConnectionStatus?,
        var statusDetail: String?,
        var dataPartner: PartnerDetails,
        var notFound: Boolean,
        private var hidden: Boolean,
        var syncStatus: SyncStatus?,
        var note: String?
    ) {
        /**
         * Builds an ordinary partner row: notFound is false and hidden is true.
         */
        constructor(
            id: String?,
            status: ConnectionStatus?,
            statusDetail: String?,
            dataPartner: PartnerDetails,
            syncStatus: SyncStatus?,
            note: String?,
        ) : this(id, status, statusDetail, dataPartner, false, true, syncStatus, note)
    }

    class PartnerViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val logoView: AppCompatImageView = itemView.findViewById(R.id.partnerLogoImageView)
        val nameView: AppCompatTextView = itemView.findViewById(R.id.dataPartnerNameTextView)
        val tagView: AppCompatTextView = itemView.findViewById(R.id.dataPartnerTagTextView)
        val statusView: AppCompatImageView = itemView.findViewById(R.id.statusImageView)
        val progress: ProgressBar = itemView.findViewById(R.id.partnerLogoProgressBar)
        val viaTagLayout: ConstraintLayout = itemView.findViewById(R.id.viaTagConstraint)
        val viaTagText: TextView = itemView.findViewById(R.id.viaTagText)
        val viaTagIcon: ImageView = itemView.findViewById(R.id.smallItemIcon)
        private val partnerLayout: ConstraintLayout = itemView.findViewById(R.id.partnerLayout)
    }

    class NotFoundViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val messageView: AppCompatTextView =
            itemView.findViewById(R.id.cantFindLinkItemTextView)
    }

    // Adapter needed functions
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if (viewType == partnerViewType) {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.arg_partners_list_cell, parent, false)
            return PartnerViewHolder(view)
        }

        // Display fallback item
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.arg_cant_find_link_item_cell, parent, false)
        return NotFoundViewHolder(view)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * The view type is chosen from each item's notFound flag, so onBindViewHolder can safely cast
     * the holder to the type picked for that flag.
     */
    override fun getItemViewType(position: Int): Int {
        if (items[position].notFound) {
            return notFoundViewType
        }

        return partnerViewType
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = items[position]

        if (item.notFound) {
            val notFoundView = holder as NotFoundViewHolder
            val viewContext = notFoundView.messageView.context

            // Get msg from config, falling back to the default text
            val titleMsg: CharSequence =
                Belsaro.instance.config.cantFindLinkItemTitle ?: viewContext.resources.getString(R.string.arg_feedback_form_link_title_queried)
            // The configured title is used when it is non-null; otherwise the default string
            // resource is shown.
            notFoundView.messageView.text = titleMsg

            notFoundView.itemView.setOnClickListener { onDataPartnerClicked.invoke(item) }

            animateItem(notFoundView.itemView, position)
            return
        }

        val partnerHolder = holder as PartnerViewHolder
        partnerHolder.nameView.text = item.dataPartner.name
        partnerHolder.tagView.text = item.dataPartner.tag

        // SHOW/HIDE PLATFORM INFO OVERLAY
        val platform = item.dataPartner.platform
        // INVISIBLE is used instead of GONE, so the overlay still takes up its space and rows keep
        // the same layout whether or not a platform is set.
        if (platform != null) {
            partnerHolder.viaTagLayout.visibility = View.VISIBLE
            partnerHolder.viaTagText.text = "via ${platform.name}"
            ImageLoader.load(partnerHolder.viaTagIcon, platform.logoUrl, platform.name)
        } else {
            partnerHolder.viaTagLayout.visibility = View.INVISIBLE
        }

        // HIDE IF CONFIG
        if (hideViaTag) {
            // The config setting overrides the platform check above, so the overlay stays hidden
            // even when a platform exists.
            partnerHolder.viaTagLayout.visibility = View.INVISIBLE
        }

        // LOAD LOGO IMAGE
        ImageLoader.load(
            partnerHolder.logoView,
            item.dataPartner,
            { partnerHolder.progress.visibility = View.GONE },
            { partnerHolder.progress.visibility = View.GONE }
        )

        // GETTING PARTNER STATUS SYMBOL
        partnerHolder.statusView.visibility = View.VISIBLE

        // Example: CONNECTED with SCANNING gives the connecting icon, and ERROR with
        // "auth_required" gives the action icon.
        val status = item.status
        val drawable = when (status) {
            ConnectionStatus.PENDING,
            ConnectionStatus.AUTHENTICATING,
            ConnectionStatus.SUBMITTING_MFA ->
                R.drawable.arg_ic_connecting

            ConnectionStatus.AWAITING_MFA ->
                R.drawable.arg_ic_action

            // For connected partners the icon comes from syncStatus, and a null or unlisted sync
            // status falls through to the error icon.
            ConnectionStatus.CONNECTED -> {
                when (item.syncStatus) {
                    SyncStatus.USER_ACTION_REQUIRED, SyncStatus.AWAITING_CONFIRMATION ->
                        R.drawable.arg_ic_action

                    SyncStatus.AWAITING_CONNECTION, SyncStatus.SCANNING, SyncStatus.UPDATING ->
                        R.drawable.arg_ic_connecting

                    SyncStatus.SUCCESS, SyncStatus.IDLE, SyncStatus.UPDATE_SCHEDULED ->
                        R.drawable.arg_ic_connected

                    else -> // null or any other sync status
                        R.drawable.arg_error
                }
            }

            ConnectionStatus.ERROR ->
                when (item.statusDetail) {
                    "auth_required" ->
                        R.drawable.arg_ic_action
                    else ->
                        R.drawable.arg_error
                }

            else -> {
                // Any other connection status, including null, shows the error icon only when the
                // detail is "authenticating"; otherwise there is no icon.
                when (item.statusDetail) {
                    "authenticating" ->
                        R.drawable.arg_error
                    else ->
                        null
                }
            }
        }

        // The icon is set as a background resource. When there is no drawable, the view is hidden,
        // but the previous background stays on the recycled view.
        if (drawable == null) {
            partnerHolder.statusView.visibility = View.INVISIBLE
        } else {
            partnerHolder.statusView.setBackgroundResource(drawable)
        }

        // ANIMATE SPIN CONNECTING
        if (drawable == R.drawable.arg_ic_connecting) {
            // Rotates 0 to 180 degrees around the icon's centre every 700 ms and repeats forever.
            val rotate =
                RotateAnimation(0f, 180f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f)
            rotate.interpolator = LinearInterpolator()
            rotate.repeatCount = Animation.INFINITE
            rotate.duration = 700
            partnerHolder.statusView.startAnimation(rotate)
        } else {
            // Clears any spin that a recycled holder kept from an earlier connecting item.
            partnerHolder.statusView.clearAnimation()
        }

        // HIDE STATUS ICON UNLESS THE ACCOUNT ENABLES IT
        val account = getAccount(item)
        // A missing account or a null flag also hides the icon; only an explicit true keeps it
        // visible.
        if (account?.statusIconsEnabled != true) {
            partnerHolder.statusView.visibility = View.INVISIBLE
        }

        // LISTENERS
        partnerHolder.itemView.setOnClickListener { onDataPartnerClicked.invoke(item) }

        // Animate this cell if needed.
        animateItem(partnerHolder.itemView, position)
    }

    /**
     * Loads the fade-in animation, sets it to 500 ms, plays it on the row and records it under the
     * row's position.
     */
    private fun animateItem(view: View, position: Int) {
        // Ignore if no anim needed.
        if (!animateNext) return

        val animation = AnimationUtils.loadAnimation(view.context, R.anim.arg_item_fade_in)
        animation.duration = 500
        view.startAnimation(animation)

        animations[position] = animation

        // Turn off animation
        animateNext = false
    }
}
