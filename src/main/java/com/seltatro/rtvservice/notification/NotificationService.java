/*
 * Shows an overlay window in the bottom end corner that holds at most two rows, a timed notice and
 * the current download, plus a red badge that appears when more than one download is pending.
 * Other processes call the bound INotificationSender stub with a strategy name and a JSON string.
 * The stub builds an ImageWidget or a TextWidget and posts it to NotificationHandler, so all view
 * work runs on the handler's thread and not on the binder thread. Each message code leads to one
 * private method, which edits the adapter rows and downloadList. onCreate must set downloadList
 * before createView, because createView ends with updateTag.
 */
package com.seltatro.rtvservice.notification;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.seltatro.android.app.BaseService;
import com.seltatro.rtvservice.SyntrolResource;
import com.seltatro.rtvservice.notification.widget.NotificationItemAdapter;
import com.seltatro.rtvservice.notification.widget.item.ImageWidget;
import com.seltatro.rtvservice.notification.widget.item.TextWidget;
import com.seltatro.rtvservice.notification.widget.item.WidgetItem;
import com.seltatro.utils.Constant;
import com.seltatro.utils.notification.INotificationSender;
import com.seltatro.utils.notification.NotificationManager;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.LinkedList;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationService extends BaseService {
	private static final String logTag = NotificationService.class.getSimpleName();
	WindowManager wm;
	WindowManager.LayoutParams wmParams ;
	View view ;
	/**
	 * Badge that shows downloadList.size(). It stays null until createView runs.
	 */
	TextView tag;
	RecyclerView recyclerView;
	NotificationItemAdapter adapter;
	
	/**
	 * Message codes for NotificationHandler: parseOperation yields 1, 2 or 3, the notice strategy
	 * sends 0, and showNotice schedules 6.
	 */
	protected static final int MSG_POP_NOTICE 				= 0;
	protected static final int MSG_UPDATE_DOWNLOAD_PROGRESS = 2;
	protected static final int MSG_FINISH_DOWNLOAD 			= 3;
	protected static final int MSG_UPDATE_DOWNLOAD_COUNT 	= 4;
	protected static final int MSG_UNPOP_NOTICE 			= 6;
	protected static final int MSG_START_DOWNLOAD 			= 1;
	
	/**
	 * Casts msg.obj to the widget type that the sender of each code attached. It holds the service
	 * only through a WeakReference, so a queued or delayed message doesn't keep a destroyed
	 * service alive, and it drops the message once that reference is cleared.
	 */
	public static class NotificationHandler extends Handler {
		WeakReference<NotificationService> serviceRef;
		
		public NotificationHandler(NotificationService service) {
			serviceRef = new WeakReference<NotificationService>(service);
		}

		@Override
		public void handleMessage(Message msg) {
			NotificationService service = serviceRef.get();
			if (service == null)
				return;

			switch (msg.what) {
			case MSG_START_DOWNLOAD:
			{
				TextWidget download = (TextWidget)msg.obj;
				service.showDownload(download);
			}
				break;
				
			case MSG_UPDATE_DOWNLOAD_PROGRESS:
			{
				TextWidget download = (TextWidget)msg.obj;
				service.updateDownload(download);
			}
				break;
				
			case MSG_FINISH_DOWNLOAD:
			{
				WidgetItem download = (WidgetItem)msg.obj;
				service.removeItem(download);
			}
				break;
				
			case MSG_POP_NOTICE:
			{
				ImageWidget download = (ImageWidget)msg.obj;
				service.showNotice(download);
			}
				break;
				
			case MSG_UPDATE_DOWNLOAD_COUNT:
			{
				service.updateTag();
			}
				break;
				
			case MSG_UNPOP_NOTICE:
			{
				WidgetItem download = (WidgetItem)msg.obj;
				service.removeItem(download);
			}
				break;

			default:
				break;
			}
		}
	}
	
	NotificationHandler handler = new NotificationHandler(this);
	NotificationManager manager;
	/**
	 * Pending downloads, newest first. showDownload pushes onto the front, so getLast is the
	 * earliest one still listed.
	 */
	LinkedList<WidgetItem> downloadList;
	
	@Override
	public void onCreate() {
		super.onCreate();
		manager = new NotificationManager();
		downloadList = new LinkedList<WidgetItem>();
		if(view == null){
			createView();
		}		
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}
	
	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true asks the system to call onRebind, not onBind, when clients bind again.
		return true;
	}
	
    /**
     * Runs once per view, because callers check view == null first. It inflates the overlay,
     * styles the badge, sets up the list and adds the window.
     */
    private void createView() {  
    	Log.d(tag(), "createView" );
		view = LayoutInflater.from(getApplicationContext()).inflate(SyntrolResource.getLayoutResIDByName(getApplicationContext(), "view_notification"), null);
		tag = (TextView) view.findViewById(SyntrolResource.getIdResIDByName(getApplicationContext(), "textView_notification_tag"));
		GradientDrawable drawable = new GradientDrawable();
		drawable.setColor(0xFFCC0000);
		drawable.setCornerRadius(Constant.getRatio() * 8);
		tag.setBackground(drawable);
		recyclerView = (RecyclerView) view.findViewById(SyntrolResource.getIdResIDByName(getApplicationContext(), "recyclerView_notification"));
		adapter = new NotificationItemAdapter(this);
		recyclerView.setAdapter(adapter);
		// Change animations are off, so the frequent notifyItemChanged calls from progress updates
		// rebind in place instead of cross-fading.
		RecyclerView.ItemAnimator itemAnimator = recyclerView.getItemAnimator();
		if(itemAnimator instanceof SimpleItemAnimator){
			((SimpleItemAnimator) itemAnimator).setSupportsChangeAnimations(false);
		}
		// Reverse layout puts adapter position 0 at the bottom, next to the window's bottom
		// gravity.
		recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, true));
		wm = (WindowManager)getApplicationContext().getSystemService("window");
		wmParams = new WindowManager.LayoutParams(); 
		wmParams.type = WindowManager.LayoutParams.TYPE_TOAST;
		wmParams.format = PixelFormat.RGBA_8888;
		// Keys and touches pass through to the windows underneath.
		wmParams.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
		wmParams.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
	
		wmParams.gravity = Gravity.END | Gravity.BOTTOM;
		wmParams.width = (int) (600 * Constant.getRatio()); 
		// MATCH_PARENT makes the window fill the screen height. The width is 600 scaled by
		// the ratio.
		wmParams.height = WindowManager.LayoutParams.MATCH_PARENT;
		wm.addView(view, wmParams);
		updateTag();
    }

	/**
	 * Removes any shown row of the notice's kind first, so only one such row remains.
	 */
	private void showNotice(ImageWidget download) {
		if(view == null){
			createView();
		}
		if(adapter != null){
			adapter.remove(download.getKind());
			adapter.add(download);
			// hide the notice again after four seconds
			Message msg = handler.obtainMessage(MSG_UNPOP_NOTICE, download);
			handler.sendMessageDelayed(msg, 4*1000);
		}
	}

	/**
	 * The adapter row is matched by tag. If that download was hidden behind a newer one, the row
	 * is absent and the remove does nothing. For a TextWidget, the first listed item with the same
	 * tag also leaves the list. Example: start A, then start B gives [B, A] with B shown;
	 * finishing B leaves [A], and A fills the download row.
	 */
	private void removeItem(WidgetItem download) {
		adapter.remove(download.getTag());
		if(download instanceof TextWidget){
			for(Iterator<WidgetItem> iterator = downloadList.iterator(); iterator.hasNext();){
				WidgetItem item = iterator.next();
				if(item.getTag().equals(download.getTag())){
					iterator.remove();
					break;
				}
			}
			updateTag();
			if(adapter != null && !downloadList.isEmpty()){
				// It takes the place of the download row still shown, as in showDownload.
				adapter.remove(downloadList.getLast().getKind());
				adapter.add(downloadList.getLast());
			}
		}
	}
	
	/**
	 * A newer start takes the row and hides the older download until the newer one finishes.
	 */
	private void showDownload(TextWidget download) {
		if(view == null){
			createView();
		}
		if(adapter != null){
			adapter.remove(download.getKind());
			adapter.add(download);
		}
		downloadList.push(download);
		updateTag();
	}
	
	private void updateDownload(TextWidget download) {
		// A pending download hidden behind a newer one keeps its progress for when it shows again.
		for(WidgetItem item : downloadList){
			if(item.getTag().equals(download.getTag())){
				item.mergeFrom(download);
			}
		}
		// If no row has this tag, nothing merges and row 0 is only rebound.
		if(adapter != null){
			adapter.update(download);
		}
	}

	/**
	 * Example: one listed download sets the text to 1 but keeps the badge hidden; three downloads
	 * show it with 3.
	 */
	private void updateTag() {
		tag.setText(String.valueOf(downloadList.size()));
		if(downloadList.size() <= 1){
			tag.setVisibility(View.GONE);
		}else{
			tag.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * These methods run on binder threads, so they only build widgets and post them.
	 */
	private INotificationSender.Stub binder = new INotificationSender.Stub() {
		@Override
		public boolean test(){
			return true;
		}
		@Override
		public void send(String strategy, String param) throws RemoteException {
			JSONObject json = null ;
			// Invalid JSON is logged and leaves json null, so the call then does nothing.
			try {
				json = new JSONObject(param);
			} catch (JSONException e) {
				Log.e(logTag , "not an avaliable json string!");
			}
			if(json != null){
				if(strategy.equals("notice_notification")){
					String id = json.optString("id");
					String title = json.optString("title");
					String subTitle = json.optString("sub_title");
					String iconUrl = json.optString("icon_url");
					int titleColor = Color.WHITE;
					// Colors must be decimal int strings. For example, "-1" parses to white's ARGB
					// value, while a missing key or "#FF0000" throws and keeps the white default.
					try {
						titleColor = Integer.parseInt(json.optString("title_color"));
					} catch (Exception e) {
						Log.e(logTag, "not avaliable color");
					}
					int subTitleColor = Color.WHITE;
					try {
						subTitleColor = Integer.parseInt(json.optString("sub_title_color"));
					} catch (Exception e) {
						Log.e(logTag, "not avaliable color");
					}
					String bgUrl = json.optString("bg_url");
					ImageWidget download = ImageWidget.create(id, title, subTitle, iconUrl, titleColor, subTitleColor);
					if(!TextUtils.isEmpty(bgUrl)){
						download.setBackgroundUrl(bgUrl);
					}
					Message msg = handler.obtainMessage(MSG_POP_NOTICE, download);
					handler.sendMessage(msg);
				}else if(strategy.equals("download_notification")){
					String opt = json.optString("opt");
					String id = json.optString("id");
					String title = json.optString("title");
					String iconUrl = json.optString("icon_url");
					String subTitle = json.optString("sub_title");
					// Any opt other than start or update, including a missing one, becomes a
					// finish and removes the row with that tag.
					Message msg = handler.obtainMessage(parseOperation(opt), TextWidget.create(id, title, subTitle, iconUrl));
					handler.sendMessage(msg);
				}
			}
			
		}
	};


	@Override
	public void onDestroy() {
		// Pending and later messages are dropped, or a binder call would add the window again.
		handler.removeCallbacksAndMessages(null);
		// Once the reference is cleared, any message that still arrives returns at the null check
		// in handleMessage.
		handler.serviceRef.clear();
		if(wm != null){
			if(view != null){
				wm.removeView(view);
				view = null;
			}
		}
		super.onDestroy();
	}

	/**
	 * Example: "update" gives MSG_UPDATE_DOWNLOAD_PROGRESS, and "pause" falls back to
	 * MSG_FINISH_DOWNLOAD.
	 */
	private int parseOperation(String opt) {
		int ret = MSG_FINISH_DOWNLOAD;
		if(opt.equals("start")){
			ret = MSG_START_DOWNLOAD;
		}else if(opt.equals("update")){
			ret = MSG_UPDATE_DOWNLOAD_PROGRESS;
		}else if(opt.equals("finish")){
			ret = MSG_FINISH_DOWNLOAD;
		}
		return ret;
	}
}
