/*
 * Serializable holder of the session list; addSession recreates the list if it is null, then
 * appends a new Session and returns that same instance.
 */
package session;

import java.io.Serializable;
import java.util.ArrayList;

public class SessionStore implements Serializable {
	
	public ArrayList<Session> sessions = new ArrayList<Session>();

	public Session addSession() {
		if (sessions == null) {
			sessions = new ArrayList<Session>();
		}
		sessions.add(new Session());
		return sessions.get(sessions.size()-1);
	}
	
	public ArrayList<Session> getSessions() {
		return sessions;
	}
	
}
