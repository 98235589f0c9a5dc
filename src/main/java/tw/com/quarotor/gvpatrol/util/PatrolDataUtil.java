/*
 * Keeps the app's patrol state in static fields: the card list parsed from JSON, the selected card
 * index and route ID, a map of patrol logs, and a disk cache of cardholder photos. init must run
 * first, because it builds the shared Gson instance (with a custom PatrolTourList adapter) and
 * opens the photo cache. loadData then restores cards, selection and logs from shared preferences,
 * and saveData writes them back. Selecting a card through setCurUserIndex sets the dirty flag and
 * picks that card's first route. Each patrol point turns a weekday, hour, minute and two
 * tolerances into time windows in the current week, which classify a time and set the status
 * stored in each log.
 */
package tw.com.quarotor.gvpatrol.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.annotations.SerializedName;
import com.jakewharton.disklrucache.DiskLruCache;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.lang.reflect.Type;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class PatrolDataUtil {
	
	/**
	 * 10*1024*1024 = 10,485,760 bytes, passed to DiskLruCache.open as the cache's maximum size.
	 */
	private final static int MAX_PHOTO_CACHE_SIZE = 10*1024*1024;
	
	// members
	private static final Map<Integer, Integer> mDayIdMap;
	/**
	 * Stays null until init runs; convertFrom, loadData and saveData all dereference it.
	 */
	private static Gson  mGson = null;
    private static CardListWrapper mCardListWrapper = null;
    /**
     * Starts as an empty wrapper, so getLogMap returns a usable map even before loadData runs.
     */
    private static LogWrapper      mLogWrapper = new LogWrapper();
    /**
     * Index into mCardListWrapper.mCardList. Any negative value means no user is selected, and
     * getCurUser then returns null.
     */
    private static int  mCurUserCardIdx = 0;
    /**
     * -1L means no route is selected. It stays -1 when the current card has no tours.
     */
    private static Long mCurPatrolRouteID = -1L;
    /**
     * Stays null if init could not open the cache. Every Card photo method checks for null before
     * using it.
     */
    private static DiskLruCache mDiskLruCache = null;
    /**
     * Set whenever the card list or the selected user changes. Only setDirty clears it.
     */
    private static boolean mBDirty = false;
    private Bitmap photo;
    
    static {
    	// Maps the server's day_id values 0 to 6 to Calendar weekday constants, with 0 as Sunday.
    	// getPatrolTimeObj looks each point's mDayID up here, and only these seven keys have
    	// entries.
    	mDayIdMap = new HashMap<Integer, Integer>();
    	mDayIdMap.put(0, Calendar.SUNDAY);
    	mDayIdMap.put(1, Calendar.MONDAY);
    	mDayIdMap.put(2, Calendar.TUESDAY);
    	mDayIdMap.put(3, Calendar.WEDNESDAY);
    	mDayIdMap.put(4, Calendar.THURSDAY);
    	mDayIdMap.put(5, Calendar.FRIDAY);
    	mDayIdMap.put(6, Calendar.SATURDAY);
    }
    
    /**
     * Clears the route first, so a card without tours leaves it at -1. Otherwise the first tour ID
     * in map order is chosen. After deserialization that order follows the server's data array.
     */
    private static void resetPatrolIdByCurUser(){
    	setCurPatrolRouteID(-1L);
    	Card	curUser = getCurUser();
    	if ( curUser == null || curUser.mPatrolTourList == null )
    		return;
    	Long[] patrolIds = curUser.mPatrolTourList.getPatrolIds();
    	if ( patrolIds != null && patrolIds.length > 0 )
    		setCurPatrolRouteID(patrolIds[0]);
    }
    
    private PatrolDataUtil()
    {
    }
    
    /**
     * Must run before any other method that uses mGson or the photo cache.
     */
    public static void init(Context context)
    {
    	GsonBuilder gsonBuilder = new GsonBuilder();
    	// Writes only success, total and data. The map's keys are dropped and each tour is written
    	// as an array element, because every tour carries its own pt_id. When the map is null, the
    	// data property is omitted.
    	JsonSerializer<PatrolTourList> patrolTourListJsonSerializer = new JsonSerializer<PatrolTourList>() {
    		@Override  
            public JsonElement serialize(PatrolTourList src, Type typeOfSrc,  
                    JsonSerializationContext context) {  
    			JsonObject jsonNode = new JsonObject();
    			jsonNode.addProperty("success", src.mSuccess);
    			jsonNode.addProperty("total", src.mNumPatrolTours);
    			if ( src.mPatrolToursMap != null ){
    				JsonArray jsPatrolToursArray = new JsonArray();
    				jsonNode.add("data", jsPatrolToursArray);
    				for ( Map.Entry<Long, PatrolTour> patrolToursEntry : src.mPatrolToursMap.entrySet() ){
    					PatrolTour patrolTourEntry = patrolToursEntry.getValue();
    					jsPatrolToursArray.add(context.serialize(patrolTourEntry));
    				}
    			}
    			return jsonNode;
            }  
    	};
    	
    	// Expects success, total and data to be present. Tours are rebuilt into an
    	// insertion-ordered map keyed by tour ID. total is kept as read, so it can differ from the
    	// number of tours kept.
    	JsonDeserializer<PatrolTourList> patrolTourListJsonDeserializer = new JsonDeserializer<PatrolTourList>() {
            @Override  
            public PatrolTourList deserialize(JsonElement json, Type typeOfT,  
                    JsonDeserializationContext context) throws JsonParseException {  
                JsonObject jsonObject = json.getAsJsonObject();  
                PatrolTourList ptl = new PatrolTourList();
                ptl.mSuccess = jsonObject.get("success").getAsBoolean();
                ptl.mNumPatrolTours = jsonObject.get("total").getAsInt();
                JsonArray patrolTourArray = jsonObject.get("data").getAsJsonArray();
                ptl.mPatrolToursMap = new LinkedHashMap<Long, PatrolTour>();  
                for (int i = 0; i < patrolTourArray.size(); i++) {  
                    PatrolTour patrolTour = context.deserialize(  
                    		patrolTourArray.get(i), PatrolTour.class);
                    // Only tours with pt_status 1 are kept. Any other status drops the tour from
                    // the map.
                    if ( patrolTour.mStatus == 1 )
                    	ptl.mPatrolToursMap.put(patrolTour.mPatrolTourId, patrolTour);
                }  
                return ptl;  
            }  
        };
    	
        // Gson joins the serializer and the deserializer registered for the same class into one
        // adapter, so both of these registrations take effect.
        gsonBuilder.registerTypeAdapter(PatrolTourList.class, patrolTourListJsonSerializer);
        gsonBuilder.registerTypeAdapter(PatrolTourList.class, patrolTourListJsonDeserializer);        
        mGson = gsonBuilder.setPrettyPrinting().create();
        
        // Disk Cache..
        try{
	        // The cache directory comes from FileUtil. It is created when it is missing, before
	        // DiskLruCache opens its journal there.
	        File cacheDir = FileUtil.genHeadPhotoFile(context, "headPhotoCache");
	        if ( !cacheDir.exists() )
	        	cacheDir.mkdirs();
	        // The app version is passed as the cache version, and DiskLruCache discards an
	        // existing cache whose version differs. One value per entry means photos always use
	        // index 0.
	        mDiskLruCache = DiskLruCache.open(cacheDir, GlobalInfoUtil.appVersionInfo(), 1, MAX_PHOTO_CACHE_SIZE);
        }catch(IOException e){
        	// On failure mDiskLruCache stays null, and photo reads and writes then silently return
        	// null.
        	e.printStackTrace();
        }
    }
    
    /**
     * Uses the adapters registered in init, so it requires init to have run.
     */
    public static <T> T convertFrom(String json, Class<T> clas)
    {
    	return mGson.fromJson(json, clas);
    }
    
    public static <T> T convertFrom(String json, Type type)
    {
    	return mGson.fromJson(json, type);
    }
    
    public static void loadData()
    {
    	// With no stored cards, Gson returns null for the empty string, which leaves the card list
    	// null.
    	String json = SharedPrefUtil.getSP().getString("GET_ALL_PATROL_CARDS", "");
    	setPatrolDataUtil(mGson.fromJson(json, CardListWrapper.class));
    	
    	// The order matters here. setPatrolDataUtil has just reset the index. setCurUserIndex then
    	// selects the first route, and the next line overrides that with the saved route. A
    	// non-numeric stored value throws NumberFormatException.
    	setCurUserIndex(Integer.valueOf(SharedPrefUtil.getSP().getString("setting_user_id", "0")));
    	setCurPatrolRouteID(Long.valueOf(SharedPrefUtil.getSP().getString("setting_select_patrol_id", "-1")));
    	
    	// log gets
    	json = SharedPrefUtil.getSP().getString("SAVE_LOAD_LOGS_KEY", "");
    	// Falls back to an empty wrapper when nothing is stored, so later log calls find a map.
    	mLogWrapper = mGson.fromJson(json, LogWrapper.class);
    	if ( mLogWrapper == null )
    		mLogWrapper = new LogWrapper();
    	// recycle already uploaded logs older than 30 days
    	recycleLogs();
    }
    
    /**
     * All keys go into one editor and are written by a single synchronous commit. The card list is
     * skipped when it is null, which leaves the previously stored cards in place.
     */
    public static void saveData()
    {
    	SharedPreferences.Editor spEditor = SharedPrefUtil.getSP().edit();
    	if ( mCardListWrapper != null )
    		spEditor.putString("GET_ALL_PATROL_CARDS", mGson.toJson(mCardListWrapper));
    	spEditor.putString("setting_user_id", String.valueOf(mCurUserCardIdx));
    	spEditor.putString("setting_select_patrol_id", mCurPatrolRouteID.toString());
    	if ( mLogWrapper != null )
    		spEditor.putString("SAVE_LOAD_LOGS_KEY", mGson.toJson(mLogWrapper));
    	spEditor.commit();
    }
    
    /**
     * Commits right away on its own key, independently of saveData.
     */
    public static void saveLastSyncTime(String timeString){
    	SharedPreferences.Editor spEditor = SharedPrefUtil.getSP().edit();
    	spEditor.putString("lastSynDataTime", timeString);
    	spEditor.commit();
    }
    
    public static String loadLastSyncTime(){
    	return SharedPrefUtil.getSP().getString("lastSynDataTime", "");
    }
    
    /**
     * Uses its own key and its own commit, like saveLastSyncTime.
     */
    public static void saveLastUploadLogTime(String timeString){
    	SharedPreferences.Editor spEditor = SharedPrefUtil.getSP().edit();
    	spEditor.putString("lastUploadLogTime", timeString);
    	spEditor.commit();
    }
    
    public static String loadLastUploadLogTime(){
    	return SharedPrefUtil.getSP().getString("lastUploadLogTime", "");
    }
    
    /**
     * Clears both the index and the route before swapping lists, because an old index could point
     * past the end of the new list. No user is selected until setCurUserIndex is called again.
     */
    public static void setPatrolDataUtil(CardListWrapper cardListWrapper)
    {
    	// clear current information
    	setCurUserIndex(-1);
    	setCurPatrolRouteID(-1L);
    	
    	mCardListWrapper = cardListWrapper;
    	mBDirty = true;
    }
    
    /**
     * A point matches only when it carries a card number, that number equals cardInternalNo
     * ignoring case, and the code values are equal. A point with an empty card number never
     * matches.
     */
    public static boolean checkPatrol(String cardInternalNo, int codeValue,PatrolPoint patrolPoint){
    	if ( patrolPoint.mCardIUniNo.length() <= 0 ) // No card info in this patrol point...
    		return false;
    	if ( patrolPoint.mCardIUniNo.compareToIgnoreCase(cardInternalNo) != 0 || // card not match
    		 patrolPoint.mCodeValue != codeValue ) // code value not match... 
    		return false;
    	return true;
    }
    
    /**
     * Each log is keyed by its point's getUniqKey, so a later log for the same key replaces the
     * earlier one. Logs are dropped when there is no map.
     */
    public static void putLogs(ArrayList<Log> logList)
    {
    	Map<String, Log> logMap = getLogMap();
    	if ( logMap != null )
    	{
	    	for ( Log log : logList )
	    		logMap.put(log.mPatrolPoint.getUniqKey(), log);
    	}
    }
    
    /**
     * Removes logs that have been uploaded and whose patrol time is at least 30 days old. Logs
     * that were never uploaded are kept however old they are. Their photo files are then deleted
     * on a background thread, so loadData does not wait for the file I/O.
     */
    private static void recycleLogs()
    {
    	Map<String, Log> logMap = getLogMap();
    	Calendar now = Calendar.getInstance();
    	if ( logMap != null )
    	{
    		final ArrayList<Log> outDateLogs = new ArrayList<Log>();
    		Iterator<Map.Entry<String, Log>> it = logMap.entrySet().iterator();
    		while(it.hasNext())
    		{
    			Map.Entry<String, Log> entry = it.next();
    			Log log = entry.getValue();
    			if ( !log.mBUploaded )
    				continue;
    			long diffTime = now.getTimeInMillis() - log.getPatrolTime();
    			// 1000*60*60*24 = 86,400,000 ms per day. Integer division truncates, so a log 29.9
    			// days old gives 29 and is kept, while 2,592,000,000 ms gives 30 and is removed.
    			int nDays = (int) (diffTime / (1000*60*60*24));
    			if ( nDays < 30 )
    				continue;
    			
    			// Removing through the iterator avoids ConcurrentModificationException during the
    			// entry loop.
    			it.remove();
    			outDateLogs.add(log);
    		}
    		
    		if ( outDateLogs.size() > 0 )
    		{
	    		// The thread reads only the local outDateLogs list, which no other code changes
	    		// after this point.
	    		Thread delFileThread = new Thread(new Runnable(){
					@Override
					public void run() {
						for ( Log log : outDateLogs){
			    			FileUtil.delFile(log.mPhotoPath1);
			    			FileUtil.delFile(log.mPhotoPath2);
			    		}
					}
	    		});
	    		delFileThread.start();
    		}
    	}
    }
    
    /**
     * Returns the live map, not a copy. Changes made by callers are what saveData later writes.
     */
    public static Map<String, Log> getLogMap()
    {
    	if ( mLogWrapper != null )
    		return mLogWrapper.mLogMap;
    	return null;
    }
    
    /**
     * Keeps logs whose card number matches the current card ignoring case and whose card type and
     * route ID match exactly. It returns null, not an empty map, when there are no logs or no
     * user, and an empty map when nothing matches. Iteration order is preserved.
     */
    public static Map<String, Log> getLogMapByCurUserRoute()
    {
    	if ( getLogMap() == null )
    		return null;
    	if ( getLogMap().isEmpty() )
    		return null;
    	if ( getCurUser() == null )
    		return null;
    	Map<String, Log> logMap = getLogMap();
		Map<String, PatrolDataUtil.Log> retLogMap = new LinkedHashMap<String, PatrolDataUtil.Log>();
    	Card   curUser = getCurUser();
    	Long   curPatrolRouteID = getCurPatrolRouteID();
		for ( Map.Entry<String, Log> logEntry : logMap.entrySet() ){
			if ( logEntry.getValue().mCardIUniNo.compareToIgnoreCase(curUser.mCardIUniNo) == 0
					&& logEntry.getValue().mCardType == curUser.mCardType 
					&& logEntry.getValue().mPatrolTourID.compareTo(curPatrolRouteID) == 0 )
				retLogMap.put(logEntry.getKey(), logEntry.getValue());
		}
		return retLogMap;
    }
    
    /**
     * Builds a new list on each call. getNumUnuploadLogs builds one only to count it.
     */
    public static ArrayList<Log> getUnuploadLogs()
    {
    	ArrayList<Log> unuploadLogs = new ArrayList<PatrolDataUtil.Log>();
    	if ( getLogMap() != null )
    	{
    		for ( Log log : getLogMap().values() )
    		{
    			if ( !log.mBUploaded )
    				unuploadLogs.add(log);
    		}
    	}
    	return unuploadLogs;
    }
    
    /**
     * Same as getUnuploadLogs, but it also requires the log's route ID to equal tourId.
     */
    public static ArrayList<Log> getUnuploadLogsByTourId(Long tourId)
    {
    	ArrayList<Log> unuploadLogs = new ArrayList<PatrolDataUtil.Log>();
    	if ( getLogMap() != null )
    	{
    		for ( Log log : getLogMap().values() )
    		{
    			if ( !log.mBUploaded && log.mPatrolTourID.compareTo(tourId) == 0 )
    				unuploadLogs.add(log);
    		}
    	}
    	return unuploadLogs;
    }
    
    public static int getNumUnuploadLogs()
    {
    	return getUnuploadLogs().size();
    }
    
    /**
     * Stops at the first log not yet uploaded, without building a list.
     */
    public static boolean hasUnuploadLogs()
    {
    	if ( getLogMap() != null )
    	{
    		for ( Log log : getLogMap().values() )
    		{
    			if ( !log.mBUploaded )
    				return true;
    		}
    	}
    	return false;
    }
    
    /**
     * The key is recomputed from the point at call time, so it only finds logs stored under this
     * week's window of that point.
     */
    public static Log getLogByPP(PatrolPoint pp)
    {
    	Map<String, Log> logMap = getLogMap();
    	if ( logMap != null )
    		return logMap.get(pp.getUniqKey());
    	return null;
    }
    
    /**
     * Logged in means the current index resolves to a card.
     */
    public static boolean isLogin()
    {
    	return (PatrolDataUtil.getCurUser() != null);
    }
    
    public static void setCurPatrolRouteID(Long iPatrolRouteId)
    {
    	mCurPatrolRouteID = iPatrolRouteId;
    }
    
    public static Long getCurPatrolRouteID()
    {
    	return mCurPatrolRouteID;
    }
    
    /**
     * Every call sets the dirty flag and resets the route to the card's first tour. A caller that
     * wants a specific route must set it afterwards, as loadData does.
     */
    public static void setCurUserIndex(int iCurUserIdx)
    {
    	mCurUserCardIdx = iCurUserIdx;
    	// Another user has other points: the shown list must be rebuilt.
    	mBDirty = true;
    	
    	// Select Valid Route...
    	resetPatrolIdByCurUser();
    }
    
    /**
     * Returns the index of the first card whose number matches ignoring case and whose code value
     * is equal. It returns -1 when there are no cards or no match.
     */
    public static int getUserIndexByCardNo(String cardInternalNo, int codeValue)
    {
    	if ( !hasCards() )
    		return -1;
    	int indexFound = -1;
    	for ( int i = 0; i < mCardListWrapper.mCardList.size(); ++i ){
    		Card tempCard = mCardListWrapper.mCardList.get(i);
    		if ( tempCard.mCardIUniNo.compareToIgnoreCase(cardInternalNo) == 0 &&
    			 tempCard.mCodeValue == codeValue )
    		{
    			indexFound = i;
    			break;
    		}
    	}
    	return indexFound;
    }
    
    /**
     * Returns null for a negative index or a missing list. An index at or past the list size makes
     * ArrayList.get throw IndexOutOfBoundsException.
     */
    public static Card getCurUser()
    {
    	if ( mCurUserCardIdx >= 0 && 
    		 mCardListWrapper != null && mCardListWrapper.mCardList != null )
    		return mCardListWrapper.mCardList.get(mCurUserCardIdx);
    	return null;
    }
    
    public static Bitmap getCurUserPhoto()
    {
    	Card curUser = PatrolDataUtil.getCurUser();
    	if ( curUser != null )
    		return curUser.getPhoto();
    	return null;
    }
    
    public static String getCurUserCardInfo(){
    	Card curUser = PatrolDataUtil.getCurUser();
    	if ( curUser != null )
    		return String.format("%s(%s)", curUser.mCardholderName, curUser.mCardNo);
    	return "";
    }
    
    public static String getCurUserCardUniqKey(){
    	Card curUser = PatrolDataUtil.getCurUser();
    	if ( curUser != null )
    		return curUser.getUniqKey();
    	return "";
    }
    
    public static String getPatrolTourNameByCurUser(Long patrolTourId){
    	Card curUser = PatrolDataUtil.getCurUser();
    	if ( curUser == null || curUser.mPatrolTourList == null )
    		return "";
    	PatrolTour patrolTour = curUser.mPatrolTourList.getPatrolTourByPTId(patrolTourId);
    	if ( patrolTour != null )
    		return patrolTour.getPatrolTourName();
    	return "";
    }
    
    /**
     * Returns 1 when there is no user, no tour list or no such tour. Otherwise it returns the
     * tour's pt_offline value.
     */
    public static int getPatrolTourOfflineModeByCurUser(Long patrolTourId){
    	Card curUser = PatrolDataUtil.getCurUser();
    	if ( curUser == null || curUser.mPatrolTourList == null )
    		return 1;
    	PatrolTour patrolTour = curUser.mPatrolTourList.getPatrolTourByPTId(patrolTourId);
    	if ( patrolTour != null )
    		return patrolTour.getPatrolTourOffline();
    	return 1;
    }

    /**
     * Returns null with no user or when hasTours fails. Otherwise the names come in map key order,
     * so index i matches index i of getPatrolTourIDsByCurUser.
     */
    public static String[] getPatrolTourNamesByCurUser(){
    	String[] patrolTourNames = null;
    	Card curUser = PatrolDataUtil.getCurUser();
    	if ( curUser == null )
    		return patrolTourNames;
    	if ( hasTours()){
    		Set<Long> keySet = curUser.mPatrolTourList.mPatrolToursMap.keySet();
    		Long[] idSet = keySet.toArray(new Long[keySet.size()]);
    		patrolTourNames = new String[idSet.length];
    		for ( int i = 0; i < idSet.length; ++i ){
    			patrolTourNames[i] = new String(curUser.mPatrolTourList.mPatrolToursMap.get(idSet[i]).getPatrolTourName());
    		}
    	}
    	return patrolTourNames;
    }

    /**
     * Unlike getPatrolTourNamesByCurUser, this does not check total, so an empty map yields an
     * empty array rather than null.
     */
    public static Long[] getPatrolTourIDsByCurUser(){
    	Long[] patrolTourIds = null;
    	
    	Card curUser = PatrolDataUtil.getCurUser();
    	if ( curUser == null || curUser.mPatrolTourList == null || curUser.mPatrolTourList.mPatrolToursMap == null )
    		return patrolTourIds;
    	
		Set<Long> keySet = curUser.mPatrolTourList.mPatrolToursMap.keySet();
		patrolTourIds = keySet.toArray(new Long[keySet.size()]);
    	
    	return patrolTourIds;
    }
    
    /**
     * Looks up the current route. It returns null when the route is -1 or is not among the card's
     * tours.
     */
    public static ArrayList<PatrolPoint> getCurPatrolPointList()
    {
    	Card curUser = PatrolDataUtil.getCurUser();
    	if ( curUser == null || curUser.mPatrolTourList == null )
    		return null;
    	PatrolTour patrolTour = curUser.mPatrolTourList.getPatrolTourByPTId(mCurPatrolRouteID);
    	if ( patrolTour == null )
    		return null;
    	return patrolTour.getPatrolPointList();
    }
    
    /**
     * Returns the first point whose extended window, from mExtBufPerStart to mExtBufPerEnd,
     * contains timing. When windows overlap, the lower index wins. It returns -1 when there is no
     * list or no window matches.
     */
    public static int getPatrolPointIdxByTiming(Calendar timing)
    {
    	int nRet = -1;
    	
    	ArrayList<PatrolPoint> curPatrolPointList = getCurPatrolPointList();
		if ( curPatrolPointList == null )
			return nRet;
		for ( int i = 0; i < curPatrolPointList.size(); ++i ){
			PatrolPoint patrolPoint = curPatrolPointList.get(i);
			PatrolTimeObj ptObj = patrolPoint.getPatrolTimeObj();
			if ( ptObj.isTimeInRange(timing) )
				return i;
		}
		
		return nRet;
    }
    
    public static PatrolPoint getPatrolPointByTiming(Calendar timing)
    {
    	int patrolPtIdx = getPatrolPointIdxByTiming(timing);
    	if ( patrolPtIdx < 0 )
    		return null;
    	// Fetches the list again. This relies on the user and route not changing since the index
    	// was found.
    	return getCurPatrolPointList().get(patrolPtIdx);	
    }
    
    public static boolean isDirty()
    {
    	return mBDirty;
    }
    
    public static void setDirty(boolean bDirty)
    {
    	mBDirty = bDirty;
    }
    
    public static boolean hasCards()
    {
    	if ( mCardListWrapper == null || mCardListWrapper.mCardList == null || 
    		 mCardListWrapper.mCardList.size() <= 0 )
    		return false;
    	return true;
    }
    
    /**
     * Checks the total read from JSON, not the map's size.
     */
    public static boolean hasTours()
    {
    	Card curUser = getCurUser();
    	if ( curUser == null || curUser.mPatrolTourList == null || curUser.mPatrolTourList.mPatrolToursMap == null ||
    		 curUser.mPatrolTourList.mNumPatrolTours <= 0 )
    		return false;
    	return true;
    }
    
	// 1) GET_ALL_PATROL_CARDS save!
	public static class CardListWrapper {
		/**
		 * The JSON key "card" holds the array of cards.
		 */
		@SerializedName("card")
		public ArrayList<Card> mCardList;
	}
	
	/**
	 * One cardholder card as read from JSON. Its photo is stored in the disk cache under a key
	 * derived from mCardholderPhotoURL.
	 */
	public static class Card{
		@SerializedName("ch_id")
		public long mCardholderID;
		@SerializedName("ch_name")
		public String mCardholderName;
		@SerializedName("ch_photo")
		public String mCardholderPhotoName = "";
		@SerializedName("ch_photo_url")
		public String mCardholderPhotoURL = "";
		@SerializedName("c_no")
		public String mCardNo;
		@SerializedName("c_int_no")
		public String mCardIUniNo;
		
		// Special for cache Editor
		private DiskLruCache.Editor mDiskLruEditor = null;
		
		/**
		 * Card number and code value joined with '&'. For example, number "A1" with code 3 gives
		 * "A1&3".
		 */
		public String getUniqKey(){
			return String.format("%s&%s", mCardIUniNo,mCodeValue);
		}

		public String getHoldNameAndCardNo(){
			return String.format("%s(%s)", mCardholderName,mCardNo);
		}
		
		/**
		 * Hex string of the MD5 digest of the URL's bytes in the platform default charset. If MD5
		 * is unavailable, it falls back to the decimal hashCode of the URL.
		 */
		public static String encodeURLToKey(String urlString){
			String keyStringRet = "";
	        try {  
	            MessageDigest mDigest = MessageDigest.getInstance("MD5");  
	            mDigest.update(urlString.getBytes());  
	            byte[] md5Array = mDigest.digest();
	            keyStringRet = StringUtil.bytesToHexString(md5Array);
	        } catch (NoSuchAlgorithmException e) {  
	        	keyStringRet = String.valueOf(urlString.hashCode());  
	        }
			return keyStringRet;
		}
		
		public String getPhotoName(){
			// Keeps only the last path segment of the stored photo name.
			return new File(mCardholderPhotoName).getName();
		}
		
		/**
		 * Only stores the URL. The cache key is derived from it later by encodeURLToKey.
		 */
		public void setPhotoURLAsKey(String photoURL){
			mCardholderPhotoURL = photoURL;
		}
		
		/**
		 * Opens a cache edit for this card's photo URL and keeps the editor in mDiskLruEditor.
		 * Callers write the image to the returned stream and then call commitToCache or
		 * abortToCache. It returns null when the cache is missing, when DiskLruCache.edit returns
		 * null because another edit of the key is in progress, or on IOException.
		 */
		public OutputStream getOutputStream(){
			OutputStream  outputStream = null;
			String key = encodeURLToKey(this.mCardholderPhotoURL);
			try{
				mDiskLruEditor = mDiskLruCache == null ? null : mDiskLruCache.edit(key);
				if ( mDiskLruEditor != null )
					outputStream = mDiskLruEditor.newOutputStream(0);
			}catch(IOException e){
				e.printStackTrace();
			}
			return outputStream;
		}
			
		/**
		 * Returns null when the URL is empty, the cache is missing, or no entry exists.
		 * BitmapFactory also returns null for undecodable data.
		 */
		public Bitmap getPhoto(){
			Bitmap cardholderPhotoBitmap = null;
			try{
				if ( !mCardholderPhotoURL.isEmpty() && mDiskLruCache != null )
				{
					String key = encodeURLToKey(this.mCardholderPhotoURL);
					DiskLruCache.Snapshot snapShot = mDiskLruCache.get(key);
					if ( snapShot != null )
					{
						cardholderPhotoBitmap = BitmapFactory.decodeStream(snapShot.getInputStream(0));
						snapShot.close();
					}
				}
			}catch(IOException e){
				e.printStackTrace();
			}
			return cardholderPhotoBitmap;
		}
		
		/**
		 * Commits the pending edit, then flushes the cache journal to disk.
		 */
		public void commitToCache(){
			if ( mDiskLruEditor != null )
				try{
					mDiskLruEditor.commit();
				}catch(IOException e){
					e.printStackTrace();
				}
			if ( mDiskLruCache != null )
				try {
					mDiskLruCache.flush();
				} catch (IOException e) {
					e.printStackTrace();
				}
		}
		
		/**
		 * Discards the pending edit, so the entry keeps its previous value if it had one.
		 */
		public void abortToCache(){
			if ( mDiskLruEditor != null )
				try{
					mDiskLruEditor.abort();
				}catch(IOException e){
					e.printStackTrace();
				}
			if ( mDiskLruCache != null )
				try {
					mDiskLruCache.flush();
				} catch (IOException e) {
					e.printStackTrace();
				}
		}
		
		@SerializedName("code_value")
		public int mCodeValue;
		@SerializedName("c_type")
		public int mCardType;
		// PatrolTour List
		public PatrolTourList mPatrolTourList = null;
	}
	
	/**
	 * The custom deserializer in init fills mPatrolToursMap, keyed by tour ID, with status-1 tours
	 * only.
	 */
	public static class PatrolTourList {
		@SerializedName("success")
		private Boolean mSuccess = false;
		@SerializedName("total")
		private int mNumPatrolTours = 0;
		@SerializedName("data")
		private Map<Long, PatrolTour> mPatrolToursMap = null;
		
		/**
		 * The long is boxed to Long for the lookup. It returns null when there is no map or no
		 * tour with that ID.
		 */
		public PatrolTour getPatrolTourByPTId(long id){
			if ( mPatrolToursMap != null )
				return mPatrolToursMap.get(id);
			return null;
		}

		/**
		 * Returns null when there is no map. Otherwise the IDs come in map order, and
		 * resetPatrolIdByCurUser uses the first one.
		 */
		public Long[] getPatrolIds() {
			Long[] ptIds = null;
			if ( mPatrolToursMap != null ){
				Set<Long> keySets = mPatrolToursMap.keySet();
				ptIds = keySets.toArray(new Long[keySets.size()]);
			}
			return ptIds;
		}
	}
	
	public static class PatrolTour {
		@SerializedName("pt_id")
		private Long mPatrolTourId = -1L;
		@SerializedName("pt_name")
		private String mPatrolTourName = "";
		@SerializedName("pt_offline")
		private Integer mOffline = 0;
		@SerializedName("pt_status")
		private Integer mStatus = 0;
		@SerializedName("points")
		private ArrayList<PatrolPoint> mPatrolPointList = null;
		
		public Long getPatrolTourId() {
			return mPatrolTourId;
		}

		public ArrayList<PatrolPoint> getPatrolPointList() {
			return mPatrolPointList;
		}
		
		public String getPatrolTourName(){
			return mPatrolTourName;
		}
		
		public int getPatrolTourOffline(){
			return mOffline;
		}
		
		public int getPatrolTourActivate(){
			return mStatus;
		}
	}
	
	/**
	 * A weekly patrol slot at a controller and door, given by weekday, hour, minute and two
	 * tolerances in minutes.
	 */
	public static class PatrolPoint implements Serializable, Cloneable {
		@SerializedName("ctrl_id")
		public Long mControllerID;
		@SerializedName("ctrl_name")
		public String mControllerName;
		@SerializedName("dr_id")
		public Long mDoorID;
		@SerializedName("dr_name")
		public String mDoorName;
		@SerializedName("day_id")
		public Integer mDayID;
        @SerializedName("pp_hour")
		private Integer mHour;
        @SerializedName("pp_minute")
		private Integer mMinute;
        @SerializedName("pp_tolerance1")
		private Integer mTolerance1;
        @SerializedName("pp_tolerance2")
		private Integer mTolerance2;
        @SerializedName("pp_id")
        private Long    mPatrolPointID;
        @SerializedName("pm_id")
        private Long    mPatrolMessageID;
        @SerializedName("code_value")
        public int mCodeValue = 0;
		@SerializedName("c_int_no")
        public String mCardIUniNo = "";
		@SerializedName("c_no")
        public String mCardNo = "";
		

		public int getDayID() {
			return mDayID;
		}
		
		public int getHour() {
			return mHour;
		}
		
		public int getMin() {
			return mMinute;
		}

		public int getTolerance1() {
			return mTolerance1;
		}

		public int getTolerance2() {
			return mTolerance2;
		}
		
		public String getControllerName(){
			return mControllerName;
		}
		
		public Long getCtrlId(){
			return mControllerID;
		}
		
		public String getDoorName(){
			return mDoorName;
		}
		
		/**
		 * Joins controller and door IDs, padded to three digits (controller 5 gives 005), with
		 * this week's center time in ms. Because that time is computed at call time, the same
		 * point yields a different key each week.
		 */
		public String getUniqKey(){
			PatrolTimeObj ptObj = getPatrolTimeObj();
			return String.format("[CtrlID:%03d-DoorID:%03d-PatrolTime_Millisec:%d", 
								mControllerID, mDoorID, ptObj.mCenter.getTimeInMillis());
		}
		
		/**
		 * Builds this week's windows. For example, hour 9, minute 30, tolerance1 10 and tolerance2
		 * 20 give a center at 09:30, a buffer window of 09:20 to 09:40, and an extended window of
		 * 09:00 to 10:00.
		 */
		public PatrolTimeObj getPatrolTimeObj(){
			// Set Current Day Date
			Calendar patrolClock = Calendar.getInstance();
			patrolClock.set(Calendar.HOUR_OF_DAY, 0);
			patrolClock.set(Calendar.MINUTE, 0);
			patrolClock.set(Calendar.SECOND, 0);
			patrolClock.set(Calendar.MILLISECOND, 0);
			
			// Moves from today to the target weekday within the current Sunday-to-Saturday week.
			// For example, today Wednesday (4) with day_id 1 (Monday, 2) adds -2 days.
			patrolClock.add(Calendar.DAY_OF_WEEK, mDayIdMap.get(getDayID()) - patrolClock.get(Calendar.DAY_OF_WEEK));
			patrolClock.add(Calendar.HOUR_OF_DAY,getHour());
			patrolClock.add(Calendar.MINUTE,getMin());
            	
			// buffer period
			Calendar bufPerStart = (Calendar)patrolClock.clone();
			Calendar bufPerEnd = (Calendar)patrolClock.clone();
			// tolerance1 widens both sides of the center. tolerance2 is then added outside that,
			// so the extended window spans tolerance1 plus tolerance2 on each side.
			bufPerStart.add(Calendar.MINUTE, -getTolerance1());
            bufPerEnd.add(Calendar.MINUTE, getTolerance1());
            // extend buffer period
            Calendar extBufPerStart = (Calendar)bufPerStart.clone();
            Calendar extBufPerEnd = (Calendar)bufPerEnd.clone();
            extBufPerStart.add(Calendar.MINUTE, -getTolerance2());
            extBufPerEnd.add(Calendar.MINUTE, getTolerance2());
			
			PatrolTimeObj patrolPointTime = new PatrolTimeObj(
					patrolClock, bufPerStart, bufPerEnd, extBufPerStart, extBufPerEnd);
			return patrolPointTime;
		}
		
		@Override
		public Object clone() throws CloneNotSupportedException{
			// super.clone copies fields shallowly. Each reference field is then replaced with a
			// new object.
			PatrolPoint res = (PatrolPoint)super.clone();
            res.mCodeValue = this.mCodeValue;
            res.mCardIUniNo = new String(this.mCardIUniNo);
            res.mCardNo = new String(this.mCardNo);
            res.mControllerID = new Long(this.mControllerID);
            res.mControllerName = new String(this.mControllerName);
            res.mDayID = new Integer(this.mDayID);
            res.mDoorID = new Long(this.mDoorID);
            res.mDoorName = new String(this.mDoorName);
            res.mHour = new Integer(this.mHour);
            res.mMinute = new Integer(this.mMinute);
            res.mPatrolMessageID = new Long(this.mPatrolMessageID);
            res.mPatrolPointID = new Long(this.mPatrolPointID);
            res.mTolerance1 = new Integer(this.mTolerance1);
            res.mTolerance2 = new Integer(this.mTolerance2);
			return res;
		}
	}
	
	/**
	 * Holds the center time and the two nested windows produced by getPatrolTimeObj.
	 */
	public static class PatrolTimeObj {
		public Calendar mCenter;
		public Calendar mBufPerStart;
		public Calendar mBufPerEnd;
		public Calendar mExtBufPerStart;
		public Calendar mExtBufPerEnd;
		
		public static final int PT_STATUS_INTIME = 0;
		public static final int PT_STATUS_LATE   = 1;
		public static final int PT_STATUS_EARLY  = 2;
		public static final int PT_STATUS_BEFORE = 3;
		public static final int PT_STATUS_AFTER  = 4;
		public PatrolTimeObj(Calendar center, 
							Calendar bufPerStart, Calendar bufPerEnd, 
							Calendar extBufPerStart, Calendar extBufPerEnd){
			mCenter = center;
			mBufPerStart = bufPerStart;
			mBufPerEnd = bufPerEnd;
			mExtBufPerStart = extBufPerStart;
			mExtBufPerEnd = extBufPerEnd;
		}
		
		/**
		 * Each window start is inclusive (not before) and each end is inclusive through equals.
		 * With windows 09:00 to 10:00 and 09:20 to 09:40, 08:59 is BEFORE, 09:10 EARLY, 09:40
		 * INTIME, 09:50 LATE and 10:01 AFTER.
		 */
		public int getPatrolStatus(Calendar timing)
		{
			int nRet = PT_STATUS_BEFORE;
			if ( timing.before(mExtBufPerStart) )
				nRet = PT_STATUS_BEFORE;
			else if ( timing.before(mBufPerStart) )
				nRet = PT_STATUS_EARLY;
			else if ( timing.before(mBufPerEnd) || timing.equals(mBufPerEnd) )
				nRet = PT_STATUS_INTIME;
			else if ( timing.before(mExtBufPerEnd) || timing.equals(mExtBufPerEnd) )
				nRet = PT_STATUS_LATE;
			else
				nRet = PT_STATUS_AFTER;
			return nRet;
		}
		
		/**
		 * Wraps the milliseconds in a Calendar in the default time zone before classifying them.
		 */
		public int getPatrolStatus(long timing_MS)
		{
			Calendar timing = Calendar.getInstance();
			timing.setTimeInMillis(timing_MS);
			return getPatrolStatus(timing);
		}
		
		/**
		 * True for EARLY, INTIME and LATE, which is anywhere inside the extended window.
		 */
		public boolean isTimeInRange(Calendar timing)
		{
			int nStatus = getPatrolStatus(timing);
			if ( nStatus == PT_STATUS_BEFORE || 
				 nStatus == PT_STATUS_AFTER )
				return false;
			return true;
		}
		
		/**
		 * Shows only hours and minutes, for example "09:20 - 09:40". The date is dropped, so a
		 * window crossing midnight shows as "23:50 - 00:10".
		 */
		public String getBufferPerText()
		{
			return String.format("%02d:%02d - %02d:%02d", 
					mBufPerStart.get(Calendar.HOUR_OF_DAY),mBufPerStart.get(Calendar.MINUTE),
					mBufPerEnd.get(Calendar.HOUR_OF_DAY),mBufPerEnd.get(Calendar.MINUTE));
		}
		
		public String getExtBufferPerText()
		{
			return String.format("%02d:%02d - %02d:%02d", 
					mExtBufPerStart.get(Calendar.HOUR_OF_DAY),mExtBufPerStart.get(Calendar.MINUTE),
					mExtBufPerEnd.get(Calendar.HOUR_OF_DAY),mExtBufPerEnd.get(Calendar.MINUTE));
		}
	}

	// Log messages
	public static class LogWrapper{
		/**
		 * Keeps insertion order. Putting a log under an existing key replaces the value but keeps
		 * the key's original position.
		 */
		public Map<String, Log> mLogMap = new LinkedHashMap<String, Log>();
	}
	
	/**
	 * One patrol record for a card, point and time, with optional note and photo paths, persisted
	 * through saveData.
	 */
	public static class Log implements Serializable,Cloneable{
		@SerializedName("c_int_no")
		public String mCardIUniNo;
		@SerializedName("code_value")
		public int mCodeValue;
		@SerializedName("c_type")
		public int mCardType;
		@SerializedName("ch_id")
		public long mCardholderID;
		@SerializedName("ptr_id")
		public Long mPatrolTourID;
		@SerializedName("pl_pt")
		public PatrolPoint mPatrolPoint;
		@SerializedName("pl_time")
		public Long    mPatrolTimeUTC;
		@SerializedName("pl_notes")
		public String  mPatrolNote;
		@SerializedName("pl_snapshot_1")
		public String  mPhotoPath1;
		@SerializedName("pl_snapshot_2")
		public String  mPhotoPath2;
		
		/**
		 * Has no SerializedName, so Gson writes it under its field name. recycleLogs only removes
		 * logs with this flag set.
		 */
		public boolean mBUploaded = false;
		private int mPatrolStatus = PatrolTimeObj.PT_STATUS_BEFORE;
		
		/**
		 * Parses the numeric strings, and a non-numeric value throws NumberFormatException. The
		 * status is computed at construction from the point's windows.
		 */
		public Log(String cardIUniNo, String codeValue, String cardType, 
				   String cardholderID, Long patrolTourID,
				   PatrolPoint patrolPoint, Long patrolTime){
			mCardIUniNo = cardIUniNo;
			mCodeValue = Integer.valueOf(codeValue);
			mCardType   = Integer.valueOf(cardType);
			mCardholderID = Long.valueOf(cardholderID);
			mPatrolTourID = patrolTourID;
			updatePatrolAndStatus(patrolPoint, patrolTime);
		}
		
		@Override
		public Object clone() throws CloneNotSupportedException{
			// Clones the patrol point as well, so the copy does not share it with the original.
			Log res = (Log)super.clone();
			res.mCardIUniNo = new String(this.mCardIUniNo);
			res.mCodeValue = mCodeValue;
			res.mCardType = mCardType;
			res.mCardholderID = mCardholderID;
			res.mPatrolPoint = (PatrolPoint)mPatrolPoint.clone();
			res.mPatrolTimeUTC = new Long(mPatrolTimeUTC);
			res.mPatrolNote = new String(mPatrolNote);
			res.mPhotoPath1 = new String(mPhotoPath1);
			res.mPhotoPath2 = new String(mPhotoPath2);
			res.mBUploaded = mBUploaded;
			res.mPatrolStatus = mPatrolStatus;
			return res;
		}
		
		public void setNote(String note) {
			mPatrolNote = note;
		}

		public String getNote() {
			return mPatrolNote;
		}
		
		public void setPhotos(String photoName_1, String photoName_2)
		{
			mPhotoPath1 = photoName_1;
			mPhotoPath2 = photoName_2;
		}
		
		/**
		 * Recomputes the status against the point's windows for the current week at the time of
		 * the call. A time from another week therefore lands in BEFORE or AFTER.
		 */
		public void updatePatrolAndStatus(PatrolPoint patrolPoint, Long patrolTime){
			mPatrolPoint = patrolPoint;
			mPatrolTimeUTC = patrolTime;
			mPatrolStatus = mPatrolPoint.getPatrolTimeObj().getPatrolStatus(patrolTime);
		}
		public Long getPatrolTime()
		{
			return mPatrolTimeUTC;
		}
		public int getPatrolStatus()
		{
			return mPatrolStatus;
		}
	}
}
