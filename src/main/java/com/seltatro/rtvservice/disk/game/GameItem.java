/*
 * Models one game stored under a root directory: its catalogue fields, its install status and a
 * data directory chosen by scheme, built from stored JSON or refreshed from the item API. The
 * scheme in the detail object picks the data subdirectory and, at launch, the load service.
 * install, update, cancelInstall and uninstall each set a transitional status and send an action
 * intent to DownloadService. If sending fails they roll the status back, and in either case they
 * then call syncToAll. fetchDetail downloads on its own thread and calls back there, and toJson
 * serializes the item.
 */
package com.seltatro.rtvservice.disk.game;

import static com.seltatro.rtvservice.disk.game.GameItem.GameStatus.*;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.seltatro.rtvservice.SyntrolConstant;
import com.seltatro.games.cocos390.CocosLoadService;
import com.seltatro.games.rapk.RApkLoadService;
import com.seltatro.games.rhtml.RHtml5LoadService;
import com.seltatro.games.rlibretro.RLibRetroLoadService;
import com.seltatro.games.ronscripter.RONSLoadService;
import com.seltatro.games.rppsspp.RPpssppLoadService;
import com.seltatro.games.runity534f1.UnityLoadService;
import com.seltatro.rtvservice.manager.DownloadService;
import com.seltatro.rtvservice.syntrol.SyntrolService;
import com.seltatro.utils.Util;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public final class GameItem {
	private static final String TAG = GameItem.class.getSimpleName();
	
	/**
	 * Each constant maps its code to the lowercase label that toString returns; toJson writes that
	 * label and parseStatus reads it back. The code itself is not kept.
	 */
	public enum GameStatus {
		INSTALLED(0),
		INSTALLING(1),
		UNINSTALLING(2),
		CANCEL_INSTALLING(3),
		UPDATE(4),
		DEBUG(5),
		NONE(99);
		
		private final String label;
		GameStatus(int code) {
			switch (code) {
				case 0: label = "installed"; break;
				case 1: label = "installing"; break;
				case 2: label = "uninstalling"; break;
				case 3: label = "cancel_installing"; break;
				case 4: label = "update"; break;
				case 5: label = "debug"; break;
				default: label = "none";
			}
		}
		
		@Override
		public String toString() {
			return label;
		}
	}
	
	public interface DetailCallback {
		void onDetailLoaded(JSONObject json);
		void onDetailFailed();
	}
	
	/**
	 * Maps each scheme to a data subdirectory under rootDir; a scheme that is not listed falls
	 * back to /OTHERS.
	 */
	private static final HashMap<String, String> schemeDirs = new HashMap<String, String>() {
		{
			put("rtv-apk", "/APK");
			put("rtv-ppsspp", "/PPSSPP");
			put("rtv-cocos390", "/COCOS390");
			put("rtv-ra", "/FC_ARCADE");
			put("rtv-libretro", "/LIBRETRO");
			put("rtv-unity534f1", "/UNITY534F1");
			put("rtv-rhtml5", "/HTML5");
			put("rtv-ons", "/ONS");
		}
	};
	
	/**
	 * Maps each scheme to the load service that launch starts. rtv-ra and rtv-libretro share one
	 * service but keep separate data directories.
	 */
	private static final HashMap<String, Class<?>> schemeServices  = new HashMap<String, Class<?>>(){
		{
			put("rtv-apk", RApkLoadService.class);
			put("rtv-ppsspp", RPpssppLoadService.class);
			put("rtv-cocos390", CocosLoadService.class);
			put("rtv-ra", RLibRetroLoadService.class);
			put("rtv-libretro", RLibRetroLoadService.class);
			put("rtv-unity534f1", UnityLoadService.class);
			put("rtv-rhtml5", RHtml5LoadService.class);
			put("rtv-ons", RONSLoadService.class);
		}		
	};
	
	/**
	 * The constructor sets both once; rootDir is joined to a schemeDirs value by plain string
	 * concatenation.
	 */
	final String uuid;
	final String rootDir;
	private GameStatus status;
    private String title, type;
    private int rate;
    private JSONObject json, pendingJson, detail;
    private File dataDir;
    private DetailCallback callback;
    /**
     * cachedSize keeps the last positive size from computeSize; 0 or -1 means it is not known yet.
     */
    private long createTime, cachedSize = 0;
   
    /**
     * createTime stays Long.MAX_VALUE only when json is null; with json it becomes the stored
     * createtime, or 0 when that is absent. dataDir stays null when there is no detail object or
     * when resolveDataDir rejects the uuid.
     */
    protected GameItem(String uuid, String rootDir, JSONObject json) {
    	this.uuid = uuid;
    	this.createTime = Long.MAX_VALUE;
    	this.json = json;
    	this.rootDir = rootDir;
    	this.status = NONE;
    	if(json != null) {
    		title = json.optString("title");
            rate = json.optInt("rate");
            type = json.optString("type");
            detail = json.optJSONObject("detail");
            status = parseStatus(json.optString("status"));
            if(status.equals(UNINSTALLING)) {
            	status = NONE;//a stored uninstalling status is reset
            }
            
            createTime = json.optLong("createtime");
            
            if (detail != null) {
    			String scheme = detail.optString("scheme");
    			String dir = schemeDirs.get(scheme);
    			if (dir == null) dir = "/OTHERS";
    			try {
    				dataDir = resolveDataDir(rootDir, dir, uuid);
    			} catch(IOException e) {
    				Log.e(TAG, "invalid data dir for game " + uuid, e);
    			}
    			// The chmod calls run only when mkdirs itself created the directory, so a
    			// directory that already exists keeps its permissions.
    			if (dataDir != null && !dataDir.exists()) {
    				if (dataDir.mkdirs()) {
    					try {
        					// Lets other apps read and enter each level that was created, from the
        					// root down to the game directory; only the owner writes. Failures are
        					// only printed.
        					String cmd = "chmod 755 " + rootDir;
        					Runtime run = Runtime.getRuntime();
        					run.exec(cmd);
        					run.exec("chmod 755 " + rootDir + dir);
        					run.exec("chmod 755 " + dataDir.getAbsolutePath());
    					} catch(IOException e) {
    						e.printStackTrace();
    					}
    				}
				}
			}
    	}
    }
    
    protected GameItem(String uuid, String rootDir) {
    	this(uuid, rootDir, null);
    }
    
    public String getUuid() {
    	return uuid;
    }
    
    public GameStatus getStatus() {
		return status;
	}
    
    public void setStatus(GameStatus status) {
		this.status = status;
	}
    
    public JSONObject getJson() {
    	return json;
    }
    
    public long getCreateTime() {
		return createTime;
	}
    
    public File getDataDir() {
    	return dataDir;
    }
    
    /**
     * which is a bit set in which 0x10 adds detail. GameLibrary's 17 (0x11) also carries its 0x1
     * bit for categories. Size is computed only for INSTALLED items.
     */
    public JSONObject toJson(int which) {
    	JSONObject json = new JSONObject();
    	try {
    		json.put("uuid", uuid);
	        json.put("title", title);
	        json.put("rate", rate);
	        json.put("type", type);
	        if((which & 0x10) != 0) {
	        	// With org.json, putting a null detail removes the key rather than writing a null
	        	// value.
	        	json.put("detail", detail);
	        }
	        json.put("createtime", this.createTime);
	        json.put("status", this.status.toString());
	        if(this.status.equals(INSTALLED)) {
	        	json.put("size", computeSize());
	        }
		} catch (JSONException e) {
			Log.e(TAG, "game package error", e);
		}
        
        return json;
    }
    
    /**
     * Sets json back to the value fetchDetail captured before its download. If no fetch ran since
     * the last call, pendingJson is null and json becomes null.
     */
    public void applyPending() {
    	this.json = pendingJson;
    	pendingJson = null;
    }
    
    protected void install() {
    	Context context = SyntrolService.getInstance();
    	if (null != context) {
    		// Set before startService so the later syncToAll reports INSTALLING. It falls back to
    		// NONE if building or sending the intent throws, for example when dataDir or detail is
    		// null.
    		status = INSTALLING;
	    	try {
		    	Intent intent = new Intent(context, DownloadService.class);
		    	intent.setAction("com.seltatro.rtvservice.manager.ACTION_INSTALL");
		    	intent.putExtra("title", title);
		    	intent.putExtra("path", dataDir.getParent());
		    	intent.putExtra("extra", detail.optString("extra"));
		    	String scheme =  detail.optString("scheme");
		    	if(scheme==null){
		    		throw new NullPointerException("params sheme is null!");
		    	}
		    	// Uri.fromParts gives scheme:uuid, e.g. rtv-ons:abc for uuid abc, so one Uri
		    	// carries both the game type and the id.
		    	intent.setData(Uri.fromParts(scheme,getUuid(),null));
		    	context.startService(intent);
	    	} catch(Exception e) {
	    		Log.e(TAG, "install failed", e);
	    		SyntrolService.getInstance().popGameInfo("安装失败",uuid,true);
	    		status = NONE;
	    	}
	    	// Runs after both success and failure, so listeners see whatever status this call
	    	// ended with.
	    	SyntrolService.getInstance().syncToAll();
    	} 
    }
    
    public void markInstalled() {
    	status = INSTALLED;
    	// The install time is taken here and overrides any stored createtime. With a null json the
    	// put throws, and only a log line records it.
    	createTime = System.currentTimeMillis();
    	try {
			json.put("createtime", createTime);
		} catch(Exception e) {
			Log.e(TAG, "安装时间生成错误");
		}
    }
    
    public void update() {
    	// Details are refreshed first so the update intent uses the latest title, detail and
    	// dataDir. Both callbacks run on the fetch thread, not on the main thread.
    	fetchDetail(new DetailCallback() {
			@Override
			public void onDetailLoaded(JSONObject json) {
				Context context = SyntrolService.getInstance();
		    	if (null != context) {
		    		status = UPDATE;
		    	try {
			    	Intent intent = new Intent(context, DownloadService.class);
			    	intent.setAction("com.seltatro.rtvservice.manager.ACTION_UPDATE");
			    	intent.putExtra("title", title);
			    	intent.putExtra("path", dataDir.getParent());
			    	intent.putExtra("extra", detail.optString("extra"));
			    	String scheme =  detail.optString("scheme");
			    	if(scheme==null){
			    		throw new NullPointerException("params sheme is null!");
			    	}
			    	intent.setData(Uri.fromParts(scheme,getUuid(),null));
			    	context.startService(intent);
		    	} catch(Exception e) {
		    		Log.e(TAG, "update failed", e);
		    		SyntrolService.getInstance().popGameInfo("更新失败",uuid,true);
		    		// A failed update request returns the item to INSTALLED.
		    		status = INSTALLED;
		    	}
		    	SyntrolService.getInstance().syncToAll();
			} 
			}

			@Override
			public void onDetailFailed() {
				// Only a message is shown here; the status stays as it was before update was
				// called.
				SyntrolService.getInstance().popGameInfo("更新游戏", "失败:游戏信息获取失败", getUuid(), true);
			}
    		
    	});
    }
    
    protected void cancelInstall() {
    	Context context = SyntrolService.getInstance();
    	if (null != context) {
    		// If building or sending the intent fails, the status is set back to INSTALLING.
    		status = CANCEL_INSTALLING;
	    	try {
		    	Intent intent = new Intent(context, DownloadService.class);
		    	intent.setAction("com.seltatro.rtvservice.manager.ACTION_CANCEL_INSTALL");
		    	intent.putExtra("title", title);
		    	intent.putExtra("path", dataDir.getParent());
		    	intent.putExtra("extra", detail.optString("extra"));
		    	String scheme =  detail.optString("scheme");
		    	if(scheme==null){
		    		throw new NullPointerException("params sheme is null!");
		    	}
		    	intent.setData(Uri.fromParts(scheme,getUuid(),null));
		    	context.startService(intent);
	    	} catch(Exception e) {
	    		Log.e(TAG, "cancel install failed", e);
	    		SyntrolService.getInstance().popGameInfo("取消安装失败",uuid,true);
	    		status = INSTALLING;
	    	}
	    	
	    	SyntrolService.getInstance().syncToAll();
    	} 
    }
    
    protected void uninstall() {
    	Context context = SyntrolService.getInstance();
    	if (null != context) {
    		// If building or sending the intent fails, the status is set back to INSTALLED.
    		setStatus(UNINSTALLING);
	    	try {
		    	Intent intent = new Intent(context, DownloadService.class);
		    	intent.setAction("com.seltatro.rtvservice.manager.ACTION_UNINSTALL");
		    	intent.putExtra("title", title);
		    	intent.putExtra("path", dataDir.getParent());
		    	intent.putExtra("extra", detail.optString("extra"));
		    	String scheme =  detail.optString("scheme");
		    	if(scheme==null){
		    		throw new NullPointerException("params sheme is null!");
		    	}
		    	intent.setData(Uri.fromParts(scheme,getUuid(),null));
		    	context.startService(intent);
	    	} catch(Exception e) {
	    		Log.e(TAG, "uninstall failed", e);
	    		SyntrolService.getInstance().popGameInfo("卸载失败",uuid,true);
	    		status = INSTALLED;
	    	}
	    	SyntrolService.getInstance().syncToAll();
    	} 
    }
    
    protected void fetchDetail(DetailCallback cb) {
    	// The thread reads this field only when it finishes, so a second call before the first one
    	// finishes makes both threads report to the newer callback.
    	callback = cb;
    	new Thread(new Runnable() {

			@Override
			public void run() {
				try {
	    			String url = SyntrolConstant.BASE_API + "item/" + uuid;
	    			
	    			Log.i(TAG, "start download info " + url);
			        URL wurl = new URL(url);
			        HttpURLConnection http = (HttpURLConnection)wurl.openConnection();
			        http.setConnectTimeout(5000);
			        http.setReadTimeout(5000);
			        http.setRequestMethod("GET");
			        http.setUseCaches(false);
			        http.setRequestProperty("Referer", url);
			        http.setRequestProperty( "Connection", "Keep-Alive" );
			        http.connect();
			        Log.d(TAG, "return code:" + http.getResponseCode());
			        // Any other response code just disconnects, and neither callback is called.
			        if(http.getResponseCode() == 200) {
			        	StringBuilder buf = new StringBuilder();
				        InputStreamReader isr = new InputStreamReader(http.getInputStream());
				        BufferedReader reader = new BufferedReader(isr);
				        String line;
				        while((line = reader.readLine())!=null) {
				        	buf.append(line);
				        	buf.append('\n');
				        }
				        isr.close();
				        http.disconnect();
				        // The current json is kept for applyPending before any field changes; json
				        // itself is replaced only when it was null.
				        pendingJson = json;
				    	JSONObject pkg = new JSONObject(buf.toString());
	        	    	if(json == null) json = pkg;
	        	    	title = pkg.optString("title");
			            rate = pkg.optInt("rate");
			            type = pkg.optString("type");
			            detail = pkg.optJSONObject("detail");
			            
			            // A response without a detail object throws here and ends in
			            // onDetailFailed.
			            String scheme = detail.optString("scheme");
		    			String dir = schemeDirs.get(scheme);
		    			if (dir == null) dir = "/OTHERS";
		    			dataDir = resolveDataDir(rootDir, dir, uuid);
		    			if (!dataDir.exists()) {
		    				if (dataDir.mkdirs()) {
		    					try {
		        					String cmd = "chmod 755 " + rootDir;
		        					Runtime run = Runtime.getRuntime();
		        					run.exec(cmd);
		        					run.exec("chmod 755 " + rootDir + dir);
		        					run.exec("chmod 755 " + dataDir.getAbsolutePath());
		    					} catch(IOException e) {
		    						e.printStackTrace();
		    					}
		    				}
						}
			            
			            if(callback != null) callback.onDetailLoaded(pkg);
			        } else {
			        	http.disconnect();
			        }
	    		} catch(Exception e) {
	    			// This is also reached when onDetailLoaded itself throws, so a callback can
	    			// see a load followed by a failure.
	    			if(callback != null) callback.onDetailFailed();
	    			Log.e(TAG, "cannot download detail", e);
	    		}
			}
    		
    	}).start();
    }
    
    protected boolean launch() {
    	String scheme = null;
    	String extra = null;
    	Context context = SyntrolService.getInstance();
    	boolean startSucceed = true;
    	try {
    		SyntrolService.getInstance().popGameInfo("启动游戏",String.format("《%s》正在启动中", title), getUuid(),false);
    		scheme = detail.optString("scheme");
    		extra = detail.optString("extra");
	    	Intent intent = new Intent(context, schemeServices.get(scheme));
	    	intent.setData(Uri.fromParts(scheme,getUuid(),null));
	    	intent.putExtra("extra", extra);
	    	// With rootDir /r and scheme rtv-ons, dataDir is /r/ONS/<uuid>, so modulePath is
	    	// /r/ONS/ and path is /r/ONS/<uuid>/.
	    	intent.putExtra("modulePath", getDataDir().getParent()+File.separator);
	    	intent.putExtra("path",getDataDir() + File.separator);
	    	context.startService(intent);
    	} catch(Exception e) {
    		// When a failed start finds no usable install data, the item is marked UNINSTALLING
    		// and ACTION_UPDATE_SUCCESS is broadcast with its id. If the data is present, only the
    		// error message is shown.
    		boolean isReady = isReady(scheme,extra);
    		if(!isReady) {
    			setStatus(UNINSTALLING);
    			Intent intent = new Intent("com.seltatro.rtvservice.manager.ACTION_UPDATE_SUCCESS");
    			intent.putExtra("gameId", this.getUuid());
    			context.sendBroadcast(intent);
    		}
    		SyntrolService.getInstance().popGameInfo("启动游戏",String.format("《%s》启动失败", title),getUuid(),false);
	    	Log.e(TAG, "------start game failed---------",e);
	    	startSucceed = false;
    	}
    	return startSucceed;
    }
  //check game status uninstalled ?  
    private boolean isReady(String scheme,String extra) {
    	// For rtv-apk and rtv-test, ready means the package named under the package key of extra
    	// is installed. For other schemes it means the data directory has at least one entry. A
    	// null or missing dataDir, or an empty scheme, is never ready.
    	boolean isReady = true;
		//file not exist
		if(getDataDir() == null||!getDataDir().exists()||TextUtils.isEmpty(scheme)){
			return false;
		}
		switch(scheme) {
			case "rtv-apk":
				isReady = isPackageInstalled(Util.parseGetStrings(extra).get("package"));
				break;
			case "rtv-test":
				isReady = isPackageInstalled(Util.parseGetStrings(extra).get("package"));
				break;
			default:
				File[] files = getDataDir().listFiles();
				if (files == null || files.length == 0) {
    				isReady = false;
    			}
		}
		return isReady;
    }
    
    /**
     * Rejects any uuid whose canonical path is not strictly inside base. With base /r/PPSSPP, uuid
     * ../APK resolves to /r/APK and an empty uuid to /r/PPSSPP itself, and both throw; uuid abc
     * gives /r/PPSSPP/abc.
     */
    private static File resolveDataDir(String rootDir, String dir, String uuid) throws IOException {
    	File base = new File(rootDir + dir);
    	File target = new File(base, uuid);
    	String basePath = base.getCanonicalPath();
    	if (!target.getCanonicalPath().startsWith(basePath + File.separator)) {
    		throw new IOException("invalid game id: " + uuid);
    	}
    	return target;
    }
    
    private boolean isPackageInstalled(String packagename) {
    	boolean isInstalled = false;
    	// A null or empty name counts as not installed, without asking PackageManager.
    	if(!TextUtils.isEmpty(packagename)){
	        PackageInfo packageInfo;
	        PackageManager packageManager = SyntrolService.getInstance().getPackageManager();
	        try {
	            // Only the existence of the package matters here.
	            packageInfo = packageManager.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
	        } catch (PackageManager.NameNotFoundException e) {
	            packageInfo = null;
	        }
	        if(packageInfo != null){
	        	isInstalled = true;
	    	}
    	}
        return isInstalled ;
    }
    
    private long computeSize() {
    	try {
    		// Only a positive result is reused, so a -1 failure or a 0-byte size is computed again
    		// on every call.
    		if(cachedSize > 0) return cachedSize;
	    	String scheme = detail.optString("scheme");
	    	if(scheme == null) {
	    		cachedSize = -1;
	    	} else {
				switch(scheme) {
					case "rtv-apk":
						String pkgname = Util.parseGetStrings(detail.optString("extra")).get("package");
						if(pkgname == null) {
							cachedSize = -1;
				    	} else {
				    		try {
						    	ApplicationInfo appInfo = SyntrolService.getInstance()
						    			.getPackageManager().getApplicationInfo(pkgname, 0);
						    	// For APK games the size is that of the installed package file at
						    	// sourceDir, not of dataDir.
						    	cachedSize = Util.getFileSizes(new File(appInfo.sourceDir));
				    		} catch(PackageManager.NameNotFoundException e) {
				    			cachedSize = -1;
				    			Log.e(TAG,"apk gamepackage uninstalled", e);
				    		}
						}
						break;
					default:
						cachedSize = Util.getFileSizes(dataDir);		
				}
	    	}
    	} catch(Exception e) {
    		Log.e(TAG, "get gamepackage size failed", e);
    		cachedSize = -1;
    	}
    	return cachedSize;
    }
    
    /**
     * Reverses the GameStatus labels for five of them. Any other text, including update, none and
     * the empty string that optString gives for a missing key, yields NONE. A null argument
     * throws, as any switch on a null String does.
     */
    public GameStatus parseStatus(String status) {
    	GameStatus ret = NONE;
    	switch(status) {
    		case "installed": 
    			ret = INSTALLED;
    			break;
			case "installing": 
    			ret = INSTALLING;
    			break;
			case "uninstalling": 
    			ret = UNINSTALLING;
    			break;
			case "cancel_installing": 
    			ret = CANCEL_INSTALLING;
    			break;
			case "debug":
				ret = DEBUG;
				break;
    	}
    	return ret;
    }

}
