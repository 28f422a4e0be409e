package app.api

import t3.DetailItem

/**
 * Loads Lao lottery results from the lottery server, paged by item offset. A failed request or an unreadable answer throws.
 */
object LaoLotteryLoader {

    fun loadLaoResults(offset: Int): ArrayList<DetailItem>? =
        LottoApi.list("apilao.php", "&offset=$offset").mapTo(ArrayList()) {
            DetailItem(it.getString("lao_date"), it.getString("lao_four"), it.getString("lao_three"), it.getString("lao_two"))
        }
}
