/*
 * A StackedModal whose sheet size is set to 1600 by 950 when it is constructed.
 */
package com.lanrivik.android.ui

class DialogSizedFragment : StackedModal() {

    init {
        setSheetWidth(1600)
        setSheetHeight(950)
    }
}
