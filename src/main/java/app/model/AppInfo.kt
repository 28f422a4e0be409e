package app.model

/**
 * One suggested app: its store package name, title, detail and icon path.
 */
class AppInfo(val packageName: String, val title: String?, val detail: String?, val image: String?)
