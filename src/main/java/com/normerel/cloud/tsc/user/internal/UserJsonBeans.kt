/*
 * Declares an empty internal object; it has no members or behavior.
 */
package com.normerel.cloud.tsc.user.internal

internal object UserJsonBeans
