/*
 * Gives read access to one o_2 value and one u_2 value, and holds no state itself.
 */
package ad.events;

import F8.o_2;
import F8.u_2;

public interface AdSessionHolder {
    o_2 getSession();

    u_2 getConfig();
}
