/*
 * Points a Client with a 200 ms read timeout at a local socket that accepts but never answers.
 * This checks that process fails with a SocketTimeoutException as the cause, and that validate
 * afterwards reports false.
 */
package ru.zalsavio.meta.vacancymagic.core.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

import org.junit.Test;

public class ClientTest {

    @Test
    public void readTimeoutClosesSocketSoTheNextCheckFails() throws Exception {
        // Port 0 lets the system pick a free port.
        try (ServerSocket silent = new ServerSocket(0)) {
            Client client = new Client("localhost", silent.getLocalPort(), 200);
            client.connect();
            // The accept can come after connect because the listen backlog queues the connection.
            try (Socket accepted = silent.accept()) {
                client.process("company: Acme");
                fail("a silent server gave a reply");
            } catch (ClientException e) {
                assertEquals(SocketTimeoutException.class, e.getCause().getClass());
            }
            assertFalse(client.validate());
        }
    }
}
