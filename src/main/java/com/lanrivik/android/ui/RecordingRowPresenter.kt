/*
 * Presents Recording items as Leanback image cards. onCreateViewHolder builds a themed
 * RecordingImageCardView sized from a 1920x1080 reference, and onBindViewHolder fills in the
 * title, progress bar and image and adds a play-key handler. Any item that is not a Recording
 * becomes a "More" card with no image and no key handler. The three constructor flags choose the
 * card size, whether the progress bar is updated and whether the title includes episode details.
 * cardWidth and cardHeight are shared state: each onCreateViewHolder call overwrites them, and
 * every bind uses the latest values as the image load size.
 */
package com.lanrivik.android.ui

import android.view.ContextThemeWrapper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.leanback.widget.Presenter
import com.lanrivik.android.ImageLoader
import com.lanrivik.android.ResourceIds
import com.lanrivik.android.dvr.Recording
import com.lanrivik.android.util.isPlayKey
import com.lanrivik.app.R

class RecordingRowPresenter(
    private val poster: Boolean = false,
    private val compact: Boolean = false,
    private val episodeTitle: Boolean = false
) : Presenter() {

    private var cardWidth = 0
    private var cardHeight = 0

    override fun onBindViewHolder(holder: Presenter.ViewHolder, item: Any?) {

        val cardView = holder.view as RecordingImageCardView
        // as? turns any other item type, or null, into null, which sends it to the More branch.
        val recording = item as? Recording

        if (recording == null) {

            // Clearing the pending load keeps a previous recording's image from landing on a
            // recycled card.
            ImageLoader.with(cardView.context).clear(cardView.mainImageView)
            cardView.mainImageView.setImageDrawable(null)

            cardView.setTitleText("More")
            cardView.setContentText(null)
            // Removing the key listener stops a play key on the More card from starting the
            // recording this card showed before.
            cardView.setOnKeyListener(null)

            return
        }

        cardView.setTitleText(if (episodeTitle) recording.airing.titleWithDetails else recording.airing.title)

        // Only landscape (non-poster) cards update the progress bar.
        if (!poster) {

            val progressBar = cardView.findViewById<ProgressBar>(ResourceIds.progressBar)

            progressBar.max = 100
            // With max 100, the value is a percentage. An airing still scheduled on a channel
            // shows its airing progress with the recording drawable; otherwise the bar shows how
            // far playback got, with the plain drawable.
            progressBar.progress = if (recording.airing.isScheduledOnChannel) recording.airing.progressPercent else recording.playbackPercent
            progressBar.progressDrawable = cardView.resources.getDrawable(if (recording.airing.isScheduledOnChannel) R.drawable.progress_bar_recording else R.drawable.progress_bar)
        }

        // Falls back to the preview URL when the airing has no full image URL.
        val url = recording.airing.fullImageURL ?: recording.previewUrl
        val loader = ImageLoader.with(cardView.context)
            .load(url)
            .override(cardWidth, cardHeight)
            .placeholder(R.drawable.colored_placeholder_poster)
            .error(R.drawable.colored_placeholder_poster)

        loader.into(cardView.mainImageView)

        // The lambda captures this recording, so the play key always acts on the item bound now.
        cardView.setOnKeyListener { v, keyCode, event -> handleKey(recording, cardView, v, keyCode, event) }
    }

    override fun onCreateViewHolder(parent: ViewGroup): Presenter.ViewHolder {

        val wrapper = ContextThemeWrapper(parent.context, R.style.dvr_row_card)
        val card = RecordingImageCardView(wrapper).apply {

            isFocusable = true
            isFocusableInTouchMode = true

            setOnFocusChangeListener { view, hasFocus ->

                updateFocus(view, hasFocus)
            }
        }

        // poster and compact gives 210x315, poster alone gives 195x292, and anything else gives
        // landscape 335x251.
        val size = when {

            poster && compact -> largeSize
            poster -> posterSize
            else -> landscapeSize
        }

        val metrics = card.resources.displayMetrics

        // Multiplying before the integer division keeps precision. For example, a landscape card
        // on a 1280x720 screen gets 335*1280/1920 = 223 wide and 251*720/1080 = 167 high.
        cardWidth = size.first * metrics.widthPixels / 1920
        cardHeight = size.second * metrics.heightPixels / 1080

        card.setMainImageDimensions(cardWidth, cardHeight)


        return Presenter.ViewHolder(card)
    }

    override fun onUnbindViewHolder(holder: Presenter.ViewHolder) {
    }

    companion object {

        val posterSize: Pair<Int, Int> = Pair(195, 292)
        val landscapeSize: Pair<Int, Int> = Pair(335, 251)
        val largeSize = Pair(210, 315)

        /**
         * Consumes the event and starts playback only when isPlayKey matches; any other key
         * returns false and goes on to default handling.
         */
        private fun handleKey(recording: Recording, cardView: RecordingImageCardView, v: View, keyCode: Int, event: KeyEvent): Boolean {

            if (event.isPlayKey()) {

                recording.play(cardView.context)
                return true
            }

            return false
        }

        private fun updateFocus(view: View, hasFocus: Boolean) {

            // Selected state follows focus, so selector drawables on the card react to it.
            view.isSelected = hasFocus

            // The safe call covers cards whose layout has no focus label.
            val focusLabel = view.findViewById<TextView>(ResourceIds.focusLabel)

            // INVISIBLE hides the label but keeps its space, so the card's layout does not shift
            // on focus.
            focusLabel?.visibility = if (!hasFocus) View.INVISIBLE else View.VISIBLE
        }
    }
}
