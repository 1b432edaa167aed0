/*
 * Binds setting rows to a shared row layout. Each SettingItem subtype describes one kind of row,
 * and the companion's bind fills the title, value, disclosure and checkmark views and sets the
 * click handler for that kind. Clicks go to private helpers that run an action, show a spinner
 * until the caller signals completion, open a page through a fragment transaction, pass a fragment
 * to the owning SettingsListFragment, flip a toggle, or pick a list choice through a dialog.
 * Toggles and list options first ask the discovered DVR server whether their settingKey is set
 * server-side, and that answer decides whether the row is enabled.
 */
package com.lanrivik.android

import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.lanrivik.android.dvr.DvrDiscovery
import com.lanrivik.android.ui.SettingsListFragment
import com.lanrivik.android.ui.StartUpSettings
import com.lanrivik.android.ui.applySideBarTransition
import com.lanrivik.android.ui.hideSideBar
import com.lanrivik.android.util.DialogHelper
import com.lanrivik.app.R

class SettingsItemBinder {
    /**
     * Sealed so that the when in bind covers every row kind without an else branch; adding a
     * subtype forces bind to handle it.
     */
    sealed class SettingItem
    data class Header(val title: String) : SettingItem()
    /**
     * currentValue is read again at bind time and at each click, so the row shows the value as it
     * is at that moment. overrideIsEnabled receives the server-side flag and returns whether the
     * row is enabled.
     */
    data class ToggleOption(
        val title: String,
        val currentValue: () -> Boolean,
        val onChange: (Boolean) -> Unit,
        val settingKey: String? = null,
        val overrideIsEnabled: ((Boolean) -> Boolean)? = null
    ) : SettingItem()

    /**
     * Open so that StringListOption can adapt plain strings. When valueText is null the row shows
     * a disclosure icon instead of a value, and a click sends Either.Default to onChange without
     * opening any dialog.
     */
    open class ListOption<A>(
        val title: String,
        val subtitle: String? = null,
        val options: List<StartUpSettings.Either<A>>,
        val nameMapping: (StartUpSettings.Either<A>) -> String,
        val valueText: (() -> String?)? = null,
        val checkedState: (() -> Boolean)? = null,
        val settingKey: String? = null,
        val overrideEnabled: ((Boolean) -> Boolean)? = null,
        val onChange: (StartUpSettings.Either<A>) -> Unit
    ) : SettingItem()

    /**
     * Wraps each string as Either.Channel and unwraps it again for display and onChange. For
     * example, options ["A", "B"] become Channel("A") and Channel("B"); picking Channel("B") calls
     * onChange("B").
     */
    class StringListOption(
        title: String,
        subtitle: String? = null,
        options: Array<String>,
        valueText: (() -> String?)? = null,
        checkedState: (() -> Boolean)? = null,
        settingKey: String? = null,
        overrideEnabled: ((Boolean) -> Boolean)? = null,
        onChange: (String) -> Unit
    ) : ListOption<String>(
        title = title, subtitle = subtitle,
        options = options.map { StartUpSettings.Either.Channel(it) }.toList(),
        nameMapping = {
            when (val item = it) {
                // The Default case is needed for an exhaustive when and maps to an empty name.
                // pickOption sends Default when valueText is null.
                StartUpSettings.Either.Default -> ""
                is StartUpSettings.Either.Channel -> item.value
            }
        },
        valueText = valueText, checkedState = checkedState,
        settingKey = settingKey, overrideEnabled = overrideEnabled,
        onChange = {
            onChange(
                when (val item = it) {
                    // With no valueText, the Default sent by pickOption reaches the string
                    // callback as "".
                    StartUpSettings.Either.Default -> ""
                    is StartUpSettings.Either.Channel -> item.value
                }
            )
        }
    )

    /**
     * fetch runs on each click, so each click gets the manager and fragment at that moment.
     */
    data class Page(
        val title: String,
        val fetch: () -> Pair<FragmentManager, Fragment>,
    ) : SettingItem()

    data class FragmentItem(
        val fragment: SettingsListFragment,
    ) : SettingItem() {
        // Prints "Fragment(...)" in place of the generated "FragmentItem(...)" form.
        override fun toString(): String = "Fragment(fragment=$fragment)"
    }
    data class Action(
        val title: String,
        val disclosure: Boolean = true,
        val value: String? = null,
        val onChange: () -> Unit
    ) : SettingItem()
    /**
     * onChange is given a completion callback that hides the row's spinner. The spinner stays
     * visible until that callback is invoked.
     */
    data class SpinnerAction(
        val title: String,
        val onChange: (() -> Unit) -> Unit
    ) : SettingItem()


    companion object {

        /**
         * The s parameter is only used by FragmentItem rows; with a null s, clicking such a row
         * does nothing. Every branch except Header sets the visibility of the views it uses, so
         * the previous contents of the view do not show through.
         */
        fun bind(p: SettingItem, view: View, s: SettingsListFragment? = null) {
            when (p) {
                is Action -> {
                    val setting = view.findViewById<TextView>(
                        ResourceIds.settingTitle
                    )
                    setting.text = p.title

                    val disclosureIcon = view.findViewById<AppCompatTextView>(
                        ResourceIds.settingDisclosure
                    )
                    disclosureIcon.visibility = if (p.disclosure) View.VISIBLE else View.GONE

                    val value = view.findViewById<TextView>(
                        ResourceIds.settingValue
                    )
                    value.visibility = if (p.value != null) View.VISIBLE else View.GONE
                    value.text = p.value
                    // Action rows have no enabled or disabled state, so their listener is set on
                    // every bind.
                    view.setOnClickListener { runAction(p, view) }
                }
                is SpinnerAction -> {
                    val setting = view.findViewById<TextView>(
                        ResourceIds.settingTitle
                    )
                    setting.text = p.title
                    val disclosureIcon = view.findViewById<AppCompatTextView>(
                        ResourceIds.settingDisclosure
                    )
                    disclosureIcon.visibility = View.GONE
                    val value = view.findViewById<TextView>(
                        ResourceIds.settingValue
                    )
                    value.visibility = View.GONE
                    view.setOnClickListener { showSpinnerAndRun(view, p, it) }
                }
                is ToggleOption -> {
                    val title = view.findViewById<TextView>(
                        ResourceIds.settingTitle
                    )
                    title.text = p.title

                    val disclosureIcon = view.findViewById<AppCompatTextView>(
                        ResourceIds.settingDisclosure
                    )
                    disclosureIcon.visibility = View.GONE
                    val subtitle = view.findViewById<TextView>(
                        ResourceIds.settingValue
                    )
                    subtitle.visibility = View.VISIBLE
                    // Stays false when there is no settingKey or no discovered server, so the row
                    // is then enabled unless overrideIsEnabled says otherwise.
                    var overridden = false
                    // Read once here. Later clicks update this text directly in toggleValue
                    // without binding the row again.
                    subtitle.text = if (p.currentValue()) "On" else "Off"
                    p.settingKey?.let {
                        overridden = DvrDiscovery.server?.hasServerSideSetting(it) ?: false
                    }
                    // The override function decides alone. Without one, a setting held server-side
                    // disables the row. For example, a key the server reports as its own gives
                    // overridden = true, which leads to disableToggle.
                    p.overrideIsEnabled?.let {
                        if (it.invoke(overridden)) {
                            enableToggle(p, view)
                        } else {
                            disableToggle(p, view)
                        }
                    } ?: run {
                        if (overridden) {
                            disableToggle(p, view)
                        } else {
                            enableToggle(p, view)
                        }
                    }
                }
                is ListOption<*> -> {
                    // onChange only gets items from this option's own options list or
                    // Either.Default, so widening the type to Any? is how those values flow
                    // back in.
                    @Suppress("UNCHECKED_CAST")
                    p as ListOption<Any?>
                    val value = p.valueText
                    val title = view.findViewById<TextView>(
                        ResourceIds.settingTitle
                    )
                    title.text = p.title

                    val disclosureIcon = view.findViewById<AppCompatTextView>(
                        ResourceIds.settingDisclosure
                    )
                    // The disclosure icon and the value text are exclusive: a row with valueText
                    // shows the value and a row without it shows the icon.
                    disclosureIcon.visibility = if (value == null) View.VISIBLE else View.GONE
                    val subtitle = view.findViewById<TextView>(
                        ResourceIds.settingValue
                    )
                    subtitle.visibility = if (value != null) View.VISIBLE else View.GONE
                    subtitle.text = value?.invoke()

                    val checkmark = view.findViewById<AppCompatTextView>(
                        ResourceIds.settingCheckmarkPrefix
                    )
                    // A null checkedState removes the checkmark with GONE. A false state uses
                    // INVISIBLE, which keeps its space so checked and unchecked rows line up.
                    p.checkedState?.let {
                        checkmark.visibility = if (it.invoke()) View.VISIBLE else View.INVISIBLE
                    } ?: run {
                        checkmark.visibility = View.GONE
                    }


                    var overridden = false
                    p.settingKey?.let {
                        overridden = DvrDiscovery.server?.hasServerSideSetting(it) ?: false
                    }
                    // Same enable rule as toggles: the override function decides when present;
                    // otherwise the row is disabled exactly when the server holds the setting.
                    p.overrideEnabled?.let {
                        if (it.invoke(overridden)) {
                            enableOption(p, view)
                        } else {
                            disableOption(p, view)
                        }
                    } ?: run {
                        if (overridden) {
                            disableOption(p, view)
                        } else {
                            enableOption(p, view)
                        }
                    }

                }
                is Page -> {
                    val title = view.findViewById<TextView>(
                        ResourceIds.settingTitle
                    )
                    title.text = p.title
                    val disclosureIcon = view.findViewById<AppCompatTextView>(
                        ResourceIds.settingDisclosure
                    )
                    disclosureIcon.visibility = View.VISIBLE
                    val subtitle = view.findViewById<TextView>(
                        ResourceIds.settingValue
                    )
                    subtitle.visibility = View.GONE
                    view.setOnClickListener { openPage(p, view) }
                }
                is FragmentItem -> {
                    val title = view.findViewById<TextView>(
                        ResourceIds.settingTitle
                    )
                    title.text = p.fragment.title
                    val disclosureIcon = view.findViewById<AppCompatTextView>(
                        ResourceIds.settingDisclosure
                    )
                    disclosureIcon.visibility = View.VISIBLE
                    val subtitle = view.findViewById<TextView>(
                        ResourceIds.settingValue
                    )
                    subtitle.visibility = View.GONE
                    view.setOnClickListener { showFragment(s, p, view) }
                }
                is Header -> {}
            }
        }

        /**
         * Only ever registered for Action rows, so the cast holds.
         */
        private fun runAction(
            item: SettingItem,

            view: View
        ) {
            (item as Action).onChange.invoke()
        }

        private fun showSpinnerAndRun(
            view: View,
            item: SettingItem,
            it: View
        ) {
            // The spinner is found on the row view, and the same view is captured by the
            // completion callback, so that callback hides the spinner it showed.
            view.findViewById<ProgressBar>(ResourceIds.settingSpinner).visibility = View.VISIBLE
            (item as SpinnerAction).onChange.invoke { view.findViewById<ProgressBar>(ResourceIds.settingSpinner).visibility = View.GONE }
        }

        /**
         * Called only from Page rows. The title doubles as the back-stack entry name.
         */
        private fun openPage(item: SettingItem, view: View) {
            (item as Page).run {
                val (manager, fragment) = fetch()
                val transaction = manager.beginTransaction()
                transaction.addToBackStack(title)
                // On TV the side bar is hidden and the new page replaces the content frame.
                if (ChannelsApp.isTv) {
                    transaction.hideSideBar(manager)
                    // fragment open transition
                    transaction.setTransition(4097)
                    transaction.replace(R.id.content_frame, fragment)
                } else {
                    // Off TV the current top fragment is hidden rather than removed, so back
                    // restores it with its state. manager.fragments must not be empty here, or
                    // last() throws.
                    transaction.applySideBarTransition()
                    val entries = manager.fragments
                    transaction.hide(entries.last())
                    transaction.add(R.id.content_frame, fragment)
                }
                // commit schedules the transaction asynchronously, so the new page appears after
                // this method returns.
                transaction.commit()
            }
        }

        private fun showFragment(s: SettingsListFragment?, item: SettingItem, view: View) {
            // Navigation is left to the owning list fragment. A null owner means the click does
            // nothing.
            s?.replaceFragment((item as FragmentItem).fragment)
        }


        private fun disableOption(option: ListOption<Any?>, view: View) {
            view.findViewById<TextView>(
                ResourceIds.settingTitle
            ).setTextColor(view.resources.getColor(R.color.gray))
            view.findViewById<TextView>(
                ResourceIds.settingValue
            ).setTextColor(view.resources.getColor(R.color.gray))
            // Clearing the listener matters when bind runs again on a view that was enabled
            // before. Without it the old pickOption or toggleValue handler would stay active.
            view.isClickable = false
            view.setOnClickListener(null)
        }

        /**
         * Identical to disableOption except for the item type, so a change to one likely needs the
         * same change in the other.
         */
        private fun disableToggle(toggle: ToggleOption, view: View) {
            view.findViewById<TextView>(
                ResourceIds.settingTitle
            ).setTextColor(view.resources.getColor(R.color.gray))
            view.findViewById<TextView>(
                ResourceIds.settingValue
            ).setTextColor(view.resources.getColor(R.color.gray))
            view.isClickable = false
            view.setOnClickListener(null)
        }

        private fun enableOption(option: ListOption<Any?>, view: View) {
            view.findViewById<TextView>(
                ResourceIds.settingTitle
            ).setTextColor(view.resources.getColor(R.color.extra_light_purple))
            view.findViewById<TextView>(
                ResourceIds.settingValue
            ).setTextColor(view.resources.getColor(R.color.light_purple))
            view.isClickable = true
            // The click handler is set only here, so a disabled option row never reaches
            // pickOption.
            view.setOnClickListener { pickOption(option, view, it) }
        }

        private fun enableToggle(toggle: ToggleOption, view: View) {
            view.findViewById<TextView>(
                ResourceIds.settingTitle
            ).setTextColor(view.resources.getColor(R.color.extra_light_purple))
            view.findViewById<TextView>(
                ResourceIds.settingValue
            ).setTextColor(view.resources.getColor(R.color.light_purple))
            view.isClickable = true
            // The click handler is set only here, so a disabled toggle never reaches toggleValue.
            view.setOnClickListener { toggleValue(toggle, view, it) }
        }

        private fun toggleValue(option: ToggleOption, view: View, it: View) {
            val oldValue = option.currentValue()
            // The label comes from the value read before onChange, so it shows the inverse of the
            // old value whatever currentValue returns afterwards. For example, old true leads to
            // onChange(false) and the label "Off".
            val newValue = if (oldValue) "Off" else "On"
            option.onChange(!oldValue)
            view.findViewById<TextView>(ResourceIds.settingValue).text = newValue
        }

        private fun pickOption(option: ListOption<Any?>, view: View, it: View) {
            // Rows without valueText act as plain triggers: they report Default and show no
            // dialog.
            if (option.valueText == null) {
                option.onChange(StartUpSettings.Either.Default)
                return
            }
            val context = view.context
            // The dialog receives the title, subtitle, option list, display mapping and the text
            // currently in the value view; its callback receives the chosen item.
            DialogHelper.showChoiceDialog(
                context,
                option.title,
                option.subtitle,
                option.options,
                option.nameMapping,
                view.findViewById<TextView>(
                    ResourceIds.settingValue
                ).text.toString(),
            ) {
                // The item's callback stores the choice first, then the row's value text is set to
                // the chosen item's mapped name, so the row updates without binding again.
                option.onChange(it)
                view.findViewById<TextView>(ResourceIds.settingValue).text = option.nameMapping(it)
            }
        }
    }
}
