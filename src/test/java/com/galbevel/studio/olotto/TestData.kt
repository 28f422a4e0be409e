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
