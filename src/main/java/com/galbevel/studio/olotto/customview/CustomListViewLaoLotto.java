package com.galbevel.studio.olotto.customview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.galbevel.studio.olotto.MainActivity;
import com.galbevel.studio.olotto.R;
import com.galbevel.studio.olotto.model.LaoLotto;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.NativeExpressAdView;

import java.util.List;

/**
 * Results adapter whose row at position 2 is always a native ad. The list passed in is changed in
 * place.
 */
public class CustomListViewLaoLotto extends ArrayAdapter<LaoLotto>
{
	LayoutInflater inflater;
	Context context;
	int resource;
	List<LaoLotto> objects;
	
	
	
			
	public CustomListViewLaoLotto(Context context, int resource,	List<LaoLotto> objects)
	{
		super(context, resource, objects);
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.context = context;
		this.resource = resource;
		this.objects = objects;	
		
		// duplicate the entry at position 2 to reserve a slot for the ad row
		try {
			
			// Lists of three or more entries get a copy of entry 2, so four entries become five.
			// Lists with fewer than three entries hit the caught exception and are left unchanged.
			// A list whose entries 2 and 3 are already the same object has its slot, so a new
			// adapter built over the same list does not insert again.
			if(this.objects.size() < 4 || this.objects.get(2) != this.objects.get(3))
				this.objects.add(2, objects.get(2));
		} catch (Exception e) {
		}
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View view;
		
		// Only position 2 is special; every other index maps straight to the list, including the
		// inserted copy.
		if(position != 2 )
		{
			view = inflater.inflate(R.layout.item_laolotto_layout, parent, false);
			
			TextView txt_First = (TextView) view.findViewById(R.id.txt_First);
			TextView txt_Second = (TextView) view.findViewById(R.id.txt_Second);
			TextView txt_Third = (TextView) view.findViewById(R.id.txt_Third);
			
			TextView title_date  = (TextView) view.findViewById(R.id.date);
			
			
			txt_First.setTypeface(MainActivity.typeFace);
			txt_Second.setTypeface(MainActivity.typeFace);
			txt_Third.setTypeface(MainActivity.typeFace);
			title_date.setTypeface(MainActivity.typeFace);
			
			TextView label_First = (TextView) view.findViewById(R.id.label_First);
			TextView label_Second = (TextView) view.findViewById(R.id.label_Second);
			TextView label_Third = (TextView) view.findViewById(R.id.label_Third);
			
			label_First.setTypeface(MainActivity.typeFace);
			label_Second.setTypeface(MainActivity.typeFace);
			label_Third.setTypeface(MainActivity.typeFace);
			
			
			txt_First.setText(objects.get(position).getFirst());
			txt_Second.setText(objects.get(position).getSecond());
			txt_Third.setText(objects.get(position).getThird());
			
			title_date.setText(objects.get(position).getDate());
		}
		else
		{
			view = inflater.inflate(R.layout.ads_native, parent,false);
			NativeExpressAdView adView = (NativeExpressAdView) view.findViewById(R.id.adView);
			// A fresh ad request is made every time this row is bound, so scrolling it back into
			// view loads a new ad.
			AdRequest request = new AdRequest.Builder().build();
			adView.loadAd(request);
			
		}
		
		return view;
	}
}
