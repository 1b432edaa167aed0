/*
 * DiffUtil treats two Feature items as the same, and as unchanged, only when they are equal, so
 * any edit shows as removal plus insertion.
 */
package com.lanrivik.android.ui

import androidx.recyclerview.widget.DiffUtil

internal class RecordingDiffCallback : DiffUtil.ItemCallback<Feature>() {
  override fun areItemsTheSame(
    oldItem: Feature,
    newItem: Feature) = oldItem == newItem

  override fun areContentsTheSame(
    oldItem: Feature,
    newItem: Feature) = oldItem == newItem
}
