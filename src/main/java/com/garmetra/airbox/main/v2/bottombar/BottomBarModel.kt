/*
 * Holds the view pager that the bottom bar presenter switches pages on.
 */
package com.garmetra.airbox.main.v2.bottombar

import com.garmetra.airbox.main.v2.widget.viewPager.CustomViewPager

class BottomBarModel(val customViewPager: CustomViewPager) {

}
