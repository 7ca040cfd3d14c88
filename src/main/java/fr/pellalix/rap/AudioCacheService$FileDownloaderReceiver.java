package fr.pellalix.rap;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Mirrors the downloader's broadcasts into the cache status and rebroadcasts them under this
 * service's actions. URIs with no cache entry are ignored.
 */
public class AudioCacheService$FileDownloaderReceiver extends BroadcastReceiver {
	final AudioCacheService service;
	public AudioCacheService$FileDownloaderReceiver(AudioCacheService instance)
	{
		this.service = instance;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		
		if ("fr.pellalix.rap.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
			
			final String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
			
			// service.cache is null after onDestroy. This call relies on the receiver being
			// unregistered before that point.
			if (fromUri != null && fromUri.length() > 0 && service.cache.hasItem(fromUri)) {
				final String toPath = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
				service.cache.setStatus(fromUri, CacheStatus.DOWNLOADING);
				service.notifyDownloading(fromUri, toPath);
			}

		}
		
		// This is a separate if, not an else, but an action matches at most one branch, so the
		// behaviour is the same.
		if ("fr.pellalix.rap.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
			
			final String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
			
			if (fromUri != null && fromUri.length() > 0 && service.cache.hasItem(fromUri)) {
				final String toPath = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
				// Completion is set before DOWNLOADED, so listeners told of the status already see
				// the entry complete.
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
				service.cache.setStatus(fromUri, CacheStatus.ERROR);
				final String error = intent.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE);
				// A non-empty message goes in the FILE extra through notifyFileError. Otherwise a
				// generic error with an empty file is sent.
				if (error != null && error.length() > 0)
					service.notifyFileError(error);
				else
					service.notifyError();
			}
		}
	}
}
