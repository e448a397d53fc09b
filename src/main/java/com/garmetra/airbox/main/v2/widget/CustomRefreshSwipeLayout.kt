package com.garmetra.airbox.main.v2.widget

import android.content.Context
import android.util.AttributeSet
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

/**
 * The lists' pull-to-refresh layout.
 */
class CustomRefreshSwipeLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : SwipeRefreshLayout(context, attrs)
