// Replacement for anko's support-fragment helper (org.jetbrains.anko.support.v4, not served by any
// registry here): only the member the app calls, written from its call sites.
package org.jetbrains.anko.support.v4

import androidx.fragment.app.Fragment
import org.jetbrains.anko.bundleOf

/** Sets [params] as this fragment's arguments and returns the fragment. */
fun <T : Fragment> T.withArguments(vararg params: Pair<String, Any?>): T {
    arguments = bundleOf(*params)
    return this
}
