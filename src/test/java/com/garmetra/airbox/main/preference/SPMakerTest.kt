/*
 * Exercises SPMaker, the preferences store reached through getInstance. It reads defaults and
 * writes back the filter flags, the air-quality standard, the PM unit, the confirm flags and the
 * ADF flag. Some setters take plain values and others take JSON strings made with GsonHelper, and
 * every write is checked through the matching getter. The last test builds
 * FilterData.FilterCondition from a filter list and checks which devices it lets through by ADF
 * code, online status and source.
 */
package com.garmetra.airbox.main.preference

import com.garmetra.airbox.main.v2.utils.GsonHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** SPMaker is opened by AirBoxApplication.onCreate, as when the app starts. */
@RunWith(RobolectricTestRunner::class)
class SPMakerTest {
    /**
     * A getter, so each use calls getInstance again rather than holding one instance from
     * construction.
     */
    private val sp get() = SPMaker.getInstance()

    /**
     * Maps the filter entries to their enable flags in list order; getList is taken to be
     * non-null.
     */
    private fun enabled(filterData: FilterData) = filterData.getList()!!.map { it.isFilterEnable }

    @Test
    fun keepsFiltersStandardUnitAndConfirmFlags() {
        val filters = sp.getFilterData()
        // Defaults: index 0 off, the three sources at indexes 1 to 3 on, ADF at index 4 off and
        // offline at index 5 off.
        assertEquals(listOf(false, true, true, true, false, false), enabled(filters))
        filters.getList()!![4].setIsFilter(true)
        sp.setFilterData(filters)
        assertEquals(listOf(false, true, true, true, true, false), enabled(sp.getFilterData()))
        // getFilter yields four entries whose odm values are these, and the last entry has none.
        assertEquals(listOf("garmetra", "lass", "taiwan.epa", null), sp.getFilterData().getFilter().map { it.odm })

        // The standard defaults to 1 and the PM unit to 0 until they are set.
        assertEquals(1, sp.getStandardData()!!.standard)
        sp.setStandard(2)
        assertEquals(2, sp.getStandardData()!!.standard)

        assertEquals(0, sp.getPMUnitData()!!.currentUnit)
        sp.setCurrentUnit(GsonHelper.create(PMUnitData(1)))
        assertEquals(1, sp.getPMUnitData()!!.currentUnit)

        // Confirm flags are looked up by key. The push key defaults to 1 and FIRST to 0, and
        // setPush writes only the push key.
        assertEquals(1, sp.getSPConfirm("ID_PUSH_ENABLE")!!.nConfirm)
        assertEquals(0, sp.getSPConfirm("FIRST")!!.nConfirm)
        sp.setPush(GsonHelper.create(ConfirmData(0)))
        assertEquals(0, sp.getSPConfirm("ID_PUSH_ENABLE")!!.nConfirm)
        assertFalse(sp.isAdf())
        sp.setAdf(1)
        assertTrue(sp.isAdf())
    }

    @Test
    fun aSavedFilterListTooShortForFilterConditionFallsBackToTheDefaults() {
        // Only five of the six entries are saved, yet the getter returns six again.
        sp.setFilterData(FilterData(FilterData().getList()!!.take(5).toMutableList()))
        assertEquals(6, sp.getFilterData().getList()!!.size)
    }

    @Test
    fun filterConditionKeepsAndDropsDevicesBySourceAdfAndOffline() {
        val list = FilterData().getList()!! // the three sources on, adf and offline off
        var condition = FilterData.FilterCondition(list)
        // With all sources on, a source that no entry names still matches while online, and an
        // offline device is dropped while the offline flag is off.
        assertTrue(condition.isMacthCondition(0, "online", "garmetra"))
        assertTrue(condition.isMacthCondition(0, "online", "taiwan.tciot.sinica"))
        assertFalse(condition.isMacthCondition(0, "offline", "taiwan.epa"))

        list[2].setIsFilter(false) // lass off
        condition = FilterData.FilterCondition(list)
        // Turning one source off drops only that source.
        assertFalse(condition.isMacthCondition(0, "online", "lass"))
        assertTrue(condition.isMacthCondition(0, "online", "taiwan.epa"))

        for (i in 1..3) list[i].setIsFilter(false)
        list[4].setIsFilter(true) // no source, adf on: only online devices with an ADF code of 1, 2 or 4
        condition = FilterData.FilterCondition(list)
        assertTrue(condition.isMacthCondition(2, "online", "garmetra"))
        assertFalse(condition.isMacthCondition(3, "online", "garmetra"))

        list[5].setIsFilter(true) // and offline on: offline devices only
        condition = FilterData.FilterCondition(list)
        assertTrue(condition.isMacthCondition(0, "offline", "garmetra"))
        // With offline on, even an online device with a passing ADF code is dropped.
        assertFalse(condition.isMacthCondition(2, "online", "garmetra"))

        list.forEach { it.setIsFilter(true) }
        // With every flag on, an offline device of an unknown source still matches.
        assertTrue(FilterData.FilterCondition(list).isMacthCondition(0, "offline", "unknown"))
    }
}
