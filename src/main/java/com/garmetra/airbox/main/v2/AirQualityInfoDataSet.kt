package com.garmetra.airbox.main.v2

/**
 * One row of an air-quality level table: the header row holds the title and unit, every other
 * row a level and its value range (an empty lower bound marks an open-ended range).
 */
class AirQualityInfoDataSet {
    var levelTitle: String? = null
        private set
    var unit: String? = null
        private set
    var level = -1
        private set
    var levelRange: Array<String>? = null
        private set

    constructor(levelTitle: String, unit: String) {
        this.levelTitle = levelTitle
        this.unit = unit
    }

    constructor(level: Int, levelRange: Array<String>) {
        this.level = level
        this.levelRange = levelRange
    }
}
