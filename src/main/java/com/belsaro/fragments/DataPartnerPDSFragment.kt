package com.belsaro.fragments

import android.graphics.PorterDuff
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProviders
import androidx.navigation.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.belsaro.Belsaro
import com.belsaro.BelsaroMainActivity
import com.belsaro.R
import com.belsaro.adapters.BankAllocationAdapter
import com.belsaro.api.models.BankAllocation
import com.belsaro.api.models.ResultAccount
import com.belsaro.api.request.PayDistributionRequest
import com.belsaro.viewmodel.AccountViewModel
import com.belsaro.viewmodel.AppModel
import com.google.gson.FieldNamingPolicy
import com.google.gson.GsonBuilder

/**
 * The pay distribution being put together, shared (activity-scoped) by the pay distribution screen
 * and the split screen.
 */
class PdsViewModel : ViewModel() {
    /** The account the allocations belong to; another account starts over. */
    var accountId: String? = null
    /** The allocations as the pay distribution screen builds them, before any split. */
    var original: List<BankAllocation> = emptyList()
    /** The allocations shown, split values applied; rows from maxAllocations on are removed ones. */
    var current: List<BankAllocation> = emptyList()
    var maxAllocations: Int = 0
    /** Whether the shares are amounts (else percents). */
    var amountValues: Boolean = true
    /** The split screen's saved shares, row by row from the first; null until a split is saved. */
    var split: List<BankAllocation>? = null
    /** The split screen's mode, null until a split is saved. */
    var splitAmountValues: Boolean? = null

    fun reset() {
        split = null
        splitAmountValues = null
    }
}

/**
 * The pay distribution screen: the new allocation (the configured one, or the bank added on the
 * add-bank screen with the configured share) first, then the account's allocations. Opens add-bank
 * and split, and confirms with submit_pd.
 */
class DataPartnerPDSFragment : Fragment() {

    private lateinit var appModel: AppModel
    private lateinit var accountModel: AccountViewModel
    private lateinit var pdsModel: PdsViewModel

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.arg_fragment_data_partner_pds, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        ViewCompat.setTranslationZ(view, 1f)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        appModel = ViewModelProviders.of(activity as BelsaroMainActivity).get(AppModel::class.java)
        accountModel = ViewModelProviders.of(activity as BelsaroMainActivity).get(AccountViewModel::class.java)
        pdsModel = ViewModelProviders.of(activity as BelsaroMainActivity).get(PdsViewModel::class.java)
        // Nothing is being added or edited while this screen shows, so back leaves it.
        accountModel.isPending = false

        val list = requireView().findViewById<RecyclerView>(R.id.pdsAllocationList)
        list.layoutManager = LinearLayoutManager(context)

        requireView().findViewById<ConstraintLayout>(R.id.toolbarBackHolder).setOnClickListener {
            activity?.onBackPressed()
        }
        requireView().findViewById<Button>(R.id.pdsAddBankButton).setOnClickListener {
            // With a bank added already, the add-bank screen edits it (prefilled).
            accountModel.setUpdatePdResult(accountModel.pdResultLiveData.value)
            view?.findNavController()?.navigate(R.id.action_dataPartnerPDSFragment_to_dataPartnerAddBankFragment)
        }
        requireView().findViewById<Button>(R.id.pdsSplitButton).setOnClickListener {
            view?.findNavController()?.navigate(R.id.action_dataPartnerPDSFragment_to_dataPartnerSplitBanksFragment)
        }
        val confirm = requireView().findViewById<Button>(R.id.pdsConfirmButton)
        confirm.background?.mutate()?.setColorFilter(appModel.colorThemes.primaryButtonColor, PorterDuff.Mode.SRC_ATOP)
        confirm.setTextColor(appModel.colorThemes.primaryButtonTextColor)
        confirm.setOnClickListener { submit() }

        // The LiveData calls back only once it has been set, so the list is shown here first.
        showAllocations(accountModel.pdResultLiveData.value)
        accountModel.pdResultLiveData.observe(viewLifecycleOwner, Observer { added -> showAllocations(added) })
    }

    private fun showAllocations(added: ResultAccount?) {
        val accountId = appModel.sessionId.value
        if (pdsModel.accountId != accountId) {
            pdsModel.accountId = accountId
            pdsModel.reset()
        }
        val payDistribution = appModel.details.value?.accountDetails?.payDistribution
            ?: accountModel.accountLiveData.value?.accountDetails?.payDistribution
        val configured = configAllocation()
        val newAllocation = if (added != null) {
            BankAllocation(bankOf(added), configured?.amount, configured?.percent)
        } else {
            configured
        }
        val original = listOfNotNull(newAllocation) + (payDistribution?.allocations ?: emptyList())
        val split = pdsModel.split
        val current = original.mapIndexed { index, allocation ->
            split?.getOrNull(index)?.let { BankAllocation(allocation.bank, it.amount, it.percent) } ?: allocation
        }
        val max = payDistribution?.maxAllocations ?: current.size
        pdsModel.original = original
        pdsModel.current = current
        pdsModel.maxAllocations = max
        pdsModel.amountValues = pdsModel.splitAmountValues ?: (current.firstOrNull()?.amount != null)

        requireView().findViewById<RecyclerView>(R.id.pdsAllocationList).adapter =
            BankAllocationAdapter(current, max, pdsModel.amountValues, suggestedAllocationsCalculated = true)
        requireView().findViewById<Button>(R.id.pdsAddBankButton).setText(
            if (added != null) R.string.arg_pds_edit_bank else R.string.arg_pds_add_bank
        )
        requireView().findViewById<Button>(R.id.pdsSplitButton).visibility =
            if (minOf(max, current.size) > 1) View.VISIBLE else View.GONE
    }

    private fun submit() {
        val accountId = appModel.sessionId.value ?: appModel.details.value?.id ?: return
        val allocations = pdsModel.current.take(pdsModel.maxAllocations)
            .map { BankAllocation(it.bank, it.amount, it.percent) }
        pdsModel.reset()
        accountModel.setPdResult(null)
        // Connecting opens first, so the reply to the submit reaches its account observer.
        view?.findNavController()?.navigate(R.id.action_dataPartnerPDSFragment_to_dataPartnerConnectingFragment)
        accountModel.submitPd(accountId, PayDistributionRequest(allocations))
    }

    companion object {
        private val gson = GsonBuilder()
            .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
            .create()

        /** The allocation config.payDistributionConfig asks to add, null when none or unreadable. */
        internal fun configAllocation(): BankAllocation? {
            val json = Belsaro.instance.config.payDistributionConfig ?: return null
            val allocation = try {
                gson.fromJson(json, BankAllocation::class.java)
            } catch (e: Exception) {
                null
            }
            // Gson leaves missing fields null whatever their Kotlin type says.
            val bank: BankAllocation.Bank? = allocation?.bank
            return if (bank == null) null else allocation
        }

        internal fun bankOf(account: ResultAccount) = BankAllocation.Bank(
            account.accountName, account.routingNumber, account.accountNumber, account.accountType, isManual = true
        )
    }
}
