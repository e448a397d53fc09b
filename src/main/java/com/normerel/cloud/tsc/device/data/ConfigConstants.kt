/*
 * Declares an empty singleton object that holds no state and exposes no members.
 */
package com.normerel.cloud.tsc.device.data

object ConfigConstants {

}
