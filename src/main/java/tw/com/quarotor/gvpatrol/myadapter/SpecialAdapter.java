/*
 * Extends SimpleAdapter to restyle each row after the default binding: backgrounds alternate by
 * position, the first row gets its own colour, and an image is chosen from the row's "pic" value.
 */
package tw.com.quarotor.gvpatrol.myadapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleAdapter;

import java.util.List;
import java.util.Map;

import tw.com.quarotor.gvpatrol.R;

public class SpecialAdapter  extends SimpleAdapter
{
	private int [] colors = new int[]{ 0x30FF0000, 0x300000FF};		//Set custom color
	private Context context;
	private LayoutInflater mInflater;
	private List<? extends Map<String, String>> data;
	
	
	public SpecialAdapter(Context context,List<? extends Map<String, String>> data, int resource, String[] from, int[] to) 
	{
		super(context, data, resource, from, to);
		this.data=data;
		this.context=context;
		mInflater=LayoutInflater.from(context);
	}

	public View getView(int position, View convertView, ViewGroup parent)
	{
		View view = super.getView(position, convertView, parent);
		// colors has 2 entries, so position 3 gives 1 and a white background, while position 4
		// gives 0 and the (224, 243, 250) tint.
		int colorPos = position % colors.length;

		if (colorPos==1)
			view.setBackgroundColor( Color.argb(250, 255, 255, 255 ));
        else
            view.setBackgroundColor( Color.argb(250, 224, 243, 250 ));

		ImageView myImageView=view.findViewById(R.id.imageView01);

		// Row 0 overrides the alternating colour and clears the image, but a "pic" of "0" or "1"
		// below sets the image again.
		if( 0 == position )
		{
			view.setBackgroundColor(Color.argb(250, 50, 100, 200));
			myImageView.setImageDrawable(null);
		}
		
		// Each row map needs a "pic" entry, since equals is called on it; any value other than "0"
		// or "1" leaves the image unchanged.
		if(data.get(position).get("pic").equals("0")){
			myImageView.setImageDrawable(context.getResources().getDrawable(R.drawable.unchecked));
		}else if(data.get(position).get("pic").equals("1")){
 			myImageView.setImageDrawable(context.getResources().getDrawable(R.drawable.checked));
		}
		return view;
	}
}
