package com.normerel.etx.totalsecurity.user

/**
 * A user of the security framework, as the type TscUserManager manages.
 */
class TscUser<T>
