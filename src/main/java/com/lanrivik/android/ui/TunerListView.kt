/*
 * A RecyclerView with no added behaviour, used as a distinct type for the tuner list.
 */
package com.lanrivik.android.ui

import android.content.Context
import android.util.AttributeSet
import androidx.recyclerview.widget.RecyclerView

class TunerListView(context: Context, attributeSet: AttributeSet) : RecyclerView(context, attributeSet)
