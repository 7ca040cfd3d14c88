/*
 * Runs an Android service that keeps a map of remote audio URIs to local cached files and their
 * download status, and drives three helper services: FileDownloader fetches a file,
 * AudioCacheSaver writes the map to a named file, and AudioCacheLoader reads one back. Requests
 * arrive as intents through onStartCommand or as direct calls through the binder, and each starts
 * a helper service and records its progress in shared fields. Three nested receivers, registered
 * in onCreate, take the helpers' result broadcasts, update the map and flags, and rebroadcast the
 * results under this service's own action names. Switching cache files is ordered: queueAudio
 * saves the current file first and records the new one as pending, and the saver receiver starts
 * the pending load whatever the save outcome. onDestroy unregisters the receivers, saves once more
 * and drops the map, after which the delegating methods return defaults.
 */
package fr.pellalix.rap;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements AudioCache {
	/**
	 * True while a load started by startLoad has not reported back; loadingFileName holds its file
	 * name, and the loader receiver resets both on every outcome.
	 */
	boolean loading;
	String loadingFileName;
	/**
	 * Name of the file the current map came from; empty means none has been loaded yet, which
	 * makes queueAudio load directly instead of saving first.
	 */
	String cacheFileName = "";
	boolean saving;
	String savingFileName;
	/**
	 * File queued by queueAudio, to be loaded once the running save ends; empty when nothing
	 * waits.
	 */
	String pendingFileName = "";
	/**
	 * Starts as a map so calls made before any load still work; the loader receiver replaces it
	 * and onDestroy sets it to null, which is why every delegating method checks it.
	 */
	AudioCache cache = new AudioCacheMap();
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	CacheListener listener;
	private final Handler handler = new Handler();

	/**
	 * From Android 13 a runtime receiver can be marked not exported so that broadcasts from other
	 * apps do not reach it; older versions lack that overload and use the plain one.
	 */
	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
	}

	/**
	 * Each notify method builds an intent with no target in the default category and sends it as a
	 * broadcast; listeners select by action and read the extras named in the constants near the
	 * end of the class.
	 */
	final void notifyDeleted(String uri, String path) {
		Intent intent = new Intent();
		intent.setAction(AudioCacheService.BROADCAST_DELETED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(AudioCacheService.EXTRA_FROM_URI, uri);
		intent.putExtra(AudioCacheService.EXTRA_TO_PATH, path);
		sendBroadcast(intent);
	}

	final void notifyDownloaded(String uri, String path, boolean autoplay) {
		Intent intent = new Intent();
		intent.setAction(AudioCacheService.BROADCAST_DOWNLOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(AudioCacheService.EXTRA_FROM_URI, uri);
		intent.putExtra(AudioCacheService.EXTRA_TO_PATH, path);
		intent.putExtra(AudioCacheService.EXTRA_AUTOPLAY, autoplay);
		sendBroadcast(intent);
	}

	final void notifyDownloading(String uri, String path) {
		Intent intent = new Intent();
		intent.setAction(AudioCacheService.BROADCAST_DOWNLOADING);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(AudioCacheService.EXTRA_FROM_URI, uri);
		intent.putExtra(AudioCacheService.EXTRA_TO_PATH, path);
		sendBroadcast(intent);
	}

	/**
	 * Error for failures not tied to a file, so the file extra is empty.
	 */
	final void notifyError() {
		Intent intent = new Intent();
		intent.setAction(AudioCacheService.BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(AudioCacheService.EXTRA_FILE, "");
		sendBroadcast(intent);
	}

	final void notifyErrorMessage(String file, String message) {
		Intent intent = new Intent();
		intent.setAction(AudioCacheService.BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, message);
		intent.putExtra(AudioCacheService.EXTRA_FILE, file);
		sendBroadcast(intent);
	}

	final void notifyFileError(String file) {
		Intent intent = new Intent();
		intent.setAction(AudioCacheService.BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(AudioCacheService.EXTRA_FILE, file);
		sendBroadcast(intent);
	}

	/**
	 * The status travels as its enum name, so a receiver can turn it back with
	 * CacheStatus.valueOf.
	 */
	final void notifyStatus(String path, CacheStatus status) {
		Intent intent = new Intent();
		intent.setAction(AudioCacheService.BROADCAST_STATUS_CHANGE);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(AudioCacheService.EXTRA_STATUS, status.name());
		intent.putExtra(AudioCacheService.EXTRA_FILE, path);
		sendBroadcast(intent);
	}

	final void notifyCancelled(String fileName) {
		Intent intent = new Intent();
		intent.setAction(AudioCacheService.BROADCAST_CANCELLED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
		sendBroadcast(intent);
	}

	final void notifyLoaded(String fileName) {
		Intent intent = new Intent();
		intent.setAction(AudioCacheService.BROADCAST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
		sendBroadcast(intent);
	}

	final void notifySaved(String fileName) {
		Intent intent = new Intent();
		intent.setAction(AudioCacheService.BROADCAST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
		sendBroadcast(intent);
	}

	/**
	 * Starts the loader service unless the name is null or empty, the map is null, or that same
	 * file is already loading. Repeat requests are dropped until the loader receiver clears
	 * loadingFileName. For example, two calls with b.dat before LOADED arrives start only one
	 * load.
	 */
	final void startLoad(String fileName)
	{
		if (fileName != null && fileName.length() > 0 && this.cache != null) {
			if (!fileName.equals(this.loadingFileName)) {
				Intent loadIntent = new Intent(this, AudioCacheLoader.class);
				loadIntent.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
				this.loading = true;
				this.loadingFileName = fileName;
				this.startService(loadIntent);
				// Loading the pending file directly settles that request, so it is cleared here.
				if (fileName.equals(this.pendingFileName)) {
					this.pendingFileName = "";
				}
			}
		}
	}

	/**
	 * Hands the current map to the saver service, skipping null or empty names, a null map, and a
	 * name that is already being saved. The saver receiver later resets saving and savingFileName.
	 */
	private void saveCache(String fileName) {
		if (fileName != null && fileName.length() > 0 && this.cache != null) {
			if (!fileName.equals(this.savingFileName)) {
				final Intent saveIntent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
				// The cast fails if cache holds some other AudioCache than AudioCacheMap.
				saveIntent.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE, (AudioCacheMap) this.cache);
				saveIntent.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
				this.saving = true;
				this.savingFileName = fileName;
				this.startService(saveIntent);
			}
		}
	}

	/**
	 * The getters delegate to the map and fall back to empty values once onDestroy has set it to
	 * null.
	 */
	@Override
	public final CacheItem getItem(String path) {
		return (cache != null) ? cache.getItem(path) : CacheItem.empty();
	}

	@Override
	public final String getLocalPath(String path) {
		return (cache != null) ? cache.getLocalPath(path) : "";
	}

	@Override
	public final String getFileName(String path) {
		return (cache != null) ? cache.getFileName(path) : "";
	}

	@Override
	public final String getAudioCacheDir() {
		return (cache != null) ? cache.getAudioCacheDir() : "";
	}

	@Override
	public final String createPath(String path) {
		return (cache != null) ? cache.createPath(path) : "";
	}

	@Override
	public final boolean isCached(String path) {
		return (cache != null) ? cache.isCached(path) : false;
	}

	@Override
	public final boolean hasItem(String path) {
		return (cache != null) ? cache.hasItem(path) : false;
	}

	/**
	 * Returns false for a null map, a null or empty URI, or no network. True means the download
	 * was queued or the file was already present, not that it has finished. A URI marked cached
	 * whose file is gone is retried with overwrite set, so the recursion goes one level deep at
	 * most: the second call always takes the download branch.
	 */
	public final boolean startDownload(String fromUri, boolean overwrite, boolean autoplay) {
		boolean success = true;
		if (cache != null && fromUri != null) {
			if (fromUri.length() > 0) {
				if (overwrite || !cache.isCached(fromUri)) {
					if (NetworkUtils.isAvailable()) {
						// Marked QUEUED before the service starts; FileDownloaderReceiver moves it
						// to DOWNLOADING when the downloader reports.
						cache.setStatus(fromUri, CacheStatus.QUEUED);
						
						// Start the download service
						final Intent dlIntent = new Intent(this, FileDownloader.class);
						
						// Set URI
						dlIntent.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);

						// Construct local file cache path
						File dir = new File(cache.getAudioCacheDir());
						// The cache directory must exist before the downloader writes into it;
						// mkdirs leaves an existing directory as it is.
						dir.mkdirs();
						String toPath = cache.createPath(fromUri);
						// The path is recorded first so that getLocalPath just below, and later
						// lookups, resolve to it.
						cache.setFilePath(fromUri, toPath);

						// Set local path
						dlIntent.putExtra(AudioCacheService.EXTRA_TO_PATH, cache.getLocalPath(fromUri));
						
						// Accept only audio files
						dlIntent.putExtra(AudioCacheService.EXTRA_ACCEPT_HEADER, "audio/*");
						
						// Set autoplay
						dlIntent.putExtra(AudioCacheService.EXTRA_AUTOPLAY, autoplay);
						
						// Do not download over existing files
						dlIntent.putExtra(AudioCacheService.EXTRA_OVERWRITE, false);
						
						// Reject HTML responses
						final ArrayList<String> invalidMimeTypes = new ArrayList<String>();
						invalidMimeTypes.add("text/html");
						dlIntent.putStringArrayListExtra(AudioCacheService.EXTRA_UNACCEPTABLE_MIME_TYPES, invalidMimeTypes);
						
						startService(dlIntent);
					} else {
						success = false;
					}
				} else {
					// Indicate the file is ready
					final String toPath = cache.getLocalPath(fromUri);
					// A cached entry whose file still exists is only reported; nothing is
					// downloaded.
					if (new File(toPath).exists()) {
						cache.setStatus(fromUri, CacheStatus.READY);
	
						// Notify we already have it in the cache
						final Intent intent = new Intent();
						intent.setAction(AudioCacheService.BROADCAST_ALREADY_IN_CACHE);
						intent.addCategory(Intent.CATEGORY_DEFAULT);
						intent.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
						intent.putExtra(AudioCacheService.EXTRA_TO_PATH, toPath);
						intent.putExtra(AudioCacheService.EXTRA_AUTOPLAY, autoplay);
						sendBroadcast(intent);
					}
					else
					{
						success = startDownload(fromUri, true, autoplay);
					}
				}
			} else {
				success = false;
			}
		} else {
			success = false;
		}
		return success;
	}

	@Override
	public final CacheStatus getStatus(String fileURI) {
		return (cache != null) ? cache.getStatus(fileURI) : CacheStatus.NONE;
	}

	/**
	 * Only a download in progress gets a cancel request; the downloader's CANCELLED broadcast then
	 * marks the item CANCELLED through FileDownloaderReceiver. Any other state, QUEUED included,
	 * is ignored.
	 */
	public final void cancelDownload(String fromUri) {
		if (cache != null && fromUri != null) {
			if (fromUri.length() > 0) {
				final CacheStatus status = cache.getStatus(fromUri);
				if (status == CacheStatus.QUEUED) {
					// Queued items are left as they are
				} else if (status == CacheStatus.DOWNLOADING) {
					Intent cancelIntent = new Intent("fr.pellalix.rap.FileDownloader.action.CANCEL", null,
							getApplicationContext(), FileDownloader.class);
					cancelIntent.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
					this.startService(cancelIntent);
				}
			}
		}
	}

	/**
	 * Returns false when the map is null, the URI is null or empty, no network is available, or
	 * the URI is not cached. Otherwise it returns true, even when the stored path is empty. An
	 * existing file is removed on a background FileTask whose DeleteCallback receives the URI and
	 * the path.
	 */
	public final boolean deleteAudio(String fromUri) {
		boolean deleted = true;
		if (cache != null && fromUri != null && fromUri.length() > 0 && NetworkUtils.isAvailable()
				&& cache.isCached(fromUri)) {
			final String path = cache.getLocalPath(fromUri);
			if (path != null && path.length() > 0) {
				if (new File(path).exists()) {
					new FileTask(new DeleteCallback(this, fromUri, path)).execute(path);
				} else {
					// The file is already gone, so the entry is only marked not completed and
					// READY, with no task.
					cache.setCompleted(fromUri, false);
					cache.setStatus(fromUri, CacheStatus.READY);
				}
			}
		}
		else
		{
			deleted = false;
		}
		return deleted;
	}

	/**
	 * Example: with a.dat loaded, queueAudio("b.dat") sets pending to b.dat and saves a.dat. The
	 * SAVED broadcast for a.dat then calls startLoad("b.dat"), and LOADED makes b.dat the current
	 * file. If a.dat is already being saved, saveCache skips, and that running save's result still
	 * starts the pending load.
	 */
	public final void queueAudio(String fileName) {
		if (fileName != null && fileName.length() > 0) {
			if (this.cacheFileName == null || this.cacheFileName.length() == 0)
			{
				this.startLoad(fileName);
			}
			else
			{
				if (!fileName.equals(this.cacheFileName))
				{
					this.pendingFileName = fileName;

					// Save the current cache first; the pending file is loaded once saving ends
					saveCache(this.cacheFileName);
				}
				else
				{
					// Queueing the file already loaded cancels any earlier pending switch.
					this.pendingFileName = "";
				}
			}
		}
	}
	
	@Override
	public IBinder onBind(Intent intent)
	{
		// Every bind returns a new ServiceBinder built around this instance.
		return new ServiceBinder(this);
	}

	@Override
	public boolean onUnbind(Intent intent)
	{
		// Returning true makes the system call onRebind when clients bind again later.
		return true;
	}

	@Override
	public void onCreate()
	{
		// Create a fresh cache map if none is set or only the default one
		if (this.cache == null || this.cache == AudioCacheMap.EMPTY)
		{
			this.cache = new AudioCacheMap();
		}
		// The map reports to a CacheServiceListener that holds this service.
		this.cache.setListener(new CacheServiceListener(this));

		// Each receiver is created and registered only while its field is null; onDestroy clears
		// the field after unregistering.
		if (downloaderReceiver == null) {
			// Setup receivers
			final IntentFilter downloaderFilter = new IntentFilter("fr.pellalix.rap.FileDownloader.broadcast.DOWNLOADED");
			downloaderFilter.addAction("fr.pellalix.rap.FileDownloader.broadcast.DOWNLOADING");
			downloaderFilter.addAction("fr.pellalix.rap.FileDownloader.broadcast.CANCELLED");
			downloaderFilter.addAction("fr.pellalix.rap.FileDownloader.broadcast.ERROR");
			downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver(this);
			if (downloaderReceiver != null) {
				registerAppReceiver(downloaderReceiver, downloaderFilter);
			}
		}

		if (saverReceiver == null) {
			final IntentFilter saverFilter = new IntentFilter("fr.pellalix.rap.AudioCacheSaver.broadcast.SAVED");
			saverFilter.addAction("fr.pellalix.rap.AudioCacheSaver.broadcast.CANCELLED");
			saverFilter.addAction("fr.pellalix.rap.AudioCacheSaver.broadcast.ERROR");
			saverFilter.addCategory(Intent.CATEGORY_DEFAULT);

			saverReceiver = new AudioCacheSaverReceiver(this);
			if (saverReceiver != null) {
				registerAppReceiver(saverReceiver, saverFilter);
				// Save state starts cleared alongside the receiver, so no earlier name can block
				// the first save.
				this.saving = false;
				this.savingFileName = "";
			}
		}
		
		if (loaderReceiver == null) {
			final IntentFilter loaderFilter = new IntentFilter("fr.pellalix.rap.AudioCacheLoader.broadcast.LOADED");
			loaderFilter.addAction("fr.pellalix.rap.AudioCacheLoader.broadcast.CANCELLED");
			loaderFilter.addAction("fr.pellalix.rap.AudioCacheLoader.broadcast.ERROR");
			loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

			loaderReceiver = new AudioCacheLoaderReceiver(this);
			if (loaderReceiver != null) {
				registerAppReceiver(loaderReceiver, loaderFilter);
				this.loading = false;
				this.loadingFileName = "";
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Dispatches on the action: SAVE and LOAD fall back to DEFAULT_FILENAME when no name is
		// given, DOWNLOAD and DELETE read the URI extra, and START and SET_ITEM do nothing beyond
		// starting the service.
		String action = intent.getAction();
		if (action.equals(AudioCacheService.ACTION_START)) {

		} else if (action.equals(AudioCacheService.ACTION_SAVE_CACHE)) {
			String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
			if (fileName == null || fileName.length() == 0) {
				fileName = AudioCacheService.DEFAULT_FILENAME;
			}
			this.saveCache(fileName);
		} else if (action.equals(AudioCacheService.ACTION_LOAD_CACHE)) {
			String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
			if (fileName == null || fileName.length() == 0) {
				fileName = AudioCacheService.DEFAULT_FILENAME;
			}
			this.startLoad(fileName);
		} else if (action.equals(AudioCacheService.ACTION_SET_ITEM)) {
		} else if (action.equals(AudioCacheService.ACTION_DOWNLOAD)) {
			String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
			boolean overwrite = intent.getBooleanExtra(AudioCacheService.EXTRA_OVERWRITE, false);
			boolean autoplay = intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false);
			this.startDownload(fromUri, overwrite, autoplay);
		} else if (action.equals(AudioCacheService.ACTION_DELETE)) {
			String fileURI = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
			this.deleteAudio(fileURI);
		}
		
	    // If the process is killed, the system does not recreate the service until a new start
	    // request arrives.
	    return START_NOT_STICKY;
	}
	  
	@Override
	public void onDestroy()
	{
		if (downloaderReceiver != null) {
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if (saverReceiver != null) {
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
			this.saving = false;
			this.savingFileName = "";
		}

		if (loaderReceiver != null) {
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			this.loading = false;
			this.loadingFileName = "";
		}

		// Save cache
		this.saveCache(this.cacheFileName);
		
		// The save above copies the map into its intent, so it has to run before the map is
		// dropped here. It also runs after the saver receiver is gone, so no result broadcast
		// reaches this instance.
		if (this.cache != null) {
			this.cache.setListener(null);
		}

		this.cache = null;
	}

	@Override
	public final void setListener(CacheListener listener) {
		// Kept on the service only; it is not passed on to the map.
		this.listener = listener;
	}

	@Override
	public final void setProgress(String fileURI, int progress) {
		// The setters forward to the map and do nothing once onDestroy has cleared it.
		if (this.cache != null) {
			this.cache.setProgress(fileURI, progress);
		}
	}

	@Override
	public final void setProgress(String fileURI, int progress, CacheStatus status) {
		if (this.cache != null) {
			this.cache.setProgress(fileURI, progress, status);
		}
	}

	@Override
	public final void setStatus(String fileName, CacheStatus status) {
		if (this.cache != null) {
			this.cache.setStatus(fileName, status);
		}
	}

	@Override
	public final void setFilePath(String fileURI, String filePath) {
		if (this.cache != null) {
			this.cache.setFilePath(fileURI, filePath);
		}
	}

	@Override
	public final void setCompleted(String fileUri, boolean completed) {
		if (this.cache != null) {
			this.cache.setCompleted(fileUri, completed);
		}
	}

	/**
	 * Actions accepted by onStartCommand.
	 */
	public static final String ACTION_START = "fr.pellalix.rap.AudioCache.action.START";
	public static final String ACTION_DOWNLOAD = "fr.pellalix.rap.AudioCache.action.DOWNLOAD";
	public static final String ACTION_DELETE = "fr.pellalix.rap.AudioCache.action.DELETE";
	public static final String ACTION_SAVE_CACHE = "fr.pellalix.rap.AudioCache.action.SAVE_CACHE";
	public static final String ACTION_LOAD_CACHE = "fr.pellalix.rap.AudioCache.action.LOAD_CACHE";
	public static final String ACTION_SET_ITEM = "fr.pellalix.rap.AudioCache.action.SET_ITEM";

	/**
	 * Actions this service broadcasts from the notify methods and from startDownload.
	 */
	public static final String BROADCAST_DOWNLOADING = "fr.pellalix.rap.AudioCache.broadcast.DOWNLOADING";
	public static final String BROADCAST_DOWNLOADED = "fr.pellalix.rap.AudioCache.broadcast.DOWNLOADED";
	public static final String BROADCAST_STATUS_CHANGE = "fr.pellalix.rap.AudioCache.broadcast.STATUS_CHANGE";
	public static final String BROADCAST_ERROR = "fr.pellalix.rap.AudioCache.broadcast.ERROR";
	public static final String BROADCAST_ALREADY_IN_CACHE = "fr.pellalix.rap.AudioCache.broadcast.ALREADY_IN_CACHE";
	public static final String BROADCAST_SAVED = "fr.pellalix.rap.AudioCache.broadcast.SAVED";
	public static final String BROADCAST_LOADED = "fr.pellalix.rap.AudioCache.broadcast.LOADED";
	public static final String BROADCAST_CANCELLED = "fr.pellalix.rap.AudioCache.broadcast.CANCELLED";
	public static final String BROADCAST_DELETED = "fr.pellalix.rap.AudioCache.broadcast.DELETED";

	/**
	 * Extra keys shared with the helper services and with broadcast listeners.
	 */
	public static final String EXTRA_FROM_URI = "fr.pellalix.rap.extra.FROM_URI";
	public static final String EXTRA_TO_PATH = "fr.pellalix.rap.extra.TO_PATH";
	public static final String EXTRA_ERROR_MESSAGE = "fr.pellalix.rap.extra.ERROR_MESSAGE";
	public static final String EXTRA_ACCEPT_HEADER = "fr.pellalix.rap.extra.ACCEPT_HEADER";
	public static final String EXTRA_OVERWRITE = "fr.pellalix.rap.extra.OVERWRITE";
	public static final String EXTRA_AUTOPLAY = "fr.pellalix.rap.extra.AUTOPLAY";
	public static final String EXTRA_STATUS = "fr.pellalix.rap.extra.STATUS";
	public static final String EXTRA_FILE = "fr.pellalix.rap.extra.FILE";
	public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "fr.pellalix.rap.extra.UNACCEPTABLE_MIME_TYPES";
	public static final String EXTRA_FILENAME = "fr.pellalix.rap.extra.FILENAME";
	public static final String EXTRA_AUDIO_CACHE = "fr.pellalix.rap.extra.AUDIO_CACHE";

	/**
	 * Cache file used when a save or load request names none.
	 */
	public static final String DEFAULT_FILENAME = "fr.pellalix.rap_cache.dat";

	/**
	 * Turns the downloader's broadcasts into map updates and this service's own broadcasts. Only
	 * URIs already in the map are handled, so reports for unknown URIs are dropped.
	 */
	public static class FileDownloaderReceiver extends BroadcastReceiver {
		final AudioCacheService service;
		public FileDownloaderReceiver(AudioCacheService instance)
		{
			this.service = instance;
		}
	
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
		
			if ("fr.pellalix.rap.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
			
				final String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
			
				if (fromUri != null && fromUri.length() > 0 && service.cache.hasItem(fromUri)) {
					final String toPath = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
					service.cache.setStatus(fromUri, CacheStatus.DOWNLOADING);
					service.notifyDownloading(fromUri, toPath);
				}

			}
		
			// This begins a new if rather than an else-if, but an action equals at most one of
			// these strings, so at most one branch runs.
			if ("fr.pellalix.rap.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
			
				final String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
			
				if (fromUri != null && fromUri.length() > 0 && service.cache.hasItem(fromUri)) {
					final String toPath = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
					service.cache.setCompleted(fromUri, true);
					service.cache.setStatus(fromUri, CacheStatus.DOWNLOADED);

					boolean autoplay = intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false);
					service.notifyDownloaded(fromUri, toPath, autoplay);
				}

			} else if ("fr.pellalix.rap.FileDownloader.broadcast.CANCELLED".equals(action)) {

				final String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
			
				if (fromUri != null && fromUri.length() > 0 && service.cache.hasItem(fromUri))
					service.cache.setStatus(fromUri, CacheStatus.CANCELLED);
			
			} else if ("fr.pellalix.rap.FileDownloader.broadcast.ERROR".equals(action)) {
				final String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
			
				if (fromUri != null && fromUri.length() > 0 && service.cache.hasItem(fromUri))
				{
					// Sets ERROR and broadcasts an error; when the downloader sent no message, the
					// broadcast carries an empty file extra.
					service.cache.setStatus(fromUri, CacheStatus.ERROR);
					final String error = intent.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE);
					if (error != null && error.length() > 0)
						service.notifyFileError(error);
					else
						service.notifyError();
				}
			}
		}
	}

	/**
	 * Acts only on broadcasts whose file name matches the save in progress, so results of other
	 * saves are ignored. A saved, cancelled or failed save each clears the save state and then
	 * starts the pending load, so a file queued by queueAudio is loaded even when saving fails.
	 */
	public static class AudioCacheSaverReceiver extends BroadcastReceiver {
		final AudioCacheService service;
		public AudioCacheSaverReceiver(AudioCacheService instance)
		{
			this.service = instance;
		}
	
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("fr.pellalix.rap.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
				if (fileName != null && fileName.equals(service.savingFileName))
				{
					service.notifySaved(fileName);
					service.saving = false;
					service.savingFileName = "";
					if (service.pendingFileName != null && service.pendingFileName.length() > 0) {
						service.startLoad(service.pendingFileName);
						// Cleared here as well because startLoad leaves the name set when that
						// same file is already loading.
						service.pendingFileName = "";
					}
				}
			} else if ("fr.pellalix.rap.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
				if (fileName != null && fileName.equals(service.savingFileName))
				{
					service.notifyCancelled(fileName);
					service.saving = false;
					service.savingFileName = "";
					if (service.pendingFileName != null && service.pendingFileName.length() > 0) {
						service.startLoad(service.pendingFileName);
						service.pendingFileName = "";
					}
				}
			} else if ("fr.pellalix.rap.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
				if (fileName != null && fileName.equals(service.savingFileName))
				{
					service.notifyError();
					service.saving = false;
					service.savingFileName = "";
					if (service.pendingFileName != null && service.pendingFileName.length() > 0) {
						service.startLoad(service.pendingFileName);
						service.pendingFileName = "";
					}
				}
			}
		}
	}

	/**
	 * Matches results against loadingFileName in the same way. A successful load replaces the
	 * service's map with the one parceled in the broadcast and makes its file the current one.
	 */
	public static class AudioCacheLoaderReceiver extends BroadcastReceiver {
		final AudioCacheService service;
		public AudioCacheLoaderReceiver(AudioCacheService instance)
		{
			this.service = instance;
		}
	
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("fr.pellalix.rap.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
				if (fileName != null && fileName.equals(service.loadingFileName))
				{
					service.cacheFileName = fileName;
					service.cache = (AudioCacheMap) intent.getParcelableExtra(AudioCacheService.EXTRA_AUDIO_CACHE);
					if (fileName.equals(service.pendingFileName))
						service.pendingFileName = "";
					// The new map gets a CacheLoadListener holding this receiver, not the
					// CacheServiceListener that onCreate set on the old map.
					service.cache.setListener(new CacheLoadListener(this));
					service.notifyLoaded(fileName);
					service.loading = false;
					service.loadingFileName = "";
				}
			} else if ("fr.pellalix.rap.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				// A cancelled or failed load leaves the current map and cacheFileName unchanged.
				String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
				if (fileName != null && fileName.equals(service.loadingFileName))
				{
					service.notifyCancelled(fileName);
					service.loading = false;
					service.loadingFileName = "";
				}
			} else if ("fr.pellalix.rap.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
				if (fileName != null && fileName.equals(service.loadingFileName))
				{
					service.notifyError();
					service.loading = false;
					service.loadingFileName = "";
				}
			}
		}
	}
}
