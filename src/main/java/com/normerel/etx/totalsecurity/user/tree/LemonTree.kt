package com.normerel.etx.totalsecurity.user.tree

import com.normerel.etx.totalsecurity.user.TscRole

/**
 * A named node of a user tree with its role.
 */
open class LemonTree(val name: String, val role: TscRole)
