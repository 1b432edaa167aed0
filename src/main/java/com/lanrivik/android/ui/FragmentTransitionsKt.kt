/*
 * Extensions on FragmentTransaction hide the fragment tagged "side_bar" when it exists and is
 * visible, and set the four custom animations used for side bar transitions. Each extension also
 * has a top-level function with its own @JvmName, so callers can pass the transaction as an
 * argument.
 */
package com.lanrivik.android.ui

import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import com.lanrivik.app.R

fun FragmentTransaction.hideSideBar(fm: FragmentManager) {
    val fragment = fm.findFragmentByTag("side_bar") ?: return

    if (!fragment.isHidden) {
        hide(fragment)
    }
}

@JvmName("hideSideBarIn") fun hideSideBar(tx: FragmentTransaction, fm: FragmentManager) = tx.hideSideBar(fm)

fun FragmentTransaction.applySideBarTransition() {
    setCustomAnimations(
        R.anim.enter_from_right,
        R.anim.exit_to_left,
        R.anim.enter_from_left,
        R.anim.exit_to_right
    )
}

@JvmName("applySideBarTransitionTo") fun applySideBarTransition(transaction: FragmentTransaction) = transaction.applySideBarTransition()
