// Stand-in for AdColony's AdMob mediation adapter (not served here); the app names only the class.
package com.jirbo.adcolony;

public final class AdColonyAdapter {
}
