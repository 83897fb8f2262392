/*
 * Fetches the body at a URL over HTTP and returns it as one string, or an empty string on a
 * timeout or any other failure. Once the connection is opened, the finally block disconnects it on
 * every exit path, including the early returns.
 */
package com.melvara.parentapp.Util

import java.io.BufferedInputStream
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL

class DownloadingObject {

    @Throws(IOException::class)
    fun downloadJSONDataFromLink(link: String): String {
        val result = StringBuilder()
        val url = URL(link)
        // setFollowRedirects is a static, process-wide switch, so it turns off automatic redirects
        // for every HttpURLConnection created after this call, not only this one.
        HttpURLConnection.setFollowRedirects(false)

        val urlConn = url.openConnection() as HttpURLConnection
        urlConn.connectTimeout = 2500 // 2.5 seconds
        urlConn.readTimeout = 2500   // 2.5 seconds

        try {
            try {
                val inStream = BufferedInputStream(urlConn.inputStream)
                val bufferedReader = BufferedReader(InputStreamReader(inStream))
                // readLine drops line terminators, so a body sent as "{" and "}" on two lines
                // comes back as "{}".
                var line = bufferedReader.readLine()
                while (line != null) {
                    result.append(line)
                    line = bufferedReader.readLine()
                }

            } catch (e: SocketTimeoutException) {
                // A connect or read timeout surfaces here; the finally block still disconnects
                // after this return.
                return ""
            }

        } catch (e: Exception) {
            e.printStackTrace()
            // Any other failure also yields an empty string, never a partial body.
            return ""
        } finally {
            urlConn.disconnect()
        }

        return result.toString()

    }
}
