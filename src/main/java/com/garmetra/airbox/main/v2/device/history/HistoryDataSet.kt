package com.garmetra.airbox.main.v2.device.history

import com.garmetra.airbox.main.v2.widget.chart.base.BaseLineChartDataSet

/**
 * One history chart: type 0 PM2.5, 1 PM10, 2 temperature, 3 humidity.
 */
class HistoryDataSet(val type: Int) : BaseLineChartDataSet()
