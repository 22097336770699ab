/*
 * Keeps a local cache of save files for each named session and synchronizes it with a remote
 * app-data folder through the service object in driveService, reporting results to native code.
 * Public calls such as writeFile, readFile and getMetaData run on the caller's thread. They either
 * answer from the cache or start a worker thread, and workers hand their results back by posting
 * CloudEvent objects to pendingEvents. update must be called repeatedly: it starts authorization
 * once a sign-in exists, dispatches at most one queued event per call, and starts uploads for
 * dirty saved files whose retry timer has run out. Events drop or fail their results when their
 * session was deleted or driveService was replaced while they ran.
 */
package com.quavorio;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.text.format.DateUtils;
import android.util.Log;

import com.google.android.gms.auth.api.identity.AuthorizationRequest;
import com.google.android.gms.auth.api.identity.Identity;
import com.google.android.gms.common.api.Scope;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.http.ByteArrayContent;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveRequest;
import com.google.api.services.drive.model.About;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.google.api.services.drive.model.ParentReference;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;



/**
 * CachedFile and Session state is changed on the thread that calls update and the public methods,
 * while upload and download threads only receive values copied when they start. Session.folderId
 * is the exception and is guarded by the session lock.
 */
public class GoogleCloudDevice {

    /**
     * Prefixes the SharedPreferences name of each session, so a session named "saves" stores its
     * slot table under "CloudDevice_Session_LocalMetaData_saves".
     */
    final static String PREFIX = "CloudDevice_";

    /**
     * The same code launches the authorization intent in requestAuthorization and is matched again
     * in handleActivityResult to continue the flow.
     */
    final static int SIGN_IN_REQUEST_CODE = 9002;

    //-----

    public int sessionCounter = 0;

    /**
     * Holds Session objects. Events check membership here before they touch a session, so a
     * deleted session's late results are ignored.
     */
    public Vector sessions = new Vector();
    
    /**
     * FIFO queue of finished worker results, filled by postEvent from any thread and drained by
     * takeEvent under the vector's own monitor.
     */
    public final Vector pendingEvents = new Vector();

    public final Activity activity;
    public final GoogleSignInHelper host;
    /**
     * Set once by update when a sign-in is first seen, so requestAuthorization is not started
     * again on every frame.
     */
    public boolean authorizing = false;
    /**
     * When true, isNetworkUsable accepts any network instead of requiring
     * NET_CAPABILITY_NOT_METERED.
     */
    public boolean allowMetered = false;

    /**
     * Maps a request or callback id to its metadata or download thread, so cancelOperation can
     * interrupt it and getProgress can tell whether it is still running. Upload workers are not
     * stored here.
     */
    public final Map runningThreads = new HashMap();

    /**
     * Replaced on every successful authorization. Workers and events keep the instance they
     * started with and compare it by identity to detect a service change.
     */
    public Drive driveService = null;

    //-----

    public GoogleCloudDevice(Activity activity, GoogleSignInHelper host) {
        this.activity = activity;
        this.host = host;
    }

    //-----

    enum ConflictLevel {
        /**
         * computeState yields None when the file is unsaved, has no remote, or its etag equals the
         * remote etag. It yields Soft when the remote changed but local data is not dirty, and
         * Hard when both changed.
         */
        None,
        Soft,
        Hard,
        /**
         * Never returned by computeState; it only counts the levels.
         */
        NumLevels
        ;

        /**
         * The array order equals declaration order, which is the ordinal order.
         */
        public static ConflictLevel[] allValues() {
            return new ConflictLevel[] {None, Soft, Hard, NumLevels};
        }
    }

    /**
     * Ordinals of these values are passed to native code as result codes, so reordering the
     * constants changes what native code receives.
     */
    enum SyncResult {
        None,           // no errors
        Failed,
        Conflict,       // the remote file was modified by another one
        Quota,          // exceeded the user's drive quota
        ;

        public static SyncResult[] allValues() {
            return new SyncResult[] {None, Failed, Conflict, Quota};
        }
    }

    /**
     * getUploadState returns the ordinal of one of these values.
     */
    enum UploadState {
        Uploaded,
        NotUploaded,
        Uploading,
        ;

        public static UploadState[] allValues() {
            return new UploadState[] {Uploaded, NotUploaded, Uploading};
        }
    }

    /**
     * Local record of one save file. It pairs the cached copy and its base etag with the last seen
     * remote metadata and the upload scheduling state.
     */
    private class CachedFile {
        public String fileName;
        public boolean saved;
        public String description;
        public java.io.File localFile;
        /**
         * Etag of the remote version the local copy is based on. computeState compares it with
         * remoteEtag.
         */
        public String etag;

        /**
         * Remote fields are refreshed from metadata and upload results and are not persisted; only
         * saved, description, dirty, etag and the name go to SharedPreferences.
         */
        public boolean hasRemote;
        public String remoteId;
        public String remoteDescription;
        public String remoteEtag;

        /**
         * True while local content still has to be uploaded. update only schedules files with
         * dirty set.
         */
        public boolean dirty;
        /**
         * Set when an upload starts, and set on load. Any later write clears it, so a finishing
         * upload only clears dirty if nothing was written meanwhile.
         */
        public boolean queued;

        /**
         * Non-null while an upload thread for this file exists. Metadata and upload events leave a
         * file alone while it is set.
         */
        public Thread worker;
        /**
         * Countdown in seconds, decremented by update. An upload may start once it is zero or
         * below.
         */
        public float retryTimer;
        /**
         * Delay restored into retryTimer after each attempt. It doubles on retryable failures up
         * to 3600 and returns to 15 on success.
         */
        public float retryInterval;

        public CachedFile(String fileName, Session session) {
            this.fileName = fileName;
            saved = false;
            description = "";
            // The local body lives in the session's private directory under the file name itself.
            localFile = new java.io.File(session.dir, fileName);
            etag = "";

            hasRemote = false;
            remoteId = "";
            remoteDescription = "";
            remoteEtag = "";

            dirty = false;
            queued = false;
            worker = null;
            // A new file can first be uploaded after 1.5 seconds. The base interval 15 is also
            // what writeFile tests to tell that no backoff is active.
            retryTimer = 1.5f;
            retryInterval = 15f;
        }

        /**
         * Clears the local copy but keeps the remote fields, so pickDescription falls back to the
         * remote description and readFile will download again.
         */
        private void removeLocalFile() {
            saved = false;
            dirty = false;
            etag = "";
            description = "";
            localFile.delete();
        }

        /**
         * Example: saved true, hasRemote true, etag "A", remoteEtag "B" gives Hard when dirty and
         * Soft when not. If etag also were "B", the result is None whatever dirty is.
         */
        private ConflictLevel computeState() {
            if (!saved || !hasRemote || etag.equals(remoteEtag)) {
                return ConflictLevel.None;
            }
            return dirty ? ConflictLevel.Hard : ConflictLevel.Soft;
        }

        /**
         * A saved local copy wins; otherwise the remote description is shown.
         */
        private String pickDescription() {
            return saved ? description : remoteDescription;
        }

        /**
         * A dirty file reports Uploading only while a worker exists. Clean files are Uploaded even
         * if they have never had a remote.
         */
        private UploadState computeUploadState() {
            if (dirty) {
                return (worker == null) ? UploadState.NotUploaded : UploadState.Uploading;
            }
            return UploadState.Uploaded;
        }

        private void clearRemote() {
            remoteDescription = "";
            remoteEtag = "";
            remoteId = "";
            hasRemote = false;
        }

        /**
         * Returns null when the file was never saved, when the body is missing, on an early end of
         * stream, or on an IOException; callers treat null as a failed read.
         */
        private byte[] readLocalBytes() {
            if (!saved) {
                return null;
            }
            if (!localFile.exists()) {
                Log.e("GoogleCloudDevice", "readLocalFile(): savegame file doesn't exist.");
                return null;
            }
            // The length is cast to int, so the whole body must fit in one array.
            final int size = (int)localFile.length();
            final byte[] data = new byte[size];
            try (InputStream inputStream = new FileInputStream(localFile)) {
                int offset = 0;
                // read may return fewer bytes than asked, so the loop keeps filling from offset
                // until size bytes are in.
                while (offset < size) {
                    final int count = inputStream.read(data, offset, size - offset);
                    // A non-positive count means the stream ended before the recorded length was
                    // reached.
                    if (count <= 0) {
                        Log.e("GoogleCloudDevice", "readLocalFile(): failed with non-positive read size");
                        return null;
                    }
                    offset += count;
                }
            } catch (IOException ex) {
                Log.e("GoogleCloudDevice", "readLocalFile(): failed, status " + ex.getMessage());
                return null;
            }
            return data;
        }

        /**
         * Adopting the remote etag as the base makes computeState return None, while dirty stays
         * true so update uploads the local copy over the remote one against that etag.
         */
        private void keepLocalVersion() {
            dirty = true;
            queued = false;
            etag = remoteEtag;
        }

        /**
         * Null values from item become empty strings, so the remote fields can be compared with
         * equals without null checks.
         */
        private void applyRemoteMetadata(File item) {
            hasRemote = true;
            remoteId = (item.getId() != null) ? item.getId() : "";
            remoteDescription = (item.getDescription() != null) ? item.getDescription() : "";
            remoteEtag = (item.getEtag() != null) ? item.getEtag() : "";
        }

        /**
         * Writes the downloaded body and then records it as a local save through markWritten; any
         * exception returns false and leaves the flags unchanged.
         */
        private boolean writeStreamLocal(String description, ByteArrayOutputStream stream) {
            try (FileOutputStream out = new FileOutputStream(localFile)) {
                stream.writeTo(out);
                out.close();
                markWritten(description);
                return true;
            } catch (Exception exception) {
                Log.v("GoogleCloudDevice", "writeLocalData(): can't write local cloud file with stream.");
                return false;
            }
        }

        /**
         * A null data writes an empty file; otherwise the first length bytes of data are written.
         */
        private boolean writeBytesLocal(String description, byte[] data, int length) {
            try (FileOutputStream out = new FileOutputStream(localFile)) {
                if (data == null) {
                    out.write(new byte[0]);
                } else {
                    out.write(data, 0, length);
                }
                out.close();
                markWritten(description);
                return true;
            } catch (Exception exception) {
                Log.v("GoogleCloudDevice", "writeLocalData(): can't write local cloud file.");
                return false;
            }
        }

        /**
         * On the first save the current remoteEtag becomes the base etag, so a new local write is
         * not seen as a conflict with the remote it was read from. Later writes keep the existing
         * base.
         */
        private void markWritten(String description) {
            if (!saved) {
                saved = true;
                etag = remoteEtag;
            }
            dirty = true;
            saved = true;
            // Clearing queued makes an upload that is already running leave dirty set, so this
            // newer content is uploaded again.
            queued = false;
            this.description = description;
        }

        /**
         * Static accessors used by the outer class and by the static event classes. Each setter
         * returns the value it stored.
         */
        public static Thread getWorker(CachedFile file) {
            return file.worker;
        }

        public static Thread setWorker(CachedFile file, Thread value) {
            file.worker = value;
            return value;
        }

        public static boolean isDirty(CachedFile file) {
            return file.dirty;
        }

        public static boolean setDirty(CachedFile file, boolean value) {
            file.dirty = value;
            return value;
        }

        public static String getEtag(CachedFile file) {
            return file.etag;
        }

        public static String setEtag(CachedFile file, String value) {
            file.etag = value;
            return value;
        }

        public static boolean isQueued(CachedFile file) {
            return file.queued;
        }

        public static boolean setQueued(CachedFile file, boolean value) {
            file.queued = value;
            return value;
        }

        public static void resetRemote(CachedFile file) {
            file.clearRemote();
        }

        public static void applyRemote(CachedFile file, File item) {
            file.applyRemoteMetadata(item);
        }

        public static String getActiveDescription(CachedFile file) {
            return file.pickDescription();
        }

        public static ConflictLevel getState(CachedFile file) {
            return file.computeState();
        }

        public static String getName(CachedFile file) {
            return file.fileName;
        }

        public static String getRemoteDescription(CachedFile file) {
            return file.remoteDescription;
        }

        public static boolean writeStream(CachedFile file, String description, ByteArrayOutputStream stream) {
            return file.writeStreamLocal(description, stream);
        }

        public static void deleteLocal(CachedFile file) {
            file.removeLocalFile();
        }

        public static byte[] getLocalBytes(CachedFile file) {
            return file.readLocalBytes();
        }

        public static boolean hasRemote(CachedFile file) {
            return file.hasRemote;
        }

        public static String getRemoteId(CachedFile file) {
            return file.remoteId;
        }

        public static String getRemoteEtag(CachedFile file) {
            return file.remoteEtag;
        }

        public static float getRetryInterval(CachedFile file) {
            return file.retryInterval;
        }

        public static float setRetryInterval(CachedFile file, float value) {
            file.retryInterval = value;
            return value;
        }

        public static float getRetryTimer(CachedFile file) {
            return file.retryTimer;
        }

        public static float setRetryTimer(CachedFile file, float value) {
            file.retryTimer = value;
            return value;
        }

        /**
         * Returns the timer after subtraction; it may go negative.
         */
        public static float reduceRetryTimer(CachedFile file, float amount) {
            return file.retryTimer -= amount;
        }

        public static UploadState getUploadState(CachedFile file) {
            return file.computeUploadState();
        }

        public static boolean writeBytes(CachedFile file, String description, byte[] data, int length) {
            return file.writeBytesLocal(description, data, length);
        }

        /**
         * Delegates to keepLocalVersion, which keeps dirty set, so the local copy is uploaded on the
         * next opportunity.
         */
        public static void keepLocalVersion(CachedFile file) {
            file.keepLocalVersion();
        }

        public static boolean isSaved(CachedFile file) {
            return file.saved;
        }

        public static boolean setSaved(CachedFile file, boolean value) {
            file.saved = value;
            return value;
        }

        public static String getDescription(CachedFile file) {
            return file.description;
        }

        public static String setDescription(CachedFile file, String value) {
            file.description = value;
            return value;
        }
    }

    /**
     * One named group of files with its own private directory, preferences file and remote folder.
     */
    private class Session {

        public String name;
        public int id;
        /**
         * Holds CachedFile entries, including remote-only entries that have not been saved
         * locally.
         */
        public ArrayList files;
        public java.io.File dir;
        public SharedPreferences prefs;
        /**
         * Serializes getDriveFolderId so concurrent workers look up or create the remote folder
         * only once per service.
         */
        public final ReentrantLock lock;
        /**
         * Cached remote folder id; null until getDriveFolderId resolves it.
         */
        public String folderId;
        /**
         * The service instance folderId was resolved with. A different service forces a new
         * lookup.
         */
        public Drive driveService;

        //-----

        public Session(String name, int id) {
            this.name = name;
            this.id = id;
            files = new ArrayList();
            // getDir creates the directory if needed and names it after the session, so equal
            // names share storage.
            dir = GoogleCloudDevice.getActivity(GoogleCloudDevice.this).getDir(name, Context.MODE_PRIVATE);
            prefs = GoogleCloudDevice.getActivity(GoogleCloudDevice.this).getSharedPreferences(PREFIX + "Session_LocalMetaData_" + name, Context.MODE_PRIVATE);
            lock = new ReentrantLock();
            folderId = null;
            driveService = null;
            // Restores the persisted slot table as soon as the session exists.
            loadSlots();
        }

        /**
         * Linear search by exact name. With create true, an unknown name gets a new unsaved entry
         * appended to files.
         */
        private CachedFile findFile(String fileName, boolean create) {
            for (int i = 0, n = files.size(); i < n; i++) {
                CachedFile file = (CachedFile)files.get(i);
                if (CachedFile.getName(file).equals(fileName)) {
                    return file;
                }
            }
            if (create) {
                final CachedFile file = new CachedFile(fileName, this);
                files.add(file);
                return file;
            }
            return null;
        }

        private void loadSlots() {
            // A missing table counts as zero slots, so a new session starts empty.
            int filesAmount = prefs.getInt("numSlots", 0);
            files.clear();
            for (int slot = 0; slot < filesAmount; slot++) {
                try {
                    String slotName = prefs.getString("slot" + slot + "fileName", "");
                    // Slots with an empty name are skipped rather than creating an entry.
                    if (!slotName.isEmpty()) {
                        CachedFile file = new CachedFile(slotName, this);
                        CachedFile.setSaved(file, true);
                        CachedFile.setDescription(file, prefs.getString("slot" + slot + "description", ""));
                        CachedFile.setDirty(file, prefs.getBoolean("slot" + slot + "dirty", false));
                        CachedFile.setEtag(file, prefs.getString("slot" + slot + "etag", ""));
                        // Loaded files count as queued, so an upload started for them may clear
                        // dirty when it succeeds.
                        CachedFile.setQueued(file, true);
                        files.add(file);
                    }
                } catch (Exception ex) {
                    Log.e("GoogleCloudDevice", ex.getMessage());
                    break;
                }
            }
        }

        /**
         * Rewrites the whole table with only saved files and renumbers them densely. Example: A
         * saved, B unsaved, C saved gives slot0 A, slot1 C and numSlots 2.
         */
        private void saveSlots() {
            SharedPreferences.Editor editor = prefs.edit();
            // Clearing first removes keys of slots that no longer exist.
            editor.clear();
            int slotIndex = 0;
            for (int i = 0, n = files.size(); i < n; i++) {
                CachedFile file = (CachedFile)files.get(i);
                if (CachedFile.isSaved(file)) {
                    editor.putString("slot" + slotIndex + "fileName", CachedFile.getName(file));
                    editor.putString("slot" + slotIndex + "description", CachedFile.getDescription(file));
                    editor.putBoolean("slot" + slotIndex + "dirty", CachedFile.isDirty(file));
                    editor.putString("slot" + slotIndex + "etag", CachedFile.getEtag(file));
                    slotIndex += 1;
                }
            }
            editor.putInt("numSlots", slotIndex);
            // apply commits to memory at once and writes to disk asynchronously.
            editor.apply();
        }

        /**
         * Static accessors used by the outer class and the static event classes.
         */
        public static java.io.File getDir(Session session) {
            return session.dir;
        }

        public static ArrayList getFiles(Session session) {
            return session.files;
        }

        public static CachedFile findOrCreateFile(Session session, String fileName, boolean create) {
            return session.findFile(fileName, create);
        }

        public static void saveSession(Session session) {
            session.saveSlots();
        }

        public static int getId(Session session) {
            return session.id;
        }

        public static ReentrantLock getLock(Session session) {
            return session.lock;
        }

        public static String getFolderId(Session session) {
            return session.folderId;
        }

        public static String setFolderId(Session session, String value) {
            session.folderId = value;
            return value;
        }

        public static Drive getDriveService(Session session) {
            return session.driveService;
        }

        public static Drive setDriveService(Session session, Drive value) {
            session.driveService = value;
            return value;
        }

        public static String getName(Session session) {
            return session.name;
        }
    }

    //-----

    private abstract static class CloudEvent {
        /**
         * Events are created on worker threads and run through dispatch on the thread that calls
         * update.
         */
        public CloudEvent() {
        }
        abstract void dispatch(GoogleCloudDevice host);
    }

    private static class MetaDataEvent extends CloudEvent {

        public Drive driveService;
        public Session session;
        public int requestId;
        public SyncResult result;
        public Collection files;

        //-----

        public MetaDataEvent(Drive driveService, Session session, int requestId, Collection files, SyncResult result) {
            this.driveService = driveService;
            this.session = session;
            this.requestId = requestId;
            this.result = result;
            this.files = files;
        }
        /**
         * Rebuilds every idle file's remote fields from the fetched list, persists the slot table,
         * and reports one row per file to native code.
         */
        @Override void dispatch(GoogleCloudDevice host) {
            // Check that the session is still alive
            if (!host.sessions.contains(session)) {
                Log.e("GoogleCloudDevice", "GetMetaDataFinishedEvent with deleted session");
                return;
            }
            // With a replaced service, the fetched list is discarded and Failed is reported. The
            // local list is still cleaned up below and reported.
            if (driveService != GoogleCloudDevice.getDriveService(host)) {
                files = null;
                result = SyncResult.Failed;
            }
            // Every idle file loses its remote fields first, so files missing from the fetched
            // list end up without a remote.
            for (Iterator iterator = Session.getFiles(session).iterator(); iterator.hasNext();) {
                CachedFile file = (CachedFile)iterator.next();
                // Don't work with session files if there is still a worker - don't interfere on what's happen there
                if (CachedFile.getWorker(file) == null) {
                    CachedFile.resetRemote(file);
                    if (!CachedFile.isSaved(file)) {
                        // Just delete it from the list - no need to actually delete from drive
                        iterator.remove();
                    }
                }
            }
            if (files != null) {
                for (Iterator iterator = files.iterator(); iterator.hasNext();) {
                    File item = (File)iterator.next();
                    // Entries without a title are ignored. The title is the file name, and unknown names
                    // create new unsaved entries that hold only remote data.
                    if (item.getTitle() != null) {
                        CachedFile file = Session.findOrCreateFile(session, item.getTitle(), true);
                        // Don't interfere with active worker.
                        if (CachedFile.getWorker(file) == null) {
                            CachedFile.applyRemote(file, item);
                        }
                    }
                }
            }
            // Persisting here drops unsaved entries from the table, because saveSlots writes only
            // saved files.
            Session.saveSession(session);
            int count = Session.getFiles(session).size();
            String[] fileNames = new String[count];
            String[] descriptions = new String[count];
            String[] remoteDescriptions = new String[count];
            boolean[] conflicts = new boolean[count];
            // Arrays are built from the list after the merge, so indexes match across all four
            // arrays.
            for (int i = 0; i < count; i++) {
                CachedFile file = (CachedFile)Session.getFiles(session).get(i);
                fileNames[i] = CachedFile.getName(file);
                descriptions[i] = CachedFile.getActiveDescription(file);
                ConflictLevel state = CachedFile.getState(file);
                // Without a conflict, no remote description is sent.
                if (state == ConflictLevel.None) {
                    remoteDescriptions[i] = null;
                    conflicts[i] = false;
                } else {
                    remoteDescriptions[i] = CachedFile.getRemoteDescription(file);
                    // The conflict flag is true only for Soft. Hard conflicts still carry the
                    // remote description but a false flag.
                    conflicts[i] = state == ConflictLevel.Soft;
                }
            }
            host.nativeCallbackGetMetaData(fileNames, descriptions, remoteDescriptions, conflicts, result.ordinal(), requestId);
        }
    }

    private static class ReadFileEvent extends CloudEvent {
        public Drive driveService;
        public Session session;
        public int requestId;
        public String fileName;
        public String description;
        public String remoteDescription;
        public boolean conflict;
        public byte[] content;
        public SyncResult result;

        public ReadFileEvent(Drive driveService, Session session, int requestId, String fileName, String description, byte[] content, String remoteDescription, boolean conflict, SyncResult result) {
            this.driveService = driveService;
            this.session = session;
            this.requestId = requestId;
            this.fileName = fileName;
            this.description = description;
            this.remoteDescription = remoteDescription;
            this.conflict = conflict;
            this.content = content;
            this.result = result;
        }
        /**
         * A replaced service turns the result into Failed with no data, whatever the worker
         * produced.
         */
        @Override void dispatch(GoogleCloudDevice host) {
            if (!host.sessions.contains(session)) {
                Log.e("GoogleCloudDevice", "ReadFileFinishedEvent with deleted session");
                return;
            }
            if (driveService != GoogleCloudDevice.getDriveService(host)) {
                host.nativeCallbackOnReadFileFinished(fileName, null, null, false, null, SyncResult.Failed.ordinal(), requestId);
            } else {
                host.nativeCallbackOnReadFileFinished(fileName, description, remoteDescription, conflict, content, result.ordinal(), requestId);
            }
        }
    }

    /**
     * Result of one upload attempt, tagged with the remote id and etag it was made against.
     */
    private static class UploadEvent extends CloudEvent {

        public Drive driveService;
        public Session session;
        public String fileName;
        public String remoteId;        // optional, null unless uploading to an existing file
        public String etag;
        public File remoteFile;
        public SyncResult result;
        public boolean retry;

        public UploadEvent(Drive driveService, Session session, String fileName, String remoteId, String etag, File remoteFile, SyncResult result, boolean retry) {
            this.driveService = driveService;
            this.session = session;
            this.fileName = fileName;
            // A null remoteId marks an upload that created a new file; storing "" lets dispatch
            // test isEmpty.
            this.remoteId = (remoteId == null) ? "" : remoteId;
            this.etag = etag;
            this.remoteFile = remoteFile;
            this.result = result;
            this.retry = retry;
        }

        /**
         * Applies the upload result only if the file's remote identity is unchanged since the
         * upload started. It always releases the worker and resets the retry timer.
         */
        @Override void dispatch(GoogleCloudDevice host) {
            if (!host.sessions.contains(session)) {
                Log.e("GoogleCloudDevice", "UploadFinishedEvent with deleted session");
                return;
            }
            // The file may have been removed from the list while the upload ran, for example by a
            // metadata refresh.
            CachedFile file = Session.findOrCreateFile(session, fileName, false);
            if (file == null) {
                Log.e("GoogleCloudDevice", "UploadFinishedEvent with removed filed");
                return;
            }
            // The worker is released before returning, since update skips files whose worker is set.
            if (driveService != GoogleCloudDevice.getDriveService(host)) {
                // The drive service changed meanwhile - ignore the result
                CachedFile.setWorker(file, null);
                return;
            }
            // Accepted results are those for a new-file upload when the file still has no remote,
            // or those whose remote id and etag still match the file's remote fields.
            boolean conflict = false;
            // Process actual result only if associated with the last uploaded file and etag
            if ((remoteId.isEmpty() && !CachedFile.hasRemote(file)) ||
                    (CachedFile.hasRemote(file) &&
                            CachedFile.getRemoteId(file).equals(remoteId) &&
                            CachedFile.getRemoteEtag(file).equals(etag))) {
                // No remote data came back, as after a not-found response, so the remote is
                // forgotten; an unsaved entry then holds nothing and is removed.
                if (remoteFile == null) {
                    CachedFile.resetRemote(file);
                    // File wasn't saved yet - remove it from list
                    if (!CachedFile.isSaved(file)) {
                        Session.getFiles(session).remove(file);
                    }
                } else {
                    CachedFile.applyRemote(file, remoteFile);
                    // The local base etag must still equal the etag uploaded against. Otherwise
                    // the local base changed during the upload and only the remote fields are
                    // updated.
                    if (CachedFile.isSaved(file) && CachedFile.getEtag(file).equals(etag)) {
                        // On success the new remote etag becomes the base. dirty is cleared only
                        // if no write happened since the upload started, which is what queued
                        // records.
                        if (result == SyncResult.None) {
                            // Everything OK! Upload succeeded.
                            CachedFile.setEtag(file, CachedFile.getRemoteEtag(file));
                            if (CachedFile.isQueued(file)) {
                                CachedFile.setDirty(file, false);
                            }
                        } else if (result == SyncResult.Conflict || result == SyncResult.Failed) {
                            // Conflict and Failed both report a conflict when a remote record came
                            // back, such as after a precondition failure or a name clash on
                            // creation.
                            conflict = true;
                        }
                    }
                }
                // Persists only when the result was accepted; rejected results change nothing but
                // the worker and timers below.
                Session.saveSession(session);
            }
            // Even if we don't accept the result, release the worker and reset the retry timer.
            CachedFile.setWorker(file, null);
            // Retryable failures double the interval up to 3600 seconds: 15, 30, 60, 120, 240,
            // 480, 960, 1920, then 3600 after the eighth retry.
            if (retry) {
                CachedFile.setRetryInterval(file, Math.min(CachedFile.getRetryInterval(file) * 2f, 60f * 60f));
            } else {
                CachedFile.setRetryInterval(file, 15f);
            }
            CachedFile.setRetryTimer(file, CachedFile.getRetryInterval(file));
            // A conflict is reported only if computeState still sees one, with the local
            // description, the remote description and true for Soft.
            if (conflict) {
                ConflictLevel state = CachedFile.getState(file);
                if (state != ConflictLevel.None) {
                    String remoteDescription = CachedFile.getRemoteDescription(file);
                    host.nativeHandleUploadError(fileName, CachedFile.getDescription(file), remoteDescription, state == ConflictLevel.Soft, SyncResult.Conflict.ordinal(), Session.getId(session));
                }
            } else if (result == SyncResult.Quota) {
                host.nativeHandleUploadError(fileName, null, null, false, SyncResult.Quota.ordinal(), Session.getId(session));
            }
        }
    }

    /**
     * Delivers the metadata and the content of a downloaded file.
     */
    private static class DownloadEvent extends CloudEvent {

        public Drive driveService;
        public Session session;
        public int requestId;
        public String fileName;
        public File remoteFile;
        public ByteArrayOutputStream content;

        public DownloadEvent(Drive driveService, Session session, int requestId, String fileName, File remoteFile, ByteArrayOutputStream content) {
            this.driveService = driveService;
            this.session = session;
            this.requestId = requestId;
            this.fileName = fileName;
            this.remoteFile = remoteFile;
            this.content = content;
        }

        /**
         * Stores a downloaded body in the cache if no local save exists yet, then answers the read
         * from the cache.
         */
        @Override void dispatch(GoogleCloudDevice host) {
            if (!host.sessions.contains(session)) {
                Log.e("GoogleCloudDevice", "ReadFileFinishedWithDriveDataEvent with deleted session");
                return;
            }
            CachedFile file = Session.findOrCreateFile(session, fileName, false);
            // Check that the original drive service didn't change meanwhile
            if (file == null || driveService != GoogleCloudDevice.getDriveService(host)) {
                host.nativeCallbackOnReadFileFinished(fileName, null, null, false, null, SyncResult.Failed.ordinal(), requestId);
                return;
            }
            // If the file was saved locally while the download ran, that local copy is kept and
            // returned instead of the downloaded body.
            if (!CachedFile.isSaved(file)) {
                String description = (remoteFile.getDescription() != null) ? remoteFile.getDescription() : "";
                // On a failed write the partial local file is deleted, and the read below then
                // fails because getLocalBytes returns null.
                if (!CachedFile.writeStream(file, description, content)) {
                    CachedFile.deleteLocal(file);
                    Log.e("GoogleCloudDevice", "Failed to download cloud file. Can't write to local storage.");
                } else {        // Freshly downloaded, so nothing to upload
                    // markWritten set dirty, but a freshly downloaded body equals the remote copy
                    // and must not be uploaded again.
                    CachedFile.setDirty(file, false);
                    CachedFile.applyRemote(file, remoteFile);
                }
                Session.saveSession(session);
            }
            // Reads back from disk, so the callback sees exactly what the cache holds.
            byte[] bytes = CachedFile.getLocalBytes(file);
            if (bytes == null) {
                host.nativeCallbackOnReadFileFinished(fileName, null, null, false, null, SyncResult.Failed.ordinal(), requestId);
                return;
            }
            ConflictLevel state = CachedFile.getState(file);
            // The conflict flag and remote description follow the same rule as the metadata
            // callback: remote description only when a conflict exists, flag only for Soft.
            String remoteDescription = (state == ConflictLevel.None) ? null : CachedFile.getRemoteDescription(file);
            host.nativeCallbackOnReadFileFinished(fileName, CachedFile.getDescription(file), remoteDescription, state == ConflictLevel.Soft, bytes, SyncResult.None.ordinal(), requestId);
        }
    }

    //-----

    private void uploadFile(Drive driveService, Session session, String fileName, String remoteId, String description, byte[] data, String etag) {
        // Runs on an upload worker. It either updates the existing remote file against the given
        // etag or creates a new file in the session folder, then posts an UploadEvent. retry
        // decides whether the next attempt backs off.
        boolean retry = false;
        SyncResult result = SyncResult.Failed;
        File file = null;
        // The whole body is sent as one in-memory octet-stream payload.
        ByteArrayContent media = new ByteArrayContent("application/octet-stream", data);
        // A non-null remoteId means the file already has a remote entry to update; null means a
        // new remote file is needed.
        if (remoteId != null) {
            try {
                File body = new File().setTitle(fileName).setDescription(description);
                DriveRequest<File> request = driveService.files().update(remoteId, body, media).setFields("id, title, description, etag");
                // Upload only if the remote etag still matches
                request.getRequestHeaders().setIfMatch(etag);
                file = request.execute();
                result = SyncResult.None;
            } catch (GoogleJsonResponseException exception) {
                // The status code tells the failure cases apart.
                int code = exception.getStatusCode();
                // Not found: result stays Failed and file stays null, so the UploadEvent forgets
                // the remote and the next attempt creates a new file at the base interval.
                if (code == HttpURLConnection.HTTP_NOT_FOUND) {
                    Log.e("GoogleCloudDevice", "uploadFile(): Error while uploading the file. File not found: " + exception.getMessage());
                    retry = false;
                }
                // The remote file changed meanwhile: fetch its latest metadata
                else if (code == HttpURLConnection.HTTP_PRECON_FAILED) {
                    // A precondition failure triggers a fresh metadata fetch so the event carries
                    // the current remote etag and reports a conflict.
                    Log.v("GoogleCloudDevice", "uploadFile(): Remote file has been changed during the upload. " + exception.getMessage());
                    try {
                        file = driveService.files().get(remoteId).setFields("id, title, description, etag").execute();
                        result = SyncResult.Conflict;
                    } catch (IOException ex) {
                        Log.e("GoogleCloudDevice", "uploadFile(): Error while retrieving latest file information after conflict: " + exception.getMessage());
                    }
                } else {
                    // Other status codes back off; a quota check decides whether Quota or Failed
                    // is reported.
                    if (!hasEnoughQuota(driveService, data.length)) {
                        result = SyncResult.Quota;
                        retry = true;
                    } else {
                        result = SyncResult.Failed;
                        retry = true;
                    }
                }
            } catch (IOException exception) {
                result = SyncResult.Failed;
                retry = true;
            }
        } else {
            // The folder lookup may block up to 60 seconds on the session lock.
            String folderId = getDriveFolderId(driveService, session);
            if (folderId != null) {
                try {
                    // Searches the app-data space for entries with this exact name in the session
                    // folder; the name is escaped because it is placed inside quotes.
                    FileList searchResult = driveService.files().list().setSpaces("appDataFolder").setFields("nextPageToken, items(id, title, description, etag)").setQ("title='" + escapeQueryValue(fileName) + "' and '" + folderId + "' in parents").execute();
                    file = null;
                    // Tracks whether the currently chosen entry has an empty description.
                    boolean fileDescEmpty = true;
                    List list = searchResult.getItems();
                    if (list != null) {
                        for (Iterator iotr = list.iterator(); iotr.hasNext();) {
                            File n = (File)iotr.next();
                            // Entries lacking a title or an id are skipped.
                            if (n.getTitle() == null || n.getId() == null) {
                                continue;
                            }
                            String nDesc = (n.getDescription() != null) ? n.getDescription() : "";
                            boolean keepCurrent;
                            // keepCurrent true keeps the current choice, false takes n. Example:
                            // current empty, n "day 3" gives false and n is taken; both non-empty
                            // with current id "b" and n's id "a" takes n, so the smaller id is
                            // kept.
                            if (file != null) {           // Possibly override
                                if (fileDescEmpty != nDesc.isEmpty()) {
                                    // The one with non-empty description wins in any case
                                    keepCurrent = nDesc.isEmpty();
                                } else {
                                    // If both are empty descriptions (or both non-empty) then the smaller id wins
                                    keepCurrent = file.getId().compareTo(n.getId()) < 0;
                                }
                            } else {
                                // The first valid entry is always taken.
                                keepCurrent = false;
                            }
                            if (!keepCurrent) {
                                file = n;
                                fileDescEmpty = nDesc.isEmpty();
                            }
                        }
                    }
                    // No entry with this name exists, so a new one is created under folderId with
                    // the name and description.
                    if (file == null) {
                        // The new entry is placed under folderId with an octet-stream mime type.
                        File body = new File().setParents(Collections.singletonList(new ParentReference().setId(folderId))).setMimeType("application/octet-stream").setTitle(fileName).setDescription(description);
                        file = driveService.files().insert(body, media).setFields("id, title, description, etag").execute();
                        result = SyncResult.None;
                    } else {
                        // A remote file with this name already exists
                        result = SyncResult.Failed;
                    }
                } catch (IOException exception) {
                    Log.e("GoogleCloudDevice", "uploadFile(): initial upload failed: " + exception.getMessage());
                    result = SyncResult.Failed;
                    retry = true;
                }
            } else {
                // Without a folder id nothing is attempted and the base interval is used again.
                retry = false;
            }
        }
        // Always posts exactly one event, even after failures, so the file's worker is released.
        postEvent(new UploadEvent(driveService, session, fileName, remoteId, etag, file, result, retry));
    }

    /**
     * Runs on a download worker. It fetches the remote entry's metadata and body into memory, then
     * posts DownloadEvent on success and ReadFileEvent with Failed otherwise.
     */
    private void downloadFile(Drive driveService, Session session, int requestId, String fileName, String remoteId) {
        File file = null;
        ByteArrayOutputStream content = null;
        try {
            // Metadata includes fileSize so the body length can be checked.
            file = driveService.files().get(remoteId).setFields("id, title, description, etag, fileSize, headRevisionId").execute();
            String downloadUrl = file.getDownloadUrl();
            // Without a file size or download URL there is no expected size or source for the body.
            if (file.getFileSize() != null && downloadUrl != null) {
                int size = file.getFileSize().intValue();
                content = new ByteArrayOutputStream(size);
                driveService.files().get(remoteId).G(downloadUrl).executeMediaAndDownloadTo(content);
                // A body whose length differs from the file size is rejected. Example: 2048 with 2000
                // bytes received fails the read.
                if (content.size() != size) {
                    Log.e("GoogleCloudDevice", "Failed to download cloud file. Downloaded size does't match file size.");
                    postEvent(new ReadFileEvent(driveService, session, requestId, fileName, null, null, null, false, SyncResult.Failed));
                    return;
                }
            } else {
                Log.e("GoogleCloudDevice", "Failed to download cloud file. No file size or provision provided.");
                postEvent(new ReadFileEvent(driveService, session, requestId, fileName, null, null, null, false, SyncResult.Failed));
                return;
            }
        } catch (IOException e) {
            // Any IOException ends in a Failed ReadFileEvent through the null checks below.
            Log.e("GoogleCloudDevice", "Failed to download cloud file. " + e.getMessage());
            file = null;
            content = null;
        }
        if (file != null && content != null) {
            postEvent(new DownloadEvent(driveService, session, requestId, fileName, file, content));
        } else {
            postEvent(new ReadFileEvent(driveService, session, requestId, fileName, null, null, null, false, SyncResult.Failed));
        }
    }

    private void readRemoteMetadata(Drive driveService, Session session, int requestId) {
        // Runs on a metadata worker. It lists the session folder, keeps one entry per name, and
        // posts a MetaDataEvent.
        SyncResult result;
        Collection files = null;
        try {
            // A null folder id, from a lock timeout, an interrupt or a lookup error, produces
            // Failed with no files.
            String folderId = getDriveFolderId(driveService, session);
            if (folderId != null) {
                // Lists everything in the session folder.
                FileList searchResult = driveService.files().list().setSpaces("appDataFolder").setFields("nextPageToken, items(id, title, description, etag)").setQ("'" + folderId + "' in parents").execute();
                // TreeMap orders the entries by title, so the collection passed on is sorted by
                // name.
                Map filesMap = new TreeMap();
                List list = searchResult.getItems();
                if (list != null) {
                    for (Iterator iotr = list.iterator(); iotr.hasNext();) {
                        File n = (File)iotr.next();
                        if (n.getTitle() == null || n.getId() == null) {
                            continue;
                        }
                        // putIfAbsent returns the entry already stored under this name, or null
                        // for the first one.
                        File previousFile = (File)filesMap.putIfAbsent(n.getTitle(), n);
                        if (previousFile != null) {     // Duplicate or override
                            String nDesc = (n.getDescription() != null) ? n.getDescription() : "";
                            String oDesc = (previousFile.getDescription() != null) ? previousFile.getDescription() : "";
                            // Same rule as in uploadFile: a non-empty description beats an empty
                            // one, otherwise the smaller id is kept. The delete request is issued
                            // for the entry that is dropped from the map.
                            boolean keepPrevious = oDesc.isEmpty() != nDesc.isEmpty() ? nDesc.isEmpty() : previousFile.getId().compareTo(n.getId()) < 0;
                            if (keepPrevious) {
                                driveService.files().delete(n.getId()).execute();
                            } else {
                                filesMap.put(n.getTitle(), n);
                                driveService.files().delete(previousFile.getId()).execute();
                            }
                        }
                    }
                }
                // values() is a view of the map and is handed to the event as is.
                result = SyncResult.None;
                files = filesMap.values();
            } else {
                result = SyncResult.Failed;
                files = null;
            }
        } catch (IOException exception) {
            files = null;
            result = SyncResult.Failed;
            Log.e("GoogleCloudDevice", "readRemoteMetadata(): failed retrieving metadata: " + exception.getMessage());
        }
        // An interrupt from cancelOperation or a service restart turns even a completed listing
        // into Failed.
        if (Thread.currentThread().isInterrupted()) {
            result  = SyncResult.Failed;
            files = null;
        }
        postEvent(new MetaDataEvent(driveService, session, requestId, files, result));
    }

    private String getDriveFolderId(Drive driveService, Session session) {
        // Returns the cached or looked-up folder id for the session, or null when the lock or the
        // lookup fails.
        boolean locked = false;
        try {
            // Waits up to 60000 ms for the lock; other workers of the same session block here
            // meanwhile.
            locked = Session.getLock(session).tryLock(DateUtils.MINUTE_IN_MILLIS, TimeUnit.MILLISECONDS);
        } catch (InterruptedException exception) {
            // Restore interrupted state...
            Thread.currentThread().interrupt();
            // The interrupt flag is restored, and readRemoteMetadata later sees it and reports
            // Failed.
            return null;
        }
        if (!locked) {
            return null;
        }
        try {
            // The cached id is reused only for the same service instance; a new service forces a
            // fresh lookup.
            if (Session.getFolderId(session) == null || (Session.getDriveService(session) != driveService)) {
                Session.setFolderId(session, null);
                try {
                    FileList queryResult = driveService.files().list().setSpaces("appDataFolder").setFields("nextPageToken, items(id, title)").setQ("mimeType='application/vnd.google-apps.folder' and title = '" + escapeQueryValue(Session.getName(session)) + "'").execute();
                    List list = queryResult.getItems();
                    // The first match is used when several folders share the name.
                    if (list != null && list.size() > 0) {
                        Session.setFolderId(session, ((File)list.get(0)).getId());
                    } else {
                        // No folder exists, so a new one named after the session is created under
                        // "appDataFolder".
                        File folderData = new File().setParents(Collections.singletonList(new ParentReference().setId("appDataFolder"))).setMimeType("application/vnd.google-apps.folder").setTitle(Session.getName(session));
                        Session.setFolderId(session, driveService.files().insert(folderData).execute().getId());
                    }
                    // Recorded only after the id resolves. After an error the id stays null, so
                    // the next call tries again.
                    Session.setDriveService(session, driveService);
                } catch (IOException exception) {
                    Log.e("GoogleCloudDevice", "getDriveFolderIdThreadSafeBlocking(): Error while loading drive folder id: " + exception.getMessage());
                }
            }
            return Session.getFolderId(session);
        } finally {
            // The finally block releases the lock on every return after it was acquired.
            Session.getLock(session).unlock();
        }
    }

    // Escapes a value for use inside a quoted string of a drive query
    private static String escapeQueryValue(String value) {
        // Backslashes are doubled before quotes are escaped, so the added backslashes are not
        // doubled again. Example: a'b becomes a\'b.
        if (value == null) {
            return null;
        }
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }

    //-----

    private void postEvent(CloudEvent evt) {
        // Called from worker threads; the lock on pendingEvents pairs with takeEvent.
        synchronized (pendingEvents) {
            pendingEvents.add(evt);
        }
    }

    /**
     * Removes and returns the oldest event, or null when none is queued.
     */
    private CloudEvent takeEvent() {
        CloudEvent evt = null;
        synchronized (pendingEvents) {
            if (!pendingEvents.isEmpty()) {
                evt = (CloudEvent)pendingEvents.firstElement();
                pendingEvents.remove(0);
            }
        }
        return evt;
    }

    //-----

    private Session findSession(int sessionId) {
        // Linear search by id; ids are never reused, so at most one session matches.
        for (int i = 0; i < sessions.size(); i++) {
            if (Session.getId((Session)sessions.get(i)) == sessionId) {
                return (Session)sessions.get(i);
            }
        }
        return null;
    }

    /**
     * Gates all remote work. It requires an unmetered active network unless allowMetered is set.
     */
    private boolean isNetworkUsable() {
        ConnectivityManager connMgr = (ConnectivityManager)activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connMgr == null) {
            return false;
        }
        // With metered use allowed, no network capability is checked here; isCloudAvailable checks
        // the active network separately.
        if (allowMetered) {
            return true;
        }
        // No active network yields null capabilities and therefore false.
        NetworkCapabilities caps = connMgr.getNetworkCapabilities(connMgr.getActiveNetwork());
        return caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
    }

    /**
     * Returns false only when limit and usage are both known and the free space is below byteSize.
     * Example: limit 1000, usage 900, size 200 leaves 100 and returns false. Lookup errors count
     * as enough quota.
     */
    private boolean hasEnoughQuota(Drive driveService, int byteSize) {
        boolean retVal = true;
        try {
            About about = driveService.about().get().setFields("limit, usage").execute();
            Long limit = about.getQuotaBytesTotal();
            Long usage = about.getQuotaBytesUsed();
            if (limit != null && usage != null && (limit - usage < byteSize)) {
                retVal = false;
            }
        } catch (IOException exception) {
            Log.e("GoogleCloudDevice", "uploadFile(): Cant't check for user quota: " + exception.getMessage());
        }
        return retVal;
    }

    private void startCloudService(String bearerToken) {
        try {
            // Each request the service initializes gets "Bearer " followed by the token through
            // this lambda.
            HttpRequestInitializer authInitializer = request -> request.getHeaders().setAuthorization("Bearer " + bearerToken);

            NetHttpTransport httpTransport = new NetHttpTransport();
            GsonFactory jsonFactory = new GsonFactory();

            // Replacing driveService makes every event from the old instance fail its identity
            // check when dispatched.
            driveService = new Drive.Builder(httpTransport, jsonFactory, authInitializer)
                    .setApplicationName("Farming Simulator 26").build();

            // Interrupt the operations still running with the previous service
            synchronized (runningThreads) {
                for (Thread thread : (Collection<Thread>)runningThreads.values()) {
                    thread.interrupt();
                }
            }

            // Reset retry counters since we just started the service
            for (int i = 0, n = sessions.size(); i < n; i++) {
                // All files drop back to the base interval and are due within at most 15 seconds.
                ArrayList files = Session.getFiles((Session)sessions.get(i));
                for (int j = 0, m = files.size(); j < m; j++) {
                    CachedFile file = (CachedFile)files.get(j);
                    CachedFile.setRetryInterval(file, 15f);
                    // Timers already shorter than 15 seconds are kept. Example: a timer of 900
                    // during backoff becomes 15.
                    CachedFile.setRetryTimer(file, Math.min(CachedFile.getRetryTimer(file), CachedFile.getRetryInterval(file)));
                }
            }
        } catch (Exception exception) {
            // Any failure while building the service leaves driveService as it was.
            Log.e("GoogleCloudDevice", "Start cloud service failed. " + exception.getMessage());
        }
    }

    /**
     * True when an active network exists and a service has been created; metered networks are not
     * checked here.
     */
    public boolean isCloudAvailable() {
        ConnectivityManager connMgr = (ConnectivityManager)activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connMgr == null) {
            return false;
        }
        NetworkCapabilities caps = connMgr.getNetworkCapabilities(connMgr.getActiveNetwork());
        if (caps == null) {
            return false;
        }
        return driveService != null;
    }

    private void requestAuthorization() {

        // Requests only the app-data scope for drive.
        final List<Scope> requestedScopes = Collections.singletonList(
                    new Scope("https://www.googleapis.com/auth/drive.appdata"));
        AuthorizationRequest authorizationRequest =
                AuthorizationRequest.builder()
                        .setRequestedScopes(requestedScopes)
                        .build();
        // The result arrives in the success listener; the failure listener only logs.
        Identity.getAuthorizationClient(activity).authorize(authorizationRequest)
                .addOnSuccessListener(authorizationResult -> {
                    // When hasResolution() is true, the PendingIntent from getPendingIntent() is launched with
                    // SIGN_IN_REQUEST_CODE, and handleActivityResult calls requestAuthorization
                    // again on RESULT_OK.
                    if (authorizationResult.hasResolution()) {
                        try {
                            PendingIntent pendingIntent = authorizationResult.getPendingIntent();
                            if (pendingIntent == null) {
                                Log.e("GoogleCloudDevice", "Failed to authorize. pendingIntent is null.");
                                return;
                            }
                            activity.startIntentSenderForResult(
                                    pendingIntent.getIntentSender(),
                                    SIGN_IN_REQUEST_CODE,
                                    null,
                                    0,
                                    0,
                                    0);

                        } catch (IntentSender.SendIntentException e) {
                            Log.e("GoogleCloudDevice", "Failed to authorize", e);
                        }
                    } else {
                        // Inside the lambda, this is the device instance; getAccessToken() is
                        // passed to startCloudService as the bearer token.
                        synchronized (this) {
                            startCloudService(authorizationResult.getAccessToken());
                        }
                    }
                })
                .addOnFailureListener(e -> Log.e("GoogleCloudDevice", "Failed to authorize", e));
    }

    //-----

    public void allowMeteredConnection(boolean enable) {
        // Takes effect on the next isNetworkUsable check and does not affect transfers already
        // running.
        allowMetered = enable;
    }

    public void cancelOperation(int requestId) {
        synchronized (runningThreads) {
            // If operation finished, then thread is not present here
            Thread thread = (Thread)runningThreads.get(requestId);
            if (thread != null) {
                thread.interrupt();
            }
        }
    }

    public int createSession(String name) {
        // Ids come from a counter that only grows, so a deleted session's id is never handed out
        // again.
        Session session = new Session(name, sessionCounter++);
        sessions.add(session);
        return Session.getId(session);
    }

    /**
     * Removing a session leaves its threads running; their events are dropped because the session
     * is no longer in sessions.
     */
    public boolean deleteSession(int sessionId) {
        for (int i = 0; i < sessions.size(); i++) {
            if (Session.getId((Session)sessions.get(i)) == sessionId) {
                sessions.removeElementAt(i);
                return true;
            }
        }
        return false;
    }

    boolean getMetaData(int sessionId, int requestId) {
        final Session session = findSession(sessionId);
        if (session == null) {
            Log.e("GoogleCloudDevice", "getMetaData() Session doesn't exist");
            return false;
        }
        // Offline, no thread starts: the event with null files and None resets idle files' remote
        // fields and reports the local state.
        if (!isCloudAvailable() || !isNetworkUsable()) {
            postEvent(new MetaDataEvent(driveService, session, requestId, null, SyncResult.None));
        } else {
            // Captured so the worker and its event use the service current at start, even if
            // driveService is replaced meanwhile.
            final Drive driveService2 = driveService;
            Thread thread = new Thread(new  Runnable() {
                @Override
                public void run() {
                    // The worker removes its own entry when done, which getProgress reads as
                    // completion.
                    readMetaDataFromThread(GoogleCloudDevice.this, driveService2, session, requestId);
                    synchronized (GoogleCloudDevice.getRunningThreads(GoogleCloudDevice.this)) {
                        GoogleCloudDevice.getRunningThreads(GoogleCloudDevice.this).remove(requestId);
                    }
                }
            });
            // Registering before start ensures the thread's own remove cannot happen before the
            // put.
            synchronized (runningThreads) {
                runningThreads.put(requestId, thread);
            }
            thread.start();
        }
        return true;
    }

    /**
     * Only two values exist: 1 when no thread is registered for the id, including unknown ids, and
     * 0 while one runs.
     */
    public float getProgress(int requestId) {
        synchronized (runningThreads) {
            Thread thread = (Thread)runningThreads.get(requestId);
            // If thread is not present it means it's already finished.
            if (thread == null) {
                return 1f;
            }
        }
        // Exact progress rate is not available.
        return 0f;
    }

    /**
     * Approx. local file upload state.
     */
    public int getUploadState(String fileName, int sessionId) {
        // Unknown sessions and files both report NotUploaded.
        Session session = findSession(sessionId);
        if (session == null) {
            Log.e("GoogleCloudDevice", "getUploadState() Session not exist");
            return UploadState.NotUploaded.ordinal();
        }
        CachedFile file = Session.findOrCreateFile(session, fileName, false);
        if (file == null) {
            Log.e("GoogleCloudDevice", "getUploadState() file not found. Filename: " + fileName);
            return UploadState.NotUploaded.ordinal();
        }
        return CachedFile.getUploadState(file).ordinal();
    }

    /**
     * Static entry points used by the worker runnables to reach the private instance methods.
     */
    public static void readMetaDataFromThread(GoogleCloudDevice device, Drive driveService, Session session, int requestId) { device.readRemoteMetadata(driveService, session, requestId); }

    public static void uploadFromThread(GoogleCloudDevice device, Drive driveService, Session session, String fileName, String remoteId, String description, byte[] data, String etag) { device.uploadFile(driveService, session, fileName, remoteId, description, data, etag); }

    public static Map getRunningThreads(GoogleCloudDevice device) { return device.runningThreads; }

    public static void downloadFromThread(GoogleCloudDevice device, Drive driveService, Session session, int requestId, String fileName, String remoteId) { device.downloadFile(driveService, session, requestId, fileName, remoteId); }

    /**
     * Returns true only for SIGN_IN_REQUEST_CODE, whether or not the user approved.
     */
    public boolean handleActivityResult(int activityRequestCode, int resultCode, Intent data) {
        switch (activityRequestCode) {
            case SIGN_IN_REQUEST_CODE: {
                // On approval the authorization is requested again.
                if (resultCode == Activity.RESULT_OK) {
                    requestAuthorization();
                } else {
                    Log.i("GoogleCloudDevice", "Google account authorization canceled.");
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Persists the slot tables of all sessions.
     */
    public void saveAllSessions() {
        for (int i = 0, n = sessions.size(); i < n; i++) {
            Session session = (Session)sessions.get(i);
            Session.saveSession(session);
        }
    }

    public static Activity getActivity(GoogleCloudDevice device) { return device.activity; }

    public static Vector getSessions(GoogleCloudDevice device) { return device.sessions; }

    public static Drive getDriveService(GoogleCloudDevice device) { return device.driveService; }

    /**
     * Native methods are implemented outside Java and receive the results as arrays and ordinals.
     */
    native void nativeCallbackGetMetaData(String[] fileNames, String[] descriptions, String[] remoteDescriptions, boolean[] conflicts, int result, int callbackId);

    native void nativeCallbackOnReadFileFinished(String fileName, String description, String remoteDescription, boolean conflict, byte[] buffer, int result, int callbackId);

    native void nativeHandleUploadError(String fileName, String description, String remoteDescription, boolean conflict, int result, int sessionId);

    /**
     * Reads the file from the local cache or downloads it from the cloud; the result is posted as an event.
     */
    public void readFile(String fileName, int sessionId, int callbackId) {
        // Every path that finds the session posts exactly one read result for callbackId, except
        // the download path, which posts it from the worker.
        final Session session = findSession(sessionId);
        if (session == null) {
            Log.e("GoogleCloudDevice", "readFile() Session doesn't exist");
            return;
        }
        final CachedFile file = Session.findOrCreateFile(session, fileName, false);
        if (file == null) {
            Log.e("GoogleCloudDevice", "readFile() file not found. Filename: " + fileName);
            postEvent(new ReadFileEvent(driveService, session, callbackId, fileName, null, null, null, false, SyncResult.Failed));
            return;
        }
        // Only a file with no local save is downloaded, and only when online. Otherwise the local
        // copy is read, which fails for an unsaved file.
        if (!CachedFile.isSaved(file) && isCloudAvailable() && isNetworkUsable()) {
            // For an entry without a remote this is the empty string held in remoteId.
            String fileId = CachedFile.getRemoteId(file);
            // Get the file content from the cloud.
            final Drive driveService2 = driveService;
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    downloadFromThread(GoogleCloudDevice.this, driveService2, session, callbackId, fileName, fileId);
                    synchronized (GoogleCloudDevice.getRunningThreads(GoogleCloudDevice.this)) {
                        GoogleCloudDevice.getRunningThreads(GoogleCloudDevice.this).remove(callbackId);
                    }
                }
            });
            synchronized (runningThreads) {
                runningThreads.put(callbackId, thread);
            }
            thread.start();
            return;
        } else {
            // Even local reads are delivered as events, so results reach native code only through
            // update.
            byte[] content = CachedFile.getLocalBytes(file);
            if (content == null) {
                postEvent(new ReadFileEvent(driveService, session, callbackId, fileName, null, null, null, false, SyncResult.Failed));
               return;
            }
            ConflictLevel state = CachedFile.getState(file);
            String remoteDescription = (state == ConflictLevel.None) ? null : CachedFile.getRemoteDescription(file);
            String desc = CachedFile.getDescription(file);
            // The local description is returned with the remote one only when a conflict exists.
            postEvent(new ReadFileEvent(driveService, session, callbackId, fileName, desc, content, remoteDescription, state == ConflictLevel.Soft, SyncResult.None));
        }
    }

    /**
     * Returns both content and metadata from the latest version of the file in the local cache.
     */
    public String readLocalFile(String fileName, int sessionId, byte[][] buffer, int[] status) {
        // Synchronous read with out parameters: the body goes to buffer[0], the SyncResult ordinal
        // to status[0], and the description is returned, "" on failure.
        Session session = findSession(sessionId);
        if (session == null) {
            Log.e("GoogleCloudDevice", "readLocalFile(), session not exist");
            status[0] = SyncResult.Failed.ordinal();
            return "";
        }
        CachedFile file = Session.findOrCreateFile(session, fileName, false);
        if (file == null) {
            Log.e("GoogleCloudDevice", "readLocalFile() file not found. Filename: " + fileName);
            status[0] = SyncResult.Failed.ordinal();
            return "";
        }
        byte[] content = CachedFile.getLocalBytes(file);
        if (content == null) {
            Log.e("GoogleCloudDevice", "readLocalFile(): can't read local data. Filename: " + fileName);
            status[0] = SyncResult.Failed.ordinal();
            return "";
        }
        buffer[0] = content;
        status[0] = SyncResult.None.ordinal();
        // content is non-null only for saved files, so this is the local description.
        return CachedFile.getActiveDescription(file);
    }

    /**
     * Keeps the local version of a conflicting file by adopting the remote etag as its base;
     * update then uploads the local copy.
     */
    public int resolveFileWithLocal(String fileName, int sessionId) {
        Session session = findSession(sessionId);
        if (session == null) {
            Log.e("GoogleCloudDevice", "Session not exist");
            return SyncResult.Failed.ordinal();
        }
        CachedFile file = Session.findOrCreateFile(session, fileName, false);
        if (file == null) {
            Log.e("GoogleCloudDevice", "resolveFileWithLocal() file not found. Filename: " + fileName);
            return SyncResult.Failed.ordinal();
        }
        // Only a Soft or Hard conflict can be resolved; otherwise Failed is returned and nothing
        // changes.
        ConflictLevel level = CachedFile.getState(file);
        if (level == ConflictLevel.None) {
            Log.e("GoogleCloudDevice", "resolveFileWithLocal() file not in conflict state. Filename: " + fileName);
            return SyncResult.Failed.ordinal();
        }
        CachedFile.keepLocalVersion(file);
        Session.saveSession(session);
        return SyncResult.None.ordinal();
    }

    /**
     * Accepts the version of the file stored in the cloud and returns a description of the file.
     */
    public String resolveFileWithRemote(String fileName, int sessionId, int[] status) {
        // Keeps the remote version by deleting the local copy, so the next readFile downloads it;
        // status[0] receives the result ordinal.
        Session session = findSession(sessionId);
        if (session == null) {
            Log.e("GoogleCloudDevice", "Session not exist");
            status[0] = SyncResult.Failed.ordinal();
            return "";
        }
        CachedFile file = Session.findOrCreateFile(session, fileName, false);
        if (file == null) {
            Log.e("GoogleCloudDevice", "resolveFileWithRemote() file not found. Filename: " + fileName);
            status[0] = SyncResult.Failed.ordinal();
            return "";
        }
        ConflictLevel level = CachedFile.getState(file);
        if (level == ConflictLevel.None) {
            Log.e("GoogleCloudDevice", "resolveFileWithRemote() file not in conflict state. Filename: " + fileName);
            status[0] = SyncResult.Failed.ordinal();
            return "";
        }
        // Read before deleteLocal; the remote fields survive the deletion.
        String description = CachedFile.getRemoteDescription(file);
        CachedFile.deleteLocal(file);
        Session.saveSession(session);
        status[0] = SyncResult.None.ordinal();
        return description;
    }

    /**
     * In case of an error while writing the file locally we return SyncResult.Failed otherwise we return SyncResult.None.
     */
    public int writeFile(String fileName, String description, byte[] data, int length, int sessionId) {
        // Writes the body to the cache at once and only schedules the upload; the result ordinal
        // reports just the local write.
        Session session = findSession(sessionId);
        if (session == null) {
            Log.e("GoogleCloudDevice", "Session not exist");
            return SyncResult.Failed.ordinal();
        }
        // Writing an unknown name creates its entry.
        CachedFile file = Session.findOrCreateFile(session, fileName, true);
        if (!CachedFile.writeBytes(file, description, data, length)) {
            // If it's not saved and there is no remote - delete it from the local storage
            if (!CachedFile.isSaved(file) && !CachedFile.hasRemote(file)) {
                // A new entry that failed its first write and has no remote is dropped completely.
                CachedFile.deleteLocal(file);
                Session.getFiles(session).remove(file);
            }
            return SyncResult.Failed.ordinal();
        }
        // While an upload runs, the timer is left alone; the finishing UploadEvent resets it.
        if (CachedFile.getWorker(file) == null) {
            // Schedule the upload shortly after the write
            if (CachedFile.getRetryInterval(file) == 15f) {
                // Outside backoff the upload is due within 0.75 seconds. During backoff the longer
                // timer stays, so repeated writes do not bypass it.
                CachedFile.setRetryTimer(file, Math.min(CachedFile.getRetryTimer(file), 0.75f));
            }
        }
        // Persists the new description, dirty flag and base etag.
        Session.saveSession(session);
        return SyncResult.None.ordinal();
    }

    public boolean update(float millisPassed) {
        // Authorization starts once; requestAuthorization is not repeated by update after that,
        // even if it fails.
        if (!authorizing && host.isSignedIn()) {
            authorizing = true;
            requestAuthorization();
        }
        // At most one event is dispatched per call, so a backlog drains one event per update.
        final CloudEvent evt = takeEvent();

        if (evt != null) {
            evt.dispatch(this);
        }
        // Uploads are scheduled only while a service exists and the network is usable; otherwise
        // timers do not count down.
        if (isCloudAvailable() && isNetworkUsable()) {
            for (int i2 = 0, n2 = sessions.size(); i2 < n2; i2++) {
                final Session session = (Session)sessions.get(i2);
                ArrayList files = Session.getFiles(session);
                for (int i = 0, n = files.size(); i < n; i++) {
                    final CachedFile file = (CachedFile)files.get(i);
                    // The next file if there is no dirty changes
                    if (!CachedFile.isDirty(file) || CachedFile.getWorker(file) != null || !CachedFile.isSaved(file) || CachedFile.getState(file) != ConflictLevel.None) {
                        // Only saved, dirty, conflict-free files without an active worker are
                        // candidates.
                        continue;
                    }
                    // The argument is scaled by 0.001 before subtraction; an argument of 16 lowers
                    // the timer by 0.016.
                    CachedFile.reduceRetryTimer(file, 0.001f *  millisPassed);

                    // The next file if the retry time is not expired
                    if (CachedFile.getRetryTimer(file) > 0) {
                        // The timer keeps counting down across calls until it reaches zero.
                        continue;
                    }
                    // If some transaction is running, then just keep this dirty transaction for the next
                    // opportunity
                    if (!runningThreads.isEmpty()) {
                        // Any running metadata or download thread holds back all uploads; the file
                        // stays due and is retried on a later call.
                        continue;
                    }
                    // Marks the upload start so a later write, which clears queued, keeps the file
                    // dirty after this upload.
                    CachedFile.setQueued(file, true);

                    final String fileName = CachedFile.getName(file);
                    final String description = CachedFile.getDescription(file);
                    final String etag = CachedFile.getEtag(file);
                    // No remote id means uploadFile creates a new remote file.
                    final String fileId = CachedFile.hasRemote(file) ? CachedFile.getRemoteId(file) : null;
                    // The body is read on this thread before the worker starts, so later writes do
                    // not change what is uploaded.
                    final byte[] content = CachedFile.getLocalBytes(file);
                    if (content != null) {
                        final Drive driveService2 = driveService;
                        // Upload workers are not put in runningThreads, so several files can start
                        // uploading in the same pass.
                        CachedFile.setWorker(file, new Thread(new Runnable() { @Override public void run() { uploadFromThread(GoogleCloudDevice.this, driveService2, session, fileName, fileId, description, content, etag); } }));
                        CachedFile.getWorker(file).start();
                    } else {
                        // An unreadable body backs off as if the upload had failed.
                        CachedFile.setRetryInterval(file, Math.min(CachedFile.getRetryInterval(file) * 2f, 60f * 60f));
                    }
                    // The timer restarts at the current interval; the UploadEvent sets it again
                    // when the upload finishes.
                    CachedFile.setRetryTimer(file, CachedFile.getRetryInterval(file));
                }
            }
        }
        // Always returns true.
        return true;
    }
}
