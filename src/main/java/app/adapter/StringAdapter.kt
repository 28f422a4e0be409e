/*
 * Shows strings in v_spinner_item rows. It reuses recycled views through a ViewHolder stored in
 * each view's tag, so the TextView lookup runs once per inflated view.
 */
package app.adapter

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import com.galbevel.studio.olotto.MyApplication
import com.galbevel.studio.olotto.R

/**
 * context must be an Activity, since getView casts it to reach its layoutInflater.
 */
class StringAdapter(private var context: Context, data: ArrayList<String>) : ArrayAdapter<String>(context, R.layout.v_spinner_item, data) {
    /**
     * Both lists are copies of data taken at construction, and getView reads rows from items.
     */
    private val items = ArrayList<String>()
    private val originalItems = ArrayList<String>()

    init {
        items.addAll(data)
        originalItems.addAll(data)
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val holder: ViewHolder
        val view: View
        if (convertView == null) {
            view = (context as Activity).layoutInflater.inflate(R.layout.v_spinner_item, parent, false)
            holder = ViewHolder()
            holder.textView = view.findViewById<TextView>(R.id.text)

            view.tag = holder
        } else {
            view = convertView
            // A recycled view must carry the ViewHolder set when it was inflated, or this cast
            // fails.
            holder = convertView.tag as ViewHolder
        }

        val s = items[position]
        holder.textView?.text = s
        holder.textView?.typeface = MyApplication.typeface

        return view
    }

    private inner class ViewHolder {
        var textView: TextView? = null
    }
}
