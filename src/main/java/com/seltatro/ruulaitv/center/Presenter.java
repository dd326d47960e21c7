/*
 * Process-wide store for device details, video and live lists, disk status and asset screenshot
 * names, reached through getInstance. The tags TAG_UPDATE_VIDEO and TAG_UPDATE_LIVE both fetch one
 * config JSON over Volley; each response refills the matching list and then notifies the response
 * listeners registered under that tag. onReset and onUpdate take JSON handed in by callers,
 * refresh the device fields or disk map, and then notify every update listener. Response listeners
 * are held as tagged wrappers, which removal matches back to the caller's object.
 */
package com.seltatro.ruulaitv.center;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Presenter {

    /**
     * One endpoint serves both lists; the tag only decides whether the "videos" or the "lives"
     * array is read.
     */
    private static final String URL_CONFIG = "http://roms.example/tvcenter/tvcenter_config.json";
    /**
     * The same strings are also set as Volley request tags, so cancelRequest cancels by them.
     */
    public static final String TAG_UPDATE_VIDEO = "TAG_UPDATE_VIDEO";
    public static final String TAG_UPDATE_LIVE = "TAG_UPDATE_LIVE";

    /**
     * Asset folder listed by loadScreenShotFromAssets.
     */
    public static final String PATH_SCREENTSHOT_IN_ASSETS = "screenshot";

    private static final String TAG = Presenter.class.getSimpleName();

    // 设备信息
    private String deviceName;
    private String ipAddress;
    private String netId;
    private boolean isDebug;

    // 视频信息
    private List<VideoInfo> videoList;
    /**
     * Filled from the "lives" array; LiveActivity indexes it by its "currentPage" extra.
     */
    private List<VideoInfo> liveList;

    // 磁盘信息
    private Map<String, DiskInfo> diskInfos;

    // 资源文件列表
    private List<String> screenshotList;

    // 数据监听
    private List<OnUpdateListener> updateListeners;

    // 响应网络请求监听
    private List<SimpleResponseListener> responseListeners;

    // 网络请求
    private RequestQueue mRequestQueue;

    /**
     * Every collection is a synchronized wrapper, so single add, clear or get calls from network
     * callbacks and UI code do not interleave.
     */
    public Presenter() {
        videoList = Collections.synchronizedList(new ArrayList<VideoInfo>());
        liveList = Collections.synchronizedList(new ArrayList<VideoInfo>());
        diskInfos = Collections.synchronizedMap(new LinkedHashMap<String, DiskInfo>());
        screenshotList = Collections.synchronizedList(new ArrayList<String>());
        updateListeners = Collections.synchronizedList(new ArrayList<OnUpdateListener>());
        responseListeners = Collections.synchronizedList(new ArrayList<SimpleResponseListener>());
    }

    /**
     * Holder idiom: INSTANCE is built when getInstance first touches this class, and class
     * initialization makes that happen once.
     */
    static final class PresenterHolder {
        static Presenter INSTANCE = new Presenter();
    }

    public static Presenter getInstance() {
        return PresenterHolder.INSTANCE;
    }

    /**
     * 获取是否debug
     * @return true 代表可以调试，false不可调试
     */
    public boolean isDebug() {
        return isDebug;
    }

    /**
     * 获取设备名
     */
    public String getDeviceName() {
        return deviceName;
    }

    /**
     * 获取ip地址
     */
    public String getIpAddress() {
        return ipAddress;
    }

    /**
     * 获取net id
     */
    public String getNetId() {
        return netId;
    }

    /**
     * 获取视频列表
     */
    public List<VideoInfo> getVideoList() {
        // Returns the live field, not a copy, so callers see later clears and refills in place.
        return videoList;
    }

    /**
     * 获取实时节目列表
     */
    public List<VideoInfo> getLiveList() {
        return liveList;
    }

    /**
     * 获取disk信息列表
     */
    public Map<String, DiskInfo> getDiskInfos() {
        return diskInfos;
    }

    /**
     * 添加更新监听
     */
    public void addOnUpdateListener(OnUpdateListener listener) {
        updateListeners.add(listener);
    }

    /**
     * 移除更新监听
     */
    public void removeOnUpdateListener(OnUpdateListener listener) {
        updateListeners.remove(listener);
    }

    /**
     * 添加响应监听
     */
    public void addOnResponseListener(String tag, OnResponeListener listener) {
        // A SimpleResponseListener passed in is retagged and stored as is; any other listener is
        // wrapped, so removal can later find it by identity.
        if (listener instanceof SimpleResponseListener) {
            SimpleResponseListener simpleResponseListener = (SimpleResponseListener) listener;
            simpleResponseListener.setTag(tag);
            responseListeners.add(simpleResponseListener);
        } else {
            // Adding one listener twice stores two wrappers, and each response then calls it
            // twice.
            responseListeners.add(new SimpleResponseListener(tag, listener));
        }
    }

    /**
     * 移除响应监听
     */
    public void removeOnResponseListener(OnResponeListener listener) {
        // Removes only the first wrapper whose equals matches, that is, one whose wrapped listener
        // is the very object passed in.
        Iterator<SimpleResponseListener> iterator = responseListeners.iterator();
        while (iterator.hasNext()) {
            if (iterator.next().equals(listener)) {
                iterator.remove();
                break;
            }
        }
    }

    /**
     * 发起网络请求
     */
    public void request(Context context, String tag) {
        // The queue is created on the first request, from that call's context, and is reused by
        // every later call.
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(context);
        }
        // A tag other than the two update tags builds no request, so nothing is queued and no
        // listener hears anything.
        Request request = getRequest(tag);
        if (request != null) {
            // Tagged with the caller's tag, which cancelRequest cancels by.
            request.setTag(tag);
            mRequestQueue.add(request);
        }
    }

    /**
     * Both branches share one shape: clear the list, parse one JSON array into it, then notify
     * listeners with the same tag. They differ only in the target list and the array name, and any
     * other tag returns null.
     */
    private Request getRequest(final String tag) {

        Request request = null;
        if (TAG_UPDATE_VIDEO.equals(tag)) {
            request = new StringRequest(Request.Method.GET, URL_CONFIG,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            // Cleared before parsing, so invalid JSON leaves the list empty rather
                            // than stale, and listeners still get onResponse.
                            videoList.clear();
                            try {
                                JSONObject jsonObject = new JSONObject(response);
                                JSONArray videosJA = jsonObject.optJSONArray("videos");
                                if (videosJA != null) {
                                    for (int i = 0; i < videosJA.length(); i++) {
                                        // Entries that are not objects are skipped, and missing
                                        // fields become empty strings;
                                        // {"videos":[{"title":"A","url":"u"},5]} yields one
                                        // VideoInfo with title "A", empty splash and url "u".
                                        JSONObject videoInfo = videosJA.optJSONObject(i);
                                        if (videoInfo != null) {
                                            videoList.add(new VideoInfo(videoInfo.optString("title"),
                                                    videoInfo.optString("splash"), videoInfo.optString("url")));
                                        }
                                    }
                                }
                            } catch (JSONException e) {
                                Log.e(TAG, "invalid json info", e);
                            }

                            // Only listeners registered under this request's tag are told; the tag
                            // is captured from getRequest's final parameter.
                            for (SimpleResponseListener listener : responseListeners) {
                                if (listener.getTag().equals(tag)) {
                                    listener.onResponse();
                                }
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // On a network or HTTP failure the list stays as it was and only the matching
                    // listeners get onError.
                    for (SimpleResponseListener listener : responseListeners) {
                        if (listener.getTag().equals(tag)) {
                            listener.onError();
                        }
                    }
                }
            });
        } else if (TAG_UPDATE_LIVE.equals(tag)) {
            request = new StringRequest(Request.Method.GET, URL_CONFIG,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            // Same flow as the video branch, reading the "lives" array into
                            // liveList.
                            liveList.clear();
                            try {
                                JSONObject jsonObject = new JSONObject(response);
                                JSONArray videosJA = jsonObject.optJSONArray("lives");
                                if (videosJA != null) {
                                    for (int i = 0; i < videosJA.length(); i++) {
                                        JSONObject videoInfo = videosJA.optJSONObject(i);
                                        if (videoInfo != null) {
                                            liveList.add(new VideoInfo(videoInfo.optString("title"),
                                                    videoInfo.optString("splash"), videoInfo.optString("url")));
                                        }
                                    }
                                }
                            } catch (JSONException e) {
                                Log.e(TAG, "invalid json info", e);
                            }

                            for (SimpleResponseListener listener : responseListeners) {
                                if (listener.getTag().equals(tag)) {
                                    listener.onResponse();
                                }
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    for (SimpleResponseListener listener : responseListeners) {
                        if (listener.getTag().equals(tag)) {
                            listener.onError();
                        }
                    }
                }
            });
        }

        return request;
    }

    /**
     * 取消网络请求
     */
    public void cancelRequest(String tag) {
        if (mRequestQueue != null) {
            // Cancels every queued or running request with this tag; before the first request
            // there is no queue and nothing to cancel.
            mRequestQueue.cancelAll(tag);
        }
    }

    /**
     * Fields read with optString fall back to empty strings, while "host"/"cport" and "debug" are
     * read strictly, so a missing one only logs and keeps its earlier value.
     * {"host":"box","cport":8080} gives ipAddress "box:8080". If the whole string is not valid
     * JSON, the method returns without notifying listeners.
     */
    public void onReset(String resetInfo) {
        try {
            JSONObject jsonObject = new JSONObject(resetInfo);
            deviceName = jsonObject.optString("devicename");
            try {
                // If "cport" is missing or not an int, ipAddress is left unchanged even when
                // "host" is present.
                ipAddress = String.format("%s:%d", jsonObject.getString("host"), jsonObject.getInt("cport"));
            } catch (JSONException e) {
                Log.w(TAG, "host is not ready");
            }
            netId = jsonObject.optString("netid");
            try {
                isDebug = jsonObject.getBoolean("debug");
            } catch (JSONException e) {
                Log.w(TAG, "debug filed is missing");
            }
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
            return ;
        }

        for (OnUpdateListener listener : updateListeners) {
            listener.onReset();
        }
    }

    /**
     * Rebuilds the disk map from the "disks" array, and notifies update listeners even after a
     * parse failure.
     */
    public void onUpdate(String statusInfo) {
        // 更新磁盘信息
        diskInfos.clear();
        try {
            JSONObject jsonObject = new JSONObject(statusInfo);
            JSONArray diskInfoArray = jsonObject.optJSONArray("disks");
            if (diskInfoArray != null) {
                for (int i = 0; i < diskInfoArray.length(); i++) {
                    DiskInfo diskInfo = new DiskInfo();
                    // Strict read: an entry that is not an object throws, ending the loop with
                    // only the earlier entries kept.
                    JSONObject diskInfoObject = diskInfoArray.getJSONObject(i);
                    // Keyed by "id"; a repeated id overwrites the earlier entry in its original
                    // position, and a missing id becomes the "" key.
                    String id = diskInfoObject.optString("id");
                    diskInfo.setTitle(diskInfoObject.optString("title"));
                    // "remain" and "total" fall back to 0 when absent or not numeric.
                    diskInfo.setAvaliableSize(diskInfoObject.optLong("remain"));
                    diskInfo.setTotalSize(diskInfoObject.optLong("total"));
                    diskInfos.put(id, diskInfo);
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, "uodate disk info failed", e);
        }

        for (OnUpdateListener listener : updateListeners) {
            listener.onUpdate();
        }
    }

    /**
     * 从assets 文件中获取截图列表
     */
    public void loadScreenShotFromAssets(Context context) {
        // Cleared first, so repeated calls do not pile up names; if listing fails, the list stays
        // empty.
        screenshotList.clear();
        AssetManager manager = context.getAssets();
        try {
            // AssetManager.list gives names relative to the folder, not full asset paths.
            String[] screenshots = manager.list(PATH_SCREENTSHOT_IN_ASSETS);
            if (screenshots != null) {
                for (String screenshot : screenshots) {
                    screenshotList.add(screenshot);
                }
            }
        } catch (IOException e) {
            Log.e(TAG, "open screenshot assets failed", e);
        }
    }

    /**
     * 获取截图列表
     */
    public List<String> getScreenshotList() {
        return screenshotList;
    }

    /**
     * For each finished request with the listener's tag, exactly one of these runs; a cancelled
     * request delivers neither.
     */
    public interface OnResponeListener {

        void onResponse();

        void onError();
    }

    /**
     * Binds a caller's listener to a tag. equals compares the wrapped listener with its argument
     * by reference, and removeOnResponseListener depends on that to find the wrapper from the
     * caller's own listener.
     */
    final class SimpleResponseListener implements OnResponeListener {

        private String mTag;
        private OnResponeListener listener;

        public SimpleResponseListener(String tag, OnResponeListener listener) {
            mTag = tag;
            this.listener = listener;
        }

        public String getTag() {
            return mTag;
        }

        /**
         * Called when a wrapper itself is passed to addOnResponseListener, replacing any earlier
         * tag.
         */
        public void setTag(String tag) {
            mTag = tag;
        }

        @Override
        public void onResponse() {
            listener.onResponse();
        }

        @Override
        public void onError() {
            listener.onError();
        }

        @Override
        public boolean equals(Object obj) {
            return this.listener == obj;
        }
    }
}
