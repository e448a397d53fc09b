package com.normerel.etx.totalsecurity.user.tree.strategy

import com.normerel.etx.totalsecurity.user.tree.UserTree

/**
 * Strategy of a user tree; it only keeps its tree.
 */
class UserStrategy(val tree: UserTree)
