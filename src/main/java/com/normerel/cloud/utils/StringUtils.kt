/*
 * An empty class whose only member is a bodiless companion object.
 */
package com.normerel.cloud.utils

class StringUtils {
    companion object
}
