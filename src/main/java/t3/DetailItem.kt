package t3

/**
 * One Lao lottery result row: the draw heading and its three result lines.
 */
class DetailItem(val headerTop: String?, val headerA: String?, val headerB: String?, val headerC: String?)
