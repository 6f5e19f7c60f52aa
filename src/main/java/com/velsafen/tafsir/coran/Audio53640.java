/*
 * Shows one audio playlist as a list with play, pause, previous, next, shuffle and repeat controls
 * and a seek bar, and drives playback through a bound AudioService while a bound AudioCacheService
 * tracks downloaded copies of the tracks. onCreate either builds the playlist from resource arrays
 * or asks Audio53640_PlaylistManager to load it from a JSON file, and PlaylistManagerReceiver
 * adopts the loaded or expanded result. onStart binds both services and registers three local
 * broadcast receivers, and onStop undoes all of it, so every callback that touches a service has
 * to check for null. Service broadcasts drive the controls. Context menu entries start ringtone
 * setting through a two-step permission chain, sharing, cache downloads and a track info dialog
 * that background metadata tasks fill. CacheSyncTask brings the cache records in line with the
 * files on storage and with the current playback state.
 */
package com.velsafen.tafsir.coran;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * One instance serves as the click listener for the control buttons and as both the track click
 * and context menu listener passed to AudioListAdapter in refreshPlaylistAdapter.
 */
public class Audio53640 extends AndromoActivity implements View.OnClickListener,
        AudioListAdapter.OnTrackClickListener, AudioListAdapter.OnTrackContextMenuListener {

    private static boolean sEnabled = true;
    /**
     * Static, so every instance of this screen shares the helper that isParentReachable consults.
     */
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();
    /**
     * Background colour received in onToolbarSwatchReady and applied to the music_controls bar.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved
     * across recreation, and several callbacks compare it with the no_track string to decide
     * whether a real track title is on screen.
     */
    private String statusText;
    /**
     * Taken from the binder on connection and cleared only in onDestroy, so it can still hold the
     * old reference after onStop unbinds.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * The cache connection uses two flags. onStart binds only when both are false, and onStop
     * unbinds whenever binding was requested, whether or not the connection has completed.
     */
    private boolean cacheServiceBound;
    private boolean cacheServiceBinding;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * At most one sync task is kept. startCacheSync cancels the previous one before it starts
     * another, and onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * Scroll offset of the track info dialog. onSaveInstanceState reads it from the live scroll
     * view, and onPrepareDialog restores it after layout.
     */
    int trackInfoScrollY;
    /**
     * Texts shown by the track info dialog. A null or empty value hides that whole section, and
     * all of them are saved and restored with the instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    /**
     * Multi-line server status block built by setTrackInfo for live streams, and empty for every
     * other track.
     */
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched while the progress dialog is up. It is saved as a
     * parcelable, so a recreated activity fetches it again instead of losing the request.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running metadata task, if any. The progress dialog's cancel listener and onDestroy cancel it
     * through this reference.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last live stream whose status lookup returned the empty info. isNewSource
     * compares against it so that stream is not queried again. It is volatile because a task
     * listener writes it.
     */
    volatile String lastBad7Html;
    /**
     * True when Playlist.isExpandable reports so. The playlist then comes from the playlist
     * manager service instead of straight from resources, and it is written back to file in
     * onStop.
     */
    private boolean playlistIsExpandable;
    /**
     * When true and no autoPlayTrack is set, the first track is played once both the playlist and
     * the service are ready, after which the flag is cleared.
     */
    private boolean needsPlaylistRefresh;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action from the options menu, kept so startRefreshAnimation can swap in a spinner.
     * It is null when the menu has no refresh item or has not been created yet.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that a spinner was requested before the menu existed. onCreateOptionsMenu sees it
     * and starts the spinner then, and it is saved as StartProgressWhenActionReady.
     */
    private boolean refreshAnimating;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set whenever the playlist
     * is expandable.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is meant to be visible. OK or cancel clears it, and
     * onPrepareDialog fills the dialog only when it is set.
     */
    boolean showingTrackInfo;
    /**
     * This screen's playlist. After the service connects it can be the very object the service
     * holds, so changes to one are then seen through the other.
     */
    private Playlist playlist;
    private CacheServiceHelper cacheServiceHelper;
    /**
     * Views are looked up lazily and cached. onStop drops seekBar and trackTitleView so they are
     * found again in the next layout.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Position of this class name within the activity_000_classes array, or -1 when it is absent.
     * Share text uses it to fetch the activity title.
     */
    int activityIndex = -1;
    /**
     * Code of the pending ringtone action: 1 for ringtone, 2 for notification sound, 3 for alarm,
     * -1 for none. It doubles as the permission request code.
     */
    private int pendingRequestCode = -1;
    /**
     * Holds the track index of the pending action. Permission callbacks carry no track, so it is
     * kept here until the result arrives. -1 means none.
     */
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created on first use by showToast.
     */
    private Toast toast = null;
    /**
     * Starting colours only. applyToolbarTheme overwrites both in onCreate and again when the
     * toolbar swatch arrives.
     */
    private int accentColor = -536870913;
    private int iconColor = -536870913;
    /**
     * serviceBinding marks a bind call in flight, so onStart and playTrack do not bind twice
     * before onServiceConnected sets serviceBound.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Feature switches. onCreateTrackContextMenu adds an entry only when its switch is on, and
     * onContextItemSelected checks it again.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;
    /**
     * Visibility the next blink tick applies to the current-time text. It flips on every tick.
     */
    private boolean timeBlinkOn = false;
    /**
     * Created on the thread that builds the activity. Metadata callbacks post their dialog work
     * through it.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1. It is played once when
     * playlist and service are both ready and then reset to -1, so it fires only once.
     */
    private int autoPlayTrack = -1;
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        // Runs when the audio service binding completes. It adopts the service's copy of the
        // playlist or hands ours over, refreshes every control, then carries out any pending
        // auto-play.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is expected to be a ServiceBinder. The service is read from its
            // reference, which can come back null, so later steps test audioService again.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updateControls();
            isBlinkingEnabled();
            // A service paused on this playlist makes the elapsed time blink, matching what the
            // Paused broadcast does.
            if (audioService != null && isServicePlayingPlaylist()
                    && audioService.getState() == AudioService.State.Paused) {
                startTimeBlinking();
            }
            // If the service already holds a non-empty playlist, the local one is replaced by it
            // only when isSameAs says they match. A non-empty but different service playlist is
            // left alone and ours is not pushed. An empty or missing service playlist is replaced
            // by ours.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Sharing one object keeps the current index, shuffle order and player state
                    // the same on both sides, and the adapter is pointed at that object too.
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(isCachingEnabled());
                        isCachingEnabled();
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(isCachingEnabled());
                }
                isCachingEnabled();
                // An explicit auto-play track wins over the play-first-track flag. Either way,
                // both are cleared so a later reconnection does not start playback again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    needsPlaylistRefresh = false;
                } else if (needsPlaylistRefresh) {
                    playTrack(0);
                    needsPlaylistRefresh = false;
                }
            }
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        // Runs when the cache service binding completes. It makes audio_cache.dat the open cache,
        // queues a merge of this screen's own cache file if that file exists, then starts a sync.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            // If no map is loaded, audio_cache.dat is opened with the flag false. If another
            // file's map is loaded, that map is registered and saved under its own name before the
            // switch. If no file name is recorded, it is opened with the flag true.
            if ("audio_cache.dat".length() > 0) {
                if (cacheService.currentMap != null) {
                    if (!"audio_cache.dat".equals(cacheService.currentFilename)) {
                        if (cacheService.currentFilename == null || cacheService.currentFilename.length() <= 0) {
                            cacheService.openCache("audio_cache.dat", true);
                        } else {
                            AudioCacheService.registerMap(cacheService.currentFilename, cacheService.currentMap);
                            cacheService.saveCache(cacheService.currentFilename);
                            cacheService.openCache("audio_cache.dat", false);
                        }
                    }
                } else {
                    cacheService.openCache("audio_cache.dat", false);
                }
            }
            // Only when the per-screen cache file exists and is not already the open one does
            // AudioCacheLoader get that file name with the MERGE_AND_DELETE extra set to true.
            if ("Audio53640_cache.dat".length() > 0
                    && !AudioCacheService.isNotFound(cacheService, "Audio53640_cache.dat")
                    && !"Audio53640_cache.dat".equals(cacheService.currentFilename)) {
                Intent intent = new Intent(cacheService, AudioCacheLoader.class);
                intent.putExtra("com.velsafen.tafsir.coran.extra.FILENAME", "Audio53640_cache.dat");
                intent.putExtra("com.velsafen.tafsir.coran.extra.MERGE_AND_DELETE", true);
                cacheService.startService(intent);
            }
            // Each new cache connection triggers a full sync, since the service state may have
            // changed while unbound.
            startCacheSync();
            isCachingEnabled();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheServiceHelper = null;
            isCachingEnabled();
        }
    };
    /**
     * Flips the current-time view between visible and invisible on each tick.
     */
    private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                // The flag is applied before it is flipped. Starting from false, the first tick
                // hides the time, the next shows it, and so on.
                if (timeBlinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeBlinkOn = !timeBlinkOn;
            }
        }
    });
    /**
     * Moves the seek bar and elapsed-time text to the service's position, then schedules itself
     * again one second later for as long as the service reports playing. Pausing or stopping
     * therefore ends the loop by itself.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // A position of -1 means the service has no position yet, so the time shows
                    // 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Audio53640.this.progressRunnable, 1000L);
                    }
                    return;
                }
                isBlinkingEnabled();
            }
        }
    };

    /**
     * Builds share text as "title (artist, album, year)", leaving out empty parts and appending
     * the uri for shareable urls, then wraps it in the listening_to string. With no title it falls
     * back to the uri, and with no item the wrapped text is empty.
     */
    private String buildTitle(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Only non-empty parts are joined, with ", " between them. For example, title T,
                // artist A, no album and year Y gives "T (A, Y)". Title T with only album B gives
                // "T (B)".
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // The title is non-empty in this branch, so a single space separates it from the
                // uri.
                text = item.isShareableUrl() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Second step of setting a ringtone, after write settings. The pending fields are stored
     * first, because the rationale dialog and the permission callback both finish the work later.
     * With storage permission already granted, the sound is set at once and the pending
     * state cleared.
     */
    private void checkPermissionAndSetRingtone(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        // Without storage permission the work is deferred. Either a rationale dialog or the system
        // request comes first, and the pending fields set above carry the action to
        // onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
                != PackageManager.PERMISSION_GRANTED) {
            // Rationale is shown when the system reports an earlier denial. Only OK in that dialog
            // goes on to the system request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Only OK leads to the system request. Any other outcome discards the
                        // pending action.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio53640.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
                                return;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
                return;
            }
            // The grant or denial arrives in onRequestPermissionsResult under this same code,
            // which then calls setAsRingtone with the pending track.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }
        // Request codes map to RingtoneManager types: 1 to ringtone, 2 to notification and 3 to
        // alarm. Any other code does nothing.
        switch (requestCode) {
            case 1:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        // Cleared only after the sound was set directly. The deferred paths clear it in their own
        // callbacks.
        this.pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Fills the track info fields for the dialog. Artist, album and year are always emptied, so
     * the caller has to set metadata after this call and not before.
     */
    private void setTrackInfo(AudioItem item, ShoutcastInfo info) {
        // Identity test: only the very instance returned by ShoutcastInfo.empty() counts as no
        // info, and any other instance is formatted.
        if (info != null && info != ShoutcastInfo.empty()) {
            String separator = System.getProperty("line.separator");
            trackInfoTitle = info.getStreamTitle().length() > 0
                    ? item.title + separator + separator + info.getStreamTitle() : item.title;
            // One line each for status (online when status is non-zero), current and unique
            // listeners, peak, maximum and bitrate, joined by the platform line separator.
            trackInfoShoutcast = new StringBuilder()
                    .append(getString(info.status != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                    info.currentListeners, info.uniqueListeners)).append(separator)
                    .append(getString(R.string.metadata_peak_listeners,
                    info.peakListeners)).append(separator)
                    .append(getString(R.string.metadata_max_listeners,
                    info.maxListeners)).append(separator)
                    .append(getString(R.string.metadata_bitrate,
                    info.bitrate)).toString();
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Called when the stream status task finishes. The dialog steps are posted to the handler so
     * they run on its thread, whatever thread delivers the result.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        // Clearing these first means a save-state that happens after the result has arrived does
        // not store the item for another fetch.
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            // The progress dialog is removed and not just dismissed, so the next request rebuilds
            // it and runs onPrepareDialog again. The scroll offset is reset before the info dialog
            // opens.
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewSource(item.uri);
                }
            });
        }
    }

    /**
     * Redraws the shuffle button for a mode: the shuffle icon in the icon colour for sequential,
     * the accent tint for shuffle.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            // SHUFFLE changes only the tint and keeps whatever drawable the button already has.
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = iconColor;
                    break;
                case SHUFFLE:
                    color = accentColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to the local playlist and to the service's, redraws the indicator,
     * stores the mode under PLAYLIST_MODE and shows the message, if any, as a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        // The service's playlist gets the same mode. When shuffling, it copies the local order if
        // that order fits, so the list and the player agree on which track comes next.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean copied = false;
                if (this.playlist != null) {
                    // The order is copied when the service's item list is null, empty, or the same
                    // size. For example, a local order of 5 entries against 5 service items is
                    // copied, while against 7 items the service shuffles on its own.
                    if (this.playlist.shuffleOrder != null && (servicePlaylist.items == null
                            || servicePlaylist.items.size() == 0
                            || this.playlist.shuffleOrder.size() == servicePlaylist.items.size())) {
                        servicePlaylist.shuffleOrder = new ArrayList<>(this.playlist.shuffleOrder);
                        copied = true;
                    }
                }
                if (!copied) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        // commit writes synchronously, so getShuffleMode reads the new value immediately
        // afterwards.
        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Redraws the repeat button: the plain icon in the icon colour for OFF, the repeat-one icon
     * with accent for ONE_TRACK, the plain icon with accent for ALL_TRACKS.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView view = findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = iconColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
                    color = accentColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sends the repeat mode to the service and the local playlist, redraws the indicator, stores
     * the mode under REPEAT_MODE and toasts any non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * A single click listener serves both OK and Cancel and tells them apart by the which
     * argument. The cancel listener covers back-press and outside taps, which press neither
     * button.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create()
                .show();
    }

    /**
     * Pause shows only while playing this playlist, and play shows otherwise. Exactly one of the
     * two is visible while the other is gone.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isServicePlayingPlaylist();
        if (playButton == null) {
            // Looked up once and cached, since this runs on every state change.
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    private static boolean isProgressEnabled() {
        return true;
    }

    /**
     * False when the cache service is unbound or the name is null or empty. Otherwise it checks
     * that the file exists at the path the cache service builds from the name.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * False for null and for the stream remembered in lastBad7Html, so a stream whose status
     * lookup came back empty gets its info shown without another network request.
     */
    private boolean isNewSource(String uri) {
        return uri != null && !uri.equals(lastBad7Html);
    }

    private static String formatTime(int millis) {
        return TimeFormatter.format(millis);
    }

    /**
     * First step of setting a sound where the system requires write-settings access. The pending
     * fields are stored before the dialog because the answer arrives later, either in a button
     * callback or in onActivityResult.
     */
    private void checkWriteSettingsPermission(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        // OK opens the system page that grants write-settings access to this package, under
        // request code 50. Cancel, any other button, or dismissal drops the pending action.
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        {
                            // onActivityResult handles code 50 by checking the access again and,
                            // if granted, moving on to the storage permission step.
                            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                            intent.setData(Uri.parse("package:com.velsafen.tafsir.coran"));
                            startActivityForResult(intent, 50);
                            return;
                        }
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Hands a newly loaded playlist to the service while keeping the service on the track it is
     * already playing. If the service holds an unrelated playlist, it is left untouched and
     * nothing is set.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Field-by-field comparison of the local playlist with the service's. same stays
                // true only when both are one object or all ten fields are equal.
                Playlist.ensureInitialized();
                Playlist current = this.playlist;
                boolean same = true;
                if (current != servicePlaylist) {
                    if (current != null) {
                        if (!ObjectUtils.equal(servicePlaylist.name, current.name)
                                || !ObjectUtils.equal(servicePlaylist.id, current.id)
                                || !ObjectUtils.equal(servicePlaylist.description, current.description)
                                || !ObjectUtils.equal(servicePlaylist.folder, current.folder)
                                || !ObjectUtils.equal(servicePlaylist.shuffleMode, current.shuffleMode)
                                || !ObjectUtils.equal(servicePlaylist.loadMode, current.loadMode)
                                || !ObjectUtils.equal(servicePlaylist.repeatMode, current.repeatMode)
                                || !ObjectUtils.equal(servicePlaylist.ownerClass, current.ownerClass)
                                || !ObjectUtils.equal(servicePlaylist.items, current.items)
                                || !ObjectUtils.equal(servicePlaylist.shuffleOrder, current.shuffleOrder)) {
                            same = false;
                        }
                    } else {
                        same = false;
                    }
                }
                // The current-track search runs unless everything is identical and the new
                // playlist is already the service's object.
                if (!same || newPlaylist != servicePlaylist) {
                    // Returns without calling setPlaylist, so a service busy with another playlist
                    // is not switched over.
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's own index is trusted when its item equals the item the service
                    // reports as current. Otherwise the current item is searched for in the new
                    // playlist.
                    int index = servicePlaylist.getCurrentIndex();
                    findTrack: {
                        if (index == -1 || !AudioItem.areEqual(servicePlaylist.getItem(index),
                                audioService.getCurrentItem())) {
                            AudioItem item = audioService.getCurrentItem();
                            if (item != null) {
                                findExact: {
                                    // Exact item equality is tried first. break findExact keeps
                                    // the matching index, and falling out of the loop sets -1.
                                    if (newPlaylist.items != null && item != null) {
                                        int size = newPlaylist.items.size();
                                        for (index = 0; index < size; index++) {
                                            if (item.equals(newPlaylist.items.get(index))) {
                                                break findExact;
                                            }
                                        }
                                    }
                                    index = -1;
                                }
                                // Second try: a case-insensitive uri match. For example, a current
                                // uri a.mp3 matches an item with uri A.MP3 at position 2, leaving
                                // index 2.
                                if (index == -1) {
                                    String uri = item.uri;
                                    if (newPlaylist.items != null && uri != null) {
                                        int size = newPlaylist.items.size();
                                        for (index = 0; index < size; index++) {
                                            if (uri.equalsIgnoreCase(newPlaylist.items.get(index).uri)) {
                                                break findTrack;
                                            }
                                        }
                                        index = -1;
                                    } else {
                                        index = -1;
                                    }
                                }
                            } else {
                                index = -1;
                            }
                        }
                    }
                    // A -1 or out-of-range result leaves the new playlist's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copying the service's state lets the new playlist report playing, paused or
                // stopped the same way the old one did.
                newPlaylist.playerState = audioService.getState();
            }
            // Reached as well when the service had no playlist, in which case the new one is set
            // without any matching. The resume position is reset to 0.
            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }

    /**
     * A single Toast is reused, so fast toggles replace the text instead of queueing messages.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private static boolean isBlinkingEnabled() {
        return false;
    }

    /**
     * Sets the accent and icon colours and tints the control bar with them. A colour of -1 means
     * derive both from the toolbar_theme attribute.
     */
    private void applyToolbarTheme(int color) {
        // When the theme attribute is missing, the accent stays at its previous value and only the
        // icon colour below is reset from it.
        if (color == -1) {
            int themeRes = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                color = ThemeUtils.getTextColorPrimary(ThemeUtils.getThemedContext(this, themeRes));
                this.accentColor = color;
            }
        } else {
            this.accentColor = color;
        }
        // Without a toolbar theme the icon colour equals the accent. With one, it becomes that
        // theme's secondary text colour, computed with the accent as the second argument.
        iconColor = this.accentColor;
        int themeRes = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            iconColor = ThemeUtils.getTextColorSecondary(ThemeUtils.getThemedContext(this, themeRes), this.accentColor);
        }
        ImageView playView = findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.accentColor);
        }
        TextView currentView = findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(this.accentColor);
        }
        ImageView prevView = findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(this.accentColor);
        }
    }

    /**
     * Live streams cannot become ringtones. The phone ringtone needs telephony. External storage
     * must be mounted. SetRingtoneService does the work and reports back through local
     * broadcasts. Every path that builds a label needs the ringtone, notification or alarm type.
     */
    private void setAsRingtone(int trackIndex, int ringtoneType) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                // An out-of-range index gives a null item and the could-not-get-selected-item
                // toast.
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only the phone ringtone needs telephony. Notification and alarm sounds are
                    // still allowed on devices without it.
                    if (!isPhoneAvailable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The item, the playlist folder and the sound type go to SetRingtoneService.
                    // SetRingtoneReceiver is registered for its RINGTONE_SET and ERROR broadcasts.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.velsafen.tafsir.coran.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.velsafen.tafsir.coran.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.velsafen.tafsir.coran.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(ringtoneType)),
                Toast.LENGTH_LONG).show();
    }

    /**
     * Looks up the total-time view once and caches it. A layout without the view makes the call do
     * nothing.
     */
    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private static boolean isNowPlayingEnabled() {
        return true;
    }

    /**
     * Selects a track and starts it through the service. Without a connected service, only the
     * local current index changes.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        // Playback starts only when the adapter's playlist has an item at this index. A bad index
        // selects it locally but starts nothing.
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        if ((adapter != null ? (adapter.playlist != null ? adapter.playlist.getItem(index) : null) : null) != null
                && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setAutoResume(false);
            // Auto-resume is switched off and the resume position zeroed before the play action,
            // so the chosen track starts from the beginning.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.velsafen.tafsir.coran.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the cached view makes the next setTrackTitle look it up again.
            trackTitleView = null;
            // If the connection was lost while a service reference was still held, the play intent
            // is also used to bind again, and onServiceConnected then refreshes the controls.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateControls();
        }
    }

    /**
     * Looks up the elapsed-time view once and caches it. The blink timer toggles the same view.
     */
    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private static boolean isCachingEnabled() {
        return false;
    }

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Accepts only the RingtoneManager ringtone, notification and alarm types, and any other value
     * throws IllegalArgumentException.
     */
    private String getRingtoneTypeLabel(int ringtoneType) {
        int labelRes;
        if (ringtoneType != RingtoneManager.TYPE_ALARM) {
            switch (ringtoneType) {
                case RingtoneManager.TYPE_RINGTONE:
                    labelRes = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    labelRes = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        } else {
            labelRes = R.string.alarm_sound;
        }
        return getString(labelRes);
    }

    /**
     * statusText is updated before the view lookup, so the saved state and the no_track
     * comparisons see the latest text even when the view is missing.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Asks the playlist manager service to rebuild the playlist from the resource arrays and save
     * it to the JSON file, then shows the refresh spinner. The receiver registered in onStart
     * takes the PLAYLIST_EXPANDED or ERROR broadcast that follows.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.velsafen.tafsir.coran.Audio53640.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio53640_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        // The builder's playlist is published as the manager's current playlist before the service
        // starts, carrying the path, stored modes and owner class. The track data travels as
        // resource ids in the extras.
        builder.path = "Audio53640/playlist_426619_437239_53640";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio53640_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.velsafen.tafsir.coran.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio53640_track_files);
        intent.putExtra("com.velsafen.tafsir.coran.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio53640_track_titles);
        intent.putExtra("com.velsafen.tafsir.coran.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio53640_track_descriptions);
        intent.putExtra("com.velsafen.tafsir.coran.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio53640_track_types);
        intent.putExtra("com.velsafen.tafsir.coran.PlaylistManager.extra.FILENAME", "Audio53640_playlist.json");
        intent.putExtra("com.velsafen.tafsir.coran.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the list adapter on first call, or points the existing one at the current playlist.
     * It then restores the saved scroll row and carries out any pending auto-play.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }
        // The activity is passed as the adapter's context and as both listeners.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // listIndex comes from savePlaybackState, with 0 when none has been saved.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null && audioService != null) {
            // With the && binding tighter than ||, the track plays only if the service is stopped,
            // or paused on a different playlist. For example, autoPlayTrack 3 with the service
            // paused on this playlist does not restart anything, and the request is cleared either
            // way.
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without either request there is nothing to play, and the method returns here.
                if (!needsPlaylistRefresh) {
                    return;
                }
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            needsPlaylistRefresh = false;
        }
    }

    /**
     * A named shared file holding the shuffle and repeat modes. getPreferences in
     * savePlaybackState writes to a separate file private to the activity.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.velsafen.tafsir.coran.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads the stored repeat mode, with OFF as the default. valueOf never returns null and throws
     * on text that names no constant, so the fallbacks to the playlist, the service and OFF apply
     * only when the preferences object is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences preferences = getAppPreferences();
        Playlist.RepeatMode mode;
        if (preferences != null) {
            mode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            mode = null;
        }
        if (mode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * Same lookup as getRepeatMode for the PLAYLIST_MODE key, with SEQUENTIAL as the default. An
     * unknown stored name throws IllegalArgumentException.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences preferences = getAppPreferences();
        Playlist.ShuffleMode mode;
        if (preferences != null) {
            mode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            mode = null;
        }
        if (mode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Stores the first fully visible list row, the playlist's player state and its current index.
     * It does nothing without a layout manager.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            // -1 means no row is fully visible, for example when one tall row fills the screen,
            // and 0 is saved instead.
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Compares playlists only: it is true while the service holds this playlist, whether it is
     * playing, paused or stopped.
     */
    private boolean isServicePlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Before Android 6.0 there was no runtime write-settings check, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * PHONE_TYPE_NONE means no telephony, as on a wifi-only tablet. A missing TelephonyManager
     * is treated as a phone.
     */
    private boolean isPhoneAvailable() {
        // PHONE_TYPE_NONE is how the platform reports the lack of telephony.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Swaps the refresh action for a spinner. Before the menu exists, refreshAnimating records the
     * request, and onCreateOptionsMenu calls back here once the item is there.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(new android.widget.ProgressBar(this));
            refreshAnimating = false;
        } else {
            refreshAnimating = true;
        }
    }

    /**
     * Zeroes the seek bar and elapsed time, looking the seek bar up again if onStop dropped it.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Clears both the spinner and the pending request, so a later menu creation does not start it
     * again.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        refreshAnimating = false;
    }

    /**
     * Brings the whole control bar in line with the service. If the layout has no seek bar,
     * nothing at all is updated, buttons included.
     */
    private void updateControls() {
        this.seekBar = findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            // Active state: the service holds this playlist. Otherwise, the else path below resets
            // the bar to the no-track look.
            if (audioService != null && isServicePlayingPlaylist()) {
                this.seekBar.setEnabled(true);
                // Duration and position are only read once the service is prepared. Until then the
                // bar stays at 0 with its old maximum.
                if (audioService.isPrepared()) {
                    this.seekBar.setMax(audioService.getDuration());
                    // The title is only replaced when it shows nothing or the no_track text. A
                    // title already set by a broadcast is kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    String positionText;
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        positionText = TimeFormatter.format(position);
                    } else {
                        this.seekBar.setProgress(0);
                        positionText = "0:00";
                    }
                    setCurrentTime(positionText);
                    int duration = audioService.getDuration();
                    setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    // Starts the one-second progress loop. Each call while playing posts another
                    // run of it.
                    if (audioService.isPlaying()) {
                        this.seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                // A new listener replaces any earlier one on every call. Only changes made by the
                // user seek, and the service is sought only while it still holds this playlist.
                // The time text follows the drag either way.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isServicePlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(formatTime(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {}
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            // Inactive state: a disabled, zeroed bar, the play button, 0:00 times, the no_track
            // title, no blinking, and a list redraw so no row stays marked as current.
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTimeBlinking();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Reconciles the cache records with this playlist once both the playlist and the cache
     * service are there; a sync still running is replaced.
     */
    private void startCacheSync() {
        if (cacheSyncTask != null) {
            // cancel(true) may interrupt the worker. The loops in doInBackground also check
            // isCancelled between tracks.
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    /**
     * Publishes the current playlist as the manager's current playlist and asks the manager to
     * write it to the JSON file. PlaylistManagerReceiver takes no action on PLAYLIST_SAVED.
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent("com.velsafen.tafsir.coran.Audio53640.PlaylistManager.action.SAVE", null, this,
                Audio53640_PlaylistManager.class);
        intent.putExtra("com.velsafen.tafsir.coran.PlaylistManager.extra.FILENAME", "Audio53640_playlist.json");
        Audio53640_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Posts the blink runnable after the timer's interval, unless the timer is already marked
     * running. Repeated Paused broadcasts therefore do not queue extra ticks.
     */
    private void startTimeBlinking() {
        if (timeBlinker != null) {
            if (!timeBlinker.running) {
                timeBlinker.handler.postDelayed(timeBlinker.runnable, timeBlinker.interval);
                timeBlinker.running = true;
            }
        }
    }

    /**
     * Removes any queued tick and makes the time visible again, so stopping never leaves it
     * hidden. Nothing happens until the time view has been looked up.
     */
    private void stopTimeBlinking() {
        if (this.timeBlinker != null && currentTimeView != null) {
            this.timeBlinker.handler.removeCallbacks(this.timeBlinker.runnable);
            this.timeBlinker.running = false;
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Redraws both mode buttons from the stored preferences rather than from the playlist.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Negative indexes, such as -1 for no position, are ignored. Any other index goes to
     * playTrack.
     */
    @Override
    public final void onTrackClick(int index) {
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The menu group id picks the action and the item id carries the track index.
     * onContextItemSelected decodes both. Group 6 is track info, and groups 1 to 3 set a sound of
     * the matching RingtoneManager type.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only for a non-null item. The header falls back to a
                // generic title for a null item.
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony, matching the check in setAsRingtone.
            if (ringtoneEnabled && isPhoneAvailable()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio53640_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Code 50 returns from the write-settings page opened by checkWriteSettingsPermission. Access
     * is checked again rather than trusting the result code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // The pending fields can already have been cleared, for example by a second
                // result, and then nothing happens.
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    checkPermissionAndSetRingtone(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes the control bar buttons. Play, pause and stop act only with a service reference.
     * Previous and next fall back to moving the local selection when the service holds another
     * playlist.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                // The local playlist is pushed to the service before the play action, so the play
                // button always plays this screen's list. The current index is used, or 0 without
                // a playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.velsafen.tafsir.coran.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.velsafen.tafsir.coran.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    return;
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return;
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return;
                }
            } else {
                // With the service on this playlist, the service changes track. Otherwise only the
                // local selection moves and the list redraws, and nothing starts playing.
                if (id == R.id.prev) {
                    if (isServicePlayingPlaylist()) {
                        startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                        return;
                    }
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    }
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                if (id == R.id.next) {
                    if (isServicePlayingPlaylist()) {
                        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                        return;
                    }
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    }
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                // Toggles between sequential and shuffle based on the stored mode, and toasts the
                // new state.
                if (id == R.id.indicator_shuffle) {
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                        return;
                    }
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    return;
                }
                if (id == R.id.indicator_repeat) {
                    Playlist.RepeatMode mode = getRepeatMode();
                    // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
                    // step.
                    switch (mode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            return;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    /**
     * Decodes the context menu selection: the group id is the action and the item id is the track
     * index. Every recognised group returns true, even when its preconditions fail. Unknown groups
     * and an item id of -1 go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId != -1) {
            int groupId = item.getGroupId();
            // Group 6, track info, is handled in the else branch at the end. Every other group
            // goes through the switch.
            if (groupId != 6) {
                Intent intent = null;
                boolean changed = false;
                outer: switch (groupId) {
                    case 1:
                        if (ringtoneEnabled) {
                            // Sounds start at the storage permission step when write-settings
                            // access already exists, and at the write-settings dialog otherwise.
                            if (canWriteSettings()) {
                                checkPermissionAndSetRingtone(1, itemId);
                                return true;
                            }
                            checkWriteSettingsPermission(1, itemId);
                            return true;
                        }
                        break;
                    case 2:
                        if (notificationEnabled) {
                            if (canWriteSettings()) {
                                checkPermissionAndSetRingtone(2, itemId);
                                return true;
                            }
                            checkWriteSettingsPermission(2, itemId);
                            return true;
                        }
                        break;
                    case 3:
                        if (alarmEnabled) {
                            if (canWriteSettings()) {
                                checkPermissionAndSetRingtone(3, itemId);
                                return true;
                            }
                            checkWriteSettingsPermission(3, itemId);
                            return true;
                        }
                        break;
                    case 4:
                        if (shareEnabled) {
                            if (this.playlist != null) {
                                AudioItem track = this.playlist.getItem(itemId);
                                if (track != null) {
                                    String title = buildTitle(track);
                                    // If the built title is empty, the share text names the
                                    // activity title instead.
                                    String text = title.length() == 0
                                            ? getString(R.string.listening_to,
                                            ActivityNames.getTitle(this, activityIndex)) : title;
                                    intent = new Intent("android.intent.action.SEND");
                                    intent.setType("text/plain");
                                    intent.putExtra("android.intent.extra.TEXT", text);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                            Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (intent != null) {
                                startActivity(intent);
                                return true;
                            }
                        }
                        break;
                    default:
                        {
                            Intent serviceIntent;
                            switch (groupId) {
                                // Groups 11 to 19 are the cache and playback actions. Only groups
                                // 11, 14 and 15 reach the shared tail below, and the other groups
                                // return directly or leave the outer switch.
                                case 11:
                                    if (this.playlist != null) {
                                        AudioItem track = this.playlist.getItem(itemId);
                                        if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
                                            // Each PendingIntent gets its own request code from
                                            // RequestCodes.next, so the system does not treat two
                                            // of them as one and reuse or overwrite the other's
                                            // extras.
                                            int requestCode = RequestCodes.next();
                                            String title = track.title;
                                            Intent playIntent = new Intent("com.velsafen.tafsir.coran.audio.action.PLAY",
                                                    null, this, AudioService.class);
                                            playIntent.putExtra("com.velsafen.tafsir.coran.extra.TRACK_INDEX", itemId);
                                            playIntent.putExtra("com.velsafen.tafsir.coran.extra.PLAYER_TYPE", 0);
                                            if (this.playlist != null) {
                                                playIntent.putExtra("com.velsafen.tafsir.coran.extra.PLAYLIST_ID",
                                                        this.playlist.id);
                                            }
                                            playIntent.putExtra("com.velsafen.tafsir.coran.extra.PLAYLIST_MANAGER_PREFIX",
                                                    Audio53640_PlaylistManager.getActionPrefix());
                                            if (title != null && !title.isEmpty()) {
                                                playIntent.putExtra("com.velsafen.tafsir.coran.extra.TITLE", title);
                                            }
                                            // The play intent carries the track index, playlist
                                            // id, manager prefix, title and a load intent for the
                                            // playlist file. The cache service gets it as a
                                            // PendingIntent so playback can start after the
                                            // download.
                                            Intent loadIntent = Audio53640_PlaylistManager.createLoadIntent(this,
                                                    "Audio53640_playlist.json");
                                            playIntent.putExtra("com.velsafen.tafsir.coran.extra.PLAYLIST_LOAD_INTENT",
                                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                                            PendingIntent pendingPlay = PendingIntent.getService(this, requestCode, playIntent, 0);
                                            if (pendingPlay != null) {
                                                // A bound cache service is called directly.
                                                // Otherwise the cache service is started with a
                                                // DOWNLOAD intent whose AUTOPLAY extra is true and
                                                // which carries the pending play intent.
                                                if (cacheService != null) {
                                                    cacheService.download(track.uri, false, true, pendingPlay);
                                                    break;
                                                }
                                                Intent downloadIntent = new Intent("com.velsafen.tafsir.coran.AudioCache.action.DOWNLOAD",
                                                        null, getApplicationContext(), AudioCacheService.class);
                                                downloadIntent.putExtra("com.velsafen.tafsir.coran.extra.FROM_URI", track.uri);
                                                downloadIntent.putExtra("com.velsafen.tafsir.coran.extra.AUTOPLAY", true);
                                                downloadIntent.putExtra("com.velsafen.tafsir.coran.extra.AUTOPLAY_INTENT",
                                                        pendingPlay);
                                                startService(downloadIntent);
                                                break;
                                            }
                                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                                    Toast.LENGTH_LONG).show();
                                            return true;
                                        }
                                    }
                                    break outer;
                                // Group 12 downloads without playback. Live streams and tracks
                                // that are not cacheable are skipped silently.
                                case 12:
                                    if (this.playlist != null) {
                                        AudioItem track = this.playlist.getItem(itemId);
                                        if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
                                            if (cacheService != null) {
                                                cacheService.requestDownload(track.uri);
                                                return true;
                                            }
                                            serviceIntent = new Intent("com.velsafen.tafsir.coran.AudioCache.action.DOWNLOAD",
                                                    null, getApplicationContext(), AudioCacheService.class);
                                            serviceIntent.putExtra("com.velsafen.tafsir.coran.extra.FROM_URI", track.uri);
                                            serviceIntent.putExtra("com.velsafen.tafsir.coran.extra.AUTOPLAY", false);
                                            startService(serviceIntent);
                                            return true;
                                        }
                                    }
                                    break outer;
                                // Group 13 cancels a download. Only a uri whose cache state is
                                // QUEUED or DOWNLOADING is cancelled, through FileDownloader, with
                                // the current time and the open cache file name.
                                case 13:
                                    if (this.playlist != null && cacheService != null) {
                                        AudioItem track = this.playlist.getItem(itemId);
                                        if (track != null) {
                                            String uri = track.uri;
                                            if (cacheService.currentMap != null && uri != null && uri.length() > 0) {
                                                CacheItem.ItemStatus state = cacheService.currentMap.getState(uri);
                                                if (state == CacheItem.ItemStatus.QUEUED || state == CacheItem.ItemStatus.DOWNLOADING) {
                                                    Intent cancelIntent = new Intent("com.velsafen.tafsir.coran.FileDownloader.action.CANCEL",
                                                            null, cacheService.getApplicationContext(),
                                                            FileDownloader.class);
                                                    cancelIntent.putExtra("com.velsafen.tafsir.coran.extra.FROM_URI", uri);
                                                    cancelIntent.putExtra("com.velsafen.tafsir.coran.extra.TIMESTAMP",
                                                            System.currentTimeMillis());
                                                    cancelIntent.putExtra("com.velsafen.tafsir.coran.extra.AUDIO_CACHE_FILENAME",
                                                            cacheService.currentFilename);
                                                    cacheService.startService(cancelIntent);
                                                    return true;
                                                }
                                            }
                                        }
                                    }
                                    break outer;
                                // Groups 14 and 15 both play the selected track.
                                case 14:
                                case 15:
                                    playTrack(itemId);
                                    break;
                                // Pause and stop act only on the track the service is currently
                                // on, within this playlist. Zeroing the resume position and
                                // turning off auto-resume first keeps the service from picking the
                                // old spot back up.
                                case 16:
                                    if (audioService != null && this.playlist != null
                                            && this.playlist.isSameAs(audioService.getPlaylist())
                                            && this.playlist.isCurrentIndex(itemId)) {
                                        audioService.resumePosition = 0;
                                        audioService.setAutoResume(false);
                                        startService(new Intent(audioService.getPauseAction(), null, this,
                                                audioService.getClass()));
                                        return true;
                                    }
                                    break outer;
                                case 17:
                                    if (audioService != null && this.playlist != null
                                            && this.playlist.isSameAs(audioService.getPlaylist())
                                            && this.playlist.isCurrentIndex(itemId)) {
                                        audioService.resumePosition = 0;
                                        audioService.setAutoResume(false);
                                        startService(new Intent(audioService.getStopAction(), null, this,
                                                audioService.getClass()));
                                        return true;
                                    }
                                    break outer;
                                // Rewinds a track. The current track is also sought to 0 in the
                                // player, while any other track only has its stored progress reset
                                // in the cache. The list redraws when something changed.
                                case 18:
                                    if (audioService != null && this.playlist != null) {
                                        if (this.playlist.isSameAs(audioService.getPlaylist())
                                                && this.playlist.isCurrentIndex(itemId)) {
                                            audioService.resumePosition = 0;
                                            audioService.setAutoResume(false);
                                            audioService.seekTo(0);
                                            if (cacheService != null) {
                                                cacheService.setProgress(this.playlist.getItemUri(itemId), 0);
                                            }
                                            changed = true;
                                        } else if (cacheService != null) {
                                            cacheService.setProgress(this.playlist.getItemUri(itemId), 0);
                                            changed = true;
                                        }
                                        if (changed) {
                                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                            if (adapter != null) {
                                                adapter.notifyDataSetChanged();
                                                return true;
                                            }
                                        }
                                    }
                                    break outer;
                                // Group 19 deletes the cached file, through the bound service or
                                // else through a DELETE intent.
                                case 19:
                                    if (this.playlist != null) {
                                        AudioItem track = this.playlist.getItem(itemId);
                                        if (track != null) {
                                            if (cacheService != null) {
                                                cacheService.removeFile(track.uri);
                                                return true;
                                            }
                                            serviceIntent = new Intent("com.velsafen.tafsir.coran.AudioCache.action.DELETE",
                                                    null, getApplicationContext(), AudioCacheService.class);
                                            serviceIntent.putExtra("com.velsafen.tafsir.coran.extra.FROM_URI", track.uri);
                                            startService(serviceIntent);
                                            return true;
                                        }
                                    }
                                    break outer;
                                default:
                                    return super.onContextItemSelected(item);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                }
            } else if (this.playlist != null) {
                // The progress dialog for id 3 starts the actual fetch in onPrepareDialog, using
                // the item stored here.
                AudioItem track = this.playlist.getItem(itemId);
                if (track != null) {
                    track.type.isLiveStream();
                    pendingTrackInfoItem = track;
                    showDialog(3);
                }
            }
            // Every recognised group ends here with true, including actions that found no playlist
            // or track.
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Builds the screen: inflates the control bar, wires the buttons, sets up the list, restores
     * saved state and reads the auto-play extra. It then gets the playlist either synchronously
     * from resources or asynchronously from the playlist manager.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio53640_activity_title);
        // The control bar is inflated from a ViewStub. If inflation yields nothing, the stub is
        // hidden.
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root with the id from its own layout.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(this.layoutManager);
        // Looks for this class's full name among the array entries, each prefixed with the package
        // name and a dot. For example, entries A and Audio53640 under package p would give index 1
        // for class p.Audio53640.
        if (activityIndex == -1) {
            String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
            String name = getClass().getName();
            String prefix = getPackageName() + ".";
            int index = -1;
            for (int i = 0; i < classNames.length; i++) {
                if (name.equals(prefix + classNames[i])) {
                    index = i;
                    break;
                }
            }
            activityIndex = index;
        }
        boolean restoringTrackInfo;
        // Restores what onSaveInstanceState stored under the same keys. A pending track info fetch
        // counts as restoring track info, just like an open info dialog.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBad7Html = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The saved title is shown at once, before the service connects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // A recreated or newly started screen never plays the first track automatically. Only
        // autoPlayTrack can trigger playback.
        needsPlaylistRefresh = false;
        // If the manager is already loading, its broadcast will deliver the playlist and no new
        // request is made.
        if (!Audio53640_PlaylistManager.isLoading(this)) {
            playlistIsExpandable = Playlist.isExpandable(this);
            if (playlistIsExpandable) {
                needRefreshAction = true;
                // Reload from disk only when the saved playlist is older than a day, unless restoring track info.
                long maxAge = !showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L;
                Intent loadIntent = new Intent("com.velsafen.tafsir.coran.Audio53640.PlaylistManager.action.LOAD", null,
                        this, Audio53640_PlaylistManager.class);
                loadIntent.putExtra("com.velsafen.tafsir.coran.PlaylistManager.extra.FILENAME",
                        "Audio53640_playlist.json");
                loadIntent.putExtra("com.velsafen.tafsir.coran.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                startService(loadIntent);
            } else {
                // A playlist that cannot be expanded is built synchronously from the four resource
                // arrays, with the stored modes, and shown at once.
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.path = "Audio53640/playlist_426619_437239_53640";
                builder.sourceType = Playlist.Builder.SourceType.RESOURCES;
                Resources resources = getResources();
                builder.setTracks(resources.getStringArray(R.array.Audio53640_track_files),
                        resources.getStringArray(R.array.Audio53640_track_titles),
                        resources.getStringArray(R.array.Audio53640_track_descriptions),
                        resources.getStringArray(R.array.Audio53640_track_types));
                builder.loadMode = Playlist.LoadMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                refreshPlaylistAdapter();
            }
        } else {
            // On a fresh start the expandable flags are worked out here. After recreation they
            // come from the saved state.
            if (savedInstanceState == null) {
                needRefreshAction = playlistIsExpandable = Playlist.isExpandable(this);
            }
            if (Audio53640_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // The volume keys change media volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        findViewById(R.id.contentAdLayout);
        SessionTracker.trackContentView();
        // The rotation at creation is recorded in lastRotation.
        Display defaultDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            lastRotation = defaultDisplay.getRotation();
        }
        // Theme-derived colours are applied now. The toolbar swatch may replace them later through
        // onToolbarSwatchReady.
        applyToolbarTheme(-1);
    }

    /**
     * Managed dialogs: id 2 is the track info dialog and id 3 the progress shown while info is
     * fetched. onPrepareDialog fills or starts them on every showDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
            case 3:
                {
                    ProgressDialog dialog = new ProgressDialog(this);
                    dialog.setMessage(getString(R.string.getting_track_info));
                    dialog.setIndeterminate(true);
                    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialogInterface) {
                            // Cancelling the progress dialog stops the fetch and forgets the item.
                            // removeDialog makes the next request build a fresh dialog.
                            if (trackInfoTask != null) {
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                removeDialog(3);
                            }
                        }
                    });
                    return dialog;
                }
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Inflates the options menu, pins share to the action bar when shown, keeps the refresh item
     * only for expandable playlists, and starts any spinner that was requested before the menu
     * existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept in refreshMenuItem so the spinner methods can reach it.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        findViewById(R.id.contentAdLayout);
        SessionTracker.trackContentView();
    }

    /**
     * Stops any running metadata task so its result is not delivered to a finished activity. The
     * service reference is dropped here and not in onStop.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the options menu. Shuffle items set the mode but still report unhandled, so the
     * superclass also sees them. The repeat items need a playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            // No current-track lookup happens here: the item always shows the no_current_track
            // toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The scroll row is saved first, then the playlist is rebuilt from resources with the
            // spinner on.
            case R.id.refresh:
                {
                    savePlaybackState();
                    expandPlaylist();
                    getEventName();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;
                }
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            // Share text prefers the service's now-playing text plus a shareable uri. Otherwise it
            // uses buildTitle on the local current track, and with neither it names the activity.
            case R.id.share:
                {
                    String text = "";
                    // The now-playing text counts only when non-empty and not the no_track text.
                    if (audioService != null && audioService.isPrepared()) {
                        String nowPlaying = audioService.getNowPlayingText();
                        if (nowPlaying != null && nowPlaying.length() > 0
                                && !nowPlaying.equals(getString(R.string.no_track))) {
                            text = getString(R.string.listening_to, nowPlaying);
                        }
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null && current.isShareableUrl()) {
                            if (text.length() > 0) {
                                text = text + " ";
                            }
                            text = text + current.uri;
                        }
                    } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                        text = buildTitle(playlist.getCurrentItem());
                    }
                    // An empty text falls back to the listening_to string with the activity title.
                    String shareText = text.length() == 0
                            ? getString(R.string.listening_to, ActivityNames.getTitle(this, activityIndex)) : text;
                    Intent intent = new Intent("android.intent.action.SEND");
                    intent.setType("text/plain");
                    intent.putExtra("android.intent.extra.TEXT", shareText);
                    startActivity(intent);
                    handled = true;
                    break;
                }
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Saves the list position and playback state each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * For id 2, fills the info dialog from the trackInfo fields. For id 3, starts the background
     * fetch that later replaces the progress dialog with the info dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Each section has a heading, a divider line and a text. The three are shown together
        // only when the text is non-empty, and hidden together otherwise.
        if (id == 2) {
            // Nothing is filled unless the dialog is meant to be shown and its view exists.
            if (this.showingTrackInfo && trackInfoView != null) {
                TextView titleView = trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // An empty title shows the track_has_no_title text rather than a blank line.
                    titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // Scrolling is posted so it runs after layout, when the description's
                        // height is known. Otherwise scrollTo could be cut short against a view
                        // that has not been measured.
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                return;
            }
        } else if (id == 3) {
            // Chooses the fetch. A live stream uses the status task, unless it is the stream
            // remembered in lastBad7Html. Assets use the asset metadata task, and everything else
            // the stream metadata task.
            final AudioItem item = this.pendingTrackInfoItem;
            if (item != null) {
                // A stream already known to have no status is shown at once with empty info,
                // without a network request.
                if (item.type.isLiveStream()) {
                    if (isNewSource(item.uri)) {
                        this.pendingTrackInfoItem = item;
                        ShoutcastInfoTask.Listener listener = new ShoutcastInfoTask.Listener() {
                            @Override
                            public void onShoutcastInfoLoaded(ShoutcastInfo info) {
                                // A server without a status page is not asked again.
                                if (info == ShoutcastInfo.empty()) {
                                    lastBad7Html = item.uri;
                                }
                                showTrackInfo(item, info);
                            }
                        };
                        ShoutcastInfoTask task = new ShoutcastInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(item.uri);
                        return;
                    }
                    showTrackInfo(item, ShoutcastInfo.empty());
                    return;
                }
                // The stored item is set again so a save-state during the fetch can pass it on.
                this.pendingTrackInfoItem = item;
                TrackMetadataListener listener = new TrackMetadataListener() {
                    @Override
                    public void onMetadataLoaded(final String title, final String album, final String artist,
                            final String year) {
                        // Runs when metadata arrives. The task and pending item are cleared first,
                        // and the dialog work is posted to the handler.
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(3);
                                    // setTrackInfo resets the fields from the item before the
                                    // metadata overwrites them. An empty metadata title keeps the
                                    // item's title, while album, artist and year are taken as
                                    // delivered, even when null.
                                    setTrackInfo(item, null);
                                    if (title != null && title.length() > 0) {
                                        trackInfoTitle = title;
                                    }
                                    trackInfoAlbum = album;
                                    trackInfoArtist = artist;
                                    trackInfoYear = year;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                    }
                };
                // Asset tracks are read through a file descriptor from the app's assets, not
                // through their uri.
                if (item.isAsset()) {
                    AssetMetadataTask task = new AssetMetadataTask(listener);
                    trackInfoTask = task;
                    try {
                        String uri = item.uri;
                        String folder = playlist.folder;
                        // The playlist folder prefixes the uri. For example, folder audio and uri
                        // t.mp3 give audio/t.mp3, and an empty or null folder leaves the uri as it
                        // is.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        task.execute(getAssets().openFd(path));
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        this.pendingTrackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(3);
                                    setTrackInfo(item, null);
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                        return;
                    }
                }
                StreamMetadataTask task = new StreamMetadataTask(listener);
                trackInfoTask = task;
                task.execute(item.uri);
                return;
            }
            // With no pending item, the progress dialog is removed. The removal is posted rather
            // than done while the dialog is being prepared.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Checks the radio items in the shuffle and repeat submenus to match the stored modes each
     * time the menu is about to show.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(itemId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1, 2 and 3 match those sent by checkPermissionAndSetRingtone. They map to
     * the RingtoneManager ringtone, notification and alarm types.
     * grantResults is empty when the request was interrupted, and the length check treats that as
     * a denial.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared for every request code, so a stale track index never carries over to the next
        // request.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistIsExpandable) {
            SessionTracker.trackRestart();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys match those read back in onCreate. The pending item is stored only when a fetch is
     * running.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBad7Html);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the info dialog is shown.
        // Otherwise the old value is not saved.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        // A spinner still waiting for its menu item is stored here, so the recreated screen starts
        // it when its menu is built.
        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * The bind runs only when neither bound nor binding, so repeated starts do not stack
     * connections. BIND_AUTO_CREATE creates the service if needed.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.velsafen.tafsir.coran.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.velsafen.tafsir.coran.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound separately and is not required for playback. Both connections
        // use BIND_AUTO_CREATE.
        if (!cacheServiceBound && !cacheServiceBinding) {
            cacheServiceBinding = true;
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only if its field is null. onStop unregisters it and nulls
        // the field, so every start registers exactly once.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.velsafen.tafsir.coran.broadcast.STATE_CHANGED");
            filter.addAction("com.velsafen.tafsir.coran.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.velsafen.tafsir.coran.broadcast.POSITION_CHANGED");
            filter.addAction("com.velsafen.tafsir.coran.broadcast.TRACK_CHANGED");
            filter.addAction("com.velsafen.tafsir.coran.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.velsafen.tafsir.coran.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.velsafen.tafsir.coran.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.velsafen.tafsir.coran.Audio53640.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.velsafen.tafsir.coran.Audio53640.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.velsafen.tafsir.coran.Audio53640.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.velsafen.tafsir.coran.Audio53640.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.velsafen.tafsir.coran.Audio53640.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Runs with whatever service reference is held, which may be the one kept from before
        // onStop. The connection callback refreshes the controls again once bound.
        updateControls();
    }

    /**
     * Writes an expandable playlist to file unless the manager is already saving it, cancels the
     * sync, unbinds both services, unregisters the receivers, drops cached views and clears the
     * spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistIsExpandable && !Audio53640_PlaylistManager.isSaving(this)) {
            savePlaylistToFile();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        // The cache unbind keys on the binding flag, because bindService was called in onStart
        // whether or not onServiceConnected ever ran.
        if (cacheServiceBinding) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            cacheServiceBinding = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // The views are dropped so the next lookup finds them again in the current layout.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * A background of -1 leaves the control bar's colour unchanged. The foreground goes to
     * applyToolbarTheme, where -1 falls back to the theme colours.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout layout = findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.velsafen.tafsir.coran.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.velsafen.tafsir.coran.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Adopts playlists produced by the playlist manager service. A load or expansion replaces the
     * local playlist, carries the stored modes over, syncs the service and refreshes the UI. A
     * failed load falls back to expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean loaded = "com.velsafen.tafsir.coran.Audio53640.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action);
            // The service gets the new playlist only when it is bound and either holds no playlist
            // or holds one isSameAs the old local one. A service on another playlist keeps playing
            // it.
            boolean updateService = true;
            if (loaded) {
                // Checked before the local playlist is replaced, so the comparison is with the
                // playlist this screen had shown until now.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio53640_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateModeIndicators();
                    savePlaylistToFile();
                    if (updateService) {
                        // updateService being true implies audioService is non-null, since a null
                        // service cleared it above.
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                    isProgressEnabled();
                    updateControls();
                    isBlinkingEnabled();
                    if (audioService != null && isServicePlayingPlaylist()
                            && audioService.getState() == AudioService.State.Paused) {
                        startTimeBlinking();
                    }
                    startCacheSync();
                    isCachingEnabled();
                }
                return;
            }
            // The file could not be loaded, so the playlist is rebuilt from resources. That
            // produces a PLAYLIST_EXPANDED broadcast in turn.
            if ("com.velsafen.tafsir.coran.Audio53640.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            // Same adoption as a load, except the playlist is not saved again, since the expand
            // request set SAVE_AFTER_EXPANDING. The spinner is stopped even when no playlist came
            // back.
            if ("com.velsafen.tafsir.coran.Audio53640.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio53640_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateModeIndicators();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                    startCacheSync();
                    isCachingEnabled();
                }
                stopRefreshAnimation();
                return;
            }
            // For an ERROR broadcast with a status, only ERROR_EXPANDING stops the spinner. Saving
            // and loading errors leave the screen unchanged.
            if (!"com.velsafen.tafsir.coran.Audio53640.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.velsafen.tafsir.coran.Audio53640.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.velsafen.tafsir.coran.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isCachingEnabled();
        }
    }

    /**
     * Reacts to the audio service's local broadcasts, but only while the service holds this
     * playlist. Broadcasts about another playlist are ignored so they cannot alter this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isServicePlayingPlaylist()) {
                return;
            }
            if ("com.velsafen.tafsir.coran.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.velsafen.tafsir.coran.extra.STATE");
                intent.getIntExtra("com.velsafen.tafsir.coran.extra.PLAYER_TYPE", 0);
                // The state extra must be the name of an AudioService.State constant. valueOf
                // throws on null or on unknown text.
                switch (AudioService.State.valueOf(state)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopTimeBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        {
                            isProgressEnabled();
                            updateControls();
                            updatePlayPauseButtons(true);
                            stopTimeBlinking();
                            break;
                        }
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTimeBlinking();
                        break;
                    default:
                        break;
                }
                // Every state change redraws the list so row markers such as playing or paused
                // follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // Position updates move the seek bar and time directly from the SEEK_POSITION extra,
            // with 0 when it is missing.
            if ("com.velsafen.tafsir.coran.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.velsafen.tafsir.coran.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(formatTime(position));
                    return;
                }
                isBlinkingEnabled();
                return;
            }
            if ("com.velsafen.tafsir.coran.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                isNowPlayingEnabled();
                String text = intent.getStringExtra("com.velsafen.tafsir.coran.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. While the service is stopped and a track title is
                // on screen, the incoming text is blanked, matching the title clearing on Stopped.
                if (text != null && text.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.State.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
                return;
            }
            if (!"com.velsafen.tafsir.coran.broadcast.TRACK_CHANGED".equals(action)
                    && "com.velsafen.tafsir.coran.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.velsafen.tafsir.coran.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Background check of the cache records for every playlist track. Downloaded flags are matched
     * against files on storage and stale playing states fixed. With a bound audio service, the
     * current track's status is also set. It returns whether anything changed.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by startCacheSync before execute. doInBackground reads the activity's playlist and
         * services from the worker thread.
         */
        Audio53640 activity;

        /**
         * Runs off the main thread. It needs both a playlist and a cache service, and returns
         * false without them.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.cacheService != null) {
                String externalStorageState = Environment.getExternalStorageState();
                // Read-only storage still counts, since the files only have to exist.
                boolean storageAvailable = "mounted".equals(externalStorageState)
                        || "mounted_ro".equals(externalStorageState);
                boolean autoDownload = DownloadPolicy.isAutoDownloadAllowed();
                if (activity.audioService != null) {
                    boolean isServicePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem current;
                    // When the service is on this playlist, its current item marks the row to
                    // update.
                    if (isServicePlaylist) {
                        current = activity.audioService.getCurrentItem();
                    } else {
                        // When the service is on another playlist, isServicePlaylist is false. The
                        // current-item update below is skipped, and every row left PLAYING or
                        // STREAMING is set to STOPPED.
                        current = AudioItem.empty();
                    }
                    int count = activity.playlist.size();
                    changed = false;
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem track = activity.playlist.getItem(index);
                        if (track != null) {
                            String uri = track.uri;
                            boolean isCurrent;
                            // Both uris are normalised before a case-insensitive comparison, so
                            // spellings that differ only in case or form still match.
                            if (current != null && track.uri != null && current.uri != null) {
                                isCurrent = AudioItem.normalizeUri(track.uri)
                                        .equalsIgnoreCase(AudioItem.normalizeUri(current.uri));
                            } else {
                                isCurrent = false;
                            }
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // A downloaded flag whose file is gone, or whose storage is
                                // unavailable, is cleared. A DOWNLOADED state without the flag
                                // gets the flag back if the file exists, and is reset to NONE if
                                // it does not.
                                if (cacheItem.downloaded) {
                                    if (!(storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.cacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.ItemStatus.DOWNLOADED) {
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.ItemStatus.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.ItemStatus cacheState = cacheItem.state;
                                // When the download policy allows it, queued items are requested
                                // again for cacheable tracks that are not live streams.
                                if (autoDownload && cacheState == CacheItem.ItemStatus.QUEUED) {
                                    if (track.isCacheable() && !track.type.isLiveStream()) {
                                        activity.cacheService.requestDownload(track.uri);
                                    }
                                } else if ((cacheState == CacheItem.ItemStatus.PLAYING || cacheState == CacheItem.ItemStatus.STREAMING)
                                        && (!isServicePlaylist || !isCurrent)) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.ItemStatus.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track gets STREAMING or PLAYING while the service plays,
                            // and PAUSED while paused. In any other state its row is left as it
                            // is.
                            if (isServicePlaylist && isCurrent) {
                                CacheItem.ItemStatus newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.ItemStatus.STREAMING;
                                    } else {
                                        newState = CacheItem.ItemStatus.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.ItemStatus.PAUSED;
                                }
                                activity.cacheService.setItemStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without an audio service, only the file checks run and playback states are
                    // left as they are.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem track = activity.playlist.getItem(index);
                        if (track != null) {
                            String uri = track.uri;
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.ItemStatus.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.ItemStatus.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            // The Boolean result feeds onPostExecute.
            return changed;
        }

        /**
         * A cancelled task does no UI work.
         */
        @Override
        protected final void onCancelled() {}

        /**
         * The list is redrawn only for a task that was not cancelled, made changes, and still has
         * a list to show.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
