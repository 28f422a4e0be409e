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
import com.galbevel.studio.olotto.tablet.DummyContent;

import java.util.List;

/**
 * Adapter for navigation rows: each row shows an item's toString text in MainActivity.typeFace and
 * an icon picked by row position, not by the item, so reordering the list changes which icon an
 * item gets.
 */
public class CustomNavigative extends ArrayAdapter<DummyContent.DummyItem>{

	
	LayoutInflater inflater;
	Context context;
	int resource;
	List<DummyContent.DummyItem> objects;
	
	public CustomNavigative(Context context, int resource,	List<DummyContent.DummyItem> objects)
	{
		super(context, resource, objects);
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.context = context;
		this.resource = resource;
		this.objects = objects;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// Each call inflates a new row, and convertView is not reused.
		View view = inflater.inflate(R.layout.custom_navigative, parent, false);
		TextView txt = (TextView) view.findViewById(R.id.text1);
		txt.setText(objects.get(position).toString());
		txt.setTypeface(MainActivity.typeFace);
		
		ImageView img = (ImageView) view.findViewById(R.id.imageIcon);
		
		
		
		// Positions 0 through 8 each get an icon, with 2 and 3 sharing the same one; for example,
		// whatever item sits at position 5 gets icon_luck.
		switch (position) {
		
		case 0:
			img.setImageResource(R.drawable.icon_lotto);
			break;
			
		case 1:
			img.setImageResource(R.drawable.icon_set);
			
			break;
			
		case 2:
			img.setImageResource(R.drawable.icon_inter);
			break;
		case 3:
		
			img.setImageResource(R.drawable.icon_inter);
			break;
			
		case 4:
			
			img.setImageResource(R.drawable.icon_new);
			break;
		case 5:	
			img.setImageResource(R.drawable.icon_luck);
			break;
			
		case 6:
			img.setImageResource(R.drawable.icon_app);
			break;
			
		case 7:
			img.setImageResource(R.drawable.icon_setting);
			break;
			
		case 8:
			img.setImageResource(R.drawable.icon_rate);
			break;
			
		// Positions 9 and above keep whatever image the inflated layout already has.
		default:
			
			break;
		}
		
		

		return view;
	}

}
