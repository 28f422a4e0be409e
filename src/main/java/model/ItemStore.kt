package model

/**
 * One Thai government lottery draw as the server sends it, keyed by its JSON field names, or one
 * entry of the draw history (only date and id are set).
 *
 * The prize lists are strings of six-digit numbers separated by spaces: the numbers beside the
 * first prize (JSON sameFirst), then the second to fifth prizes. The server's threeDigit holds the
 * last-three-digit prizes and threeDigitBack the front-three ones.
 */
class ItemStore() {
    var id: String? = null
    var date: String? = null
    var firstPrize: String? = null
    var lastThreeDigits: String? = null
    var firstThreeDigits: String? = null
    var lastTwoDigits: String? = null
    var nearFirstPrizes: String? = null
    var secondPrizes: String? = null
    var thirdPrizes: String? = null
    var fourthPrizes: String? = null
    var fifthPrizes: String? = null

    constructor(map: Map<String, String?>) : this() {
        date = map["date"]
        firstPrize = map["first"]
        lastThreeDigits = map["threeDigit"]
        firstThreeDigits = map["threeDigitBack"]
        lastTwoDigits = map["twoDigit"]
        nearFirstPrizes = map["sameFirst"]
        secondPrizes = map["second"]
        thirdPrizes = map["third"]
        fourthPrizes = map["forth"]
        fifthPrizes = map["fifth"]
    }

    /**
     * The draw's title as the server writes its date: a 20-character heading, then the draw date.
     */
    val drawTitle: String?
        get() = date
}
