/*
 * Numeric result of a device command; fromValue returns null for null or unlisted codes.
 */
package com.normerel.etx.provisioning.enums

/**
 * "result" of a device command.
 */
enum class CommandResult(val value: Int) {
    SUCCESS(0),
    INVALID_COMMAND(1);

    companion object {
        fun fromValue(value: Int?): CommandResult? = values().find { it.value == value }
    }
}
