/*
 * Coordinates usage sessions through static state: startSession loads the saved SessionStore once,
 * appends a new active Session and saves the store, and each recording method starts the session
 * lazily, changes the active session, then saves the whole store. sendAllSessions hands each
 * stored session except the active one to sendSession, which starts upload tasks whose success
 * callbacks clear tallies, blank igaData or remove the session. sessionLock guards startup and the
 * store's list, dataLock guards tally access, and code holding both takes sessionLock first.
 */
package session;

import app.http.AppInstallTask;
import app.http.CategoryTask;
import app.http.SendCategoryTask;
import app.http.SendIgaAnalyticsTask;
import app.http.SendNetworkTrackerTask;
import app.http.SendSessionDetailsTask;

import app.net.Clock;
import app.net.FileNames;
import app.net.SdkUtils;
import app.net.SessionSaver;

import android.content.Context;

import sdk.AdSdk;

import category.CategoryRefresher;

import logging.Logger;

import settings.Settings;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.ObjectInputStream;
import java.io.OptionalDataException;
import java.io.StreamCorruptedException;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public abstract class SessionManager {

    /**
     * Set true once startSession has created the active session; no code here sets it back.
     */
    public static final AtomicBoolean started = new AtomicBoolean(false);
    /**
     * Held around startup and any change to the store's session list.
     */
    public static final Object sessionLock = new Object();
    /**
     * Held around tally reads and updates; recordEvent nests Session's own lock inside it.
     */
    public static final Object dataLock = new Object();

    public static Object getDataLock() {
        return dataLock;
    }

    /**
     * Null until startSession runs; loadSession sets it to null first and leaves it null when
     * reading fails.
     */
    public static SessionStore sessionStore = null;
    /**
     * The session new activity goes into; sendSession never uploads it.
     */
    public static Session activeSession = null;

    /**
     * Builds the upload summary from one session; a failing put is logged and the partly filled
     * object is still returned.
     */
    public static JSONObject toJson(Session session) {
        final JSONObject data = new JSONObject();
        try {
            // Duration uses the end time when set and the last-activity time while it is still -1;
            // for example start 1000, last 4000, end -1 gives 3000.
            long endTime = session.getEndTime() != -1 ? session.getEndTime() : session.getLastTime();

            data.put("s_id", session.getSessionId().toString());
            data.put("s_ct", session.getStartTime());
            data.put("s_lt", session.getLastTime());
            data.put("s_et", session.getEndTime());
            data.put("s_d", endTime - session.getStartTime());
            data.put("s_tvc", session.getTotalViewCount());
            data.put("s_pe", session.getRevenue());
        } catch (Throwable e) {
            Logger.printStackTrace(e);
        }
        return data;
    }

    public static void fetchConfig(final Context context) {
        final Settings settings = Settings.getInstance(context);
        // A repeat call after install tracking is recorded starts no task.
        if (!settings.isInstallTracked()) {
            new AppInstallTask(context).execute();
        }
    }

    public static void addRevenue(final Context context, float price) {
        if (!isStarted()) {
            startSession(context);
        }
        Logger.debug("updating total revenue by : " + price + "...");
        activeSession.setRevenue(activeSession.getRevenue() + price);
        activeSession.setLastTime(Clock.now());
        saveSession(context);
    }

    public static void updateIgaData(final Context context, final String data) {
        if (!isStarted()) {
            startSession(context);
        }
        Logger.debug("updating iga data...");
        activeSession.setIgaData(data);
        activeSession.setLastTime(Clock.now());
        saveSession(context);
    }

    /**
     * Tallies one event against the numeric zone id in the active session, then saves the store.
     */
    public static void recordEvent(final Context context, final String zoneId, final MediationEvent event) {
        if (!isStarted()) {
            startSession(context);
        }

        try {
            synchronized (dataLock) {
                // Integer.parseInt throws for a non-numeric zoneId; the catch logs it, no tally
                // changes, and the save below still runs.
                activeSession.recordEvent(Integer.parseInt(zoneId), event);
            }
        } catch (Throwable e) {
            Logger.printStackTrace(e);
        }

        saveSession(context);
    }

    public static void resetSessions(Context context, List events) {
        resetMatchingSessions(context, events);
    }

    public static UUID getActiveSessionId() {
        if (activeSession != null) {
            return activeSession.getSessionId();
        } else {
            return null;
        }
    }

    /**
     * Sets sessionStore to the store read from app-private file storage, or leaves it null. Every
     * failure except a missing file deletes the file, so the next start makes a fresh store
     * instead of failing on the same bytes again.
     */
    public static void loadSession(final Context context) {
        Logger.debug("reading session-details...");
        ObjectInputStream objectInputStream = null;
        sessionStore = null;
        try {
            FileInputStream fileInput = context.openFileInput("savedTellalinSession");
            objectInputStream = new ObjectInputStream(fileInput);
            sessionStore = (SessionStore) objectInputStream.readObject();
        } catch (FileNotFoundException e) {
            Logger.debug("no existing session found!");
        } catch (ClassNotFoundException e) {
            Logger.debug("serialization class mismatch ... deleting old file !!");
            FileNames.deleteFile("savedTellalinSession");
        } catch (OptionalDataException e) {
            Logger.debug("Optional data issue ... deleting old file !!");
            FileNames.deleteFile("savedTellalinSession");
        } catch (StreamCorruptedException e) {
            Logger.debug("Stream data issue ... deleting old file !!");
            FileNames.deleteFile("savedTellalinSession");
        } catch (Throwable e) {
            Logger.debug("Exception ... will try again !!");
            FileNames.deleteFile("savedTellalinSession");
        } finally {
            if (objectInputStream != null) {
                try {
                    objectInputStream.close();
                } catch (Exception e) {
                    // If we cannot close
                }
            }
        }
    }

    /**
     * Removes by equals, which Session does not override, so only this exact instance is dropped;
     * sessionStore must be non-null.
     */
    public static void removeSession(final Context context, final Session session) {
        synchronized (sessionLock) {
            Logger.debug("removing session with id: " + session.getSessionId());
            sessionStore.getSessions().remove(session);
            saveSession(context);
        }
    }

    /**
     * Clears the tallies of each stored session whose tally list equals the given one, saving
     * after each. List equality compares elements with equals, which EventCount does not override,
     * so lists match only when they hold the same objects in the same order. A null store or list
     * does nothing.
     */
    public static void resetMatchingSessions(final Context context, final List sessionEvents) {
        try {
            synchronized (sessionLock) {
                if (sessionStore != null && sessionEvents != null) {

                    synchronized (dataLock) {
                        for (Session session : sessionStore.getSessions()) {
                            if (sessionEvents.equals(session.getEvents())) {
                                session.clearEvents();
                                saveSession(context);
                            }
                        }
                    }
                }
            }
        } catch (Throwable e) {
            Logger.printStackTrace(e);
        }
    }

    /**
     * Writes the whole current store through SessionSaver, not just the active session.
     */
    public static void saveSession(final Context context) {
        new SessionSaver(context, sessionStore).save();
    }

    public static void discardSession(final Context context, final Session session) {
        removeSession(context, session);
    }

    /**
     * Skips the active session, which is still collecting data. For another session it starts up
     * to three upload tasks without waiting on them; each success callback trims stored state by
     * itself, so the session stays stored until its summary upload succeeds.
     */
    public static void sendSession(final Context context, final Session session) {
        if (session == activeSession) {
            Logger.info("Active Session");

        } else {
            try {
                synchronized (dataLock) {
                    // Keeps the live tally list, not a copy, so the success callback can find the
                    // session whose list equals it.
                    final List events = session.getEvents();
                    new SendNetworkTrackerTask(context, events, new SendNetworkTrackerTask.NetworkResultCallback() {
                        @Override
                        public void handleSuccess(Void data) {
                            try {
                                // sessionLock first, in the same order as resetMatchingSessions.
                                synchronized (sessionLock) {
                                    resetSessions(context, events);
                                }
                            } catch (Throwable e) {
                                Logger.printStackTrace(e);
                            }
                        }

                        @Override
                        public void handleFailure(String data) {
                            Logger.warn(data);
                        }
                    }).execute();
                }
            } catch (Throwable e) {
                Logger.printStackTrace(e);
            }

            if (SdkUtils.isValidString(session.getIgaData())) {
                long endTime = session.getEndTime() != -1 ? session.getEndTime() : session.getLastTime();
                long duration = endTime - session.getStartTime();

                new SendIgaAnalyticsTask(context, session.getIgaData(), duration, new SendIgaAnalyticsTask.IgaResultCallback() {
                    @Override
                    public void handleSuccess(Void data) {
                        try {
                            // Only the in-memory session changes here; this callback does not save
                            // the store.
                            session.setIgaData("");
                        } catch (Exception e) {
                        }
                    }

                    @Override
                    public void handleFailure(String data) {
                        Logger.warn(data);
                    }
                }).execute();
            }

            new SendSessionDetailsTask(context, toJson(session), new SendSessionDetailsTask.SessionResultCallback() {

                @Override
                public void handleSuccess(Void data) {
                    // Removal stops further sends of this session; on failure it stays stored and
                    // a later sendAllSessions sends it again.
                    discardSession(context, session);
                }

                @Override
                public void handleFailure(String data) {
                    Logger.warn(data);
                }
            }).execute();
        }
    }

    public static boolean isStarted() {
        return started.get();
    }

    /**
     * Reads only sessionStore, which startSession or loadSession must have filled first; it holds
     * sessionLock for the whole loop, and a failure with one session is logged without stopping
     * the rest.
     */
    public static void sendAllSessions(final Context context) {
        Logger.debug("sending session data...");
        synchronized (sessionLock) {
            // Nothing is sent when no store exists or it holds no sessions.
            if (sessionStore == null || sessionStore.getSessions() == null || sessionStore.getSessions().size() == 0) {
                Logger.debug("session data not found");
                return;
            }

            Logger.debug("total sessions to send: " + sessionStore.getSessions().size());
            Iterator<Session> allSessions = sessionStore.getSessions().iterator();
            while (allSessions.hasNext()) {
                Session session = allSessions.next();
                try {
                    sendSession(context, session);
                } catch (Throwable e) {
                    Logger.printStackTrace(e);
                }
            }
        }
    }

    /**
     * Unless the SDK config marks user data as restricted, runs two separate time-gated jobs: a
     * category fetch then send, gated in seconds, and a category refresh, gated in days. Each
     * stores its timestamp only on success, so a failed run is tried again on the next call.
     */
    public static void fetchCategories(final Context context) {
        try {
            if (AdSdk.getInstance().getConfig().isGDPRRestricted()) {
                Logger.debug("User data access restricted. Will not start category fetch!");
            } else {
                // Seconds since the stored fetch time; for example stored 1,000,000 ms and now
                // 4,600,000 ms give 3600.
                long categoryLastTime = (System.currentTimeMillis() - (Settings.getInstance(context).getCategoryFetchTime())) / 1000;
                // An interval of zero or less disables the fetch; the test is strict, so with
                // interval 3600 the fetch waits for 3601 whole seconds.
                boolean doCategoryFetch = (Settings.getInstance(context).getCategoryFetchInterval() > 0 && (categoryLastTime) > Settings.getInstance(context).getCategoryFetchInterval());
                if (doCategoryFetch) {
                    new CategoryTask(context, new CategoryTask.CategoryDelegate() {
                        @Override
                        public void handleSuccess(final String data) {
                            // The fetched data goes straight to the send task, and only that
                            // task's success stamps the fetch time.
                            new SendCategoryTask(context, data, new SendCategoryTask.CategoryResultCallback() {
                                @Override
                                public void handleSuccess(Void data) {
                                    Settings.getInstance(context).setCategoryFetchTime(System.currentTimeMillis());
                                }

                                @Override
                                public void handleFailure(String error) {
                                    Logger.info(error);
                                }
                            }).execute();
                        }

                        @Override
                        public void handleFailure(String data) {
                            Logger.info(data);
                        }
                    }).execute();
                } else {
                    Logger.debug("category last get at :" + categoryLastTime);
                }
                //Category refresh start
                long refreshCategoryLastTime = (System.currentTimeMillis() - (Settings.getInstance(context).getCategoryRefreshTime())) / (1000 * 60 * 60 * 24);
                // Days are truncated, so 47 hours since the last refresh counts as 1. Refresh days
                // of zero or less disables it, and the test is >=, so with 2 days set the refresh
                // runs once 48 hours have passed.
                boolean doCategoryRefresh = (Settings.getInstance(context).getCategoryRefreshDays() > 0 && refreshCategoryLastTime >= Settings.getInstance(context).getCategoryRefreshDays());
                if (doCategoryRefresh) {
                    new CategoryRefresher(context, new CategoryRefresher.RefreshCallback() {
                        @Override
                        public void handleSuccess(String data) {
                            Settings.getInstance(context).setCategoryRefreshTime(System.currentTimeMillis());
                        }

                        @Override
                        public void handleFailure(String data) {
                            Logger.info(data);
                        }
                    }).execute();
                } else {
                    Logger.debug("category last get at days:" + refreshCategoryLastTime);
                }
            }
        } catch (Throwable e) {
            Logger.error("Could not start category fetch", e);
        }
    }

    public static void startSession(final Context context) {
        Logger.debug("starting session manager...");
        // get() skips the lock once started. The flag is set under sessionLock only after
        // activeSession is assigned, so a caller that sees it set finds the session ready. The
        // flag is never cleared here, so setup runs at most once.
        if (!started.get()) {
            synchronized (sessionLock) {
                if (started.get()) {
                    return;
                }
                //load already saved session details
                loadSession(context);

                //if session details empty then add new one
                if (sessionStore == null) {
                    Logger.debug("creating new session details...");
                    // A fresh store is made when none was saved or the file could not be read.
                    sessionStore = new SessionStore();
                }

                //add new session to session-list
                Logger.debug("creating new session data...");
                // Each start appends a new session, so sessions from earlier starts stay in the
                // store until sendAllSessions uploads and removes them.
                activeSession = sessionStore.addSession();
                //save session for later use
                saveSession(context);
                started.set(true);
            }
        }
    }

}
