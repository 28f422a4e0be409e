package model

/**
 * One Thai government lottery draw as the server sends it, keyed by its JSON field names, or one
 * entry of the draw history (only date and id are set).
 *
 * The prize lists are strings of six-digit numbers separated by spaces. Property names follow the
 * screens that show them: secondPrize holds the numbers beside the first prize (sameFirst),
 * thirdPrize the second prize, and firstGrid, secondGrid and thirdGrid the third, fourth and fifth
 * prizes. threeDigit holds the last-three-digit prizes and threeDigitBack the front-three ones.
 */
class ItemStore() {
    var id: String? = null
    var date: String? = null
    var first: String? = null
    var threeDigit: String? = null
    var threeDigitBack: String? = null
    var twoDigit: String? = null
    var secondPrize: String? = null
    var thirdPrize: String? = null
    var firstGrid: String? = null
    var secondGrid: String? = null
    var thirdGrid: String? = null

    constructor(map: Map<String, String?>) : this() {
        date = map["date"]
        first = map["first"]
        threeDigit = map["threeDigit"]
        threeDigitBack = map["threeDigitBack"]
        twoDigit = map["twoDigit"]
        secondPrize = map["sameFirst"]
        thirdPrize = map["second"]
        firstGrid = map["third"]
        secondGrid = map["forth"]
        thirdGrid = map["fifth"]
    }

    /**
     * The draw's title as the server writes its date: a 20-character heading, then the draw date.
     */
    val url: String?
        get() = date

    fun drawTitle(): String? = url

    fun firstPrize(): String? = first

    fun lastTwoDigits(): String? = twoDigit

    fun firstThreeDigits(): String? = threeDigitBack

    fun lastThreeDigits(): String? = threeDigit

    fun prizeNearFirst(): String? = secondPrize

    fun prizeNearSecond(): String? = thirdPrize

    fun prizeNearThird(): String? = firstGrid

    fun prizeNearFourth(): String? = secondGrid

    fun prizeNearFifth(): String? = thirdGrid
}
