/*
 * Turns a transaction ID into an Info by fetching the status reply through DownloadingObject and
 * copying six JSON fields onto it by key.
 */
package com.melvara.parentapp.Util

import java.net.URLEncoder
import org.json.JSONException
import org.json.JSONObject

class ParseObjectUtility {

    fun parseInfoObjectsFromJSONData(id: String): Info? {
        val downloaderObject = DownloadingObject()
        // The ID is URL-encoded as UTF-8 so characters such as spaces or & cannot break the query
        // string; this call blocks on network I/O.
        val jsonString = downloaderObject.downloadJSONDataFromLink("https://update.orderstatus.example/ws/REST.handler?m=GetOrderStatus&transactionID=" + URLEncoder.encode(id, "UTF-8"))
        // An empty or partial download, or a reply missing a key, gives null instead of an Info.
        try {
            val jsonObject = JSONObject(jsonString)
            val info = Info()
            info.status = jsonObject.getString("status")
            info.message = jsonObject.getString("message")
            info.transactionID = jsonObject.getString("transactionID")
            // getString matches keys exactly, so these spellings ("MAC", "trackingnum",
            // "delivereddate") must match the reply's keys.
            info.mac = jsonObject.getString("MAC")
            info.trackingNumber = jsonObject.getString("trackingnum")
            info.deliveredDate = jsonObject.getString("delivereddate")
            return info
        } catch (e: JSONException) {
            return null
        }
    }
}
