/*
 * Subclassing Gson's TypeToken keeps the erased List<YIMRevokeMessage> type available at runtime,
 * so Gson can deserialize JSON into that list type.
 */
package com.privibex.utils

import com.google.gson.reflect.TypeToken
import com.privibex.model.YIMRevokeMessage

class RevokeMessageListType : TypeToken<List<YIMRevokeMessage>>()
