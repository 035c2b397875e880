package com.prilara.mobiporc

import java.io.Serializable

/**
 * The user of the app as the farm server knows it; last_dbts is the server's version of the data
 * that the last synchro brought ("0" before the first one).
 */
class UserClass(
    var user: String? = null,
    var user_code: String? = null,
    var user_pwd: String? = null,
    var last_dbts: String? = null,
    var mac_baton: String? = null,
    var EID_agrement: String? = null
) : Serializable
