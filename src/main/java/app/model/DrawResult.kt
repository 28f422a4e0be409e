package app.model

/**
 * One Malaysian (Magnum) draw, keyed by the server's Malaylotto_* fields, or one entry of the draw
 * list (only date and id are set).
 */
class DrawResult() {
    var id: String? = null
    var date: String? = null
    var firstPrize: String? = null
    var secondPrize: String? = null
    var thirdPrize: String? = null
    var specialPrize: String? = null
    var consolationPrize: String? = null

    constructor(map: Map<String, String?>) : this() {
        id = map["Malaylotto_id"]
        date = map["Malaylotto_date"]
        firstPrize = map["Malaylotto_first"]
        secondPrize = map["Malaylotto_second"]
        thirdPrize = map["Malaylotto_third"]
        specialPrize = map["Malaylotto_special"]
        consolationPrize = map["Malaylotto_consolation"]
    }
}
