/*
 * Holds one serializable tally of how many times an event of one type was seen for one numeric id;
 * count is mutable so a repeat event raises it in place.
 */
package session;

import java.io.Serializable;

public class EventCount implements Serializable {

    public static final long serialVersionUID = 4752855824622377182L;

    public int id;
    public int count;
    public int type;

    public EventCount(int id, int type, int count) {
        this.id = id;
        this.type = type;
        this.count = count;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public int getType() {
        return type;
    }

    public int getId() {
        return id;
    }
}
