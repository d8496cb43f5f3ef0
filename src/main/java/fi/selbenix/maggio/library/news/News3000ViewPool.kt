/*
 * Recycles news layout views in five LIFO lists, one per view type, each capped at POOL_MAX_SIZE.
 * The dequeue methods pop the most recently returned instance or build a new one with the pool's
 * context. returnViewHierarchy walks a view tree, detaching each known view from its parent,
 * resetting its visual state and pushing it back when its list has room. Every public and private
 * method asserts the main thread.
 */
package fi.selbenix.maggio.library.news

import android.content.Context
import android.graphics.Color
import android.view.View
import android.widget.FrameLayout

import androidx.annotation.MainThread
import androidx.core.view.children

import fi.selbenix.common.Assertions
import fi.selbenix.maggio.library.ads.BannerAdView
import fi.selbenix.maggio.library.n3k.removeFromParent

class News3000ViewPool(private val context: Context) {
    private val views = mutableListOf<FrameLayout>()

    private val imageViews = mutableListOf<NewsImageView>()

    private val gradientViews = mutableListOf<GradientView>()

    private val wrappedLabels = mutableListOf<LabelWrapper>()

    private val styleViews = mutableListOf<PlainCardView>()

    @MainThread
    fun dequeueView(): FrameLayout {
        Assertions.assertMainThread()
        // A reused view keeps any state its return method did not reset, such as layout params and
        // frame.
        return if (views.isEmpty()) {
            PlainFrameLayout(context)
        } else {
            views.removeLast()
        }
    }

    @MainThread
    fun dequeueImageView(): NewsImageView {
        Assertions.assertMainThread()
        return if (imageViews.isEmpty()) {
            NewsImageView(context)
        } else {
            imageViews.removeLast()
        }
    }

    @MainThread
    fun dequeueGradientView(): GradientView {
        Assertions.assertMainThread()
        return if (gradientViews.isEmpty()) {
            GradientView(context)
        } else {
            gradientViews.removeLast()
        }
    }

    @MainThread
    fun dequeueLabelWrapper(): LabelWrapper {
        Assertions.assertMainThread()
        return if (wrappedLabels.isEmpty()) {
            LabelWrapper(context)
        } else {
            wrappedLabels.removeLast()
        }
    }

    @MainThread
    fun dequeueStyleView(): PlainCardView {
        Assertions.assertMainThread()
        return if (styleViews.isEmpty()) {
            PlainCardView(context)
        } else {
            styleViews.removeLast()
        }
    }

    @MainThread
    private fun returnGradientView(gradientView: GradientView) {
        Assertions.assertMainThread()
        gradientView.removeFromParent()
        // Over the cap the view is only detached and not kept, e.g. a 21st returned GradientView
        // is dropped.
        if (gradientViews.size < POOL_MAX_SIZE) {
            gradientViews.add(gradientView)
        }
    }

    @MainThread
    private fun returnView(view: FrameLayout) {
        Assertions.assertMainThread()
        view.removeFromParent()
        if (views.size < POOL_MAX_SIZE) {
            view.setBackgroundColor(Color.TRANSPARENT)
            views.add(view)
        }
    }

    @MainThread
    private fun returnImageView(newsImageView: NewsImageView) {
        Assertions.assertMainThread()
        newsImageView.removeFromParent()
        // cancel is called before the cap check, so it runs for discarded image views as well.
        newsImageView.cancel()
        if (imageViews.size < POOL_MAX_SIZE) {
            newsImageView.imageView.setImageDrawable(null)
            newsImageView.imageView.setBackgroundColor(Color.TRANSPARENT)
            imageViews.add(newsImageView)
        }
    }

    @MainThread
    private fun returnWrappedLabel(wrappedLabel: LabelWrapper) {
        Assertions.assertMainThread()
        wrappedLabel.removeFromParent()
        if (wrappedLabels.size < POOL_MAX_SIZE) {
            wrappedLabel.label.text = null
            wrappedLabel.setBackgroundColor(Color.TRANSPARENT)
            wrappedLabels.add(wrappedLabel)
        }
    }

    @MainThread
    private fun returnStyleView(styleView: PlainCardView) {
        Assertions.assertMainThread()
        styleView.removeFromParent()
        if (styleViews.size < POOL_MAX_SIZE) {
            // Card color, radius and both border values are reset so a reused card starts plain.
            styleView.setCardBackgroundColor(Color.TRANSPARENT)
            styleView.setRadius(0f)
            styleView.borderColor = null
            styleView.borderWidth = null
            styleViews.add(styleView)
        }
    }

    @MainThread
    fun returnViewHierarchy(view: View) {
        // Ad views are not pooled
        when (view) {
            // A view that is not a BannerAdView and not one of the five pooled types is ignored:
            // neither detached nor its children visited.
            !is BannerAdView -> {
                if (view is GradientView) {
                    returnGradientView(view)
                } else if (view is NewsImageView) {
                    returnImageView(view)
                } else if (view is LabelWrapper) {
                    returnWrappedLabel(view)
                } else if (view is PlainCardView) {
                    // children.toList() snapshots first because returning a child removes it from
                    // this parent, which would change the live sequence mid-loop. Children go back
                    // before their container, so a card holding an image and a label returns those
                    // two, then itself.
                    view.children.toList().forEach { childView ->
                        returnViewHierarchy(childView)
                    }
                    returnStyleView(view)
                } else if (view is PlainFrameLayout) {
                    view.children.toList().forEach { childView ->
                        returnViewHierarchy(childView)
                    }
                    returnView(view)
                }
            }
        }
    }

    companion object {
        /**
         * Applies to each of the five lists separately, so up to 100 views can be held in total.
         */
        private const val POOL_MAX_SIZE = 20
    }
}
