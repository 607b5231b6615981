/*
 * Shows the NOW series list in the RecyclerView it inherits from PlaylistsCategoriesFragment, next
 * to a column of eleven markers labelled 0 to 100 that act as a fast-scroll index. Marker N stands
 * for the list position itemCount - N, counted back from the end of the adapter. A tap on a marker
 * makes onClick move the list and the highlight together. While the user drags, the scroll
 * listener from setRecyclerViewScrollListener calls animateViews to move the highlight. The two
 * paths share the scrolling flag and lastAnimatedView: a click sets scrolling so its own scroll
 * callbacks don't move the highlight, and the idle scroll state clears it.
 */
package uk.co.calnorel.nowmusicplusandroid.views.fragments

import android.animation.LayoutTransition
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import uk.co.calnorel.nowmusicplusandroid.R
import uk.co.calnorel.nowmusicplusandroid.customviews.NowTextView
import uk.co.calnorel.nowmusicplusandroid.utils.CustomRecyclerView
import uk.co.calnorel.nowmusicplusandroid.utils.NOWLog
import uk.co.calnorel.nowmusicplusandroid.utils.ParentSubcategory
import uk.co.calnorel.nowmusicplusandroid.utils.Utils

/**
 * Reuses the base list screen and adds the marker column, its highlight state and a scroll
 * listener that keeps the highlight in step with the list.
 */
class NowSeriesFragment : PlaylistsCategoriesFragment() {
    /**
     * The circle and label of the marker that is highlighted now. setCircleVisible hides and
     * whitens them before storing the new pair, so both must be assigned in initFastScroll before
     * any highlight change.
     */
    private lateinit var circleSelected: ImageView
    private lateinit var textSelected: TextView

    /**
     * True from a marker tap until the list reports SCROLL_STATE_IDLE. While it is true,
     * onScrolled skips animateViews, so the highlight that onClick already set is not moved by the
     * scroll passing through other bands.
     */
    private var scrolling: Boolean = false
    /**
     * The value of the highlighted marker: 0, 10 and so on up to 100. It starts at 100 to match
     * the circle_filled100 and t_100 pair assigned in initFastScroll. onClick uses it as the start
     * of the jump distance, and both highlight paths use it to skip work.
     */
    private var lastAnimatedView = 100

    companion object {
        /**
         * Creates the fragment with a fixed argument bundle: screen title, playlist category, the
         * two analytics names, the class name and the parent subcategory.
         */
        @JvmStatic
        fun newInstance(): NowSeriesFragment {
            val fragment = NowSeriesFragment()
            val args = Bundle().apply {
                putString("screen_title", "NOW SERIES")
                putInt("playlist_category", 2)
                putString("screen_name_analytics", "Now Series")
                putInt("screen_name_constants", 9)
                putString("class_name", NowSeriesFragment::class.java.simpleName)
                // The ParentSubcategory value is stored as a Serializable, so whatever reads it
                // must get the serializable extra and cast it back to ParentSubcategory.
                putSerializable(
                    "parent_subcategory",
                    ParentSubcategory.FROM_NOW_SERIES
                )
            }
            // The bundle is set as Fragment arguments, which the framework keeps when it recreates
            // the fragment, so the values survive configuration changes.
            fragment.arguments = args
            return fragment
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Runs after super.onViewCreated, when the fragment's view exists. Every requireView()
        // call in initFastScroll would throw if this ran before the view was created.
        initFastScroll()
    }

    private fun initFastScroll() {
        // Each marker label sends its clicks to this fragment's onClick, which tells the markers
        // apart by view id. A marker left out here would still show but would do nothing when
        // tapped.
        requireView().findViewById<NowTextView>(R.id.t_0).setOnClickListener(this)
        requireView().findViewById<NowTextView>(R.id.t_10).setOnClickListener(this)
        requireView().findViewById<NowTextView>(R.id.t_20).setOnClickListener(this)
        requireView().findViewById<NowTextView>(R.id.t_30).setOnClickListener(this)
        requireView().findViewById<NowTextView>(R.id.t_40).setOnClickListener(this)
        requireView().findViewById<NowTextView>(R.id.t_50).setOnClickListener(this)
        requireView().findViewById<NowTextView>(R.id.t_60).setOnClickListener(this)
        requireView().findViewById<NowTextView>(R.id.t_70).setOnClickListener(this)
        requireView().findViewById<NowTextView>(R.id.t_80).setOnClickListener(this)
        requireView().findViewById<NowTextView>(R.id.t_90).setOnClickListener(this)
        requireView().findViewById<NowTextView>(R.id.t_100).setOnClickListener(this)

        // On phones with small screens the labels drop to 10. The single-argument setTextSize
        // measures in scaled pixels, so the user's font scale still applies.
        if (!Utils.isTablet(activity) && Utils.isSmallScreen(activity)) {
            requireView().findViewById<NowTextView>(R.id.t_0).setTextSize(10f)
            requireView().findViewById<NowTextView>(R.id.t_10).setTextSize(10f)
            requireView().findViewById<NowTextView>(R.id.t_20).setTextSize(10f)
            requireView().findViewById<NowTextView>(R.id.t_30).setTextSize(10f)
            requireView().findViewById<NowTextView>(R.id.t_40).setTextSize(10f)
            requireView().findViewById<NowTextView>(R.id.t_50).setTextSize(10f)
            requireView().findViewById<NowTextView>(R.id.t_60).setTextSize(10f)
            requireView().findViewById<NowTextView>(R.id.t_70).setTextSize(10f)
            requireView().findViewById<NowTextView>(R.id.t_80).setTextSize(10f)
            requireView().findViewById<NowTextView>(R.id.t_90).setTextSize(10f)
            requireView().findViewById<NowTextView>(R.id.t_100).setTextSize(10f)
        }

        // Marker 100 is the starting highlight, matching lastAnimatedView = 100. The first
        // setCircleVisible call will hide and whiten this pair.
        circleSelected = requireView().findViewById(R.id.circle_filled100)
        textSelected = requireView().findViewById(R.id.t_100)

        // The marker column is made visible and cast to ViewGroup, and the cast throws if the
        // layout gives this id to some other kind of view. layoutTransition is null unless the
        // layout enables one, hence the safe call that turns on APPEARING animations.
        val linearLayout = requireView().findViewById<View>(R.id.nowSeriesScroll)
        linearLayout.visibility = View.VISIBLE
        val layoutTransition = (linearLayout as ViewGroup).layoutTransition
        layoutTransition?.enableTransitionType(LayoutTransition.APPEARING)
    }

    // Highlights the marker whose band (counted back from the end of the list) holds the first visible item.
    private fun animateViews() {
        // Bands are chosen by the first completely visible item. The last visible item is used
        // only for the bottom band.
        val firstVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition()
        val lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition()
        // NO_POSITION comes back when no item is fully visible, for example with an empty list.
        // The highlight then stays as it is.
        if (firstVisibleItemPosition == RecyclerView.NO_POSITION) {
            return
        }

        if (adapter != null) {
            // Worked example with itemCount 200: a first position below 100 picks marker 100, 101
            // to 109 picks 90, 111 to 119 picks 80, and so on down to 181 to 189 for marker 10.
            // The strict comparisons mean a position exactly on a boundary, such as 100 or 110,
            // matches no band and falls through to the last test. With itemCount 50, bands 100 to
            // 60 have negative upper bounds and can never match.
            if (firstVisibleItemPosition < adapter!!.itemCount - 100) {
                // This guard is needed, not just a shortcut. Calling setCircleVisible with the
                // marker that is already selected would show its circle and then hide it again in
                // the same call, and turn its label blue and then white.
                if (lastAnimatedView == 100) {
                    return
                }
                lastAnimatedView = 100
                val imageView =
                    requireView().findViewById<ImageView>(R.id.circle_filled100)
                val textView = requireView().findViewById<NowTextView>(R.id.t_100)
                setCircleVisible(imageView, textView)
            } else if (firstVisibleItemPosition > adapter!!.itemCount - 100 && firstVisibleItemPosition < adapter!!.itemCount - 90) {
                if (lastAnimatedView == 90) {
                    return
                }
                lastAnimatedView = 90
                val imageView =
                    requireView().findViewById<ImageView>(R.id.circle_filled90)
                val textView = requireView().findViewById<NowTextView>(R.id.t_90)
                setCircleVisible(imageView, textView)
            } else if (firstVisibleItemPosition > adapter!!.itemCount - 90 && firstVisibleItemPosition < adapter!!.itemCount - 80) {
                if (lastAnimatedView == 80) {
                    return
                }
                lastAnimatedView = 80
                val imageView =
                    requireView().findViewById<ImageView>(R.id.circle_filled80)
                val textView = requireView().findViewById<NowTextView>(R.id.t_80)
                setCircleVisible(imageView, textView)
            } else if (firstVisibleItemPosition > adapter!!.itemCount - 80 && firstVisibleItemPosition < adapter!!.itemCount - 70) {
                if (lastAnimatedView == 70) {
                    return
                }
                lastAnimatedView = 70
                val imageView =
                    requireView().findViewById<ImageView>(R.id.circle_filled70)
                val textView = requireView().findViewById<NowTextView>(R.id.t_70)
                setCircleVisible(imageView, textView)
            } else if (firstVisibleItemPosition > adapter!!.itemCount - 70 && firstVisibleItemPosition < adapter!!.itemCount - 60) {
                if (lastAnimatedView == 60) {
                    return
                }
                lastAnimatedView = 60
                val imageView =
                    requireView().findViewById<ImageView>(R.id.circle_filled60)
                val textView = requireView().findViewById<NowTextView>(R.id.t_60)
                setCircleVisible(imageView, textView)
            } else if (firstVisibleItemPosition > adapter!!.itemCount - 60 && firstVisibleItemPosition < adapter!!.itemCount - 50) {
                if (lastAnimatedView == 50) {
                    return
                }
                lastAnimatedView = 50
                val imageView =
                    requireView().findViewById<ImageView>(R.id.circle_filled50)
                val textView = requireView().findViewById<NowTextView>(R.id.t_50)
                setCircleVisible(imageView, textView)
            } else if (firstVisibleItemPosition > adapter!!.itemCount - 50 && firstVisibleItemPosition < adapter!!.itemCount - 40) {
                if (lastAnimatedView == 40) {
                    return
                }
                lastAnimatedView = 40
                val imageView =
                    requireView().findViewById<ImageView>(R.id.circle_filled40)
                val textView = requireView().findViewById<NowTextView>(R.id.t_40)
                setCircleVisible(imageView, textView)
            } else if (firstVisibleItemPosition > adapter!!.itemCount - 40 && firstVisibleItemPosition < adapter!!.itemCount - 30) {
                if (lastAnimatedView == 30) {
                    return
                }
                lastAnimatedView = 30
                val imageView =
                    requireView().findViewById<ImageView>(R.id.circle_filled30)
                val textView = requireView().findViewById<NowTextView>(R.id.t_30)
                setCircleVisible(imageView, textView)
            } else if (firstVisibleItemPosition > adapter!!.itemCount - 30 && firstVisibleItemPosition < adapter!!.itemCount - 20) {
                if (lastAnimatedView == 20) {
                    return
                }
                lastAnimatedView = 20
                val imageView =
                    requireView().findViewById<ImageView>(R.id.circle_filled20)
                val textView = requireView().findViewById<NowTextView>(R.id.t_20)
                setCircleVisible(imageView, textView)
            } else if (firstVisibleItemPosition > adapter!!.itemCount - 20 && firstVisibleItemPosition < adapter!!.itemCount - 10) {
                if (lastAnimatedView == 10) {
                    return
                }
                lastAnimatedView = 10
                val imageView =
                    requireView().findViewById<ImageView>(R.id.circle_filled10)
                val textView = requireView().findViewById<NowTextView>(R.id.t_10)
                setCircleVisible(imageView, textView)
            } else if (lastVisibleItemPosition > adapter!!.itemCount - 4) {
                if (lastAnimatedView == 0) {
                    return
                }
                lastAnimatedView = 0
                val imageView =
                    requireView().findViewById<ImageView>(R.id.circle_filled0)
                val textView = requireView().findViewById<NowTextView>(R.id.t_0)
                setCircleVisible(imageView, textView)
            }
        }
    }

    /**
     * Shows the new marker before hiding the old one, and then makes the new pair the current one.
     * Callers must not pass the pair that is already selected, because the hide step would then
     * undo the show step.
     */
    private fun setCircleVisible(circle: ImageView, text: TextView) {
        circle.visibility = View.VISIBLE
        text.setTextColor(resources.getColor(R.color.paywall_button_pressed_blue))
        circleSelected.visibility = View.INVISIBLE
        textSelected.setTextColor(resources.getColor(R.color.white))
        // Storing the new pair here is what lets the next call clear this marker.
        circleSelected = circle
        textSelected = text
    }

    override fun onDestroyView() {
        super.onDestroyView()

    }

    /**
     * The base class handles the click first. Marker handling runs only when an adapter is set,
     * because every target position is computed from adapter!!.itemCount.
     */
    public override fun onClick(v: View) {
        super.onClick(v)
        if (adapter != null) {

            val recyclerView =
                requireView().findViewById<CustomRecyclerView>(
                    R.id.playlistsCategoriesRecyclerView
                )

            // Each marker branch follows one pattern. If the highlight is 20 or more marker units
            // away, it first jumps without animation with scrollToPosition to a point ten
            // positions short of the target. Then smoothScrollToPosition animates only the last
            // stretch. Example with itemCount 200, moving from 100 to 50: 100 - 50 = 50 >= 20, so
            // it jumps to 140 and then smooth-scrolls to 150.
            when (v.id) {
                R.id.t_0 -> {
                    // This is set before any scroll starts, so every onScrolled callback caused by
                    // this tap skips animateViews until the list goes idle.
                    scrolling = true
                    // Jumps to 15 from the end only when the highlight is at 20 or higher, then
                    // smooth-scrolls to the end of the list.
                    if (lastAnimatedView >= 20) {
                        recyclerView.scrollToPosition(adapter!!.itemCount - 15)
                    }
                    recyclerView.smoothScrollToPosition(adapter!!.getItemCount())
                    // Like animateViews, this checks that the marker is not already selected
                    // before calling setCircleVisible, so the circle is not shown and hidden at
                    // once. lastAnimatedView is updated after the check so the comparison still
                    // sees the old value.
                    if (lastAnimatedView != 0) {
                        setCircleVisible(
                            requireView().findViewById(R.id.circle_filled0),
                            requireView().findViewById(R.id.t_0)
                        )
                    }
                    lastAnimatedView = 0
                }

                R.id.t_10 -> {
                    scrolling = true
                    // Marker 10 only jumps first when coming from above it and at least 20 units
                    // away; from 0 or 20 it just smooth-scrolls.
                    if (lastAnimatedView > 10) {
                        if (lastAnimatedView - 10 >= 20) {
                            recyclerView.scrollToPosition(adapter!!.itemCount - 20)
                        }
                    }
                    recyclerView
                        .smoothScrollToPosition(adapter!!.itemCount -10)
                    if (lastAnimatedView != 10) {
                        setCircleVisible(
                            requireView().findViewById(R.id.circle_filled10),
                            requireView().findViewById(R.id.t_10)
                        )
                    }
                    lastAnimatedView = 10
                }

                R.id.t_20 -> {
                    scrolling = true
                    // Coming from a lower marker, the jump lands ten positions nearer the end than
                    // the target. Coming from a higher one, it lands ten positions nearer the
                    // start. Either way the smooth scroll finishes from the side the list came
                    // from. From 0 to 20 with itemCount 200, it jumps to 190 and then
                    // smooth-scrolls to 180.
                    if (lastAnimatedView < 20) {
                        if (20 - lastAnimatedView >= 20) {
                            recyclerView.scrollToPosition(adapter!!.itemCount - 10)
                        }
                    } else if (lastAnimatedView - 20 >= 20) {
                        recyclerView.scrollToPosition(adapter!!.itemCount - 30)
                    }
                    recyclerView.smoothScrollToPosition(adapter!!.itemCount - 20)
                    if (lastAnimatedView != 20) {
                        setCircleVisible(
                            requireView().findViewById(R.id.circle_filled20),
                            requireView().findViewById(R.id.t_20)
                        )
                    }
                    lastAnimatedView = 20
                }

                R.id.t_30 -> {
                    scrolling = true
                    // Same two-sided jump as for marker 20, shifted by ten positions; the same
                    // holds for markers 40 to 80 below.
                    if (lastAnimatedView < 30) {
                        if (30 - lastAnimatedView >= 20) {
                            recyclerView.scrollToPosition(adapter!!.itemCount - 20)
                        }
                    } else if (lastAnimatedView - 30 >= 20) {
                        recyclerView.scrollToPosition(adapter!!.itemCount - 40)
                    }
                    recyclerView.smoothScrollToPosition(adapter!!.itemCount - 30)
                    if (lastAnimatedView != 30) {
                        setCircleVisible(
                            requireView().findViewById(R.id.circle_filled30),
                            requireView().findViewById(R.id.t_30)
                        )
                    }
                    lastAnimatedView = 30
                }

                R.id.t_40 -> {
                    scrolling = true
                    if (lastAnimatedView < 40) {
                        if (40 - lastAnimatedView >= 20) {
                            recyclerView.scrollToPosition(adapter!!.itemCount - 30)
                        }
                    } else if (lastAnimatedView - 40 >= 20) {
                        recyclerView.scrollToPosition(adapter!!.itemCount - 50)
                    }
                    recyclerView.smoothScrollToPosition(adapter!!.itemCount - 40)
                    if (lastAnimatedView != 40) {
                        setCircleVisible(
                            requireView().findViewById(R.id.circle_filled40),
                            requireView().findViewById(R.id.t_40)
                        )
                    }
                    lastAnimatedView = 40
                }

                R.id.t_50 -> {
                    scrolling = true
                    if (lastAnimatedView < 50) {
                        if (50 - lastAnimatedView >= 20) {
                            recyclerView.scrollToPosition(adapter!!.itemCount - 40)
                        }
                    } else if (lastAnimatedView - 50 >= 20) {
                        recyclerView.scrollToPosition(adapter!!.itemCount - 60)
                    }
                    recyclerView
                        .smoothScrollToPosition(adapter!!.itemCount - 50)
                    if (lastAnimatedView != 50) {
                        setCircleVisible(
                            requireView().findViewById(R.id.circle_filled50),
                            requireView().findViewById(R.id.t_50)
                        )
                    }
                    lastAnimatedView = 50
                }

                R.id.t_60 -> {
                    scrolling = true
                    if (lastAnimatedView < 60) {
                        if (60 - lastAnimatedView >= 20) {
                            recyclerView.scrollToPosition(adapter!!.itemCount - 50)
                        }
                    } else if (lastAnimatedView - 60 >= 20) {
                        recyclerView.scrollToPosition(adapter!!.itemCount - 70)
                    }
                    recyclerView.smoothScrollToPosition(adapter!!.itemCount - 60)
                    if (lastAnimatedView != 60) {
                        setCircleVisible(
                            requireView().findViewById(R.id.circle_filled60),
                            requireView().findViewById(R.id.t_60)
                        )
                    }
                    lastAnimatedView = 60
                }

                R.id.t_70 -> {
                    scrolling = true
                    if (lastAnimatedView < 70) {
                        if (70 - lastAnimatedView >= 20) {
                            recyclerView.scrollToPosition(adapter!!.itemCount - 60)
                        }
                    } else if (lastAnimatedView - 70 >= 20) {
                        recyclerView.scrollToPosition(adapter!!.itemCount - 80)
                    }
                    recyclerView.smoothScrollToPosition(adapter!!.itemCount - 70)
                    if (lastAnimatedView != 70) {
                        setCircleVisible(
                            requireView().findViewById(R.id.circle_filled70),
                            requireView().findViewById(R.id.t_70)
                        )
                    }
                    lastAnimatedView = 70
                }

                R.id.t_80 -> {
                    scrolling = true
                    if (lastAnimatedView < 80) {
                        if (80 - lastAnimatedView >= 20) {
                            recyclerView.scrollToPosition(adapter!!.itemCount - 70)
                        }
                    } else if (lastAnimatedView - 80 >= 20) {
                        recyclerView.scrollToPosition(adapter!!.itemCount - 90)
                    }
                    recyclerView.smoothScrollToPosition(adapter!!.itemCount - 80)
                    if (lastAnimatedView != 80) {
                        setCircleVisible(
                            requireView().findViewById(R.id.circle_filled80),
                            requireView().findViewById(R.id.t_80)
                        )
                    }
                    lastAnimatedView = 80
                }

                R.id.t_90 -> {
                    scrolling = true
                    // Marker 90 checks only the lower side. The only higher marker is 100, which
                    // is just ten units away and so would never need a jump.
                    if (lastAnimatedView < 90) {
                        if (90 - lastAnimatedView >= 20) {
                            recyclerView.scrollToPosition(adapter!!.itemCount - 80)
                        }
                    }
                    recyclerView.smoothScrollToPosition(adapter!!.itemCount - 90)
                    if (lastAnimatedView != 90) {
                        setCircleVisible(
                            requireView().findViewById(R.id.circle_filled90),
                            requireView().findViewById(R.id.t_90)
                        )
                    }
                    lastAnimatedView = 90
                }

                // Marker 100 is the top of the list rather than an offset from the end. Scrolling
                // happens only when another marker is highlighted, with a jump to position 15
                // first when coming from 80 or lower. scrolling is still set even if no scroll
                // starts.
                R.id.t_100 -> {
                    scrolling = true
                    if (lastAnimatedView < 100) {
                        if (100 - lastAnimatedView >= 20) {
                            recyclerView.scrollToPosition(15)
                        }
                        recyclerView.smoothScrollToPosition(0)
                    }
                    if (lastAnimatedView != 100) {
                        setCircleVisible(
                            requireView().findViewById(R.id.circle_filled100),
                            requireView().findViewById(R.id.t_100)
                        )
                    }
                    lastAnimatedView = 100
                }
            }
        }
    }

    /**
     * Brings the drop shadow above its siblings, hides the gradient, and attaches the listener
     * that drives the shadow and the marker highlight.
     */
    override fun setRecyclerViewScrollListener() {
        view?.findViewById<ImageView?>(R.id.dropShadowView)?.bringToFront()
        view?.findViewById<ImageView?>(R.id.playlistsCategoriesGradient)?.visibility =
            View.GONE
        requireView().findViewById<CustomRecyclerView>(R.id.playlistsCategoriesRecyclerView)
            .addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                    super.onScrollStateChanged(recyclerView, newState)
                    NOWLog.logDebug("scrolling state  scrolling false is idle")
                    // Only the idle state clears the flag, so a smooth scroll started by a tap
                    // keeps blocking animateViews until it has fully stopped, including the scroll
                    // that follows a jump.
                    if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                        scrolling = false
                    }
                }

                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    super.onScrolled(recyclerView, dx, dy)
                    // A vertical offset above zero means the list has moved off its top, so the
                    // shadow shows only when content has scrolled beneath it.
                    val yOffset = recyclerView.computeVerticalScrollOffset()
                    val dropShadowView =
                        view?.findViewById<ImageView?>(R.id.dropShadowView)
                    if (dropShadowView != null) {
                        dropShadowView
                            .visibility = if (yOffset > 0) View.VISIBLE else View.GONE
                    }
                    // isAdded keeps animateViews from running while the fragment is detached, when
                    // requireView() and resources would throw.
                    if (!scrolling && isAdded) {
                        animateViews()
                    }

                }
            })
    }

}
