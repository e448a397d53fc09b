/*
 * Holds a type, a level and level indices; level defaults to -1, type to 0.
 */
package com.garmetra.airbox.main.v2

class InfoDataSet {
    var level = -1
        private set
    var type = 0
        private set
    /**
     * Unset after the no-argument constructor; reading it then throws
     * UninitializedPropertyAccessException.
     */
    lateinit var levelIndex: IntArray
        private set

    constructor()

    constructor(type: Int, level: Int, levelIndex: IntArray) {
        this.type = type
        this.level = level
        this.levelIndex = levelIndex
    }

    constructor(level: Int, levelIndex: IntArray) {
        this.level = level
        this.levelIndex = levelIndex
    }

}
