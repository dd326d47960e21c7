/*
 * Scans storage volumes in the background for directory paths that match a regular expression, and
 * reports each hit to a SearchListener. For each volume, searchPath first rechecks paths saved by
 * earlier scans that lie under that volume. It then walks the volume's tree breadth-first from its
 * root, stopping at maxResults matches, on cancellation, after about ten seconds, or at an
 * unusable directory. Matches from the walk are appended to cachePaths, which doInBackground
 * writes to preferences only when a volume's search is cancelled.
 */
package com.seltatro.rtvservice.disk;

import android.os.AsyncTask;
import android.util.Log;

import com.seltatro.logger.Logger;
import com.seltatro.rtvservice.syntrol.SyntrolService;
import com.seltatro.utils.Prefs;
import com.seltatro.utils.externalstorage.ExternalStorageHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CacheScanTask extends AsyncTask<StorageVolume, Void, Integer>{
	private static final String TAG =  CacheScanTask.class.getSimpleName();
	
    private SearchListener listener;
    
    private boolean cancelled;
    /**
     * Caps the matches for each volume separately, since result restarts at 0 in every searchPath
     * call; the one-argument constructor sets it to 1.
     */
    private int maxResults;
    
    int resultCount;
    /**
     * Being a field, this carries over from one volume to the next, while the timeTotal it feeds
     * restarts for each volume.
     */
    long lastTick = 0;
    String pattern;
    List<String> cachePaths;
    //search cache directory
    private int searchPath(StorageVolume volume, Pattern pattern) {
    	try {
    		// The paths DiskManager.onFound saved on earlier scans.
    		String[] saved = ExternalStorageHelper.getGamePathList(SyntrolService.getInstance());
    		// Copied into an ArrayList because Arrays.asList is fixed-size and the walk later adds
    		// to this list.
    		cachePaths = saved != null ? new ArrayList<String>(Arrays.asList(saved)) : null;
    	}catch(Exception e) {
    		Logger.e("read cache main path failed!", e);
    	}
    	
    	int result = 0;
    	
    	if (cachePaths != null) {
			for (String fullPath: cachePaths) {
				// Checked before each saved path, so with maxResults 1 a single saved match ends
				// the volume's search without walking the tree.
				if (result >= maxResults) {
                    Log.i(TAG, "search result reach max!");
                    return SEARCH_FINISHED;
                }

		        // If thread task is interrupted
                if(Thread.currentThread().isInterrupted() || cancelled) {
                	Log.i(TAG, "thread is interrupted");
                	return SEARCH_FORCE_CANCEL;
                }
                
                // A path saved for another volume is not this volume's.
                if (!fullPath.startsWith(volume.getInfo().getPath() + File.separator)) {
                    continue;
                }

                File dir = new File(fullPath);
                if (!dir.exists() || dir.isHidden() || !dir.isDirectory()
                        || !dir.canRead() || !dir.canWrite()) {
                    continue;
                }

                Matcher matcher = pattern.matcher(fullPath);
                if (matcher.find()) {
                    result++;
                    if (null != listener) {
                        listener.onFound(volume, fullPath);
                    }
                }
			}
	    }else{
	    	result = 0;
	    	cachePaths = new ArrayList<String>();
	    }
    	
    	LinkedList<File> foundRLDirs = new LinkedList<File>();
        // push adds at the head and removeLast takes from the tail, so directories are visited
        // first-in first-out, in breadth-first order.
        foundRLDirs.push(new File(volume.getInfo().getPath()));
        
        long timeTotal = 0;//in milliseconds 

        while (!foundRLDirs.isEmpty()) {
            if (result >= maxResults) {
                Log.i(TAG, "search result reach max!");
                return SEARCH_FINISHED;
            }

            // If thread task is interrupted
            if(Thread.currentThread().isInterrupted() || cancelled) {
            	Log.i(TAG, "thread is interrupted");
            	return SEARCH_FORCE_CANCEL;
            }
            
            long tick = System.currentTimeMillis();
            long timeSleep = 500;
            // timeTotal grows by 500 only when at least 500 ms have passed since the last counted
            // tick. Since lastTick starts at 0, the first iteration already counts 500, and the
            // twentieth counted tick reaches the 10000 limit.
            if (tick - lastTick >= timeSleep) {
            	lastTick = tick;
            	timeTotal += timeSleep;
            }
            
            if (timeTotal >= 10000){
            	Log.i(TAG, "searching out of time limited");
            	return SEARCH_OUT_OF_TIME;
            }
            
            File dir = foundRLDirs.removeLast();
            if (!dir.exists() || dir.isHidden() || !dir.isDirectory()
                    || !dir.canRead() || !dir.canWrite()) {
            	// Children pass the same checks before they are queued, so this mostly fires when
            	// the volume root itself is unusable; it ends that volume's search.
            	return SEARCH_ERROR;
            }

            String fullPath = dir.getAbsolutePath();
            Matcher matcher = pattern.matcher(fullPath);
            // A matching directory is recorded and not descended into, so matches nested below it
            // are not reported.
            if (matcher.find()) {
                result++;
                cachePaths.add(fullPath);
                if (null != listener) {
                    listener.onFound(volume, fullPath);
                }
            } else {
                File[] files = dir.listFiles();
                if (files == null) continue;

                for (File f : files) {
                    if (!f.isHidden() && f.isDirectory()
                            && f.canRead() && f.canWrite()) {
                        foundRLDirs.push(f);
                    }
                }
            }
        }
    	return SEARCH_FINISHED;
    }

	private static final int SEARCH_ERROR = -1;
	private static final int SEARCH_FORCE_CANCEL = -2;
	private static final int SEARCH_OUT_OF_TIME = -4;
	private static final int SEARCH_FINISHED = 0;
	
    public CacheScanTask(String pattern) {
        this(pattern, 1);
    }

    /*
     * Sets Pattern and maxResults.
     */
    public CacheScanTask(String pattern, int maxResults) {
        this.pattern = pattern;
        this.cancelled = false;
        this.maxResults = maxResults;
    }

    @Override
    protected void onPreExecute() {
    	Log.i(TAG, "================start search================");
        if (null != listener && !cancelled) {
            listener.onStart();
        }
    }

    @Override
    protected Integer doInBackground(StorageVolume... volumes) {
    	Log.i(TAG, "================searching================");
        resultCount = 0;
        for (StorageVolume volume : volumes) {
            // the cached paths are saved only when a search gets cancelled
            if (searchPath(volume, Pattern.compile(pattern)) == SEARCH_FORCE_CANCEL) {
                try {
                	Prefs.getInstance(SyntrolService.getInstance())
                		 .writeList("cache_main_path", cachePaths);
                } catch(Exception e) {
                	Logger.e("write cache main path failed!", e);
                }
                return resultCount;
            }
        }

        return resultCount;
    }

    @Override
    protected void onPostExecute(Integer result) {
    	Log.i(TAG, "================finish search================");
        if (null != listener && !cancelled) {
            listener.onFinish(result);
        }
    }

    public void setListener(SearchListener listener) {
        this.listener = listener;
    }

    public interface SearchListener {
        public void onStart();
        public void onFinish(int result);
        public void onFound(StorageVolume volume, String result);
    }
}
