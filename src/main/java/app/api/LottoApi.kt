package app.api

import app.model.VideoItem
import model.NewsItem
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

/**
 * Loads news, summaries and videos from the lottery server (LotteryApiClient.serverUrl), in its
 * style: each request carries the secret_key, and lists are paged by item offset. A failed request
 * or an unreadable answer throws.
 */
object LottoApi {

    fun loadNews(offset: Int): ArrayList<NewsItem>? =
        list("api_news.php", "&offset=$offset").mapTo(ArrayList()) { news(it) }

    fun loadSummaries(offset: Int): ArrayList<NewsItem>? =
        list("api_zong.php", "&offset=$offset").mapTo(ArrayList()) { news(it) }

    /**
     * The article with this id, or null when the server has none.
     */
    fun loadNewsById(id: String): NewsItem? =
        list("apinewsbyid.php", "&id=$id").lastOrNull()?.let { news(it) }

    fun loadVideos(offset: Int): ArrayList<VideoItem>? =
        list("api_video.php", "&offset=$offset").mapTo(ArrayList()) {
            VideoItem(it.getString("url"), it.getString("title"), it.getString("flag"))
        }

    /**
     * The JSON array that the server answers for api, as a list of its objects.
     */
    fun list(api: String, query: String): List<JSONObject> {
        val url = LotteryApiClient.serverUrl() + api + "?secret_key=" + LotteryApiClient.md5(LotteryApiClient.SECRET_KEY) + query
        val body = OkHttpClient().newCall(Request.Builder().url(url).build()).execute().body()!!.string()
        val array = JSONArray(body)
        return (0 until array.length()).map { array.getJSONObject(it) }
    }

    private fun news(json: JSONObject) = NewsItem().apply {
        id = json.getString("id")
        title = json.getString("title")
        detail = json.optString("detail")
        content = json.optString("content")
        date = json.getString("date")
        image = json.optString("image")
        imagePath = json.optString("image_path")
    }
}
