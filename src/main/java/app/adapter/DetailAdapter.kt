/*
 * Binds DetailItem entries to v_list_detail_item rows. Each getView call inflates a new row, gives
 * all seven looked-up TextViews the app-wide typeface and copies the item's four header fields
 * into the header views. The three title views receive only the typeface, so their text stays
 * whatever the layout defines. Nothing is caught here, so a missing view id or an out-of-range
 * position throws from getView.
 */
package app.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import com.galbevel.studio.olotto.MyApplication
import com.galbevel.studio.olotto.R
import t3.DetailItem

class DetailAdapter : ArrayAdapter<DetailItem> {

    private var context: Context
    private var inflater: LayoutInflater
    /**
     * This is the backing list shared with ArrayAdapter, and position is an index into it.
     */
    private var objects: List<DetailItem>
    private var resourceId: Int

    constructor(
        context: Context,
        resource: Int,
        objects: List<DetailItem>
    ) : super(
        context,
        resource,
        objects
    ) {
        inflater = LayoutInflater.from(context)
        this.context = context
        this.resourceId = resource
        this.objects = objects
    }

    /**
     * The resource passed to the constructor plays no part in inflation, because the row layout is
     * fixed in this method.
     */
    override fun getView(
        position: Int,
        convertView: View?,
        parent: ViewGroup
    ): View {
        val row = inflater.inflate(
            R.layout.v_list_detail_item,
            parent, false
        )


        val tvHeaderTop = row.findViewById<TextView>(R.id.tvHeaderTop)
        val tvHeaderA = row.findViewById<TextView>(R.id.tvHeaderA)
        val tvHeaderB = row.findViewById<TextView>(R.id.tvHeaderB)
        val tvHeaderC = row.findViewById<TextView>(R.id.tvHeaderC)

        tvHeaderTop.typeface = MyApplication.typeface
        tvHeaderA.typeface = MyApplication.typeface
        tvHeaderB.typeface = MyApplication.typeface
        tvHeaderC.typeface = MyApplication.typeface



        val tvTitleTop = row.findViewById<TextView>(R.id.tvTitleTop)
        val tvTitleA = row.findViewById<TextView>(R.id.tvTitleA)
        val tvTitleB = row.findViewById<TextView>(R.id.tvTitleB)

        tvTitleTop.typeface = MyApplication.typeface
        tvTitleA.typeface = MyApplication.typeface
        tvTitleB.typeface = MyApplication.typeface


        // Header fields map one-to-one: headerTop, headerA, headerB and headerC each fill the view
        // with the same suffix.
        tvHeaderTop.text = objects[position].headerTop
        tvHeaderA.text = objects[position].headerA
        tvHeaderB.text = objects[position].headerB
        tvHeaderC.text = objects[position].headerC

        return row
    }
}
