package tw.com.quarotor.gvpatrol.myadapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Map;

import tw.com.quarotor.gvpatrol.R;
import tw.com.quarotor.gvpatrol.util.PatrolDataUtil;
import tw.com.quarotor.gvpatrol.util.PatrolDataUtil.Log;
import tw.com.quarotor.gvpatrol.util.PatrolDataUtil.PatrolPoint;
import tw.com.quarotor.gvpatrol.util.PatrolDataUtil.PatrolTimeObj;

/**
 * Shows one row per patrol point, in the order of the given list. Row colour follows each point's
 * status, and a border marks the point whose range holds mCurrent.
 */
public class MainAdapter extends BaseAdapter
{
	public enum PT_UI_STATUS{ NONE, ABSENCE, LATE_OR_EARLY, PASS };
	
	private LayoutInflater mInflater;
	private ViewHolder viewHolder;
	private ArrayList< PatrolPointUI > mPatrolPointUIList;
	private Map<String, Log> mLogMap;
	private Calendar mCurrent = Calendar.getInstance();
	
	private class ViewHolder
	{		 
		RelativeLayout mRlPatrolItem;			// List Background
		RelativeLayout mRlPatrolItemBorder;		// List border
		ImageView mIvDate;						// UI_Date
		TextView mTvWeek;						// UI_Week
		TextView mTvDate;						// UI_Date
		TextView mTvBufferPeriod;				// UI_BufferPeriod
		TextView mTvExtBufferPeriod;			// UI_ExtBufferPeriod
        TextView mTvPlace;						// UI_Place
        TextView mTvDoor;						// UI_Door

		public ViewHolder( RelativeLayout rlPatrolItem, RelativeLayout rlPatrolItemBorder,
				ImageView ivDate, TextView tvWeek, TextView tvDate, TextView tvBufferPeriod,
				TextView tvExtBufferPeriod, TextView tvPlace, TextView tvDoor )
		{ 	 
			mRlPatrolItem = rlPatrolItem;					// List Background
			mRlPatrolItemBorder = rlPatrolItemBorder;		// List border
			mIvDate = ivDate;								// UI_Date
			mTvWeek = tvWeek;								// UI_Week
			mTvDate = tvDate;								// UI_Date
			mTvBufferPeriod = tvBufferPeriod;				// UI_BufferPeriod
			mTvExtBufferPeriod = tvExtBufferPeriod;			// UI_ExtBufferPeriod
	        mTvPlace = tvPlace;								// UI_Place
	        mTvDoor = tvDoor;								// UI_Door
		}
	}
	
	/**
	 * Pairs a point with its display status. Each point starts as NONE until setLog or
	 * setHighlightTime sets a status.
	 */
	private static class PatrolPointUI
	{
		public PatrolPoint mPt;
		public PT_UI_STATUS mStatus;		// NONE, PASS, LATE_OR_EARLY, ABSENCE
		PatrolPointUI( PatrolPoint pt )
		{
			mPt = pt;
			mStatus = PT_UI_STATUS.NONE;
		}
	}

	/**
	 * patrolPointList must not be null. The first statuses come only from logs. ABSENCE can appear
	 * only after setHighlightTime runs.
	 */
	public MainAdapter(Context context, ArrayList<PatrolPoint> patrolPointList, Map<String, Log> logMap)
	{
		mInflater = LayoutInflater.from(context);
		mPatrolPointUIList = new ArrayList<PatrolPointUI>();
		for( PatrolPoint pt : patrolPointList )
			mPatrolPointUIList.add( new PatrolPointUI(pt) );
		setLog( logMap );
	}
	
	public void setHighlightTime( Calendar current )
	{
		// points without a status whose patrol status at "current" is AFTER are marked as absent

		mCurrent = current;
		for( PatrolPointUI ui: mPatrolPointUIList )
		{
			// Only NONE can become ABSENCE. PASS and LATE_OR_EARLY are kept, and nothing here
			// clears ABSENCE.
			if( PatrolTimeObj.PT_STATUS_AFTER == ui.mPt.getPatrolTimeObj().getPatrolStatus( mCurrent ) && 
				PT_UI_STATUS.NONE == ui.mStatus )
			{
				ui.mStatus = PT_UI_STATUS.ABSENCE;
			}
		}
	}
	
	public void setLog( Map<String, Log> logMap )
	{
		// update each point's 'mStatus' from the patrol status of its log
		
		if( null == logMap )	return;
		mLogMap = logMap;
		
		for( PatrolPointUI ui: mPatrolPointUIList )
		{
			// Logs are fetched through PatrolDataUtil, not read from logMap. The map is only
			// stored.
			Log log = PatrolDataUtil.getLogByPP(ui.mPt);
			if( null != log )
			{
				int patrolTimeStatus = log.getPatrolStatus();
				// Early and late both map to LATE_OR_EARLY and in time maps to PASS. These can
				// overwrite ABSENCE. Any other value, or a point with no log, keeps its status.
				if( PatrolTimeObj.PT_STATUS_EARLY == patrolTimeStatus ||
					PatrolTimeObj.PT_STATUS_LATE == patrolTimeStatus)
				{
					ui.mStatus = PT_UI_STATUS.LATE_OR_EARLY;
				}
				else if( PatrolTimeObj.PT_STATUS_INTIME == patrolTimeStatus )
				{
					ui.mStatus = PT_UI_STATUS.PASS;
				}
			}
		}
	}
	
	public int getCount() 
	{
		return mPatrolPointUIList.size();
	}

	public Object getItem(int position) 
	{
		return mPatrolPointUIList.get(position);
	}

	public long getItemId(int position)
	{
		// PatrolPointUI uses identity equality and every entry is a separate object, so this
		// returns position itself.
		return mPatrolPointUIList.indexOf( getItem(position) );
	}

	public View getView(int position, View convertView, ViewGroup parent) 
	{
		if (null == convertView)
		{
			convertView = mInflater.inflate( R.layout.list_patrol_point_item_view, null);
			viewHolder = new ViewHolder(convertView.findViewById(R.id.idRlPatrolLstItem),
					convertView.findViewById(R.id.idRlBorder),
					convertView.findViewById(R.id.idIvDate),
					convertView.findViewById(R.id.idTvWeek),
					convertView.findViewById(R.id.idTvDate),
					convertView.findViewById(R.id.idTvBufferPeriod),
					convertView.findViewById(R.id.idTvExtBufferPeriod),
					convertView.findViewById(R.id.idTvPlace),
					convertView.findViewById(R.id.idTvDoor)
				);
			convertView.setTag(viewHolder);
		}
		else
		{
			
			viewHolder = (ViewHolder)convertView.getTag();
		}
		
		PatrolPointUI ui = (PatrolPointUI)getItem( position );
		if( null != ui )
		{
			PatrolTimeObj ptObj = ui.mPt.getPatrolTimeObj();
			
			// All seven weekdays are covered. The label comes from the range centre, not from
			// mCurrent.
			switch( ptObj.mCenter.get( Calendar.DAY_OF_WEEK ) )
			{
				case Calendar.SUNDAY:		viewHolder.mTvWeek.setText("Sun");		break;
				case Calendar.MONDAY:		viewHolder.mTvWeek.setText("Mon");		break;
				case Calendar.TUESDAY:		viewHolder.mTvWeek.setText("Tue");		break;
				case Calendar.WEDNESDAY:	viewHolder.mTvWeek.setText("Wed");		break;
				case Calendar.THURSDAY:		viewHolder.mTvWeek.setText("Thu");		break;
				case Calendar.FRIDAY:		viewHolder.mTvWeek.setText("Fri");		break;
				case Calendar.SATURDAY:		viewHolder.mTvWeek.setText("Sat");		break;
			}
		
			//
			// Background
			//	
			switch( ui.mStatus )
			{
				case PASS:
					viewHolder.mRlPatrolItem.setBackgroundResource( R.color.patrol_point_list_color_pass );
					break;
				case LATE_OR_EARLY:
					viewHolder.mRlPatrolItem.setBackgroundResource(R.color.patrol_point_list_color_late_early);
					break;
				case ABSENCE:		
					viewHolder.mRlPatrolItem.setBackgroundResource(R.color.patrol_point_list_color_absence);
					break;
				case NONE:		
					// Resource 0 clears the background. Without this, a recycled row would keep
					// the previous row's colour.
					viewHolder.mRlPatrolItem.setBackgroundResource(0);
					break;
			}
			
			//
			// Border
			//	
			if( ptObj.isTimeInRange(mCurrent) )
				viewHolder.mRlPatrolItemBorder.setBackgroundResource( R.drawable.border_patrol_list_item );
			else
				viewHolder.mRlPatrolItemBorder.setBackgroundResource( 0 );		// Background set to none


			// Zero-padded to two digits, so day 5 shows as "05".
			viewHolder.mTvDate.setText( String.format("%02d", ptObj.mCenter.get( Calendar.DAY_OF_MONTH ) ) );
			
			//
			// Buffer period
			//
			viewHolder.mTvBufferPeriod.setText( ptObj.getBufferPerText() );
			viewHolder.mTvExtBufferPeriod.setText( ptObj.getExtBufferPerText() );
				
			//
			// Controller name
			//
			viewHolder.mTvPlace.setText( ui.mPt.getControllerName() );
			
			//
			// Door name
			//
			viewHolder.mTvDoor.setText( ui.mPt.getDoorName() );
		}

		return convertView;
	}
}
