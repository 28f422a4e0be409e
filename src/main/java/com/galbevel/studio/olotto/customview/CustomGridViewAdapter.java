package com.galbevel.studio.olotto.customview;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.galbevel.studio.olotto.MyApplication;
import com.galbevel.studio.olotto.R;

import java.util.ArrayList;

/**
 * a custom adapter which holds object values in
 * a string data type.
 *
 */

public class CustomGridViewAdapter extends ArrayAdapter<String>
{
    // copies of the data passed in
    private ArrayList<String> originalList;
    private ArrayList<String> ObjectList;
    Context context;


    // constructor
    public CustomGridViewAdapter(Context context, ArrayList<String> data)
    {
        super(context, R.layout.row_grid, data);

        this.context = context;

        // Rows are drawn through getItem from the list handed to the superclass, not from these
        // copies, so items added through the adapter or to the caller's list are drawn as well.
        this.ObjectList = new ArrayList<String>();
        this.ObjectList.addAll(data);

        this.originalList = new ArrayList<String>();
        this.originalList.addAll(data);
    }
    public View getView(int position, View convertView, ViewGroup parent)
    {

        // return value
        View row;
        row = convertView;
        RecordHolder holder = null;

        // Holder pattern: only a newly inflated row looks up its TextView; a recycled row reuses
        // the holder stored in its tag.
        if (row == null)
        {
            // The context must be an Activity; any other Context fails this cast.
            LayoutInflater inflater =  ((Activity)context).getLayoutInflater();
            row = inflater.inflate(R.layout.row_grid, parent, false);
           
            holder = new RecordHolder();
            holder.txtValue = (TextView) row.findViewById(R.id.textValue);
            
            row.setTag(holder);

        }
        else
        {
            holder = (RecordHolder) row.getTag();
        }

        holder.txtValue.setText(getItem(position));
        holder.txtValue.setTypeface(MyApplication.Companion.getTypeface());


        return row;

    }
    
    private class RecordHolder
    {
        TextView txtValue;
        
    }

}
