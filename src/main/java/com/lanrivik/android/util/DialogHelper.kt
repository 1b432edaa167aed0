/*
 * Builds, themes and shows app-styled AlertDialogs: option lists, choice lists over either values
 * or plain strings, a text-entry prompt, and a message or spinner box. Most share one pattern: a
 * dialog_title view is inflated only when a title or subtitle is given, with the null one hidden,
 * then AlertDialog.Builder creates the dialog, which is shown before it is returned. In the choice
 * dialogs each row card forwards its click to the list's item-click listener that the builder
 * installed. A chosen flag, shared by the choose and dismiss handlers, decides whether a dismissal
 * is reported as a cancel.
 */
package com.lanrivik.android.util

import android.content.Context
import android.content.DialogInterface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Space
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatTextView
import androidx.cardview.widget.CardView
import androidx.core.view.children
import com.lanrivik.android.ResourceIds
import com.lanrivik.android.ui.StartUpSettings
import com.lanrivik.app.R

object DialogHelper {

/**
 * Returns a dialog that is already showing, with one row per OptionValueItem; the picked item
 * reaches the caller only through the adapter's use of onChosen.
 */
fun showOptionDialog(
        context: Context,
        title: String?,
        subtitle: CharSequence?,
        options: List<OptionValueItem>,
        onChosen: ((OptionValueItem) -> Unit)?
) : AlertDialog {

    // Declared before the dialog exists so the dismiss listener below can refer to it; it stays
    // null until the builder's create() result is assigned.
    var dlg : AlertDialog? = null

    var adapter = OptionValueAdapter(
            context,
            options,
        onChosen)
    // The adapter handles item clicks itself, so the dialog gets no click listener.

    var view: View? = null
    // With both texts null, no title view is inflated and setCustomTitle receives null; with a
    // title "Recordings" and no subtitle, only the subtitle line is set to GONE.
    if (title != null || subtitle != null) {
        view =
            LayoutInflater.from(context)
                .inflate(R.layout.dialog_title, null)

        view.findViewById<TextView>(ResourceIds.alertTitle).apply {
            visibility = if (title == null) View.GONE else View.VISIBLE
            text = title
        }
        view.findViewById<TextView>(ResourceIds.alertSubtitle).apply {
            visibility =
                if (subtitle == null) View.GONE else View.VISIBLE
            text = subtitle
        }
    }

    dlg = AlertDialog.Builder(
        context,
        R.style.AppTheme_Dialog_Alert
    )
        .setCustomTitle(view)
        .setAdapter(adapter, null)
        .setOnDismissListener { dlg?.dismiss() }
        .create()

    // Lets focusable views inside the rows take focus instead of only the list as a whole.
    dlg.listView.itemsCanFocus = true

    dlg.show()

    return dlg
}

/**
 * Shows one row per option, labelled by nameMapping. A row is checked when its name equals
 * selectedValue or its position equals selectedIndex, and the row at destructiveIndex gets
 * destructive colours. On show, preselectIndex scrolls the list to a row. Defaults of -1 and null
 * turn each of these features off.
 */
fun <A>showChoiceDialog(
    context: Context,
    title: String?,
    subtitle: CharSequence?,
    options: List<StartUpSettings.Either<A>>,
    nameMapping: (StartUpSettings.Either<A>) -> String,
    selectedValue: String? = null,
    selectedIndex: Int = -1,
    destructiveIndex: Int = -1,
    preselectIndex: Int = -1,
    notifyCancel: Boolean = false,
    onChosen: ((StartUpSettings.Either<A>) -> Unit)? = null
) : AlertDialog {
    // Nullable and mutable so that the row handler, the dismiss handler and the show listener, all
    // defined earlier, can reach the dialog once create() has assigned it.
    var dlg : AlertDialog? = null

    // The row's own click listener takes the click away from the ListView, so this forwards it to
    // the listener AlertDialog installed for setAdapter, which calls onOptionChosen with the same
    // position.
    fun onRowClick(row: CardView, position: Int, adapter: ArrayAdapter<String>, view: View?) {
        dlg?.listView?.onItemClickListener?.onItemClick(null, row, position, adapter.getItemId(position))
    }

    // Names are computed once and keep the order of options, so list position i always stands for
    // options[i].
    val names = options.map(nameMapping)

    val adapter = object : ArrayAdapter<String>(
        context,
        R.layout.dialog_list_item,
        android.R.id.text1,
        names
    ) {
        // Rows may be recycled through convertView, so every branch sets the text colour,
        // background and checkmark both ways; otherwise a reused row could keep the red styling or
        // the checkmark of an earlier position.
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // Assumes that the root view of dialog_list_item is a CardView.
            val row = super.getView(position, convertView, parent) as CardView
            row.setOnClickListener { onRowClick(row, position, this, it) }
            // Make words red
            if (position == destructiveIndex) {
                row.findViewById<TextView>(android.R.id.text1).setTextColor(
                    row.resources.getColorStateList(R.color.setting_destructive_text)
                )
            } else {
                row
                    .findViewById<TextView>(android.R.id.text1)
                    .setTextColor(row.resources.getColor(R.color.extra_light_purple))
            }
            // The destructive row gets its own background
            row.setCardBackgroundColor(
                row.resources.getColorStateList(
                    if (position == destructiveIndex) R.color.setting_destructive_bg
                    else R.color.settings_bg
                )
            )

            // Show the checkmark on the selected row
            row.findViewById<AppCompatTextView>(ResourceIds.checkmark).apply {
                // Either test can match: with names [A, B, C], selectedValue "B" and selectedIndex
                // 2, both B and C show a checkmark, and duplicate names are all checked.
                visibility =
                    if (names[position] == selectedValue || position == selectedIndex)
                        View.VISIBLE
                    else View.GONE
            }
            return row
        }
    }

    var view: View? = null

    if (title != null || subtitle != null) {
        view =
            LayoutInflater.from(context)
                .inflate(R.layout.dialog_title, null)
        view?.apply {
            findViewById<TextView>(ResourceIds.alertTitle).apply {
                visibility = if (title == null) View.GONE else View.VISIBLE
                text = title
            }

            findViewById<TextView>(ResourceIds.alertSubtitle).apply {
                visibility = if (subtitle == null) View.GONE else View.VISIBLE
                text = subtitle
            }
        }

    }

    // Set before onChosen runs. Dismissal after a real choice still triggers onCancelled, and this
    // flag stops that dismissal from also reporting Default.
    var chosen = false

    fun onOptionChosen(
        dialog: DialogInterface,
        i: Int
    ) {
        chosen = true
        // i is the clicked list position, which indexes options directly because names keeps their
        // order.
        onChosen?.invoke(options[i])
    }

    // With notifyCancel set, a dismissal without a chosen row reports Default to onChosen.
    fun onCancelled(dialog: DialogInterface) {
        dlg?.dismiss()
        if (notifyCancel && !chosen && onChosen != null) {
            onChosen(StartUpSettings.Either.Default)
        }
    }

    // The dismiss listener runs on every dismissal, whether from back, an outside touch or after a
    // row is chosen; onCancelled tells these apart by the chosen flag.
    dlg = AlertDialog.Builder(
        context,
        R.style.AppTheme_Dialog_Alert
    )
        .setCustomTitle(view)
        .setAdapter(adapter, ::onOptionChosen)
        .setOnDismissListener (::onCancelled)
        .create()

    dlg.listView.itemsCanFocus = true

    // Runs after the list is laid out. The first matching rule wins: with preselectIndex 2 and
    // selectedValue "A", the list scrolls to row 2 while the checkmark stays on A.
    dlg.setOnShowListener {
        if (preselectIndex > -1) {
            dlg!!.listView.setSelection(preselectIndex)
        }
        else if (selectedValue != null) {
            // indexOf finds the first row whose name matches selectedValue.
            dlg!!.listView.setSelection(names.indexOf(selectedValue))
        }
        else if (selectedIndex != -1) {
            dlg!!.listView.setSelection(selectedIndex)
        }
    }

    dlg.show()

    return dlg
}

/**
 * onConfirmed gets the entered text from the button or the keyboard's Done action, and null when
 * the dialog is cancelled (not on every dismiss: the button dismisses it too, after the text).
 */
fun showTextInputDialog(
    context: Context,
    title: String,
    subtitle: String,
    placeholder: String,
    buttonText: String,
    onConfirmed: ((String?) -> Unit)?
) {
    // Unlike the other dialogs, this one always inflates the title view and sets both texts
    // without hiding either of them.
    val titleView =
        LayoutInflater.from(context).inflate(R.layout.dialog_title, null)

    titleView?.apply {
        findViewById<TextView>(ResourceIds.alertTitle).let {
            it.text = title
        }

        findViewById<TextView>(ResourceIds.alertSubtitle).let {
            it.text = subtitle
        }
    }

    // The same inflated layout is used as the dialog body and is read later by both confirm paths.
    val layout = LayoutInflater.from(context).inflate(R.layout.dialog_text_entry, null)
    layout.findViewById<EditText>(ResourceIds.textEntry).hint = placeholder

    fun onConfirmed(
        dialog: DialogInterface,
        i: Int
    ) {
        // Reads the field at click time, so the callback gets whatever is typed at that moment,
        // which may be empty.
        val value = layout.findViewById<EditText>(ResourceIds.textEntry).text.toString()

        onConfirmed?.invoke(value)
    }

    fun onCancelled(dialog: DialogInterface) {
        onConfirmed?.invoke(null)
    }

    // The positive button dismisses the dialog after its handler runs. The cancel listener fires
    // only for back or outside touches, not for plain dismissals, so a confirm never also reports
    // null.
    val dialog = AlertDialog.Builder(
        context,
        R.style.AppTheme_Dialog_Alert
    )
        .setCustomTitle(titleView)
        .setPositiveButton(buttonText, ::onConfirmed)
        .setOnCancelListener(::onCancelled)
        .setView(layout)
        .create()

    // Runs from the show listener because the button bar views exist only once the dialog has been
    // shown.
    fun hideEmptySpacers(invokedDialog: DialogInterface) {
        // Hide the Space views in the button bar
        (dialog.getButton(AlertDialog.BUTTON_POSITIVE).parent as LinearLayout).let { layout ->
            for (child in layout.children) {
                if (child is Space) {
                    child.visibility = View.GONE
                }
            }
        }
    }

    dialog.setOnShowListener(::hideEmptySpacers)

    dialog.show()

    // Confirm on the keyboard's Done action
    layout.findViewById<EditText>(ResourceIds.textEntry).setOnEditorActionListener { view, actionId, event ->
        var handled = false
        // Dismissing is not cancelling, so onCancelled does not fire and the text is reported
        // once. Other editor actions return false and keep their default handling.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            dialog.dismiss()
            onConfirmed?.invoke(view.text.toString())
            handled = true
        }
        handled
    }

}

/**
 * Shows either message text or a spinner. With showSpinner the dialog has no buttons and cannot be
 * cancelled, so the caller must dismiss the returned dialog itself. Otherwise onPositive runs only
 * from the positive button.
 */
fun showMessageDialog(
        context: Context,
        title: String? = null,
        subtitle: String? = null,
        message: CharSequence? = null,
        showSpinner: Boolean = false,
        positiveButtonText: String = "OK",
        negativeButtonText: String? = null,
        onPositive: (() -> Unit)? = null
): AlertDialog {

    var titleView: View? = null

    // Same title handling as the choice dialogs: each line whose value is null is hidden.
    if (title != null || subtitle != null) {
        titleView =
            LayoutInflater.from(context)
                .inflate(R.layout.dialog_title, null)
        titleView?.apply {
            findViewById<TextView>(ResourceIds.alertTitle).let {
                it.visibility = if (title == null) View.GONE else View.VISIBLE
                it.text = title
            }

            findViewById<TextView>(ResourceIds.alertSubtitle).let {
                it.visibility = if (subtitle == null) View.GONE else View.VISIBLE
                it.text = subtitle
            }
        }
    }

    val messageView = LayoutInflater.from(context).inflate(R.layout.dialog_message, null)

    // A message wins over the spinner: with the message "Saving" and showSpinner set, the text is
    // shown and the spinner is not made visible, yet the code below still leaves the dialog
    // without buttons and not cancellable.
    if (message != null) {
        messageView.findViewById<TextView>(ResourceIds.alertMessage).let {
            it.text = message
        }
    }
    else if (showSpinner) {
        messageView.findViewById<ProgressBar>(ResourceIds.alertSpinner).let {
            it.visibility = View.VISIBLE
        }
    }

    val builder = AlertDialog.Builder(
            context,
            R.style.AppTheme_Dialog_Info
    )
        .setCustomTitle(titleView)
        .setView(messageView)

    // Blocks back and outside touches, since no button is added to close the dialog.
    if (showSpinner) {
        builder.setCancelable(false)
    }
    else {
        // A null negativeButtonText leaves the dialog with only the positive button; the show
        // listener branches on the same null test.
        builder
            .setPositiveButton(positiveButtonText, { dialog, which ->
                onPositive?.invoke()
            })
            .setNegativeButton(negativeButtonText, { dialog, which ->
                // Nothing to do; the dialog just closes
            })
    }

    // onPositive runs from the positive button alone: "No Thanks" or Cancel runs nothing.
    val dialog = builder
            .create()


    // The buttons exist only after show, so their layout is adjusted here rather than before
    // show().
    dialog.setOnShowListener {
        val positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE)

        if (negativeButtonText != null) {
            val negativeButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
            // Give both buttons the same weight.
            val params = positiveButton.layoutParams as LinearLayout.LayoutParams

            // Both buttons share this one params object, so their weights are equal and they split
            // the space between them evenly.
            params.weight = 10.0f

            positiveButton.layoutParams = params
            negativeButton.layoutParams = params
        }
        else {
            (positiveButton.parent as LinearLayout).let { layout ->
                for (child in layout.children) {
                    if (child is Space) {
                        child.visibility = View.GONE
                    }
                }
            }
        }

        // Focus starts on the positive button, so keyboard or D-pad input goes to it first.
        positiveButton.requestFocus()
    }

    dialog.show()

    return dialog
}

/**
 * Works like showChoiceDialog but on plain strings, so the rows show the options themselves;
 * onChosen gets the row index together with its text.
 */
fun showSingleChoiceDialog(
    context: Context,
    title: String?,
    subtitle: CharSequence?,
    options: Array<String>,
    selectedValue: String? = null,
    selectedIndex: Int = -1,
    destructiveIndex: Int = -1,
    preselectIndex: Int = -1,
    notifyCancel: Boolean = false,
    onChosen: ((Int, String) -> Unit)? = null
) : AlertDialog {
    var dlg : AlertDialog? = null

    fun onRowClick(row: CardView, position: Int, adapter: ArrayAdapter<String>, view: View?) {
        dlg?.listView?.onItemClickListener?.onItemClick(null, row, position, adapter.getItemId(position))
    }

    val adapter = object : ArrayAdapter<String>(
        context,
        R.layout.dialog_list_item,
        android.R.id.text1,
        options
    ) {
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val row = super.getView(position, convertView, parent) as CardView
            row.setOnClickListener { onRowClick(row, position, this, it) }
            // Make words red
            if (position == destructiveIndex) {
                row.findViewById<TextView>(android.R.id.text1).setTextColor(
                    row.resources.getColorStateList(R.color.setting_destructive_text)
                )
            } else {
                row
                    .findViewById<TextView>(android.R.id.text1)
                    .setTextColor(row.resources.getColor(R.color.extra_light_purple))
            }
            // The destructive row gets its own background
            row.setCardBackgroundColor(
                row.resources.getColorStateList(
                    if (position == destructiveIndex) R.color.setting_destructive_bg
                    else R.color.settings_bg
                )
            )

            // Show the checkmark on the selected row
            row.findViewById<AppCompatTextView>(ResourceIds.checkmark).apply {
                visibility =
                    if (options[position] == selectedValue || position == selectedIndex)
                        View.VISIBLE
                    else View.GONE
            }
            return row
        }
    }

    var view: View? = null

    if (title != null || subtitle != null) {
        view =
            LayoutInflater.from(context)
                .inflate(R.layout.dialog_title, null)
        view?.apply {
            findViewById<TextView>(ResourceIds.alertTitle).apply {
                visibility = if (title == null) View.GONE else View.VISIBLE
                text = title
            }

            findViewById<TextView>(ResourceIds.alertSubtitle).apply {
                visibility = if (subtitle == null) View.GONE else View.VISIBLE
                text = subtitle
            }
        }

    }

    var chosen = false

    fun onOptionChosen(
        dialog: DialogInterface,
        i: Int
    ) {
        chosen = true
        // For options [Off, On], tapping the second row gives onChosen(1, "On").
        onChosen?.invoke(i, options[i])
    }

    // With notifyCancel set, a dismissal without a chosen row reports index -1 and an empty
    // string to onChosen.
    fun onCancelled(dialog: DialogInterface) {
        dlg?.dismiss()
        if (notifyCancel && !chosen && onChosen != null) {
            onChosen(-1, "")
        }
    }

    dlg = AlertDialog.Builder(
        context,
        R.style.AppTheme_Dialog_Alert
    )
        .setCustomTitle(view)
        .setAdapter(adapter, ::onOptionChosen)
        .setOnDismissListener (::onCancelled)
        .create()

    dlg.listView.itemsCanFocus = true

    dlg.setOnShowListener {
        if (preselectIndex > -1) {
            dlg!!.listView.setSelection(preselectIndex)
        }
        else if (selectedValue != null) {
            // indexOf finds the first option equal to selectedValue.
            dlg!!.listView.setSelection(options.indexOf(selectedValue))
        }
        else if (selectedIndex != -1) {
            dlg!!.listView.setSelection(selectedIndex)
        }
    }

    dlg.show()

    return dlg
}
}
