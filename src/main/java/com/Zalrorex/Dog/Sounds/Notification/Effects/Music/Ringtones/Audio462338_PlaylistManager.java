package com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Service that loads, expands and saves Playlists.
 *
 */
 public class Audio462338_PlaylistManager
     extends IntentService
 {
   private static final String PACKAGE
     = "com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones";
   private static final String SERVICE_NAME
     = "PlaylistManager";

   private static final String PREFS_FILE
     = PACKAGE + ".Audio462338.PlaylistManager";

   private static final String ACTION_LOAD
     = PACKAGE + ".Audio462338" + "." + SERVICE_NAME + ".action.LOAD";
   private static final String ACTION_EXPAND
     = PACKAGE + ".Audio462338" + "." + SERVICE_NAME + ".action.EXPAND";
   private static final String ACTION_SAVE
     = PACKAGE + ".Audio462338" + "." + SERVICE_NAME + ".action.SAVE";
   private static final String ACTION_CANCEL
     = PACKAGE + ".Audio462338" + "." + SERVICE_NAME + ".action.CANCEL";

   private static final String BROADCAST_PLAYLIST_LOADED
     = PACKAGE + ".Audio462338" + "." + SERVICE_NAME
       + ".broadcast.PLAYLIST_LOADED";
   private static final String BROADCAST_PLAYLIST_NOT_LOADED
     = PACKAGE + ".Audio462338" + "." + SERVICE_NAME
       + ".broadcast.PLAYLIST_NOT_LOADED";
   private static final String BROADCAST_PLAYLIST_SAVED
     = PACKAGE + ".Audio462338" + "." + SERVICE_NAME
       + ".broadcast.PLAYLIST_SAVED";
   private static final String BROADCAST_PLAYLIST_EXPANDED
     = PACKAGE + ".Audio462338" + "." + SERVICE_NAME
       + ".broadcast.PLAYLIST_EXPANDED";
   private static final String BROADCAST_ERROR
     = PACKAGE + ".Audio462338" + "." + SERVICE_NAME
       + ".broadcast.ERROR";

   /**
    * Extra keys leave out the ".Audio462338" segment, so they do not share the prefix returned by
    * getPrefix.
    */
   private static final String EXTRA_FILENAME
     = PACKAGE + "." + SERVICE_NAME + ".extra.FILENAME";
   private static final String EXTRA_MAX_AGE_MILLISECS
     = PACKAGE + "." + SERVICE_NAME + ".extra."
       + "MAX_AGE_MILLISECS";
   private static final String EXTRA_FILES_RES_ID
     = PACKAGE + "." + SERVICE_NAME + ".extra."
       + "FILES_RES_ID";
   private static final String EXTRA_TITLES_RES_ID
     = PACKAGE + "." + SERVICE_NAME + ".extra."
       + "TITLES_RES_ID";
   private static final String EXTRA_DESCRIPTIONS_RES_ID
     = PACKAGE + "." + SERVICE_NAME + ".extra."
       + "DESCRIPTIONS_RES_ID";
   private static final String EXTRA_TRACK_TYPES_RES_ID
     = PACKAGE + "." + SERVICE_NAME + ".extra."
       + "TRACK_TYPES_RES_ID";
   private static final String EXTRA_SAVE_AFTER_EXPANDING
     = PACKAGE + "." + SERVICE_NAME + ".extra."
       + "SAVE_AFTER_EXPANDING";
   private static final String EXTRA_STATUS
     = PACKAGE + "." + SERVICE_NAME + ".extra.STATUS";
   private static final String EXTRA_PLAYLIST_ID
     = PACKAGE + "." + SERVICE_NAME + ".extra.PLAYLIST_ID";

   /**
    * Set on the main thread by onStartCommand and read on the worker thread. Once true it stays
    * true for this instance, so every later load or expand it handles reports cancellation.
    */
   private volatile boolean cancelled;

   private volatile PlaylistStatus status
     = PlaylistStatus.UNKNOWN;

   private volatile Playlist.PlaylistExpander expander;
   private volatile Playlist.PlaylistLoader loader;
   private LocalBroadcastManager broadcastManager;
   /**
    * Static, so the Playlist outlives this service instance and a later instance or caller in the
    * same process still sees it.
    */
   private static Playlist currentPlaylist = null;

   public Audio462338_PlaylistManager() {
     // The name is given to the worker thread that runs onHandleIntent.
     super("Audio462338_PlaylistManager");
   }

   /**
    * Retrieves the prefix shared by this Service's actions and broadcasts.
    *
    * @return Action and broadcast prefix.
    */
   public static String getPrefix() {
     // Matches the start of every ACTION_ and BROADCAST_ string but not of the extra keys.
     return PACKAGE + ".Audio462338" + "." + SERVICE_NAME + ".";
   }

   /**
    * Retrieves the current status of playlist operations.
    * 
    * @param context Running Context.
    * @return Playlist Status.
    */
   static PlaylistStatus
   readStatus(ContextWrapper context) {
     PlaylistStatus status
       = PlaylistStatus.UNKNOWN;
     SharedPreferences prefs
       = context.getSharedPreferences(PREFS_FILE,
                                      Context.MODE_PRIVATE);
     if (prefs != null) {
       if (prefs.contains("STATUS")) {
         // The stored string must be a PlaylistStatus name as written by saveStatus, because
         // valueOf throws for any other value.
         status
           = PlaylistStatus.valueOf(prefs.getString("STATUS",
                                                    PlaylistStatus.UNKNOWN.name()));
       }
     }
     return status;
   }

   /**
    * Loads a Playlist from a file.
    * 
    * @param filename File to read Playlist from.
    * @param maxAgeMillisToLoad Maximum number of milliseconds since the
    * Playlist was saved for it to be used.  If this time is exceeded, the
    * status is set to stale and no Playlist is returned.
    * @return Loaded Playlist info.
    */
   private Playlist
   loadPlaylist(String filename,
                long maxAgeMillisToLoad) {
     Playlist playlist = null;

     loader = new Playlist.PlaylistLoader();
     if (loader != null) {
       try {
         // Taken before the load starts, so the age is measured from the start of the request.
         long now = System.currentTimeMillis();
         loader.load(this,
                     filename);
         // No Playlist is built if the loader was stopped or failed.
         boolean notifyLoaded
           = !loader.isFinished()
             && loader.state != Playlist.PlaylistLoader.LoaderState.FAILED;
         if (notifyLoaded) {
           long ageSinceLoadMillis
             = now - loader.loadedAtMillis;
           // A maximum age of zero or less turns the age check off. createLoadIntent passes 0L, so
           // its loads never go stale; the one-day default applies only when the extra is absent.
           if (maxAgeMillisToLoad > 0L) {
             // A negative age means the saved time lies ahead of now and is treated as stale.
             // Example: with a limit of 86,400,000 ms (one day), a Playlist saved 25 hours ago has
             // an age of 90,000,000 ms and is STALE.
             if (ageSinceLoadMillis < 0L
                 || ageSinceLoadMillis > maxAgeMillisToLoad) {
               setStatus(PlaylistStatus.STALE);
               notifyLoaded = false;
             }
           }
         }
         if (notifyLoaded) {
           playlist = new Playlist(loader,
                                   this);
           // FRESH is stored before the loaded broadcast, so a receiver calling readStatus sees
           // it.
           setStatus(PlaylistStatus.FRESH);

           // AudioService is told of the new Playlist before onHandleIntent sends the loaded
           // broadcast.
           AudioService.playlistLoaded(playlist);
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

   /**
    * Sets the most recently loaded/expanded Playlist.
    *
    * @param playlist Playlist to keep.
    */
   static void
   setCurrentPlaylist(Playlist playlist) {
     currentPlaylist = playlist;
   }

   /**
    * Saves a Playlist to a file.
    * 
    * @param basePlaylist Base Playlist to save.
    * @param filename File to save Playlist to.
    */
   private void
   savePlaylist(Playlist basePlaylist,
                String filename) {
     if (basePlaylist != null
         && filename != null
         && !"".equals(filename)) {
       setStatus(PlaylistStatus.SAVING);

       // Replaces the field, so onDestroy now sees this saving loader; it skips cancelling it
       // while the status is SAVING.
       loader = new Playlist.PlaylistLoader(basePlaylist);

       try {
         loader.save(this,
                     filename);
         setStatus(PlaylistStatus.SAVED);

         broadcastPlaylistSaved(filename);

         return;
       } catch (IOException e) {
         e.printStackTrace();
       }
     }

     // Reached when the Playlist or filename is missing or empty, or when the save threw.
     setStatus(PlaylistStatus.ERROR_SAVING);

      broadcastError(filename,
                     null);
   }

   /**
    * Broadcasts a Playlist result notification.
    * 
    * @param filename File used to save the Playlist.
    */
   private void
   broadcastPlaylistSaved(String filename) {
     Intent playlistSaved = new Intent();
     playlistSaved.setAction(BROADCAST_PLAYLIST_SAVED);
     playlistSaved.addCategory(Intent.CATEGORY_DEFAULT);
     playlistSaved.putExtra(EXTRA_FILENAME,
                            filename);

     // Broadcasts the Intent to receivers in this app.
     broadcastManager.sendBroadcast(playlistSaved);
   }

   /**
    * Retrieves information on whether a Playlist is being expanded.
    * 
    * @param context Running Context.
    * @return Whether the Playlist is being expanded.
    */
   static boolean
   isExpanding(ContextWrapper context) {
     boolean expanding = false;

     PlaylistStatus status
       = readStatus(context);

     if (status
           == PlaylistStatus.EXPANDING) {
       expanding = true;
     }

     return expanding;
   }

   /**
    * Retrieves information on whether a Playlist is being loaded or expanded.
    *
    * @param context Running Context.
    * @return Whether a Playlist is being loaded or expanded.
    */
   static boolean
   isLoadingOrExpanding(ContextWrapper context) {
     PlaylistStatus status
       = readStatus(context);
     return status == PlaylistStatus.LOADING
            || status == PlaylistStatus.EXPANDING;
   }

   /**
    * Retrieves information on whether a Playlist is being saved or expanded.
    *
    * @param context Running Context.
    * @return Whether a Playlist is being saved or expanded.
    */
   static boolean
   isSavingOrExpanding(ContextWrapper context) {
     PlaylistStatus status
       = readStatus(context);
     return status == PlaylistStatus.SAVING
            || status == PlaylistStatus.EXPANDING;
   }

   /**
    * Saves a status regarding operations on a Playlist.
    * 
    * @param key Key in the SharedPreferences file to store the status value
    * under.
    * @param status Status to store.
    */
   private void
   saveStatus(String key,
              PlaylistStatus status) {
     SharedPreferences prefs
       = getSharedPreferences(PREFS_FILE,
                              Context.MODE_PRIVATE);
     if (prefs != null) {
       SharedPreferences.Editor editor
         = prefs.edit();
       if (editor != null) {
         editor.putString(key,
                          status.name());
         // commit writes synchronously, so a status read through readStatus right after setStatus
         // already sees the new value.
         editor.commit();
       }
     }
   }

   /**
    * Broadcasts an error notification.
    * 
    * @param filename File used to load or save a Playlist.
    * @param playlistId ID of a Playlist whose expansion failed.
    */
   private void
   broadcastError(String filename,
                  String playlistId) {
     Intent error = new Intent();
     error.setAction(BROADCAST_ERROR);
     error.addCategory(Intent.CATEGORY_DEFAULT);
     // Reports the status field as it is now, so setStatus must run before each broadcastError
     // call.
     error.putExtra(EXTRA_STATUS,
                    status.name());
     if (filename != null) {
       error.putExtra(EXTRA_FILENAME,
                      filename);
     }
     if (playlistId != null) {
       error.putExtra(EXTRA_PLAYLIST_ID,
                      playlistId);
     }

     // Broadcasts the Intent to receivers in this app.
     broadcastManager.sendBroadcast(error);
   }

   /**
    * Retrieves the most recently loaded/expanded Playlist.
    * 
    * @return Most recently loaded/expanded Playlist.
    */
   static Playlist
   getCurrentPlaylist() {
     return currentPlaylist;
   }

   /**
    * Creates an Intent to load a Playlist.
    * 
    * @param context Running Context.
    * @param filename File to read Playlist from.
    * @return An Intent which can be used to load a Playlist.
    */
   static Intent
   createLoadIntent(Context context,
                    String filename) {
      Intent loadIntent
        = new Intent(ACTION_LOAD,
                     null,
                     context,
                     Audio462338_PlaylistManager.class);
      loadIntent.putExtra(EXTRA_FILENAME,
                          filename);
      loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS,
                          0L);

      return loadIntent;
   }

   @Override
   public void
   onCreate() {
     super.onCreate();

     broadcastManager = LocalBroadcastManager.getInstance(this);
   }

   @Override
   public void
   onDestroy() {
     // A loader that is saving is left to finish; only a loader that is loading is asked to stop
     // when the service is destroyed.
     if (status != PlaylistStatus.SAVING
         && loader != null) {
       if (loader.state
             == Playlist.PlaylistLoader.LoaderState.NEW
           || loader.state
                == Playlist.PlaylistLoader.LoaderState.RUNNING) {
         // Asks the loader to stop.
         loader.state
           = Playlist.PlaylistLoader.LoaderState.CANCELLED;
       }
     }
     if (expander != null) {
       if (expander.state
             == Playlist.PlaylistExpander.ExpanderState.NEW
           || expander.state
                == Playlist.PlaylistExpander.ExpanderState.RUNNING) {
         expander.cancel();
       }
     }

     super.onDestroy();
   }

   @Override
   protected void
   onHandleIntent(Intent intent) {
     if (intent != null) {
       final String action
         = intent.getAction();

       // Intents are handled one at a time on the IntentService worker thread, while cancel
       // requests arrive through onStartCommand on the main thread, so a cancel can land while a
       // load or expand is still running here.
       if (ACTION_LOAD.equals(action)) {
         setStatus(PlaylistStatus.LOADING);

         final String filename
           = intent.getStringExtra(EXTRA_FILENAME);
         // Defaults to a maximum age of one day.
         long maxAgeMillisToLoad
           = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                       DateUtils.DAY_IN_MILLIS);

         // An empty or missing filename fails right away without creating a loader.
         if (filename == null
             || "".equals(filename)) {
           setStatus(PlaylistStatus.ERROR_LOADING);

           broadcastError(filename,
                          null);
         } else {
           Playlist playlist
              = loadPlaylist(filename,
                             maxAgeMillisToLoad);

           // Reports cancellation instead of a result.
           if (cancelled
               || (loader != null
                   && loader.isFinished())
               || (expander != null
                   && expander.isCancelled())) {
             setStatus(PlaylistStatus.CANCELLED_LOADING);
             broadcastError(filename,
                            null);   
           } else {
             if (playlist != null) {
                // currentPlaylist is replaced only on a successful load, before the broadcast
                // goes out.
                Intent loaded
                   = new Intent();
                loaded.setAction(BROADCAST_PLAYLIST_LOADED);
                loaded.addCategory(Intent.CATEGORY_DEFAULT);
                currentPlaylist = playlist;
                loaded.putExtra(EXTRA_FILENAME,
                                filename);
                loaded.putExtra(EXTRA_PLAYLIST_ID,
                                playlist.id);
                broadcastManager.sendBroadcast(loaded);
             } else {
                // A Playlist could not be loaded.
                Intent notLoaded
                   = new Intent();
                notLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                // Error value
                notLoaded.putExtra(EXTRA_STATUS,
                                   status.name());
                notLoaded.putExtra(EXTRA_FILENAME,
                                   filename);
                broadcastManager.sendBroadcast(notLoaded);
            }
          }
        }
       } else if (ACTION_EXPAND.equals(action)) {
         setStatus(PlaylistStatus.EXPANDING);

         Playlist destPlaylist
           = currentPlaylist;
         if (destPlaylist != null) {
           String destPlaylistID
             = destPlaylist.id;
         
           // Each ID must name a string array resource. 0, the default when an extra is absent,
           // names none, and getStringArray throws for it.
           int filesResourceID
             = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
           int titlesResourceID
             = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
           int descriptionsResourceID
             = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
           int trackTypesResourceID
             = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
           String saveFilename
             = intent.getStringExtra(EXTRA_FILENAME);
           final String noSaveFilename
             = "";
           boolean save = false;

           // An empty filename always means no save. A null filename still lets the flag through,
           // and savePlaylist then reports ERROR_SAVING.
           if (noSaveFilename.equals(saveFilename)) {
           } else {
              save
                = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                                         false);
           }

            // Expand the Playlist.
            String[] filenames = null;
            String[] titles = null;
            String[] descriptions = null;
            String[] trackTypes = null;
          Playlist toPlaylist = null;
            
           // Checked before any resources are read, so a cancel that arrived earlier skips the
           // expansion entirely.
           if (cancelled) {
             // Reported as cancelled below, once.
           } else {
             if (destPlaylist != null) {
               Resources resources
                 = getResources();
               if (resources != null) {
                 expander
                   = new Playlist.PlaylistExpander(destPlaylist.id,
                                                   destPlaylist.name);
                 if (expander != null) {
                    // Read PlaylistTracks from app resources.
                    filenames
                      = resources.getStringArray(filesResourceID);
                    titles
                      = resources.getStringArray(titlesResourceID);
                    descriptions
                      = resources.getStringArray(descriptionsResourceID);
                   trackTypes
                     = resources.getStringArray(trackTypesResourceID);

                   expander.folder = destPlaylist.folder;
                    expander.description = destPlaylist.description;
                    expander.title = destPlaylist.title;
                   expander.mediaType = destPlaylist.mediaType;
                   expander.activityClassName = destPlaylist.sourceId;

                    toPlaylist
                      = expander.expand(filenames,
                                        titles,
                                        descriptions,
                                        trackTypes).build();
                 }
               }
             }
           }

           // Reports cancellation instead of a result.
           if (cancelled
               || (expander != null
                   && expander.isCancelled())) {
             setStatus(PlaylistStatus.CANCELLED_EXPANDING);
             broadcastError(null,
                            destPlaylistID);   
           } else {
             if (toPlaylist == null) {
             setStatus(PlaylistStatus.ERROR_EXPANDING);

             broadcastError(null,
                            destPlaylistID);
           } else {
               setStatus(PlaylistStatus.EXPANDED);
               
               // AudioService, currentPlaylist and the broadcast all take the expanded Playlist.
               AudioService.playlistExpanded(toPlaylist);

               Intent expanded
                  = new Intent();
               expanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
               expanded.addCategory(Intent.CATEGORY_DEFAULT);
               // Replaces the current Playlist, so a later ACTION_SAVE writes the expanded
               // Playlist.
               currentPlaylist = toPlaylist;
               expanded.putExtra(EXTRA_PLAYLIST_ID,
                                 toPlaylist.id);
               broadcastManager.sendBroadcast(expanded);
             // Saving runs only after the expanded broadcast has been sent, and only when the
             // expansion produced a Playlist.
             if (save) {
                savePlaylist(toPlaylist,
                             saveFilename);
             }
          }
        }
         } else {
           // With no current Playlist there is nothing to expand, so the error carries no Playlist
           // ID.
           setStatus(PlaylistStatus.ERROR_EXPANDING);

           broadcastError(null,
                          null);
         }
       } else if (ACTION_SAVE.equals(action)) {
         setStatus(PlaylistStatus.SAVING);

         String filename
           = intent.getStringExtra(EXTRA_FILENAME);

         // currentPlaylist may be null, for example before any load; savePlaylist then reports
         // ERROR_SAVING.
         savePlaylist(currentPlaylist,
                      filename);
       } else if (ACTION_CANCEL.equals(action)) {
         // Cancelling is handled in onStartCommand().
       }
     }
   }

   @Override
   public int
   onStartCommand(Intent intent,
                  int flags,
                  int startId) {
     if (intent != null) {
       final String action
         = intent.getAction();

       if (ACTION_CANCEL.equals(action)) {
         cancelled = true;
         if (loader != null) {
           loader.state
             = Playlist.PlaylistLoader.LoaderState.CANCELLED;
         }
         if (expander != null) {
           expander.cancel();
         }

         // Stopping the service leads to onDestroy, which again stops any loader or expander still
         // NEW or RUNNING.
         stopSelf();
       }
     }

     // The cancel Intent is still queued, and onHandleIntent ignores it.
     return super.onStartCommand(intent,
                                 flags,
                                 startId);
   }

   /**
    * Saves a Playlist status.
    * 
    * @param status Status of loading/expanding a Playlist.
    */
   private void
   setStatus(PlaylistStatus status) {
     this.status
       = status;
     saveStatus("STATUS",
                status);
   }
 }
