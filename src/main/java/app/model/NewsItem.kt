package app.model

typealias NewsItem = model.NewsItem
