/*
 * Builds a LemonTree with a given name and role, plus two strategies.
 */
package com.normerel.etx.totalsecurity.user.tree

import com.normerel.etx.totalsecurity.user.TscRole
import com.normerel.etx.totalsecurity.user.tree.strategy.DeviceStrategy
import com.normerel.etx.totalsecurity.user.tree.strategy.UserStrategy

class UserTree(name: String, role: TscRole): LemonTree(name, role) {
        /**
         * Both strategies are constructed with this tree itself.
         */
        val userStrategy = UserStrategy(this)
        val deviceStrategy = DeviceStrategy(this)
    }
