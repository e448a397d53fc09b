/*
 * Holds only the pager of the info page.
 */
package com.garmetra.airbox.main.v2.info

import com.garmetra.airbox.main.v2.widget.viewPager.CustomViewPager

class InfoFragmentModel(val viewPager: CustomViewPager)
