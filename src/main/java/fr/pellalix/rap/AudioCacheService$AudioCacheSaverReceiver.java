package fr.pellalix.rap;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Ends a save. On success, cancel or error alike, a pending file is loaded next, so queueAudio
 * never waits on a failed save.
 */
public class AudioCacheService$AudioCacheSaverReceiver extends BroadcastReceiver {
	final AudioCacheService service;
	public AudioCacheService$AudioCacheSaverReceiver(AudioCacheService instance)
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
					// startLoad clears pendingFileName only when the name matches; the line after
					// it clears it in every case.
					service.startLoad(service.pendingFileName);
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
