package com.normerel.cloud.tsc.user.data

/**
 * The "nbiot" part of a startProvisioning reply; the app reads nothing of it.
 */
class NbiotData
