package com.welrador.playback;

import android.app.DownloadManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.welrador.apdlm.network.LinkResolver;

//Utility class to manage file downloading and various settings
public final class MediaUtils {
	public static boolean isNetworkAvailable(Context context){
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return connectivityManager.getActiveNetworkInfo() != null && connectivityManager.getActiveNetworkInfo().isConnectedOrConnecting();
	}
	
	//Converts a seek bar percentage into a playback position in milliseconds
	public static int positionFromPercent(int percent, int total){
		double multiplier = (double)percent / 100;
		int seekPoint = (int) ( multiplier * (total / 1000) );
		seekPoint = seekPoint * 1000;
		return seekPoint;
	}
	//Converts the current position of the MediaPlayer to a percentage. Used to update the seek bar.
	public static int percentFromPosition(long pos, long total){
		return (int) ((double)(pos / 1000)
				/ (total / 1000) * 100);
	}
	/**
	 * These keep the arguments of the latest downloadSong call; each DownloadTask is handed its own
	 * through execute, so a later call does not change an earlier download.
	 */
	static String downloadDir = "";
	static Context appContext = null;
	static String fileName = "";
	static String songUrl = "";
	static boolean pendingDownload;
	//AsyncTask to handle a file download
	static final class DownloadTask extends AsyncTask{

		
		//Starts the file download in a background thread
		
		protected final Object doInBackground(final Object[] params) {
			enqueueDownload((Context) params[0], (String) params[1], (String) params[2], (String) params[3]);																		
			return null;
		}
		
		/**
		 * Queues only on API 11 and up; older versions do nothing. The storage root is stripped
		 * because setDestinationInExternalPublicDir takes a path relative to it. Downloads use
		 * Wi-Fi or mobile data, never roaming.
		 */
		private static Void enqueueDownload(final Context appContext, String downloadDir, String fileName, String songUrl){
			String song = LinkResolver.resolve(songUrl);
			pendingDownload = false;
			try{
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
			        if(downloadDir.startsWith(Environment.getExternalStorageDirectory().toString()))
			        downloadDir = downloadDir.replace(Environment.getExternalStorageDirectory().toString(), "");
			        DownloadManager dm = (DownloadManager) appContext.getSystemService(Context.DOWNLOAD_SERVICE);
			        DownloadManager.Request request = new DownloadManager.Request(
			                Uri.parse(song));
			        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE)
			                .setAllowedOverRoaming(false).setTitle(fileName)
			                .setDescription(fileName)
			                .setDestinationInExternalPublicDir(downloadDir + "/",
			                        fileName + ".mp3");
			        dm.enqueue(request);
			        // A toast needs a thread with a message loop: it is shown from the main thread.
			        final String folder = downloadDir;
			        new Handler(Looper.getMainLooper()).post(new Runnable() {
			        	public void run() {
			        		Toast.makeText(appContext, "Downloading Song to SDcard" + folder,
			        				Toast.LENGTH_SHORT).show();
			        	}
			        });
			    }
				}catch(Exception e){
					e.printStackTrace();
					Log.e("Utils.downloadMusic",e.toString());		
				}									
		return null;
	}
}	
	// Helper method to read the active preferences file and return the "Don't show
	// the file browser" setting value.
	public static boolean isDontShowFileBrowser(Context context){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean("prefIsDontShowFileBrowser", false);
	}
	
	public static void setDontShowFileBrowser(Context context, boolean isDontShowFileBrowser){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("prefIsDontShowFileBrowser", isDontShowFileBrowser);
		// commit writes synchronously, so the value is stored when this returns.
		editor.commit();
	}
	//Use to download a song in the background to the user's download directory
	public static void downloadSong(Context context, String fileTitle, String url, String path, boolean isPending){
		MainActivity.prepareDownload();
		appContext = context;
		downloadDir = path;
		fileName = fileTitle;
		songUrl = url;
		pendingDownload = isPending;
		new DownloadTask().execute(context, path, fileTitle, url);
	}
	
	//Converts the provided duration into an easily readable MIN:SEC form.
	 public static String formatTime(int duration){
	        // 215,400 ms gives 3 min and 35 s, so "3:35". 5,000 ms gives "0:05". Minutes are not
	        // capped: 3,900,000 ms gives "65:00".
	        int min = (duration / 60) / 1000;
	        String sec = "" + (duration - (min * 60 * 1000)) / 1000;
	        String secFormatted = sec.length() == 1 ? "0" + sec : sec;
	        return min + ":" + secFormatted;
	    }
	 
	 public static String getDownloadFolder(Context context) {
		// Removes every "/mnt/sdcard/" occurrence; getDownloadFolderRaw returns the stored value
		// unchanged.
		return PreferenceManager.getDefaultSharedPreferences(context).getString("prefPathDownloadFolder", context.getResources().getString(R.string.ddl_download_folder)).replaceAll("/mnt/sdcard/", "");
	}
	 
	 public static void setDownloadFolder(Context context, String name) {
			PreferenceManager.getDefaultSharedPreferences(context).edit().putString("prefPathDownloadFolder", name).commit();
		}
	 
	 public static String getDownloadFolderRaw(Context context) {
			return PreferenceManager.getDefaultSharedPreferences(context).getString("prefPathDownloadFolder", context.getResources().getString(R.string.ddl_download_folder));
		}
}
