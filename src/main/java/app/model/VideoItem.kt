package app.model

/**
 * One video: its watch URL (with the "v" parameter), its title, and flag "1" for a marked video.
 */
class VideoItem(val url: String?, val title: String?, val flag: String?)
