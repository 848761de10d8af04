/*
 * Builds the settings screen in code: a progress bar above a vertical list. The progress bar
 * follows the view model's loading flag, and the list is rebuilt from scratch on every change of
 * rows. Each row view binds its switch and link to the item's three LiveData states and passes the
 * user's flips to item.onSwitchChanged. onResume reloads the rows from the stored settings, then
 * tells the old push rows that the screen came back.
 */
package epic.mychart.android.library.accountsettings.accountsettings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import epic.mychart.android.library.R
import epic.mychart.android.library.accountsettings.accountsettings.settings.AccountSettingsItem
import epic.mychart.android.library.accountsettings.accountsettings.settings.PushNotificationSetting

/**
 * The account settings screen: one switch per row of the view model, rebuilt each time the screen
 * comes back, so changes made in the system settings show.
 */
class AccountSettingsView : Fragment() {

    /**
     * Created on first use and scoped to this fragment, so the same view model survives
     * configuration changes.
     */
    val viewModel: AccountSettingsViewModel by lazy { ViewModelProvider(this)[AccountSettingsViewModel::class.java] }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val root = LinearLayout(requireContext()).apply { orientation = LinearLayout.VERTICAL }
        val progress = ProgressBar(requireContext())
        val list = LinearLayout(requireContext()).apply { orientation = LinearLayout.VERTICAL }
        root.addView(progress)
        root.addView(list)
        // A null value counts as not loading.
        viewModel.loading.observe(viewLifecycleOwner) { progress.visibility = if (it == true) View.VISIBLE else View.GONE }
        viewModel.rows.observe(viewLifecycleOwner) { rows ->
            list.removeAllViews()
            rows.forEach { list.addView(rowView(it)) }
        }
        return root
    }

    override fun onResume() {
        super.onResume()
        // The rows before the rebuild hold the push row that opened the system settings: it hears of the return.
        val rows = viewModel.rows.value.orEmpty()
        // reload sets rows at once, so the list is rebuilt through the observer before the old
        // push rows are told.
        viewModel.reload(requireContext())
        rows.filterIsInstance<PushNotificationSetting>().forEach { it.onResume(requireContext()) }
    }

    private fun rowView(item: AccountSettingsItem): View {
        val row = LinearLayout(requireContext()).apply { orientation = LinearLayout.VERTICAL }
        val switch = SwitchCompat(requireContext()).apply { text = item.title }
        row.addView(switch)
        item.secondaryText?.let { row.addView(TextView(requireContext()).apply { text = it }) }
        // The link sends the opposite of the current checked state, as a flip of the switch would.
        // It shows only while settingsLinkState is true.
        val link = TextView(requireContext()).apply { setText(R.string.wp_account_settings_change_setting) }
        link.setOnClickListener { item.onSwitchChanged(this, item.checkedState().value != true) }
        row.addView(link)
        item.settingsLinkState().observe(viewLifecycleOwner) { link.visibility = if (it == true) View.VISIBLE else View.GONE }
        // Setting isChecked here fires the listener below, which ignores it because the value
        // already matches the state.
        item.checkedState().observe(viewLifecycleOwner) { switch.isChecked = it == true }
        item.toggleAvailableState().observe(viewLifecycleOwner) { switch.isEnabled = it == true }
        // Only the user's flips reach the row; the state's own updates match it already.
        switch.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked != (item.checkedState().value == true)) item.onSwitchChanged(this, isChecked)
        }
        return row
    }
}
