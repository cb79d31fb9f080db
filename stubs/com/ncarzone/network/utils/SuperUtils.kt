// Replacement for the network library's SuperUtils: the user's ids.
package com.ncarzone.network.utils

object SuperUtils {
    @Volatile
    var ids = mapOf<String, String?>() // replaced whole, as requests read it on other threads

    fun setUserId(userId: String?) { ids += "user-id" to userId }
    fun setStoreId(storeId: String?) { ids += "store-id" to storeId }
    fun setUSessionId(uSessionId: String?) { ids += "u-session-id" to uSessionId }
    fun setSessionId(sessionId: String?) { ids += "session-id" to sessionId }
    fun setACSessionId(acSessionId: String?) { ids += "ac-session-id" to acSessionId }
}
