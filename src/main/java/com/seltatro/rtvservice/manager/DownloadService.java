/*
 * Android service that turns incoming intents into component-library downloads or per-game
 * install, cancel, uninstall and update tasks, reporting through a notice notification and a
 * download notification looked up by name. Library loads become one MultipleDownloadTask queued on
 * a DownloadHandler thread, which hands it to DownloadManager; its listener updates the
 * notifications and broadcasts the hashCode on success or cancel. Other intents carry
 * "scheme:uuid" data, and getTask reuses the task cached for that uuid in the tasks map or builds
 * one by scheme. onCreate must run first because it fetches and registers both notifications and
 * starts the handler thread. onDestroy unregisters the notifications, clears the map and exits the
 * thread.
 */
package com.seltatro.rtvservice.manager;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import com.seltatro.rtvservice.SyntrolConstant;
import com.seltatro.android.app.BaseService;
import com.seltatro.android.service.BaseHandler;
import com.seltatro.android.service.LibraryHolder;
import com.seltatro.rtvservice.BroadcastSender;
import com.seltatro.games.cocos390.CocosInstallTask;
import com.seltatro.games.rapk.RApkInstallTask;
import com.seltatro.games.rhtml.RHtml5InstallTask;
import com.seltatro.games.rlibretro.RLibRetroInstallTask;
import com.seltatro.games.ronscripter.RONSInstallTask;
import com.seltatro.games.rppsspp.PpssppInstallTask;
import com.seltatro.games.runity534f1.UnityInstallTask;
import com.seltatro.rtvservice.update.UpdateTask;
import com.seltatro.utils.downloadmanager.BaseDownloadTask;
import com.seltatro.utils.downloadmanager.DownloadFactory;
import com.seltatro.utils.downloadmanager.DownloadManager;
import com.seltatro.utils.downloadmanager.MultipleDownloadTask;
import com.seltatro.utils.notification.DownloadNotification;
import com.seltatro.utils.notification.NoticeNotification;
import com.seltatro.utils.notification.NotificationManager;
import com.seltatro.utils.task.AbstractManagerTask;
import com.seltatro.utils.task.ManagerTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DownloadService extends BaseService {

	public static final String ACTION_INSTALL = "com.seltatro.rtvservice.manager.ACTION_INSTALL";

	public static final String ACTION_CANCEL_INSTALL = "com.seltatro.rtvservice.manager.ACTION_CANCEL_INSTALL";

	public static final String ACTION_UNINSTALL = "com.seltatro.rtvservice.manager.ACTION_UNINSTALL";

	public static final String ACTION_UPDATE = "com.seltatro.rtvservice.manager.ACTION_UPDATE";

	private static final String TAG = DownloadService.class.getSimpleName();

	private NoticeNotification noticeNotification;

	private DownloadNotification downloadNotification;

	/**
	 * Keyed by uuid, the scheme-specific part of the intent data. Entries are dropped on cancel
	 * and on unrecognised actions, and the map is cleared in onDestroy.
	 */
	final Map<String, ManagerTask> tasks = new HashMap<>();

	/**
	 * Started in onCreate and exited in onDestroy. add() queues download tasks that process()
	 * later starts on this handler.
	 */
	final DownloadHandler mThread = new DownloadHandler();

	@Override
	public void onCreate() {
		super.onCreate();
		// These same instances are later handed to each task, so a task and the service share one
		// registered notification until a rebind replaces it.
		noticeNotification = (NoticeNotification) NotificationManager
				.getNotification("notice_notification");
		noticeNotification.register(getApplicationContext());
		downloadNotification = (DownloadNotification) NotificationManager
				.getNotification("download_notification");
		downloadNotification.register(getApplicationContext());
		// The handler is started and resumed before any onStartCommand call can add a library
		// download to it.
		mThread.start();
		mThread.resume();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Stays null for both library actions; only the generic branch assigns it.
		ManagerTask task = null;
		if (intent != null) {
			String scheme = null;
			String uuid = null;
			String action = intent.getAction();
			
			// For a library load the "hashCode" extra serves as the uuid, both for the splash
			// image URL and for the broadcast payload.
			if ("com.seltatro.rtvservice.ACTION_LOAD_LIBRARY".equals(action)) {
				uuid = intent.getStringExtra("hashCode");
				final String splashUrl = SyntrolConstant.BASE_API + uuid + "/splash.jpg";
				final String hashCode = intent.getStringExtra("hashCode");
				// One URL and one parent directory are taken from each holder, in the same order
				// in both lists. A missing "list" extra makes this loop throw
				// NullPointerException.
				ArrayList<LibraryHolder> list = intent.getParcelableArrayListExtra("list");
				List<String> urlList = new ArrayList<>();
				List<String> pathList = new ArrayList<>();
				for (LibraryHolder itemHolder: list) {
					urlList.add(itemHolder.getLibraryUrl());
					pathList.add(itemHolder.getParent());
				}
				final MultipleDownloadTask downloadTask = DownloadFactory.create(urlList, pathList, Arrays.asList(uuid), uuid);
				downloadTask.setOnDownloadListener(new BaseDownloadTask.OnDownloadListener() {
					@Override
					public void onDownloadStart() {
						// The tag returned here is stored on the task so that later progress and
						// finish calls address the same notification.
						String tag = downloadNotification.startDownload("开始更新相关组件", splashUrl);
						downloadTask.setTag(tag);
					}

					@Override
					public void onDownloadUpdate(BaseDownloadTask task) {
						// The bar shows the progress of the item passed in, and the text shows
						// finished items as overall progress times count over 100. For example,
						// progress 50 with 4 libraries gives (int)(50*4/100) = 2, shown as "2/4".
						downloadNotification.updateDownloadProgress((String)downloadTask.getTag(),
								(int)task.getProgress(),
								"正在更新相关组件 "
										+ String.format("%d/%d",
												(int)(downloadTask.getProgress()*downloadTask.getCount()/100),
												downloadTask.getCount()),
								splashUrl);
					}

					@Override
					public void onDownloadCompletion(String filename) {
						downloadNotification.finishDownload((String)downloadTask.getTag());
						noticeNotification.popNotice("组件更新完毕", null, splashUrl);
						// Success broadcasts ACTION_LIBRARY_ADD with the hashCode, while cancel
						// broadcasts ACTION_LIBRARY_UNADD.
						BroadcastSender.sendBroadcast(DownloadService.this, "com.seltatro.rtvservice.ACTION_LIBRARY_ADD", hashCode);
					}

					@Override
					public void onDownloadCancel(String filename) {
						downloadNotification.finishDownload((String)downloadTask.getTag());
						noticeNotification.popNotice("组件更新失败", null, splashUrl);
						BroadcastSender.sendBroadcast(DownloadService.this, "com.seltatro.rtvservice.ACTION_LIBRARY_UNADD", hashCode);
					}
				});

				if (downloadTask != null) {
					mThread.add(downloadTask);
				}
			} else if ("com.seltatro.rtvservice.ACTION_LOAD_LIBRARY_INVALID".equals(action)) {
				uuid = intent.getStringExtra("uuid");
				final String splashUrl = SyntrolConstant.BASE_API + uuid + "/splash.jpg";
				noticeNotification.popNotice("启动失败", "正在准备必要组件", splashUrl);
			} else {
				String title = intent.getStringExtra("title");
				String path = intent.getStringExtra("path");
				String extra = intent.getStringExtra("extra");
				Uri data = intent.getData();
				// The data URI must look like "scheme:uuid", for example "rtv-apk:abc" gives
				// scheme "rtv-apk" and uuid "abc". If either part is missing or empty, the service
				// throws instead of acting.
				if (data != null) {
					scheme = data.getScheme();
					uuid = data.getEncodedSchemeSpecificPart();
				}
				if (TextUtils.isEmpty(scheme) || TextUtils.isEmpty(uuid)) {
					throw new NullPointerException(
							"scheme or uuid can not be null");
				}
				task = getTask(uuid, scheme);
				// The extra is only overwritten when non-empty, so a reused task keeps its earlier
				// extra. Title and path are set on every call, even to null.
				if (!TextUtils.isEmpty(extra)) {
					task.setExtra(extra);
				}
				task.setTitle(title);
				task.setPath(path);
				{
					task.setNoticeNotification(noticeNotification);
					task.setDownloadNotification(downloadNotification);
					// A final copy of the task is needed for the anonymous callback. Each rebind
					// fetches and registers a fresh notification and stores it in both the service
					// field and this task, so later tasks get the new instance too.
					final ManagerTask finalTask = task;
					task.setOnNeedRebinded(new AbstractManagerTask.OnNeedRebinded() {
						@Override
						public void onRebindNoticeNotification() {
							noticeNotification = (NoticeNotification) NotificationManager
									.getNotification("notice_notification");
							noticeNotification.register(getApplicationContext());
							finalTask.setNoticeNotification(noticeNotification);
						}

						@Override
						public void onRebindDownloadNotification() {
							downloadNotification = (DownloadNotification) NotificationManager
									.getNotification("download_notification");
							downloadNotification.register(getApplicationContext());
							finalTask.setDownloadNotification(downloadNotification);
						}
					});
				}
				// A task that is already executing is not started again; the user only sees a
				// notice.
				if (ACTION_INSTALL.equals(action)) {
					if (!task.isExecute()) {
						task.install(uuid);
					} else {
						noticeNotification.popNotice("安装游戏", "游戏正在安装",
								"http://static.example/v1/" + uuid
										+ "/splash.jpg");
					}
				} else if (ACTION_CANCEL_INSTALL.equals(action)) {
					// Cancel is refused only for a locked task that is not executing. Otherwise
					// the task is cancelled and its map entry removed, so the next intent for this
					// uuid builds a new task.
					if (task.isLocked() && !task.isExecute()) {
						task.sendBroadcast("com.seltatro.rtvservice.manager.ACTION_UPDATE_FAILED");
						noticeNotification.popNotice("取消安装",
								"取消安装失败，当前任务无法取消",
								"http://static.example/v1/" + uuid
										+ "/splash.jpg");
					} else {
						task.cancelInstall();
						tasks.remove(uuid);
					}
				} else if (ACTION_UNINSTALL.equals(action)) {
					if (!task.isExecute()) {
						task.uninstall(uuid);
					} else {
						noticeNotification.popNotice("卸载游戏", "游戏正在卸载",
								"http://static.example/v1/" + uuid
										+ "/splash.jpg");
					}
				} else if (ACTION_UPDATE.equals(action)) {
					// Tasks created for the "rtv-service" scheme are UpdateTask; they show a
					// confirmation dialog instead of installing directly.
					if (task instanceof UpdateTask) {
						((UpdateTask) task).showUpdateDialog();
					} else if (!task.isExecute()) {
						task.install(uuid);
					} else {
						noticeNotification.popNotice("更新游戏", "游戏正在更新",
								"http://static.example/v1/" + uuid
										+ "/splash.jpg");
					}
				} else {
					// Any other action only drops the task from the map.
					tasks.remove(task.getUuid());
				}
			}
		}
		// The system is not asked to recreate the service after it is killed; the null-intent
		// check above still covers a null intent.
		return Service.START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		throw new UnsupportedOperationException("Not yet implemented");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (noticeNotification != null) {
			noticeNotification.unregister(this);
			noticeNotification = null;
		}
		if (downloadNotification != null) {
			downloadNotification.unregister(this);
			downloadNotification = null;
		}
		tasks.clear();
		mThread.exit();
	}

	// Returns the cached task for the uuid, or creates one matching the uri scheme.
	private ManagerTask getTask(String uuid, String scheme) {
		ManagerTask task = tasks.get(uuid);
		// A cached task that reports completion is discarded, so a finished install for a uuid is
		// never reused.
		if (task != null && task.isComplete()) {
			tasks.remove(task);
			task = null;
		}
		if (task == null) {
			// "rtv-ra" and "rtv-libretro" both map to RLibRetroInstallTask. Any unknown scheme
			// falls back to an APK install task, which is built with the service itself as context
			// rather than the application context.
			if (scheme.equals("rtv-apk")) {
				task = new RApkInstallTask(getApplicationContext());
			} else if (scheme.equals("rtv-ra")) {
				task = new RLibRetroInstallTask(getApplicationContext());
			} else if (scheme.equals("rtv-libretro")) {
				task = new RLibRetroInstallTask(getApplicationContext());
			} else if (scheme.equals("rtv-service")) {
				task = new UpdateTask(getApplicationContext());
			} else if (scheme.equals("rtv-cocos390")) {
				task = new CocosInstallTask(getApplicationContext());
			} else if (scheme.equals("rtv-ppsspp")) {
				task = new PpssppInstallTask(getApplicationContext());
			} else if (scheme.equals("rtv-unity534f1")) {
				task = new UnityInstallTask(getApplicationContext());
			} else if (scheme.equals("rtv-rhtml5")) {
				task= new RHtml5InstallTask(getApplicationContext());
			} else if (scheme.equals("rtv-ons")) {
				task = new RONSInstallTask(getApplicationContext());
			} else {
				task = new RApkInstallTask(this);
			}
			tasks.put(uuid, task);
		}
		return task;
	}

	// Handler thread that starts queued library downloads one by one.
	static final class DownloadHandler extends BaseHandler {

		@Override
		public void process(Object message) {
			// Every queued message is cast to BaseDownloadTask, so only download tasks may be
			// added to this handler.
			startTask((BaseDownloadTask) message);
		}

		public void startTask(BaseDownloadTask downloadTask) {
			Log.d(TAG, "start download library");
			DownloadManager.getInstance().start(downloadTask);
		}
	}
}
