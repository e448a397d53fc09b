package com.normerel.etx.totalsecurity.user

/**
 * Role of a node in a user tree.
 */
enum class TscRole {
    DEVICE
}
