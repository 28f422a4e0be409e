/*
 * Adapter for suggested-app rows: each row shows an entry's name and detail in
 * MainActivity.typeFace and loads its icon with Picasso from IMG_URL followed by the entry's icon
 * value.
 */
package com.galbevel.studio.olotto.customview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galbevel.studio.olotto.MainActivity;
import com.galbevel.studio.olotto.R;
import com.galbevel.studio.olotto.model.AppSuggess;
import com.squareup.picasso.Picasso;

import java.util.List;

public class CustomListViewApp extends ArrayAdapter<AppSuggess>
{
	/**
	 * Public and static and read inside getView, so any reassignment applies to icons loaded
	 * afterwards; the icon value is appended directly, with no separator added.
	 */
	public static String IMG_URL="https://images.example/img/";
	LayoutInflater inflater;
	Context context;
	int resource;
	List<AppSuggess> objects;
			
	public CustomListViewApp(Context context, int resource,	List<AppSuggess> objects)
	{
		super(context, resource, objects);
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.context = context;
		this.resource = resource;
		this.objects = objects;
		
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A fresh row is inflated on every call and convertView is not reused, so no state from an
		// earlier row carries over.
		View view = inflater.inflate(R.layout.item_app_layout, parent, false);
		
		TextView txt_title = (TextView) view.findViewById(R.id.txt_title);
		TextView txt_detail = (TextView) view.findViewById(R.id.txt_detail);
		ImageView img_AppSuggess= (ImageView) view.findViewById(R.id.img_app);
		
		txt_title.setTypeface(MainActivity.typeFace);
        txt_detail.setTypeface(MainActivity.typeFace);
		
		txt_title.setText(objects.get(position).getName());
		txt_detail.setText(objects.get(position).getDetail());
		
		 // The loading drawable shows until the image arrives, and noimage replaces it if the
		 // request fails.
		 Picasso.with(context).load(IMG_URL+objects.get(position).getIcon())
		   .placeholder(context.getResources().getDrawable(R.drawable.loading)).error(R.drawable.noimage).into(img_AppSuggess);

		return view;
	}

}
