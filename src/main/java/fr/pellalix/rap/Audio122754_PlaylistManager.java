/*
 * Runs playlist jobs on an IntentService worker thread: loading a stored playlist from a private
 * file, expanding the current playlist with tracks taken from string-array resources, and saving
 * it back. Each job moves the status through setStatus, which keeps it in a volatile field and in
 * shared preferences so that the static isLoading, isExpanding and isSaving helpers can report it.
 * Results go out as broadcasts: loaded, not loaded, expanded, saved or error. The playlist being
 * worked on is held in a static field, so an expand or save request works on whatever the last
 * load, expand or setCurrentPlaylist left there. Cancel requests are acted on in onStartCommand,
 * on the calling thread, so they can flag the job that is already running.
 */
package fr.pellalix.rap;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio122754_PlaylistManager extends IntentService {

	/**
	 * An IntentService must always have a constructor that calls the super
	 * constructor. The string supplied to the super constructor is used to give
	 * a name to the IntentService's worker thread.
	 */
	public Audio122754_PlaylistManager() {
		super("Audio122754_PlaylistManager");
	}

	/**
	 * Static, so it is shared by every instance of the service and by callers of
	 * getCurrentPlaylist and setCurrentPlaylist in the same process.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * The store of the current load or save job. It is volatile because onStartCommand and
	 * onDestroy flag it from the main thread while the worker uses it.
	 */
	private volatile PlaylistStore playlistStore = null;

	private volatile PlaylistBuilder expander = null;

	/**
	 * Set only by a cancel request. It is never reset, so it stays true for the rest of this
	 * service instance.
	 */
	private volatile boolean cancelled = false;

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public static final String PREFS_LABEL = "fr.pellalix.rap.Audio122754.PlaylistManager";

	public static final String PREFS_KEY_STATUS = "STATUS";

	/**
	 * Broadcast actions sent to receivers. Each one is sent with CATEGORY_DEFAULT.
	 */
	public static final String ACTION_PLAYLIST_LOADED = "fr.pellalix.rap.Audio122754.PlaylistManager.broadcast.PLAYLIST_LOADED";

	public static final String ACTION_PLAYLIST_NOT_LOADED = "fr.pellalix.rap.Audio122754.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	public static final String ACTION_PLAYLIST_EXPANDED = "fr.pellalix.rap.Audio122754.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	public static final String ACTION_PLAYLIST_SAVED = "fr.pellalix.rap.Audio122754.PlaylistManager.broadcast.PLAYLIST_SAVED";

	public static final String ACTION_ERROR = "fr.pellalix.rap.Audio122754.PlaylistManager.broadcast.ERROR";

	/**
	 * Request actions handled by onHandleIntent. ACTION_CANCEL is acted on in onStartCommand
	 * instead.
	 */
	public static final String ACTION_LOAD = "fr.pellalix.rap.Audio122754.PlaylistManager.action.LOAD";

	public static final String ACTION_EXPAND = "fr.pellalix.rap.Audio122754.PlaylistManager.action.EXPAND";

	public static final String ACTION_CANCEL = "fr.pellalix.rap.Audio122754.PlaylistManager.action.CANCEL";

	public static final String ACTION_SAVE = "fr.pellalix.rap.Audio122754.PlaylistManager.action.SAVE";

	public static final String EXTRA_FILENAME = "fr.pellalix.rap.PlaylistManager.extra.FILENAME";

	/**
	 * A long value. A value of zero or less turns the staleness check in loadPlaylist off.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "fr.pellalix.rap.PlaylistManager.extra.MAX_AGE_MILLISECS";

	public static final String EXTRA_STATUS = "fr.pellalix.rap.PlaylistManager.extra.STATUS";

	public static final String EXTRA_FILES_RES_ID = "fr.pellalix.rap.PlaylistManager.extra.FILES_RES_ID";

	public static final String EXTRA_TITLES_RES_ID = "fr.pellalix.rap.PlaylistManager.extra.TITLES_RES_ID";

	public static final String EXTRA_DESCRIPTIONS_RES_ID = "fr.pellalix.rap.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	public static final String EXTRA_TRACK_TYPES_RES_ID = "fr.pellalix.rap.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	public static final String EXTRA_PLAYLIST_ID = "fr.pellalix.rap.PlaylistManager.extra.PLAYLIST_ID";

	public static final String EXTRA_SAVE_AFTER_EXPANDING = "fr.pellalix.rap.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * EXPANDING counts as loading as well, since an expand job stands in for a fresh playlist.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING counts as saving as well, because an expand job can save its result when
		// EXTRA_SAVE_AFTER_EXPANDING is set.
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Returns the playlist only when the store read succeeded, was not cancelled and is fresh
	 * enough. Otherwise it returns null and leaves a status that explains why, such as STALE,
	 * NOT_FOUND or ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;

		this.playlistStore = new PlaylistStore();
		if (playlistStore != null) {
			try {
				// The time is taken before the read, so the age is measured from the start of the
				// load.
				long now = System.currentTimeMillis();
				playlistStore.load(this, filename);
				if (!playlistStore.isCancelled()
						&& (playlistStore.state != JobState.ERROR)) {
					long age = (now - playlistStore.timestamp);
					// Example: with a one-day limit of 86,400,000 ms and a timestamp 90,000,000 ms
					// old, the playlist is STALE. A timestamp in the future (negative age) is also
					// treated as STALE.
					if ((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis))) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist =  new Playlist(playlistStore, this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null or empty filename skips the write and falls through to the ERROR_SAVING report at
		// the end.
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			this.playlistStore = new PlaylistStore(playlist);
			try {
				if (playlistStore != null) {
					PlaylistStore store = playlistStore;
					store.state = JobState.RUNNING;
					DataOutputStream stream = null;
					try {
						// Writes through a buffer into an app-private file. MODE_PRIVATE replaces
						// any earlier contents of that file.
						stream = new DataOutputStream(new BufferedOutputStream(
								openFileOutput(filename, MODE_PRIVATE)));
						store.write(stream);
						store.state = JobState.DONE;
					} catch (IOException e) {
						store.state = JobState.ERROR;
						// The store is marked ERROR before rethrowing. The outer catch then logs
						// the exception and falls through to the error report below.
						throw e;
					} finally {
						if (stream != null) {
							try {
								// The nested finally closes the stream even if the flush throws.
								stream.flush();
							} finally {
								stream.close();
							}
						}
					}

					setStatus(PlaylistStatus.SAVED);

					// broadcast saved
					Intent savedBroadcastIntent = new Intent();
					savedBroadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
					savedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedBroadcastIntent.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(savedBroadcastIntent);
					// Returning here keeps the ERROR_SAVING status and the error broadcast below
					// for failed or rejected saves only.
					return;
				}
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// do not cancel the playlist save job
		if (status != PlaylistStatus.SAVING) {
			if ((playlistStore != null)
					&& ((playlistStore.state == JobState.PENDING) || (playlistStore.state == JobState.RUNNING))) {
				playlistStore.state = JobState.CANCELLED;
			}
		}

		if (expander != null) {
			if (expander.isRunning()
					|| expander.isPending()) {
				expander.cancel();
			}
		}
		
		super.onDestroy();
	}

	/**
	 * @category worker thread
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Default maximum age: one day.
				long maxAgeMillis = DateUtils.DAY_IN_MILLIS;
				// The one-day default applies only when the extra is absent.
				maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						maxAgeMillis);

				if ((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {

					Playlist playlist = null;
					playlist = loadPlaylist(filename, maxAgeMillis);

					// A cancel counts if it came from any of three places: the service-wide flag,
					// the store of this load, or an expander left over from an earlier expand in
					// this instance.
					if (cancelled
							|| ((playlistStore != null) && (playlistStore
									.isCancelled()))
							|| ((expander != null) && (expander
									.isCancelled()))) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist == null) {
						// broadcast not loaded
						Intent notloadedBroadcastIntent = new Intent();
						notloadedBroadcastIntent
								.setAction(ACTION_PLAYLIST_NOT_LOADED);
						notloadedBroadcastIntent
								.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the status left by loadPlaylist, for example STALE or NOT_FOUND,
						// so receivers can tell why nothing was loaded.
						notloadedBroadcastIntent.putExtra(EXTRA_STATUS,
								status.name());
						notloadedBroadcastIntent.putExtra(EXTRA_FILENAME,
								filename);
						sendBroadcast(notloadedBroadcastIntent);
					} else {
						// broadcast loaded
						if (playlist != null) {
							Intent loadedBroadcastIntent = new Intent();
							loadedBroadcastIntent
									.setAction(ACTION_PLAYLIST_LOADED);
							loadedBroadcastIntent
									.addCategory(Intent.CATEGORY_DEFAULT);
							
							// The static playlist is set before the broadcast, so receivers can
							// read it through getCurrentPlaylist.
							currentPlaylist = playlist;

							loadedBroadcastIntent
									.putExtra(EXTRA_FILENAME, filename);

							sendBroadcast(loadedBroadcastIntent);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// The playlist is captured once, so a setCurrentPlaylist call from another thread
				// during the build does not change its source.
				final Playlist staticPlaylist = currentPlaylist;
				String id = null;
				if (staticPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, id);
				} else {
					Playlist workingPlaylist = null;
					Playlist playlist = null;

					id = staticPlaylist.getId();

					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID,
							0);
					int titlesResId = intent.getIntExtra(
							EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);

					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this emptiness check. The save is then left to
					// savePlaylist, which rejects a null filename and reports ERROR_SAVING.
					boolean autoSave = !"".equals(filename)
							&& intent.getBooleanExtra(
									EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, staticPlaylist.getId());
					} else if (staticPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new PlaylistBuilder(
									staticPlaylist.getId(),
									staticPlaylist.getName());
							if (expander != null) {
								// The four arrays are read by resource id and passed together to
								// addTracks. They are appended after the tracks already in the
								// playlist, and the id, name, description, comment and bookmarks
								// are carried over.
								String[] files = resources.getStringArray(
										filesResId);
								String[] titles = resources.getStringArray(
										titlesResId);
								String[] descs = resources.getStringArray(
										descriptionsResId);
								String[] types = resources.getStringArray(
										trackTypesResId);

								playlist = expander
										.withDescription(staticPlaylist.getDescription())
										.withTracks(staticPlaylist.getTracks())
										.withComment(staticPlaylist.getComment())
										.withBookmarks(staticPlaylist.getBookmarks())
										.addTracks(files, titles, descs, types).build();
							}
						}
					}

					// The order of checks matters: an early cancel, then a cancel seen during the
					// build, then a failed build. Only when none of these apply is the result
					// published.
					if (status == PlaylistStatus.CANCELLED_EXPANDING) {
						// a cancel seen before the build was reported above
					} else if ((expander != null) && (expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					} else if (playlist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					} else {
						setStatus(PlaylistStatus.EXPANDED);
						workingPlaylist = playlist;

						if (playlist != null) {
							Intent expandedBroadcastIntent = new Intent();
							expandedBroadcastIntent
									.setAction(ACTION_PLAYLIST_EXPANDED);
							expandedBroadcastIntent
									.addCategory(Intent.CATEGORY_DEFAULT);
							
							// The expanded playlist replaces the static one before the broadcast,
							// so a later ACTION_SAVE writes the expanded version.
							currentPlaylist = playlist;
							expandedBroadcastIntent.putExtra(
									EXTRA_PLAYLIST_ID, playlist.getId());

							sendBroadcast(expandedBroadcastIntent);
						}

						if (autoSave) {
							// The save runs on this same worker thread. It sets SAVING and then
							// SAVED or ERROR_SAVING, so EXPANDED does not stay as the final
							// status.
							savePlaylist(workingPlaylist, filename);
						}
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				// SAVING is stored before the filename is checked, so readers see the job even if
				// savePlaylist then rejects it.
				setStatus(PlaylistStatus.SAVING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the calling thread before the intent is queued, so it can flag the load or
		// expand job already running on the worker. The intent is still passed to super, where
		// onHandleIntent ignores it.
		if (intent != null
				&& ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistStore != null) {
				playlistStore.state = JobState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// Asks the service to stop. onDestroy then cancels a pending or running expander as
			// well.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Each status change is committed synchronously to shared preferences, so readStatus called
	 * from another component sees it as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_LABEL, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREFS_KEY_STATUS, status.name());
				editor.commit();
			}
		}
	}

	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		// read status from preference
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(
				PREFS_LABEL, MODE_PRIVATE);
		// The stored name must match a PlaylistStatus constant, because valueOf accepts no other
		// name. With no stored key the result is UNKNOWN.
		if ((prefs != null) && prefs.contains(PREFS_KEY_STATUS)) {
			String playlistStatusName = prefs.getString(PREFS_KEY_STATUS,
					PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(playlistStatusName);
		}
		return status;
	}

	private void broadcastError(String filename, String id) {
		Intent errorBroadcastIntent = new Intent();
		errorBroadcastIntent.setAction(ACTION_ERROR);
		errorBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends whatever status the caller set just before, so callers call setStatus first. The
		// filename and id extras are added only when they are non-null.
		errorBroadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			errorBroadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (id != null) {
			errorBroadcastIntent.putExtra(EXTRA_PLAYLIST_ID, id);
		}
		sendBroadcast(errorBroadcastIntent);
	}
}
