package com.galbevel.studio.olotto

import org.json.JSONArray
import org.json.JSONObject
import java.io.File

/** The local API server's data files, to compare what the app shows with what the server holds. */
object TestData {
    fun rows(name: String): List<JSONObject> {
        val array = JSONArray(File("stubs/server/data/$name.json").readText())
        return (0 until array.length()).map { array.getJSONObject(it) }
    }
}

/** The MD5 of s as 32 hex digits. */
fun md5Hex(s: String) = java.security.MessageDigest.getInstance("MD5").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }

/** The app was opened before on this install: its start then preloads an interstitial and does not wait for one. */
fun AppHost.openedBefore() {
    app.getSharedPreferences("appraterthai_octoboy", 0).edit().putLong("launch_count", 1).commit()
}

/** A picture of a ticket code, as the camera would see it: black modules on white. */
fun ticketImage(code: String, format: com.google.zxing.BarcodeFormat = com.google.zxing.BarcodeFormat.DATA_MATRIX): File {
    val matrix = com.google.zxing.MultiFormatWriter().encode(code, format, 0, 0)
    val scale = 8
    val border = 4
    val image = java.awt.image.BufferedImage((matrix.width + 2 * border) * scale, (matrix.height + 2 * border) * scale,
        java.awt.image.BufferedImage.TYPE_INT_RGB)
    for (y in 0 until image.height) for (x in 0 until image.width) {
        val mx = x / scale - border
        val my = y / scale - border
        val dark = mx in 0 until matrix.width && my in 0 until matrix.height && matrix.get(mx, my)
        image.setRGB(x, y, if (dark) 0 else 0xFFFFFF)
    }
    val file = File.createTempFile("ticket", ".png")
    file.deleteOnExit()
    javax.imageio.ImageIO.write(image, "png", file)
    return file
}
