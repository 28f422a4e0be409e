/*
 * Binds NewsItem entries to article rows in a list. Each getView call inflates
 * v_list_item_article, applies the app-wide typeface, and fills a subject, a text preview and a
 * thumbnail for the item at that position. Each field is filled in its own try block, so a failure
 * in one leaves that view at its layout default while the others are still set. Picasso loads the
 * thumbnail asynchronously from imageBaseUrl plus the item's image path.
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
import model.NewsItem

class ArticleAdapter : ArrayAdapter<NewsItem> {

    private var context: Context
    private var inflater: LayoutInflater
    /**
     * This is the same list handed to ArrayAdapter, and getView indexes it directly by position.
     */
    private var objects: List<NewsItem>
    private var resourceId: Int

    constructor(
        context: Context,
        resource: Int,
        objects: List<NewsItem>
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
        val row = inflater.inflate(R.layout.v_list_item_article, parent, false)

        val textSubject = row.findViewById<TextView>(R.id.textSubject)
        val textContent = row.findViewById<TextView>(R.id.textContent)
        val imgThumb = row.findViewById<ImageView>(R.id.imgThumb)


        textSubject.typeface = MyApplication.typeface
        textContent.typeface = MyApplication.typeface

        try {
            var input = objects[position].title
            // Drop the fixed phrase from the title, then trim
            input = input?.replace("เลขเด็ดงวดนี้", "")?.trim { it <= ' ' }
            textSubject.text = input
        } catch (e: NullPointerException) {

        }

        try {
            // Preview of the first 80 characters; shorter texts are shown whole
            textContent.text = objects[position].detail?.substring(0, 80)?.plus(" ...")
        } catch (e: NullPointerException) {
        } catch (e: IndexOutOfBoundsException) {
            textContent.text = objects[position].detail

        }

        try {
            // The placeholder shows while the image loads, and error_image replaces it if the load
            // fails.
            Picasso.get()
                .load(imageBaseUrl + objects[position].image)
                .placeholder(
                    context.resources
                        .getDrawable(R.drawable.default_image)
                )
                .error(R.drawable.error_image)
                .into(imgThumb)
        } catch (e: NullPointerException) {
        }

        return row
    }

    companion object {

        private var imageBaseUrl = ""
    }
}
