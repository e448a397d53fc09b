package com.garmetra.airbox.main.v2.device.hitsory_v2

import com.garmetra.airbox.main.v2.widget.chart.base.BaseLineChartDataSet

/**
 * One V2 history chart: type 0 PM2.5, 1 PM10, 2 temperature, 3 humidity, 4 CO2, 5 HCHO, 6 TVOC.
 */
class HistoryV2DataSet(val type: Int) : BaseLineChartDataSet()
