package com.garmetra.airbox.main.v2.widget.chart.base

/**
 * What a BaseLineChartView draws: the values, their X labels, min ([0]) and max ([1]) of the
 * values, six Y labels from top to bottom, and the title.
 */
open class BaseLineChartDataSet {
    var dataList: List<Float>? = null
    var xAxisLabels: List<String>? = null
    var minMaxValues: FloatArray? = null
    var yAxisValues: Array<String>? = null
    var title: String? = ""
}
