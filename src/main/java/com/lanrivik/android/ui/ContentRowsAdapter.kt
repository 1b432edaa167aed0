/*
 * A RecyclerView adapter for a vertical list of rows, each either a grid of content items or a bar
 * of buttons. On TV, and only when a header title is given, a section header comes first and
 * shifts every row position by one; getRow, getItemCount and getItemId all allow for that shift.
 * onCreateViewHolder inflates the row layout and gives its inner list a layout manager and a view
 * pool for its row type. onBindViewHolder then sets columns, visibility and a fresh inner adapter
 * on each bind.
 */
package com.lanrivik.android.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import androidx.leanback.widget.RowHeaderView
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lanrivik.android.ChannelsApp
import com.lanrivik.android.ResourceIds
import com.lanrivik.android.util.AspectRatio
import com.lanrivik.android.util.GridAutoFitLayoutManager
import com.lanrivik.app.R
import org.jetbrains.anko.support.v4.withArguments

open class ContentRowsAdapter(
    val fragment: ToolbarFragment,
    private val headerTitle: String? = null,
    private val headerSubtitle: String? = null) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Holds ContentRow or ButtonRow entries. Any other type binds nothing and takes 1 as its hash.
     */
    val rows = mutableListOf<Any>()

    enum class RowType {
        HEADER,
        CONTENT,
        BUTTONS
    }

    /**
     * Content rows share one pool and button rows another, so inner item views can be reused by
     * any row of the same kind.
     */
    private val contentPool = RecyclerView.RecycledViewPool()
    private val buttonsPool = RecyclerView.RecycledViewPool()

    init {
        // With stable ids, getItemId must return the same id for a row across updates and a
        // distinct id for each row.
        setHasStableIds(true)
    }

    /**
     * Reads ChannelsApp.isTv on every call, so the header offset follows that value.
     */
    private fun hasHeader(): Boolean {
        return headerTitle != null && ChannelsApp.isTv
    }

    /**
     * Takes an adapter position, not a rows index; the header position would map to index -1, so
     * callers handle the header first.
     */
    fun getRow(pos: Int): Any {
        val position = if (hasHeader()) pos - 1 else pos
        return rows[position]
    }

    override fun getItemCount(): Int {
        return rows.size + if (hasHeader()) 1 else 0
    }

    override fun getItemId(position: Int): Long {
        if (hasHeader() && position == 0)
            // The header's id is -1, which no row id can take.
            return -1

        val index = if (hasHeader()) position - 1 else position
        // A null title hashes to 0, so that row's id equals its index. For example, a title hash
        // of 5 at index 2 gives (5 shl 32) or 2 = 21474836482.
        val key = when (val row = getRow(position)) {
            is ContentRow -> row.title?.hashCode() ?: 0
            is ButtonRow -> row.buttons.hashCode()
            else -> 1
        }
        // The hash fills the high 32 bits and the row index the low 32 bits, so rows never share an id.
        return (key.toLong() shl 32) or index.toLong()
    }

    /**
     * The RowType ordinal is the view type; every row that is not a ButtonRow, including unknown
     * types, is treated as CONTENT.
     */
    override fun getItemViewType(position: Int): Int {
        return when {
            hasHeader() && position == 0 -> RowType.HEADER
            getRow(position) is ButtonRow -> RowType.BUTTONS
            else -> RowType.CONTENT
        }.ordinal
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val type = getItemViewType(position)
        val view = holder.itemView

        if (type == RowType.HEADER.ordinal) {
            view.findViewById<TextView>(ResourceIds.section_title).text = headerTitle
            view.findViewById<AppCompatTextView>(ResourceIds.section_subtitle).text = headerSubtitle
            return
        }

        when (val row = getRow(position)) {
            is ContentRow -> {
                // On TV the span count is chosen here and written into the GridLayoutManager made
                // in onCreateViewHolder: 6 for POSTER rows, otherwise 5. Elsewhere the auto-fit
                // manager's current span count is used as is.
                val numColumns = when (ChannelsApp.isTv) {
                    true -> {
                        // adjust column count based on aspect ratio
                        val numColumns =  if (row.dataSource.getAspectRatio() == AspectRatio.POSTER) 6 else 5
                        val layoutManager = view.findViewById<FocusableRecyclerView>(ResourceIds.row_items)
                                .layoutManager as GridLayoutManager
                        layoutManager.spanCount = numColumns

                        numColumns
                    }
                    false -> {
                        // column count comes from the auto-fit layout manager
                        val layoutManager = view.findViewById<FocusableRecyclerView>(ResourceIds.row_items)
                            .layoutManager as GridAutoFitLayoutManager

                        layoutManager.spanCount
                    }
                }

                if (ChannelsApp.isTv) {
                    view.findViewById<AppCompatTextView>(ResourceIds.row_more).apply {
                        visibility = View.GONE
                    }

                    // add the grid spacers once per row view
                    if (view.findViewById<FocusableRecyclerView>(ResourceIds.row_items).itemDecorationCount == 0) {
                        view.findViewById<FocusableRecyclerView>(ResourceIds.row_items).addItemDecoration(DividerItemDecoration(view.context, LinearLayoutManager.HORIZONTAL).apply {
                            setDrawable(view.resources.getDrawable(R.drawable.grid_spacer_h))
                        })
                        view.findViewById<FocusableRecyclerView>(ResourceIds.row_items).addItemDecoration(DividerItemDecoration(view.context, LinearLayoutManager.VERTICAL).apply {
                            setDrawable(view.resources.getDrawable(R.drawable.grid_spacer_v))
                        })
                    }
                } else {
                    // Only show "see more" button if we're not displaying all items
                    view.findViewById<AppCompatTextView>(ResourceIds.row_more).apply {
                        // Two rows of columns are shown inline. For example, with 4 columns, 8
                        // items hide the link and 9 items show it.
                        visibility = if (row.size <= numColumns * 2) View.GONE else View.VISIBLE
                    }
                }

                view.findViewById<TextView>(ResourceIds.row_label).apply {
                    text = row.title
                }
                // The inner adapter gets the same two-row count, numColumns * 2, along with the
                // row and its adapter position. A new adapter is built on every bind, and
                // swapAdapter with false does not recycle all existing item views first.
                val adapter = ContentRowAdapter(row.dataSource.getItems(), fragment, numColumns * 2, row.dataSource.getAspectRatio().aspect, row, position)
                view.findViewById<FocusableRecyclerView>(ResourceIds.row_items).swapAdapter(adapter, false)
                if (fragment is EnhancedLibraryFragment) {
                    // Restores the item that last had focus in this row, using the fragment's
                    // index for this adapter position.
                    view.findViewById<FocusableRecyclerView>(ResourceIds.row_items).lastFocusedPosition = fragment.getIndexForRow(position)
                }

                view.findViewById<AppCompatTextView>(ResourceIds.row_more).apply {
                    // Opens MoreTouchFragment with the row title as an argument and the row's
                    // dataSource as its filter. It replaces content_frame and adds a "more"
                    // back-stack entry so Back returns here. The listener is also set on TV, where
                    // the link is hidden.
                    setOnClickListener {
                        val moreTouchFragment: MoreTouchFragment = MoreTouchFragment().withArguments("title" to row.title)
                        val transaction = fragment.parentFragmentManager.beginTransaction()
                        transaction.applySideBarTransition()
                        moreTouchFragment.filterState = row.dataSource

                        transaction.replace(R.id.content_frame, moreTouchFragment)
                        transaction.addToBackStack("more")
                        transaction.commit()
                    }
                }
            }
            is ButtonRow -> {
                // Button rows show neither a label nor a more link; the inner list holds the
                // buttons alone.
                view.findViewById<TextView>(ResourceIds.row_label).apply {
                    visibility = View.GONE
                }

                view.findViewById<AppCompatTextView>(ResourceIds.row_more).apply {
                    visibility = View.GONE
                }

                view.findViewById<RowHeaderView>(ResourceIds.row_header)

                val adapter = ButtonBarAdapter(row.buttons, fragment, position)
                view.findViewById<FocusableRecyclerView>(ResourceIds.row_items).swapAdapter(adapter, false)
                if (fragment is EnhancedLibraryFragment) {
                    view.findViewById<FocusableRecyclerView>(ResourceIds.row_items).lastFocusedPosition = fragment.getIndexForRow(position)
                }
            }
        }
    }

    /**
     * Detaching the inner adapter releases the old row's data; the next bind always sets a new
     * one.
     */
    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        super.onViewRecycled(holder)
        val recyclerView = holder.itemView.findViewById<FocusableRecyclerView?>(ResourceIds.row_items)
        recyclerView?.adapter = null
    }

    /**
     * Headers use their own layout. Content and button rows share one layout and differ only in
     * the pool and the holder class.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val isHeader = viewType == RowType.HEADER.ordinal
        if (isHeader) {
            return HeaderViewHolder(LayoutInflater.from(parent.context)
                .inflate(R.layout.section_header, parent, false))
        }

        val isButtons = viewType == RowType.BUTTONS.ordinal
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.content_items_row, parent, false)

        view.findViewById<FocusableRecyclerView>(ResourceIds.row_items).setRecycledViewPool(if (isButtons) buttonsPool else contentPool)

        val layoutManager = when (ChannelsApp.isTv) {
            // Starts with 5 spans, which binding may raise to 6. After every layout pass it calls
            // refocusChild so focus returns to a child once the inner list is laid out.
            true -> object : GridLayoutManager(view.context, 5) {
                override fun onLayoutCompleted(state: RecyclerView.State?) {
                    super.onLayoutCompleted(state)
                    view.findViewById<FocusableRecyclerView>(ResourceIds.row_items).refocusChild()
                }
            }
            false -> GridAutoFitLayoutManager(view.context)
        }
        view.findViewById<FocusableRecyclerView>(ResourceIds.row_items).layoutManager = layoutManager

        return when {
            isButtons -> ButtonsViewHolder(view)
            else -> ContentViewHolder(view)
        }
    }

    /**
     * The holders carry no fields; they differ only by class, matching the view type.
     */
    class HeaderViewHolder(view: View) : RecyclerView.ViewHolder(view)
    class ContentViewHolder(view: View) : RecyclerView.ViewHolder(view)
    class ButtonsViewHolder(view: View) : RecyclerView.ViewHolder(view)
}
