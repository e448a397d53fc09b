/*
 * Declares an empty object that is visible only inside this file.
 */
package com.normerel.cloud.tsc.device.internal

private object DeviceJsonBeans {
}
