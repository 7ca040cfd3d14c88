package fr.pellalix.rap;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Applies a load result only when its file name matches the load in progress. Results of stale or
 * superseded loads are ignored.
 */
public class AudioCacheService$AudioCacheLoaderReceiver extends BroadcastReceiver {
	final AudioCacheService service;
	public AudioCacheService$AudioCacheLoaderReceiver(AudioCacheService instance)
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
				// The loaded map replaces the current one whole, so unsaved changes to the old map
				// are dropped.
				service.cache = (AudioCacheMap) intent.getParcelableExtra(AudioCacheService.EXTRA_AUDIO_CACHE);
				if (fileName.equals(service.pendingFileName))
					service.pendingFileName = "";
				// The listener is attached before LOADED is broadcast, so changes made by anyone
				// reacting to that broadcast are reported.
				service.cache.setListener(new CacheLoadListener(this));
				service.notifyLoaded(fileName);
				service.loading = false;
				service.loadingFileName = "";
			}
		} else if ("fr.pellalix.rap.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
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
