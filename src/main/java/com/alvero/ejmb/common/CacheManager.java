/*
 * Process-wide cache of boards, groups, a moderator id list, per-board hot topics, IP-to-area
 * names and per-IP reply stamps, reached through the getInstance singleton. Getters fill each
 * cache lazily from the DAOs on first use, and the load methods can be called again to refresh it.
 * A load that fails or returns nothing leaves the previous data in place. Board and group lists
 * are replaced whole rather than edited, so a thread iterating an old list keeps a consistent
 * view. The scheduled task calls cleanReplyIPs, loadAllHotTopics and resetBoardTodayPosts.
 */
package com.alvero.ejmb.common;

import com.alvero.common.util.MyLogger;
import com.alvero.ejmb.data.BoardDAO;
import com.alvero.ejmb.data.BoardDAO.BoardVO;
import com.alvero.ejmb.data.GroupDAO;
import com.alvero.ejmb.data.GroupDAO.GroupVO;
import com.alvero.ejmb.data.TopicDAO;
import com.alvero.ejmb.data.TopicDAO.TopicInfo;
import com.alvero.ejmb.util.AppUtils;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CacheManager {
	private static Logger logger = MyLogger.getLogger(CacheManager.class.getName());
	private static CacheManager instance = null;
	
	private volatile ArrayList<BoardVO> boards = null;
	private volatile ArrayList<GroupVO> groups = null;
	/**
	 * Leading and trailing commas let a lookup of ",id," match whole ids only; boards moderated by
	 * "a,b" and "b,c" give ",a,b,c,".
	 */
	private volatile String moderators = null;//",id1,id2,...,idn,"
	private Properties ipAreas = null;
	/**
	 * A value "T_3" means the last reply was at millisecond time T and the IP has replied three
	 * times since its entry was created.
	 */
	private Map<String, String> replyIPStamps = new ConcurrentHashMap<String, String>();//IP->"时间_操作次数"
	private Map<String, ArrayList<TopicInfo>> hotTopics = new ConcurrentHashMap<String, ArrayList<TopicInfo>>();//"版名" -> hotTopics列表数据

	protected CacheManager(){}
	/**
	 * Synchronized so that threads racing on the first call all get the same instance.
	 */
	public static synchronized CacheManager getInstance(){
		if(instance == null)
			instance = new CacheManager();
		return instance;
	}
	
	/**
	 * Returns null when the IP has no entry or the file could not be read; after a failed read
	 * ipAreas stays null, so every call retries the load.
	 */
	public String getIPArea(String ip){
		if(ipAreas == null)
			this.loadIpAreas();
		if(ipAreas != null)
			return ipAreas.getProperty(ip);
		return null;
	}

	public ArrayList<GroupVO> getGroups() {
		if(groups == null)
			this.loadGroups();
		return groups;
	}
	public String getModerators(){
		if(moderators == null)
			this.loadModerators();
		return moderators;
	}
	/**
	 * Linear scan comparing char ids; returns null when nothing matches or no groups could be
	 * loaded.
	 */
	public GroupVO getGroup(char groupID) {
		GroupVO gvo = null;
		if(groups == null)
			this.loadGroups();
		GroupVO g = null;
		for(int i = 0; groups != null && i < groups.size(); i++){
			g = groups.get(i);
			if(g.groupID == groupID){
				gvo = g;
				break;
			}
		}
		return gvo;
	}
	public ArrayList<BoardVO> getBoards(){
		if(boards == null)
			this.loadBoards();
		return boards;
	}
	public BoardVO getBoard(String boardName) {
		BoardVO bvo = null;
		BoardVO b = null;
		if(boards == null)
			this.loadBoards();
		for(int i = 0; boards != null && i < boards.size(); i++){
			b = boards.get(i);
			if(b.boardName.equals(boardName)){
				bvo = b;
				break;
			}
		}
		return bvo;
	}
	/**
	 * Synchronized so that two deletes cannot each copy the same list and lose one removal; only
	 * the first board with the name is removed.
	 */
	public synchronized void deleteBoard(String boardName) {
		if(boards == null)
			return;
		// 在副本上删除后整体替换，正在遍历原列表的线程不受影响
		ArrayList<BoardVO> bs = new ArrayList<BoardVO>(boards);
		BoardVO b = null;
		for(int i = 0; i < bs.size(); i++){
			b = bs.get(i);
			if(b.boardName.equals(boardName)){
				bs.remove(i);
				break;
			}
		}
		boards = bs;
	}
	/**
	 * Returns true even when the DAO gave an empty list and the old boards were kept; returns
	 * false only on an exception, after alerting the admin.
	 */
	public boolean loadBoards(){
		try{
			ArrayList<BoardVO> bs = BoardDAO.getInstance().getAllBoards();
			if(bs != null && bs.size() > 0)//若无任何版块，则保持原有版块
				boards = bs;
			logger.log(Level.INFO, "Succeeded to load boards to cache!");
			return true;
		}catch(Exception e){
			logger.log(Level.SEVERE, e.getMessage(), e);
			AppUtils.sendMsg2Admin("Failed to load boards to cache!");
			return false;
		}
	}
	public boolean loadGroups() {
		try{
			ArrayList<GroupVO> gs = GroupDAO.getInstance().getAllGroups();
			if(gs != null && gs.size() > 0)//若无任何分组，则保持原有分组
				groups = gs;
			logger.log(Level.INFO, "Succeeded to load groups to cache!");
			return true;			
		}catch(Exception e){
			logger.log(Level.SEVERE, e.getMessage(), e);
			AppUtils.sendMsg2Admin("Failed to load groups to cache!");
			return false;
		}
	}
	/**
	 * Each board's moderator field is split on commas, and an id is appended only if ",id," is not
	 * already present, so ids shared by boards appear once; with no boards the result is ",".
	 */
	public void loadModerators(){
		StringBuilder mods = new StringBuilder(",");
		if(boards == null)
			this.loadBoards();
		BoardVO board = null;
		String[] arr = null;
		for(int i = 0; boards != null && i < boards.size(); i++){
			board = boards.get(i);
			if(board.moderator != null){
				arr = board.moderator.split(",");
				for(int j = 0; j < arr.length; j++){
					if(mods.indexOf(","+arr[j]+",") < 0)
						mods.append(arr[j]).append(',');
				}
			}
		}
		moderators = mods.toString();
	}

	/**
	 * A board whose load returned an empty list is never stored, so every call for it queries the
	 * DAO again.
	 */
	public ArrayList<TopicInfo> getHotTopics(String boardName) {
		ArrayList<TopicInfo> topics = hotTopics.get(boardName);
		if(topics == null)
			topics = this.loadHotTopics(boardName);
		return topics;
	}
	/**
	 * Returns the DAO result even when it is empty and therefore not cached; returns null on
	 * failure.
	 */
	public ArrayList<TopicInfo> loadHotTopics(String boardName){
		try{
			ArrayList<TopicInfo> topics = TopicDAO.getInstance().getHotTopics(boardName);
			if(topics != null && topics.size() > 0)
				hotTopics.put(boardName, topics);
			return topics;
		}catch(Exception e){
			logger.log(Level.SEVERE, e.getMessage(), e);
			AppUtils.sendMsg2Admin("Failed to load hot topics to cache - "+boardName);
			return null;			
		}
	}
	/**
	 * The "ALL" entry is loaded first, then one entry per cached board; any setting other than
	 * "yes" empties the whole map.
	 */
	public boolean loadAllHotTopics() {
		try{
			String showHotTopics = BoardSetting.getInstance().getString(BoardSetting.DISPLAY, "showHotTopics");
			if(showHotTopics.equals("yes")){
				this.loadHotTopics("ALL");
				if(boards != null){
					for(int i = 0; i < boards.size(); i++)
						this.loadHotTopics(boards.get(i).boardName);
				}
			}else
				hotTopics.clear();			
			return true;			
		}catch(Exception e){
			logger.log(Level.SEVERE, e.getMessage(), e);
			AppUtils.sendMsg2Admin("Failed to load hot topics to cache!");
			return false;
		}
	}

	public void loadIpAreas(){
		try{
			File file = new File(AppContext.getInstance().getRealPath()+"WEB-INF/ip_areas.txt");
			FileInputStream fis = new FileInputStream(file);
			Properties props = new Properties();
			try{
				props.load(fis);
			}finally{
				fis.close();
			}
			// Properties.load reads the file as ISO-8859-1, so each value is turned back into
			// bytes and decoded as GBK to recover its characters; keys are left unchanged.
			for(Entry<Object, Object> entry : props.entrySet()){
				String str = (String) entry.getValue();
				str = new String(str.getBytes("ISO-8859-1"), "GBK");
				entry.setValue(str);
			}
			// Assigned only after every value is converted, so readers never see a half-converted
			// table.
			ipAreas = props;
		}catch(Exception e){
			logger.log(Level.SEVERE, e.getMessage(), e);
			AppUtils.sendMsg2Admin("Failed to load IP areas to cache.");
		}
	}
	
	/**
	 * Synchronized so that concurrent replies from one IP do not lose an increment; each call
	 * refreshes the time and adds one, and a first reply stores "T_1".
	 */
	public synchronized void addReplyIPToCache(String ip){
		String stamp = replyIPStamps.get(ip);
		if(stamp != null){
			int cnt = Integer.parseInt(stamp.substring(stamp.indexOf('_')+1));//"时间_操作次数"
			replyIPStamps.put(ip, String.valueOf(System.currentTimeMillis())+"_"+String.valueOf(cnt+1));//"时间_操作次数"
		}else
			replyIPStamps.put(ip, String.valueOf(System.currentTimeMillis())+"_"+1);//"时间_操作次数"
	}
	public String getReplyIPStamp(String ip){
		return replyIPStamps.get(ip);
	}
	/**
	 * Drops entries whose time is more than 20 minutes (1,200,000 ms) old, using the
	 * ConcurrentHashMap iterator's remove; a value without a parsable time throws and ends the
	 * sweep early, reported as a failure.
	 */
	public String cleanReplyIPs(){
		try{
			String info = null;
			String stamp = null;
			long curtime = System.currentTimeMillis();
			Iterator<Entry<String, String>> ips = replyIPStamps.entrySet().iterator();
			while(ips.hasNext()){
				info = ips.next().getValue();
				if(info == null){//有空数据，清空
					ips.remove();
					continue;
				}
				stamp = info.substring(0, info.indexOf('_'));
				if((curtime - Long.parseLong(stamp)) > 20*60*1000)//20分钟
					ips.remove();//删除此时间键-值
			}
			return "Succeeded to cleaning reply IPs in cache!";
		}catch(Exception e){
			logger.log(Level.SEVERE, e.getMessage(), e);
			String errInfo = "Failed to cleaning reply IPs in cache!";
			AppUtils.sendMsg2Admin(errInfo+e.getMessage());
			return errInfo;
		}
	}
	
	/**
	 * Zeroes todayPosts on the cached board objects in place, without reloading them; the timer
	 * calls it once in each nightly run.
	 */
	public void resetBoardTodayPosts(){
		if(boards == null)
			return;
		BoardVO board = null;
		for(int i = 0; i < boards.size(); i++){
			board = boards.get(i);
			if(board != null)
				board.todayPosts = 0;
		}
	}
	
}
