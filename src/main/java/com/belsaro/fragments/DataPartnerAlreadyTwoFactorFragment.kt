/*
 * Shows the screen for a data partner that is already connected: it fills the title and texts from
 * the shared partner config, loads the logos, and offers to remove or update the connection. State
 * comes from activity-scoped view models, and observers bound to the view lifecycle turn removal,
 * failure and token-expiry events into navigation. Removal runs from a click to a confirmation
 * dialog to RemoveClickListener to viewModel.deleteAccount, and its outcome returns through
 * removedLiveData or failureLiveData. Everything is wired in onActivityCreated, so both lateinit
 * models are usable only after it has run.
 */
package com.belsaro.fragments

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.navigation.findNavController
import com.belsaro.Belsaro
import com.belsaro.BelsaroMainActivity
import com.belsaro.R
import com.belsaro.api.Api
import com.belsaro.api.response.PartnerResponse
import com.belsaro.helpers.Event
import com.belsaro.helpers.ImageLoader
import com.belsaro.viewmodel.AccountViewModel
import com.belsaro.viewmodel.AppModel
import com.belsaro.viewmodel.PartnerConfig

class DataPartnerAlreadyTwoFactorFragment : Fragment() {
    /**
     * Set in onActivityCreated. RemoveClickListener reads it, which is safe only because the
     * dialog cannot open before that point.
     */
    private lateinit var viewModel: AccountViewModel

    private lateinit var appModel: AppModel

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        return inflater.inflate(R.layout.arg_fragment_data_partner_already_two_factor, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The cast requires the host to be BelsaroMainActivity and throws otherwise. Scoping to
        // the activity keeps the same instance across fragments of the flow.
        viewModel = ViewModelProviders.of(activity as BelsaroMainActivity)[AccountViewModel::class.java]
        // Scoped to the activity like viewModel above, so this model is shared with other screens
        // of the flow.
        appModel = ViewModelProviders.of(activity as BelsaroMainActivity)[AppModel::class.java]
        requireView().findViewById<AppCompatImageView>(R.id.twoFactorLoginHolder).apply {
            // The logo URL is read from pluginName's current value once, so later changes to
            // pluginName do not reload this image.
            ImageLoader.load(ImageLoader.logoUrl(appModel.pluginName.value), this, null, null)
        }

        ((activity as? BelsaroMainActivity)?.viewModel)?.partner?.observe(viewLifecycleOwner, PartnerStateObserver(this))

        // Events here result from the deleteAccount call started by the remove dialog.
        viewModel.removedLiveData.observe(viewLifecycleOwner, RemovedObserver(this))

        viewModel.failureLiveData.observe(viewLifecycleOwner, ErrorObserver(this))

        // The token-expiry stream is global, but observing with the view's lifecycle detaches
        // it when the view is destroyed.
        Api.instance.showTokenExpireError.observe(viewLifecycleOwner, TokenExpiredObserver(this))

        // Back is handed to the activity's own back handling rather than to a specific navigation
        // action.
        requireView().findViewById<ConstraintLayout>(R.id.toolbarBackHolder)
            .setOnClickListener(BackClickListener(this))

        requireView().findViewById<ConstraintLayout>(R.id.removeConstraintLayout)
            .setOnClickListener {
                // The dialog opens only when the activity, the shared model, a non-null session id
                // value and Api.instance.userId all exist. Otherwise the click does nothing, and
                // the session id becomes the account id to delete.
                activity?.let { activity ->
                     ((this.activity as? BelsaroMainActivity)?.viewModel)?.let { sharedModel ->
                        sharedModel.sessionId?.value?.let { accountId ->
                            if (Api.instance.userId != null) {
                                showRemoveDialog(this, activity, accountId)
                            }
                        }
                    }
                }
        }

        requireView().findViewById<ConstraintLayout>(R.id.updateConnectionConstraintLayout)
            .setOnClickListener {
            // Moves to the partner screen to update the connection. If the view is already gone,
            // the click is ignored.
            view?.let { view ->
                view.findNavController().navigate(R.id.action_dataPartnerAlreadyTwoFactorFragment_to_dataPartnerFragment)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Hides any keyboard left open by the previous screen, using the view's window token and
        // flags 0.
        view?.let { v ->
            val imm =
                v.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(v.windowToken, 0)
        }

    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * A stateless singleton, so one instance serves every dialog. Cancelling only dismisses the
     * dialog without deleting anything.
     */
    private object CancelClickListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {
            dialog.cancel()
        }
    }

    /**
     * Captures the id when the dialog is built, so the deletion targets the session that was
     * current at click time. It runs only from the positive button.
     */
    private class RemoveClickListener(private val accountFragment: DataPartnerAlreadyTwoFactorFragment, val accountId: String) : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface?, which: Int) {
            accountFragment.viewModel.deleteAccount(accountId)
        }
    }

    companion object {
        /**
         * A custom TextView is used as the title so that padding (in pixels), color and size can
         * be set. The title text is formatted with the company name from the Belsaro config.
         */
        private fun showRemoveDialog(accountFragment: DataPartnerAlreadyTwoFactorFragment, activity: FragmentActivity,
                                     accountId: String) {
            val titleView = TextView(activity).apply {
                setPadding(30, 30, 30, 20)
                setTextColor(Color.BLACK)
                textSize = 18f
                text = accountFragment.getString(R.string.arg_remove_alert_title, Belsaro.instance.config.companyName)
            }

            AlertDialog.Builder(activity)
                .setCustomTitle(titleView)
                .setNegativeButton(accountFragment.getString(R.string.arg_cancel),
                    CancelClickListener)
                .setPositiveButton(accountFragment.getString(R.string.arg_remove),
                    RemoveClickListener(accountFragment, accountId))
                .show()
        }

        /**
         * Both callbacks passed to ImageLoader hide the progress bar, so the spinner disappears
         * whichever one the loader invokes.
         */
        private fun bindPartnerLogo(accountFragment: DataPartnerAlreadyTwoFactorFragment, partnerDetail: PartnerResponse.PartnerDetails) {
            val imageView = accountFragment.requireView().findViewById<AppCompatImageView>(R.id.partnerLogoImageView)

            ImageLoader.load(imageView, partnerDetail, {
                accountFragment.requireView().findViewById<ProgressBar>(R.id.partnerLogoProgressBar).visibility = View.GONE
            }, {
                accountFragment.requireView().findViewById<ProgressBar>(R.id.partnerLogoProgressBar).visibility = View.GONE
            })

        }
    }

    private class PartnerStateObserver(private val accountFragment: DataPartnerAlreadyTwoFactorFragment) : Observer<PartnerConfig> {
        /**
         * Each update rewrites the three text views from dataPartner.name. For example, a name
         * "Acme" becomes the toolbar title and fills the success and remove-note templates.
         */
        override fun onChanged(partner: PartnerConfig?) {
            partner?.dataPartner?.let { dp ->
                bindPartnerLogo(accountFragment, dp)
            }

            // Without a partner and its dataPartner the texts are left as they are.
            val dataPartner = partner?.dataPartner ?: return
            val successText = accountFragment.getString(R.string.arg_already_two_factor_text,
                dataPartner.name)
            accountFragment.requireView().findViewById<AppCompatTextView>(R.id.successTextView)
                .apply { text = successText }

            accountFragment.requireView().findViewById<AppCompatTextView>(R.id.toolbarTitleTextView)
                .apply { text = dataPartner.name }

            accountFragment.requireView().findViewById<AppCompatTextView>(R.id.dataPartnerRemoveNoteTextView)
                .apply { text = accountFragment.getString(R.string.arg_remove_connection_from, dataPartner.name) }

        }
    }

    // Any unhandled event leads on, whatever its value.
    private class RemovedObserver(private val accountFragment: DataPartnerAlreadyTwoFactorFragment) : Observer<Event<Boolean>> {

        /**
         * Navigation happens only when getContentIfNotHandled returns non-null content and the
         * view still exists. A null event is ignored.
         */
        override fun onChanged(event: Event<Boolean>?) {
            event?.getContentIfNotHandled()?.let {
                accountFragment.view?.let { view ->
                    view.findNavController().navigate(R.id.action_alreadyTwoFactor_to_successfullyRemoved)
                }
            }
        }

    }

    // Any unhandled event leads on, whatever its value.
    private class ErrorObserver(private val accountFragment: DataPartnerAlreadyTwoFactorFragment) : Observer<Event<Boolean>> {
        /**
         * Unlike RemovedObserver, the parameter is non-nullable here.
         */
        override fun onChanged(event: Event<Boolean>) {
            event.getContentIfNotHandled()?.let {
                accountFragment.view?.let { view ->
                    view.findNavController().navigate(R.id.action_dataPartnerAlreadyTwoFactorFragment_to_errorFragment)
                }
            }
        }
    }

    private class TokenExpiredObserver(private val accountFragment: DataPartnerAlreadyTwoFactorFragment) : Observer<Event<Boolean>> {

        override fun onChanged(event: Event<Boolean>) {
            // Unlike the other two observers, this one navigates only when the content is exactly
            // true. False or null content is ignored.
            if (event.getContentIfNotHandled() == true) {
                accountFragment.view?.let { view ->
                    view.findNavController().navigate(R.id.action_dataPartnerAlreadyTwoFactorFragment_to_tokenExpireFragment)
                }
            }

        }

    }

    private class BackClickListener(private val accountFragment: DataPartnerAlreadyTwoFactorFragment) : View.OnClickListener {
        override fun onClick(view: View?) {
            // Does nothing if the fragment is no longer attached to an activity.
            accountFragment.activity?.onBackPressed()
        }
    }
}
