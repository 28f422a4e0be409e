package model

/**
 * One news article or summary: the list shows title, detail and image; the article screen shows
 * title, date, content (HTML) and imagePath.
 */
class NewsItem {
    var id: String? = null
    var title: String? = null
    var detail: String? = null
    var content: String? = null
    var date: String? = null
    var image: String? = null
    var imagePath: String? = null
}
