package com.lanrivik.android.ui

class DialogSizedFragment : StackedModal() {

    init {
        // Every instance uses this fixed 1600 by 950 modal size.
        setX0(1600)
        setY0(950)
    }
}
