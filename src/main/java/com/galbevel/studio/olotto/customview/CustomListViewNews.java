/*
 * Adapter for news rows that reserves list index 2 for a native ad. The constructor inserts a
 * second reference to entry 2 into the caller's own list, so later positions still reach every
 * news entry. getView draws the ad at that slot, and elsewhere a news row with a trimmed title,
 * shortened detail and a Picasso-loaded photo.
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
import com.galbevel.studio.olotto.model.News;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.NativeExpressAdView;
import com.squareup.picasso.Picasso;

import java.util.List;

public class CustomListViewNews extends ArrayAdapter<News>
{
	
	public static String IMG_URL="";
	
	LayoutInflater inflater;
	Context context;
	int resource;
	List<News> objects;
	
	
			
	/**
	 * The list passed in is changed in place: A, B, C, D becomes A, B, C, C, D, where position 2
	 * is the ad and position 3 draws C.
	 */
	public CustomListViewNews(Context context, int resource,	List<News> objects)
	{
		super(context, resource, objects);
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.context = context;
		this.resource = resource;
		this.objects = objects;	
		
		// duplicate the entry at position 2 to reserve a slot for the ad row
		try {
			
			// Same ad slot rule as the results adapter: lists of three or more get the copy once,
			// so the entry at index 2 is shown after the ad.
			if(this.objects.size() < 4 || this.objects.get(2) != this.objects.get(3))
				this.objects.add(2, objects.get(2));
		} catch (Exception e) {
		}
		
		
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View view;
	
		// With two or fewer entries no copy is made and the list has no position 2, so no ad row
		// appears.
		if(position != 2 )
		{
		    view = inflater.inflate(R.layout.item_news_layout, parent, false);
			
		    TextView txt_title = (TextView) view.findViewById(R.id.txt_title);
			TextView txt_detail = (TextView) view.findViewById(R.id.txt_detail);
			ImageView img_news= (ImageView) view.findViewById(R.id.img_news);
				
			txt_title.setTypeface(MainActivity.typeFace);
	        txt_detail.setTypeface(MainActivity.typeFace);
			
			txt_title.setText(objects.get(position).getTitle().replace("เลขเด็ดงวดนี้", "").trim());
			String detail = objects.get(position).getDetail();
			// Keeps at most 80 characters and always appends " ...": a 50-character detail shows
			// all 50 characters plus the suffix.
			txt_detail.setText(detail.substring(0, Math.min(80, detail.length()))+" ...");
			
			 Picasso.with(context).load(IMG_URL+objects.get(position).getPhoto())
			   .placeholder(context.getResources().getDrawable(R.drawable.loading)).error(R.drawable.noimage).into(img_news);

		}
		else
		{
			view = inflater.inflate(R.layout.ads_native_content, parent ,false);
			NativeExpressAdView adView = (NativeExpressAdView) view.findViewById(R.id.adView);
			// A new request is built each time the ad row is drawn, since every call inflates a
			// fresh ad view.
			AdRequest request = new AdRequest.Builder().build();
			adView.loadAd(request);
		}
		
		

		return view;
	}
}
