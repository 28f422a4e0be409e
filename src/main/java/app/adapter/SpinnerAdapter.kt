/*
 * Styles a String spinner with the app-wide typeface in two ways. The closed spinner row comes
 * from a fixed v_list_item_dropdown layout, while the open list reuses ArrayAdapter's own view,
 * built from the resource given to the constructor. Both read the same list of strings.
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

class SpinnerAdapter : ArrayAdapter<String> {

    private var context: Context
    private var inflater: LayoutInflater
    private var objects: List<String>
    private var resourceId: Int

    constructor(
        context: Context,
        resource: Int,
        objects: List<String>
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

    override fun getDropDownView(
        position: Int,
        convertView: View?,
        parent: ViewGroup
    ): View {
        // The cast needs the constructor's resource to be a bare TextView, and any other root view
        // fails with ClassCastException.
        val view = super.getDropDownView(position, convertView, parent) as TextView
        view.typeface = MyApplication.typeface
        return view
    }

    override fun getView(
        position: Int, convertView: View?,
        parent: ViewGroup
    ): View {
        val row = inflater.inflate(R.layout.v_list_item_dropdown, parent, false)


        // Guards against a position past the end of the list. Such a row is returned with no text
        // set.
        if (position < objects.size) {
            val textSubject = row.findViewById<TextView>(R.id.rowTextView)
            textSubject.typeface = MyApplication.typeface
            textSubject.text = objects[position]
        }

        return row
    }
}
