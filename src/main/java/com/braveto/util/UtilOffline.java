/*
 * Persists app data as files under the root path from Config, so lists can be shown again without
 * a fresh load. User info goes through Gson and Util.strEnDecodeXor into a UTF-8 text file beside
 * the cache folder. Every other kind is written as JSON by Jackson's ObjectMapper through
 * convertJsonToFile and read back by a matching getter that rebuilds the same file name from the
 * same constants and arguments. A getter returns null, or 0 for the message dateline, until its
 * setter has written the file, or when the file cannot be parsed.
 */
package com.braveto.util;

import com.braveto.Config;
import com.braveto.data.ContactAndGroupListData;
import com.braveto.data.FavourateListData;
import com.braveto.data.FileListData;
import com.braveto.data.MessageListData;
import com.braveto.data.ProjectListData;
import com.braveto.data.RecycleListData;
import com.braveto.data.UpdateListData;
import com.braveto.data.UserInfoData;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.File;
import java.io.IOException;

import org.codehaus.jackson.map.ObjectMapper;

public class UtilOffline {


	/**
	 * Names for entries with a fixed key; lists that depend on arguments build their file names
	 * from those arguments instead.
	 */
	private static final String CACHE_FILENAME_USERINFO = "userinfo";
	private static final String CACHE_FILENAME_RECYCLE = "recycle";
	private static final String CACHE_FILENAME_FAVOURATE = "favourate";
	private static final String CACHE_FILENAME_PROJECT = "project";
	private static final String CACHE_FILENAME_CONTACTS_AND_GROUP = "contacts_and_group";
	private static final String CACHE_MESSAGE_DATELINE = "dateline";
	
	/**
	 * Folder layout: CACHEPATH is appended to Config.getRootPath() and the sub-folder names below
	 * are appended to that; the public constants let other classes build paths in the same tree.
	 */
	private static final String CACHEPATH = "/cache/";
	private static final String CACHEPATH_FILE = "file/";
	private static final String CACHEPATH_UPDATES = "updates/";
	private static final String CACHEPATH_TASK = "task/";
	public static final String CACHEPATH_CONTACTS_AND_GROUP = ".contacts_and_group/";
	private static final String CACHEPATH_MESSAGE = "message/";
	public static final String CACHE_FILETHUMNAIL = ".thumbnail/";
	public static final String CACHE_EXTENDMENU_ICON = ".extendmenu/";
	public static final String CACHE_FILE_QR_IMG = "qr_share.jpeg";
	private static final String CACHEPATH_TEMP = ".temp/";
	
	/**
	 * Ends in a slash, so the sub-folder constants can be appended directly.
	 */
	public static String getCachePath(){
		return Config.getRootPath()+CACHEPATH;
	}

	public static String getCacheTempPath() {
		return Config.getRootPath()+CACHEPATH + CACHEPATH_TEMP;
	}
	
	/**
	 * 删除缓存
	 */
	public static void delCache() {
		// Targets the whole cache tree; the user info file is not under this path and has its own
		// delete method.
		Util.deleteFile(Config.getRootPath()+CACHEPATH);
	}
	
	/**
	 * 删除用户信息
	 */
	public static void delUserInfo() {
		// Same path that setUserInfoData writes and getUserInfoData reads.
		Util.deleteFile(Config.getRootPath() + File.separator + CACHE_FILENAME_USERINFO);
	}

	/**
	 * Used only for user info, the one entry not written through Jackson.
	 */
	public static String objectToJson(Object obj) { 
		Gson gson = new Gson();  
		String str = gson.toJson(obj);  
		return str;  
	}
	
	public static void setUserInfoData(UserInfoData obj){
		String str = objectToJson(obj);
		// The JSON is transformed before writing, and getUserInfoData applies the same call after
		// reading, so both sides must stay in step.
		str = Util.strEnDecodeXor(str);
		String fileName = Config.getRootPath() + File.separator + CACHE_FILENAME_USERINFO;
		DebugFlag.logInfo("UtilOffline", "fileName:" + fileName);
		UtilFile.writeFileData(fileName, str,"UTF-8");
	}
	
    public static UserInfoData getUserInfoData(){

    	UserInfoData obj = null;
    	String fileName = Config.getRootPath() + File.separator + CACHE_FILENAME_USERINFO;
    	DebugFlag.logInfo("UserInfo", fileName);
    	File _FILE = new File(fileName);
        // No saved user info yields null, as does text that Gson cannot parse below.
        if (!_FILE.exists()) {
        	DebugFlag.logInfo("UserInfo", "not exist");
           return null;
        }else{
        	String json = UtilFile.readFileData(fileName, "UTF-8");
        	json = Util.strEnDecodeXor(json);
        	Gson gson;
        	try {
        		gson = new Gson();
				obj = gson.fromJson(json, UserInfoData.class);
			} catch (JsonSyntaxException e) {
				obj = null;
			}catch (IllegalArgumentException e) {
				obj = null;
			}
        }
        return obj;
    }
    
	/**
	 * 缓存收藏数据
	 * @param obj
	 */
	public static void setFavourateData(FavourateListData obj){
		String fileName = getCachePath() + CACHEPATH_FILE + CACHE_FILENAME_FAVOURATE;
		convertJsonToFile(fileName,obj);
	}
	
	/**
	 * 获取收藏数据
	 * @return
	 */
	public static FavourateListData getFavourateData(){
		// The new instance is always replaced: by null if the file is missing or unreadable,
		// otherwise by the parsed value.
		FavourateListData list = new FavourateListData();

		String fileName = getCachePath() + CACHEPATH_FILE + CACHE_FILENAME_FAVOURATE;
		File _FILE = new File(fileName);
        if (!_FILE.exists()) {
           return null;
        }else{
        	
        	ObjectMapper mapper = new ObjectMapper();
        	try {
				// In this Jackson version parse and mapping errors are IOExceptions, so a corrupt
				// file also yields null.
				list= mapper.readValue(_FILE, FavourateListData.class);
			} catch (IOException e) {
				e.printStackTrace();
				list = null;
			}
        }
        return list;
	}
	
	
	/**
	 * 缓存回收站数据
	 * @param obj
	 */
	public static void setRecycleData(RecycleListData obj){
		String fileName = getCachePath() + CACHEPATH_FILE + CACHE_FILENAME_RECYCLE;
		convertJsonToFile(fileName,obj);
	}
	
	/**
	 * 获取回收站数据
	 * @return
	 */
	public static RecycleListData getRecycleData(){
		// Same pattern as getFavourateData, using the recycle file in the same folder.
		RecycleListData list = new RecycleListData();

		String fileName = getCachePath() + CACHEPATH_FILE + CACHE_FILENAME_RECYCLE;
		File _FILE = new File(fileName);
        if (!_FILE.exists()) {
           return null;
        }else{
        	
        	ObjectMapper mapper = new ObjectMapper();
        	try {
				list= mapper.readValue(_FILE, RecycleListData.class);
			} catch (IOException e) {
				e.printStackTrace();
				list = null;
			}
        }
        return list;
	}
	
	/**
	 * 缓存文件列表
	 * @param obj
	 */
	public static void setStorageData(FileListData obj,int job, int mp, String pPath,int _sort,int _desc) {
		// An empty path is keyed as "%2F", the encoded form of "/", and any other path goes
		// through URLEncoder.encodeUTF8. Example: mp 3, job 1, sort 0, desc 1 with an empty path
		// gives the file name "3_%2F_1_0_1" in the file folder.
		String pPathkey = pPath.length() == 0 ? "%2F" : URLEncoder.encodeUTF8(pPath);
		String mount_id = mp +"_"+ pPathkey;
		String fileName = getCachePath() + CACHEPATH_FILE + mount_id + "_" + job+"_"+_sort+"_"+_desc;
		convertJsonToFile(fileName,obj);
	}

	/**
	 * 获取文件列表
	 * @return
	 */
	public static FileListData getStorageData(int mp,int job,String pPath,int _sort,int _desc){
		// Key layout matches setStorageData (mount, encoded path, job, sort, desc), but this
		// method takes mp before job while the setter takes job first.
		FileListData list = null;
		String pPathkey = pPath.length() == 0 ? "%2F" : URLEncoder.encodeUTF8(pPath);
		String key = mp +"_"+ pPathkey;
		String fileName = getCachePath() + CACHEPATH_FILE + key+ "_" + job+"_"+_sort+"_"+_desc;
		File _FILE = new File(fileName);
        if (!_FILE.exists()) {
           list = null;
        }else{
        	
        	ObjectMapper mapper = new ObjectMapper();
        	try {
				list= mapper.readValue(_FILE, FileListData.class);
			} catch (IOException e) {
				// list is still null here, so a read failure also returns null.
				e.printStackTrace();
			}
        }
        return list;
	}
	
	/**
	 * 根据mount 缓存 动态列表
	 * @param obj
	 * @param mp
	 */
	public static void setUpdateData(UpdateListData obj,int mp){
		// One file per mount id; for example, mp 5 is stored as "updates/5".
		String fileName = getCachePath() + CACHEPATH_UPDATES + String.valueOf(mp);
		convertJsonToFile(fileName,obj);
	}
	
	/**
	 * 根据mount 获取 动态列表
	 * @param mp
	 * @return
	 */
	public static UpdateListData getUpdateData(int mp){
		// Null when nothing was cached for this mount or the file cannot be parsed.
		UpdateListData list = null;
		String fileName = getCachePath() + CACHEPATH_UPDATES+ String.valueOf(mp);
		File _FILE = new File(fileName);
        if (!_FILE.exists()) {
           list = null;
        }else{
        	
        	ObjectMapper mapper = new ObjectMapper();
        	try {
				list= mapper.readValue(_FILE, UpdateListData.class);
			} catch (IOException e) {
				e.printStackTrace();
			}
        }
        return list;
	}
	
	/**
	 * 缓存项目数据
	 * @param obj
	 */
	public static void setProjectData(ProjectListData obj){
		// A single project list is kept, in the task folder.
		String fileName = getCachePath() + CACHEPATH_TASK + CACHE_FILENAME_PROJECT;
		convertJsonToFile(fileName,obj);
	}
	
	/**
	 * 获取项目数据
	 * @return
	 */
	public static ProjectListData getProjectData(){
		ProjectListData list = null;
		String fileName = getCachePath() + CACHEPATH_TASK + CACHE_FILENAME_PROJECT;
		File _FILE = new File(fileName);
        if (!_FILE.exists()) {
           list = null;
        }else{
        	
        	ObjectMapper mapper = new ObjectMapper();
        	try {
				list= mapper.readValue(_FILE, ProjectListData.class);
			} catch (IOException e) {
				e.printStackTrace();
			}
        }
        return list;
	}
	
	/**
	 * 缓存联系人群组数据
	 * @param obj
	 */
	public static void setContactAndGroupData(ContactAndGroupListData obj){
		// Stored in the dot-prefixed contacts folder, whose name other classes can reach through
		// the public constant.
		String fileName = getCachePath() + CACHEPATH_CONTACTS_AND_GROUP + CACHE_FILENAME_CONTACTS_AND_GROUP;
		convertJsonToFile(fileName,obj);
	}
	
	/**
	 * 获取联系人群组数据
	 * @return
	 */
	public static ContactAndGroupListData getContactAndGroupData(){
		ContactAndGroupListData list = null;
		String fileName = getCachePath() + CACHEPATH_CONTACTS_AND_GROUP + CACHE_FILENAME_CONTACTS_AND_GROUP;
		File _FILE = new File(fileName);
        if (!_FILE.exists()) {
           list = null;
        }else{
        	
        	ObjectMapper mapper = new ObjectMapper();
        	try {
				list= mapper.readValue(_FILE, ContactAndGroupListData.class);
			} catch (IOException e) {
				e.printStackTrace();
			}
        }
        return list;
	}
	
	/**
	 * 保存消息数据
	 * @param obj
	 */
	public static void setMessageData(MessageListData obj,int type,int dateline){
		// One file per type and dateline pair; for example, type 2 with dateline 100 is stored as
		// "message/2_100".
		String fileName = getCachePath() + CACHEPATH_MESSAGE + type+"_"+dateline;
		convertJsonToFile(fileName,obj);
	}
	
	/**
	 * 获取消息数据
	 * @return
	 */
	public static MessageListData getMessageData(int type,int dateline){
		MessageListData list = null;
		String fileName = getCachePath() + CACHEPATH_MESSAGE + type+"_"+dateline;
		File _FILE = new File(fileName);
        if (!_FILE.exists()) {
           list = null;
        }else{
        	
        	ObjectMapper mapper = new ObjectMapper();
        	try {
				list= mapper.readValue(_FILE, MessageListData.class);
			} catch (IOException e) {
				e.printStackTrace();
			}
        }
        return list;
	}
	
	/**
	 * 保存消息数据时间
	 * @param dateline
	 */
	public static void saveMessageDateline(int dateline){
		String fileName = getCachePath() + CACHEPATH_MESSAGE + CACHE_MESSAGE_DATELINE;
		// The int is boxed and written as a bare JSON number, which getMessageDateline reads back
		// as an Integer.
		convertJsonToFile(fileName,dateline);
	}
	
	/**
	 * 获取消息数据时间
	 * @return
	 */
	public static long getMessageDateline(){
		// Stays 0 when no dateline was saved or the file cannot be read.
		long dateline = 0;
		String fileName = getCachePath() + CACHEPATH_MESSAGE + CACHE_MESSAGE_DATELINE;
		File _FILE = new File(fileName);
        if (!_FILE.exists()) {
           dateline = 0;
        }else{
        	
        	ObjectMapper mapper = new ObjectMapper();
        	Integer _dateline = null;
        	try {
        		_dateline = mapper.readValue(_FILE, Integer.class);
        		// Unboxes the stored Integer and widens it to the long return value.
        		dateline = _dateline;
        	} catch (IOException e) {
				e.printStackTrace();
			}
        	
        }
        return dateline;
	}
	
	/**
	 * Shared writer for every Jackson-backed setter; it replaces any existing file of the same
	 * name.
	 */
	private static void convertJsonToFile(String fileName,Object obj){
		ObjectMapper mapper = new ObjectMapper();
		try {
			File _file = new File(fileName);
			// Creates missing parent folders first, because this class makes the cache folders
			// nowhere else and writing into a missing folder fails.
			if(!_file.getParentFile().exists()){
				_file.getParentFile().mkdirs();
			}
			mapper.writeValue(new File(fileName), obj);
		} catch (IOException e) {
			// Failures are only printed and the caller is not told, so a later read may return
			// older data or null.
			e.printStackTrace();
		}
	}
}
