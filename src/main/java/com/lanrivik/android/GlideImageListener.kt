/*
 * A Glide listener bound to one layout: a failed load hides that layout's content image. Both
 * callbacks return false, so Glide still does its usual handling of the target.
 */
package com.lanrivik.android

import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target

class GlideImageListener(val layout: ConstraintLayout)
    : RequestListener<Drawable>{
    override fun onLoadFailed(
        e: GlideException?,
        model: Any?,
        target: Target<Drawable>,
        isFirstResource: Boolean
    ): Boolean {
        // The image is looked up again on each failure, so R.id.content_image must exist in this
        // layout.
        layout.findViewById<ImageView>(R.id.content_image).visibility = View.GONE
        return false
    }

    override fun onResourceReady(
        resource: Drawable?,
        model: Any?,
        target: Target<Drawable>,
        dataSource: DataSource?,
        isFirstResource: Boolean
    ): Boolean {
        // Nothing extra is done on success.
        return false
    }
}
