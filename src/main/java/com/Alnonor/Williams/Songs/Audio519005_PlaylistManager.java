/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and keeps the active playlist in a static field that callers read and set directly. Each step
 * records a PlaylistStatus in a volatile field and also in private shared preferences, so other
 * components can poll it through getStatus and the isLoading, isSaving and isExpanding helpers.
 * Results go out as local broadcasts whose actions start with getActionPrefix(), and failures
 * share a single error broadcast that carries the status name. A cancel request is handled in
 * onStartCommand on the main thread, where it marks the live store and builder so the worker
 * notices after its current step. EXPAND needs a current playlist to exist, and SAVE writes
 * whichever playlist is current.
 */
package com.Alnonor.Williams.Songs;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio519005_PlaylistManager extends IntentService
{
    public  final static String  action = "Audio519005.PlaylistManager.";
    public  final static String  extra  = "com.Alnonor.Williams.Songs.PlaylistManager.extra.";

    private final   static String TAG                = "Audio519005_PlaylistManager";

    public          static String getActionPrefix()
    {
        // With the action constant above, this yields
        // "com.Alnonor.Williams.Songs.Audio519005.PlaylistManager.", so ACTION_LOAD ends in
        // "...PlaylistManager.action.LOAD" and broadcast actions end in
        // "...PlaylistManager.broadcast.<NAME>".
        return "com.Alnonor.Williams.Songs." + action;
    }

    private final   static String ACTION_LOAD        = getActionPrefix() + "action.LOAD";
    private final   static String ACTION_SAVE        = getActionPrefix() + "action.SAVE";
    private final   static String ACTION_EXPAND      = getActionPrefix() + "action.EXPAND";
    private final   static String ACTION_CANCEL      = getActionPrefix() + "action.CANCEL";

    public  final   static String EXTRA_STATUS              = extra + "STATUS";
    public  final   static String EXTRA_FILENAME            = extra + "FILENAME";
    public  final   static String EXTRA_MAX_AGE_MILLISECS   = extra + "MAX_AGE_MILLISECS";
    public  final   static String EXTRA_FILES_RES_ID        = extra + "FILES_RES_ID";
    public  final   static String EXTRA_TITLES_RES_ID       = extra + "TITLES_RES_ID";
    public  final   static String EXTRA_DESCRIPTIONS_RES_ID = extra + "DESCRIPTIONS_RES_ID";
    public  final   static String EXTRA_TRACK_TYPES_RES_ID  = extra + "TRACK_TYPES_RES_ID";
    public  final   static String EXTRA_PLAYLIST_ID         = extra + "PLAYLIST_ID";
    public  final   static String EXTRA_SAVE_AFTER_EXPANDING= extra + "SAVE_AFTER_EXPANDING";

    /**
     * These four fields are written on the worker thread in onHandleIntent and read on the main
     * thread in onStartCommand and onDestroy, which is why they are volatile.
     */
    private  volatile Playlist.Store            playlistStore;
    private  volatile Playlist.PlaylistBuilder  expander;
    /**
     * Holds the last value passed to setStatus. broadcastError and the not-loaded broadcast read
     * it, so setStatus must run before they are called.
     */
    private  volatile PlaylistStatus            status = PlaylistStatus.UNKNOWN;
    private  volatile boolean                   cancelled;

    private           LocalBroadcastManager     broadcastManager;

    /**
     * Static, so the playlist outlives any single service instance for as long as the process
     * lives. It is replaced only after a successful load or expand, or through setCurrentPlaylist.
     */
    private static    Playlist                  currentPlaylist;

    public static final String                  PREFS_PREFIX       = "com.Alnonor.Williams.Songs.Audio519005.PlaylistManager";
    public static final String                  PREFS_STATUS_KEY   = "STATUS";

	public Audio519005_PlaylistManager()
	{
	    super(TAG);
	}

    static PlaylistStatus getStatus(ContextWrapper ctxw)
    {
        // Returns UNKNOWN when no status has been stored yet. valueOf throws on an unrecognised
        // name, but setStatus only ever writes ps.name(), so the strings it stores always match a
        // constant.
        PlaylistStatus result  = PlaylistStatus.UNKNOWN;
        SharedPreferences  prefs = ctxw.getSharedPreferences(PREFS_PREFIX, Context.MODE_PRIVATE);

        if (prefs != null)
        {
            if (prefs.contains(PREFS_STATUS_KEY))
            {
                String statusString = prefs.getString(PREFS_STATUS_KEY, PlaylistStatus.UNKNOWN.name());
                result = PlaylistStatus.valueOf(statusString);
            }
        }

        return result;
    }

    static boolean isLoading(ContextWrapper ctxw)
    {
        PlaylistStatus ps = getStatus(ctxw);
        // EXPANDING counts as loading here and as saving in isSaving, so a running expand makes
        // both checks true.
        return ps == PlaylistStatus.LOADING || ps == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper ctxw)
    {
        PlaylistStatus ps = getStatus(ctxw);
        return ps == PlaylistStatus.SAVING || ps == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper ctxw)
    {
        PlaylistStatus ps = getStatus(ctxw);
        return ps == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist pl)
    {
        currentPlaylist = pl;
    }

    static Intent createLoadIntent(Context ctx, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, ctx, Audio519005_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 makes loadPlaylist accept a file of any age. A load intent that lacks
        // this extra falls back to one day in onHandleIntent.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // Unless the service is in the SAVING status, a store that is still loading or saving is
        // marked CANCELLED. The builder is cancelled only while it is pending or running.
        if (status != PlaylistStatus.SAVING && playlistStore != null)
        {
            Playlist.Store.State state = playlistStore.state;
            if (state == Playlist.Store.State.LOADING || state == Playlist.Store.State.SAVING)
            {
                playlistStore.state = Playlist.Store.State.CANCELLED;
            }
        }

        if (expander != null && (expander.state == Playlist.PlaylistBuilder.State.PENDING
                              || expander.state == Playlist.PlaylistBuilder.State.RUNNING))
        {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId)
    {
        // This runs on the main thread while onHandleIntent may be busy on the worker, so a cancel
        // takes effect immediately. The cancel intent is still passed to super and queued, but
        // onHandleIntent does nothing with it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
        {
            cancelled = true;

            if (playlistStore != null)
                playlistStore.state = Playlist.Store.State.CANCELLED;

            if (expander != null)
                expander.cancel();

            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null)
            return;

        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action))
        {
            setStatus(PlaylistStatus.LOADING);
            final String  filename      = intent.getStringExtra(EXTRA_FILENAME);
            // When the extra is absent the default is one day, so such a load rejects files saved
            // more than DAY_IN_MILLIS before the load started.
            final long    maxAge        = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

            // A null filename produces an error broadcast without a filename extra. An empty
            // string is non-null, so it is still attached.
            if (filename == null || "".equals(filename))
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            }
            else
            {
                Playlist      playlist      = loadPlaylist(filename, maxAge);

                // Cancellation is checked before the result. A load that was cancelled is
                // therefore reported as CANCELLED_LOADING even if the store produced a playlist.
                if (cancelled || (playlistStore != null && playlistStore.isCancelled())
                                || (expander != null    && expander.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
                else if (playlist == null)
                {
                    // loadPlaylist has already set the status, for example to STALE, NOT_FOUND or
                    // ERROR_LOADING. Sending its name lets receivers tell an expired file apart
                    // from a missing or unreadable one.
                    Intent msgIntent = new Intent();

                    msgIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                    msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    msgIntent.putExtra(EXTRA_STATUS, status.name());
                    msgIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(msgIntent);
                }
                else // Loaded successfully.
                {
                    Intent msgIntent = new Intent();

                    msgIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                    msgIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // The static field is set before the broadcast goes out, so receivers that
                    // call getCurrentPlaylist see the new playlist.
                    setCurrentPlaylist(playlist);

                    msgIntent.putExtra(EXTRA_FILENAME, filename);
                    msgIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(msgIntent);
                } // loaded
            }
        } // LOAD
        else if (ACTION_EXPAND.equals(action))
        {
            setStatus(PlaylistStatus.EXPANDING);

            // Taking a local snapshot keeps this whole request working on one playlist even if
            // setCurrentPlaylist is called from another thread meanwhile.
            Playlist current    = currentPlaylist;
            Playlist expanded   = null;

            if (current != null)
            {
                Resources res               = getResources();
                int       filesResId        = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int       titlesResId       = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int       descrsResId       = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int       typesResId        = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String    filename          = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename still passes this test, so when saving was requested
                // savePlaylist later rejects it and reports ERROR_SAVING.
                boolean   saveAfterExp      = !"".equals(filename) &&
                                              intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // Only a cancel that arrived before this point skips the expansion, and is reported
                // once here. A later cancel is seen through expander.isCancelled below.
                if (cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, current.id);
                    return;
                }
                else
                {
                    if (res != null)
                    {
                        // The builder is kept in a field so that onStartCommand or onDestroy can
                        // cancel it while tracks are being added. It reuses the current playlist's
                        // id, name and metadata and builds from the four resource string arrays.
                        expander = new Playlist.PlaylistBuilder(current.id, current.name);

                        String[] files     = res.getStringArray(filesResId);
                        String[] titles    = res.getStringArray(titlesResId);
                        String[] descrs    = res.getStringArray(descrsResId);
                        String[] trackTypes= res.getStringArray(typesResId);

                        expander.lastModifiedTime = current.lastModifiedTime;
                        expander.titleTemplate = current.titleTemplate;
                        expander.shortTitle = current.shortTitle;
                        expander.descriptionSuffix = current.descriptionSuffix;

                        expanded = expander.addTracks(files, titles, descrs, trackTypes).build();
                    }
                }

                // This catches a cancel that arrived during the build, before any result is
                // published.
                if ((expander != null && expander.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, current.id);
                }
                else
                {
                    if (expanded !=  null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService is told about the new playlist before the static field is
                        // replaced and the broadcast is sent.
                        AudioService.onPlaylistExpanded(expanded);

                        Intent msgIntent = new Intent();

                        msgIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                        msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        setCurrentPlaylist(expanded);
                        msgIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                        broadcastManager.sendBroadcast(msgIntent);

                        // The save runs after the EXPANDED broadcast. Listeners therefore receive
                        // EXPANDED first, then either SAVED or an error, and the stored status
                        // ends as SAVED or ERROR_SAVING.
                        if (saveAfterExp)
                        {
                            savePlaylist(expanded, filename);
                        }
                    }
                    else
                    {
                        // The result is null here when getResources returned null or when build
                        // produced nothing.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, current.id);
                    }
                }
            }
            else
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                // With no current playlist there is neither a filename nor an id to attach, so the
                // error carries only the status.
                broadcastError(null, null);
            }
        } // EXPAND
        else if (ACTION_SAVE.equals(action))
        {
            setStatus(PlaylistStatus.SAVING);
            String filename  = intent.getStringExtra(EXTRA_FILENAME);
            // If no playlist is current, savePlaylist rejects the request and reports
            // ERROR_SAVING.
            savePlaylist(currentPlaylist, filename);
        }
        else if (ACTION_CANCEL.equals(action))
        {
            // Cancelling is handled in onStartCommand.
        }
    } // onHandleIntent

    private Playlist loadPlaylist(String filename, long maxAge)
    {
        Playlist result = null;

        // A fresh store goes into the field so that a cancel request can reach it. It also
        // replaces any store left over from an earlier request.
        playlistStore = new Playlist.Store();

        try
        {
            // The time is taken before loading, so time spent reading the file does not count
            // toward its age.
            final long nowMillis = System.currentTimeMillis();

            playlistStore.load(this, filename);

            if (!playlistStore.isCancelled() && playlistStore.state != Playlist.Store.State.FAILED)
            {
                final long loadedMillis = nowMillis - playlistStore.timestamp;

                // For example, with maxAge = 86,400,000 and a file saved 2 hours earlier,
                // loadedMillis = 7,200,000 and the file is FRESH; at 25 hours it is STALE. A
                // timestamp later than nowMillis makes loadedMillis negative, which counts as
                // stale unless maxAge <= 0.
                if (maxAge <= 0 || (loadedMillis >= 0 && loadedMillis <= maxAge))
                {
                    result = new Playlist(playlistStore, this);
                    setStatus(PlaylistStatus.FRESH);

                    AudioService.onPlaylistLoaded(result);
                }
                else
                {
                    // A stale file is read but not returned, so onHandleIntent sends the
                    // not-loaded broadcast with the STALE status.
                    setStatus(PlaylistStatus.STALE);
                }
            }
            else if (playlistStore.state == Playlist.Store.State.FAILED)
            {
                // A cancelled store matches neither branch. The status then stays LOADING, and
                // onHandleIntent reports the cancellation.
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        catch (FileNotFoundException fnfe)
        {
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException ioe)
        {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return result;
    }

    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist == null || filename == null || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // The field lets onDestroy and the cancel path see the store. The local copy keeps this
        // method on the same store even if the field is replaced.
        playlistStore = new Playlist.Store(playlist);
        Playlist.Store store = playlistStore;

        DataOutputStream out = null;

        try
        {
            try
            {
                store.state = Playlist.Store.State.SAVING;
                // openFileOutput in MODE_PRIVATE writes to the app's private file of that name and
                // overwrites any existing contents.
                out = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, Context.MODE_PRIVATE)));
                store.write(out);
                store.state = Playlist.Store.State.DONE;
            }
            catch (IOException ioe)
            {
                store.state = Playlist.Store.State.FAILED;
                throw ioe;
            }
            finally
            {
                // Flush and close also run after a failed write, and close runs even when the
                // flush throws. Their error is reported through the outer catch, unless the
                // write failed: then the write's error is the one reported.
                if (out != null)
                {
                    try
                    {
                        try
                        {
                            out.flush();
                        }
                        finally
                        {
                            out.close();
                        }
                    }
                    catch (IOException closeError)
                    {
                        // When the store is FAILED, the write's IOException is already
                        // propagating, and a close error thrown here would replace it. Swallowing
                        // the close error keeps the write's cause.
                        if (store.state != Playlist.Store.State.FAILED)
                            throw closeError;
                    }
                }
            }

            // This is reached only when the write, flush and close all succeeded.
            setStatus(PlaylistStatus.SAVED);

            Intent msgIntent = new Intent();

            msgIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
            msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
            msgIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(msgIntent);
        }
        catch (IOException ioe)
        {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    // Save a status in order to make it inspectable by other parts of the app.
    private void setStatus(PlaylistStatus ps)
    {
        // commit writes synchronously, so a getStatus call made right after this returns sees the
        // new value. Blocking is acceptable because callers run on the worker thread.
        status = ps;
        SharedPreferences prefs = getSharedPreferences(PREFS_PREFIX, Context.MODE_PRIVATE);

        if (prefs != null)
        {
            SharedPreferences.Editor prefsEditor = prefs.edit();

            if (prefsEditor != null)
            {
                prefsEditor.putString(PREFS_STATUS_KEY, ps.name());
                prefsEditor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId)
    {
        // The status extra comes from the status field, so callers set the error status before
        // calling this. The filename and id extras are added only when they are non-null.
        Intent msgIntent = new Intent();

        msgIntent.setAction(getActionPrefix() + "broadcast.ERROR");
        msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
        msgIntent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null)
            msgIntent.putExtra(EXTRA_FILENAME, filename);

        if (playlistId != null)
            msgIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        broadcastManager.sendBroadcast(msgIntent);
    }
}
