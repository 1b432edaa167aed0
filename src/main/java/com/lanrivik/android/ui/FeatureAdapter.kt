/*
 * Displays Feature items in a RecyclerView and diffs each submitted list with
 * RecordingDiffCallback, so only changed rows rebind. Each row inflates feature_item and shows the
 * feature's icon text, title and description.
 */
package com.lanrivik.android.ui

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.lanrivik.android.util.inflate as inflateView
import com.lanrivik.app.R
import kotlinx.android.synthetic.main.feature_item.view.*

internal class FeatureAdapter: ListAdapter<Feature, FeatureAdapter.FeatureViewHolder>(RecordingDiffCallback()) {

    override fun onBindViewHolder(holder: FeatureViewHolder, position: Int) {
        val item = getItem(position)
        holder.bind(item)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FeatureViewHolder {
        return FeatureViewHolder(parent.inflateView(R.layout.feature_item))
    }

    class FeatureViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {

        fun bind(feature: Feature) {
            // iconId is shown as text, not loaded as a drawable.
            itemView.icon.text = feature.iconId
            itemView.name.text = feature.title
            itemView.description.text = feature.description
        }
    }
}
