/*
 * Backs a list view with patrol logs held in a map keyed by string. setLog copies the map's keys
 * into a list so that a list position maps to a key; getCount and getItem read through that list.
 * getView inflates or reuses a row, fills in the patrol time, controller name, door name and
 * upload icon, and makes a tap open HistoryDetailActivity with the log. Row order follows the
 * map's key iteration order at the time of the last setLog.
 */
package tw.com.quarotor.gvpatrol.myadapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import tw.com.quarotor.gvpatrol.HistoryDetailActivity;
import tw.com.quarotor.gvpatrol.R;
import tw.com.quarotor.gvpatrol.util.PatrolDataUtil.Log;

public class LogAdapter extends BaseAdapter
{
	/**
	 * Shared by all rows; each getView call overwrites it with the holder of the row being bound.
	 */
	private ViewHolder mViewHolder;
	private Context mContext = null;
	private Map<String, Log> mLogMap = null;
	private List< String > mListKey = null;
	private LayoutInflater mInflater;
	
	
	public class ViewHolder
	{
		LinearLayout mLlLogItem;					// Item Background
		TextView mTvDate;							// UI_Date
		TextView mTvPlace;							// UI_Place
		TextView mTvDoor;							// UI_Door
		ImageView mIvUploadStatus;					// UI_UploadStatus
		
		ViewHolder(LinearLayout llLogItem, TextView tvDate, TextView tvPlace, 
				TextView tvDoor, ImageView ivUploadStatus )
		{ 	
			mLlLogItem = llLogItem;
			mTvDate = tvDate;					
			mTvPlace = tvPlace;					
			mTvDoor = tvDoor;					
			mIvUploadStatus = ivUploadStatus;	
		}
	}
	
	public LogAdapter( Context context, Map< String, Log > logMap )
	{
		mContext = context;
		mInflater = LayoutInflater.from(mContext);
		setLog(logMap);
	}
	
	public void setLog( Map< String, Log > logMap )
	{
		// A null map is ignored and the previous data stays; if no map was ever set, getCount
		// returns 0 and getItem returns null.
		if( null == logMap )	return;
		mLogMap = logMap;
		// Keys are copied here, so setLog must run again after the map changes to keep positions
		// and size in step.
		mListKey = new ArrayList<> ( mLogMap.keySet() ); 
	}
	
	public int getCount() 
	{
		if( null == mLogMap )	return 0;
		else 					return mLogMap.size();
	}

	public Object getItem(int position) 
	{
		if( null == mLogMap )	return null;
		else 					return mLogMap.get( mListKey.get(position) );
	}

	public long getItemId(int position) {
		// The id is simply the position, not derived from the log.
		return position;
	}

	public View getView(final int position, View convertView, ViewGroup parent) 
	{
		if (null == convertView)
		{
			convertView = mInflater.inflate( R.layout.list_log_item_view, null);
			
			mViewHolder = new ViewHolder
				(
					convertView.findViewById(R.id.idLlayLogItem),
					convertView.findViewById(R.id.idTvUpdateTime),
					convertView.findViewById(R.id.idTvCtrler),
					convertView.findViewById(R.id.idTvDoor),
					convertView.findViewById(R.id.idTvUploadStatus)
				);
			// The holder is stored on the view so that a recycled row skips the findViewById
			// lookups.
			convertView.setTag(mViewHolder);
		}
		else
		{
			
			mViewHolder = (ViewHolder)convertView.getTag();
		}
		
		// A null item leaves the row's views holding whatever they showed before.
		Log log = (Log)getItem( position );
		if( null != log )
		{
			//
			// Background
			//
			mViewHolder.mLlLogItem.setOnClickListener(new View.OnClickListener() 
			{
				public void onClick(View v) 
				{
		    		// The item is looked up again at tap time by position, so the tap opens
		    		// whatever log sits at that position then.
		    		Log log = (Log)getItem( position );
		    		if( null == log )
		    			return;
		    		
					// The context passed to the constructor must be an Activity for the
					// startActivity cast below.
					Intent i = new Intent();
					Bundle bundle = new Bundle();
					
					 // call DetailActivity to show data detail
					bundle.putSerializable( "LOG_KEY", log );
					i.setClass( mContext, HistoryDetailActivity.class );
					i.putExtras( bundle );
					((Activity)mContext).startActivity( i );
				}
			});

			//
			// Time
			//
	    	Date date = new Date( log.getPatrolTime() );                			// <= Time
	    	// Formats in the device's default time zone.
	    	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	    	mViewHolder.mTvDate.setText( sdf.format(date) );

			//
			// Controller name
			//
			mViewHolder.mTvPlace.setText( log.mPatrolPoint.mControllerName );
			
			//
			// Door
			//
			mViewHolder.mTvDoor.setText( log.mPatrolPoint.mDoorName );
			
			//
    		// Status
			//
			if( log.mBUploaded )	mViewHolder.mIvUploadStatus.setImageResource( R.drawable.img_data_success );
			else 					mViewHolder.mIvUploadStatus.setImageResource( R.drawable.img_data_fail );
		}

		return convertView;
	}

}
