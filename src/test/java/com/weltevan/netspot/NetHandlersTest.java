/*
 * Checks the three network handlers against the server in one sequence: adding a net makes the
 * existence query say it is registered, unregistering makes it say it is not, and once the server
 * is down each handler reports an error. The handlers give their error flag as a string, so it is
 * compared as "false" or "true".
 */
package com.weltevan.netspot;

import static org.junit.Assert.assertEquals;

import com.weltevan.netspot.resthandlers.AddNetHandler;
import com.weltevan.netspot.resthandlers.NetExistHandler;
import com.weltevan.netspot.resthandlers.UnregisterNetHandler;

import org.junit.Test;

public class NetHandlersTest extends AppTestBase {

    @Test
    public void addedNetIsRegisteredUntilUnregistered() {
        // The account must exist before launch so the handlers accept the email with the password
        // secreto1.
        signedUp("Ana", "ana@example.com");
        launch();
        String bssid = "02:00:00:00:00:aa";

        assertEquals("false", new AddNetHandler().execute("ana@example.com", "secreto1", "CasaAna", bssid,
                "wifi-de-ana", "40.4170", "-3.7030").getConsultError());
        // Both outcomes are normal answers from the same call, so they are told apart by the
        // message text.
        assertEquals("La red está registrada", new NetExistHandler().execute("ana@example.com", "secreto1", bssid).getConsultMessage());

        assertEquals("false", new UnregisterNetHandler().execute("ana@example.com", "secreto1", bssid).getConsultError());
        assertEquals("La red no está registrada", new NetExistHandler().execute("ana@example.com", "secreto1", bssid).getConsultMessage());

        // A server out of service answers with no body: each call reports the error
        server.down(true);
        assertEquals("true", new AddNetHandler().execute("ana@example.com", "secreto1", "CasaAna", bssid,
                "wifi-de-ana", "40.4170", "-3.7030").getConsultError());
        assertEquals("true", new NetExistHandler().execute("ana@example.com", "secreto1", bssid).getConsultError());
        assertEquals("true", new UnregisterNetHandler().execute("ana@example.com", "secreto1", bssid).getConsultError());
    }
}
