/*
 * Binds AppInfo entries to v_list_item_single rows with a title, a detail line and an icon, all
 * for the item at the given position. The text views get the app-wide typeface before their text
 * is set. Picasso fetches the icon from imageBaseUrl plus the item's image value, showing a
 * default drawable while loading and an error drawable on failure.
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
import app.model.AppInfo

class ImageListAdapter : ArrayAdapter<AppInfo> {

    private var context: Context
    private var inflater: LayoutInflater
    private var objects: List<AppInfo>
    private var resourceId: Int

    constructor(
        context: Context,
        resource: Int,
        objects: List<AppInfo>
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

    override fun getView(
        position: Int,
        convertView: View?,
        parent: ViewGroup
    ): View {
        val row = inflater.inflate(
            R.layout.v_list_item_single,
            parent, false
        )

        val textSubject = row.findViewById<TextView>(R.id.textSubject)
        val textContent = row.findViewById<TextView>(R.id.textContent)
        val imgThumb = row.findViewById<ImageView>(R.id.imgIcon)
        textSubject.typeface = MyApplication.typeface
        textContent.typeface = MyApplication.typeface
        textSubject.text = objects[position].title
        textContent.text = objects[position].detail
        // The URL is a plain concatenation of imageBaseUrl and image. A null image ends up as the
        // text "null" at the end of the URL.
        Picasso.get()
            .load(imageBaseUrl + objects[position].image)
            .placeholder(context.resources.getDrawable(R.drawable.default_image))
            .error(R.drawable.error_image)
            .into(imgThumb)
        return row
    }

    companion object {

        /**
         * Shared by every instance and prefixed to each item's image path.
         */
        private var imageBaseUrl = "https://cdn.example/img/"
    }
}
