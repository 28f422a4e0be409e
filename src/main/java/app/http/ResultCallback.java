/*
 * Two-method callback through which tasks report a success or failure payload.
 */
package app.http;

public interface ResultCallback {

	void onSuccess(Object object);
	void onFailure(Object object);
}
