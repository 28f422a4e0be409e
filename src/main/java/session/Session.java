/*
 * Serializable record of one usage session: a random id and a creation time fixed at construction,
 * a last-activity time, a revenue total, an igaData string and a list of per-id, per-type event
 * tallies. Tally changes run under one lock shared by every Session, and recordEvent either
 * increments a matching tally or appends a new one starting at 1.
 */
package session;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import android.util.Log;

public class Session implements Serializable {

    /**
     * Static, so this one lock orders tally changes across all sessions, not per session.
     */
    public static final Object lock = new Object();
    public static final long serialVersionUID = -2203306871223259269L;

    public final UUID sessionId = UUID.randomUUID();
    public final long startTime = System.currentTimeMillis();
    public final List<EventCount> events = new ArrayList<EventCount>();

    public long lastTime = startTime;
    /**
     * -1 means no end time was set; readers then fall back to lastTime.
     */
    public long endTime = -1;
    public int totalViewCount = 0;
    public float revenue = 0;
    public String igaData = "";

    public Session() {
    }

    public void clearEvents() {
        try {
            synchronized (lock) {
                events.clear();
            }
        } catch (Throwable e) {
            Log.w("Session", e);
        }
    }

    public void setRevenue(float revenue) {
        this.revenue = revenue;
    }

    public void recordEvent(int eventId, MediationEvent event) {
        try {
            synchronized (lock) {
                boolean newEvent = true;
                // Example: recording id 5 with DISPLAYED twice leaves one tally with id 5, type 3,
                // count 2.
                for (EventCount evn : events) {
                    if (evn.getId() == eventId && evn.getType() == event.getValue()) {
                        evn.setCount(evn.getCount() + 1);
                        newEvent = false;
                    }
                }

                if (newEvent) {
                    events.add(new EventCount(eventId, event.getValue(), 1));
                }
            }
        } catch (Throwable e) {
            Log.w("Session", e);
        }
    }

    public void setLastTime(long lastTime) {
        this.lastTime = lastTime;
    }

    public void setIgaData(String igaData) {
        this.igaData = igaData;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public String getIgaData() {
        return igaData;
    }

    public long getLastTime() {
        return lastTime;
    }

    public List<EventCount> getEvents() {
        synchronized (lock) {
            // Returns the live list, not a copy, so callers see and can change later tallies.
            return events;
        }
    }

    public UUID getSessionId() {
        return sessionId;
    }

    public float getRevenue() {
        return revenue;
    }

    public int getTotalViewCount() {
        return totalViewCount;
    }
}
