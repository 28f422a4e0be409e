package t3

typealias NewsItem = model.NewsItem
typealias VideoItem = app.model.VideoItem
typealias AppInfo = app.model.AppInfo
