/*
 * Binds VideoItem entries to v_list_item_spins rows, each showing a cleaned-up title and, for
 * flagged items, a flag icon. Title and flag are handled in separate try blocks, so a null in one
 * field skips only that part of the row. The icon is a local drawable set through Picasso, which
 * uses it both as the image and as its error fallback.
 */
package app.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView
import com.galbevel.studio.olotto.MyApplication
import com.squareup.picasso.Picasso
import com.galbevel.studio.olotto.R
import app.model.VideoItem

class FlagAdapter : ArrayAdapter<VideoItem> {

    private var context: Context
    private var inflater: LayoutInflater
    private var objects: List<VideoItem>
    private var resourceId: Int

    constructor(
        context: Context,
        resource: Int,
        objects: List<VideoItem>
    ) : super(context, resource, objects) {
        inflater = LayoutInflater.from(context)
        this.context = context
        this.resourceId = resource
        this.objects = objects
    }

    override fun getView(
        position: Int, convertView: View?,
        parent: ViewGroup
    ): View {
        val row = inflater.inflate(R.layout.v_list_item_spins, parent, false)
        val textSubject = row.findViewById<TextView>(R.id.textSubject)
        textSubject.typeface = MyApplication.typeface
        val imgThumb = row.findViewById<ImageView>(R.id.imgThumb)
        try {
            var input = objects[position].title
            // Drop the fixed phrase from the title, then trim
            input = input!!.replace("เลขเด็ดงวดนี้", "").trim { it <= ' ' }
            textSubject.text = input
        } catch (e: NullPointerException) {

        }

        try {
            // A null flag throws here, and the row gets no icon.
            val data = objects[position].flag!!
            // matches needs the whole string to equal "1". A value of "1" shows the flag, while
            // "10" or " 1" do not and leave imgThumb as the layout defines it.
            val pat = Regex("1")
            // Items marked "1" get the flag icon
            if (pat.matches(data)) {
                Picasso.get()
                    .load(R.drawable.flag)
                    .error(R.drawable.flag)
                    .into(imgThumb)
            }
        } catch (e: NullPointerException) {
        }

        return row
    }

    companion object {

        private var imageBaseUrl = ""
    }
}
