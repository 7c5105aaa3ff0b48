/*
 * Exercises VacancyMagic's client pool end to end. Before all tests, it starts
 * stubs/VacancyMagicServer.java as a child process on the port from the client settings, and it
 * kills that process after them. The tests send "name: value" text through a pooled client and
 * check the parsed fields. They also check that a returned client is the one handed out next, and
 * that an empty vacancy surfaces as a parse error. With the server stopped, taking a client must
 * fail. Because one test stops and restarts the shared process, the order of tests does not
 * matter.
 */
package ru.zalsavio.meta.vacancymagic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.Socket;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import ru.zalsavio.meta.vacancymagic.core.client.Client;
import ru.zalsavio.meta.vacancymagic.core.client.ClientException;
import ru.zalsavio.meta.vacancymagic.core.output.VacancyMagicOutput;
import ru.zalsavio.meta.vacancymagic.util.VacancyMagicClientProperties;

/**
 * Runs against the stand-in server in stubs/, started as the README says, on the configured port.
 */
public class VacancyMagicTest {

    private final VacancyMagic vacancyMagic = VacancyMagic.getInstance();
    private static Process server;

    @BeforeClass
    public static void startStandIn() throws Exception {
        int port = VacancyMagicClientProperties.getPort();
        // Uses the running JVM's own java launcher, so the single-file source program runs on the
        // same Java as the tests.
        String java = new File(System.getProperty("java.home"), "bin/java").getPath();
        // The relative paths resolve against the working directory, so the tests must run from the
        // project root.
        server = new ProcessBuilder(java, "stubs/VacancyMagicServer.java", String.valueOf(port))
                .redirectErrorStream(true).redirectOutput(new File("target/stand-in.log")).start();
        // Tries to connect every 100 ms. The throw comes on the 601st failed try, about 60 s in,
        // and passes on the last IOException.
        for (int tries = 0; ; tries++) {
            // The probe closes at once. The server sees end of input on that connection and drops
            // it.
            try (Socket probe = new Socket("localhost", port)) {
                return;
            } catch (IOException e) {
                if (tries == 600) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
    }

    @AfterClass
    public static void stopStandIn() throws Exception {
        server.destroy();
        // Waits for the exit so the port is free before noClientWithoutServer starts the server
        // again.
        server.waitFor();
    }

    @Test
    public void processesVacancyAndReusesReturnedClient() throws Exception {
        Client client = vacancyMagic.getClient();
        // The two position lines sit next to each other, so they end up in one position element.
        // The two phone lines give two list entries.
        VacancyMagicOutput output = client.process("company: Acme\nposition.original: Senior dev\n"
                + "position.normalized: Developer\nsalary.min: 50000\nphone: 111\nphone: 222\nid: 7");
        vacancyMagic.returnClient(client);

        assertEquals("Acme", output.getCompany());
        assertEquals("Developer", output.getPositions().get(0).getNormalized());
        assertEquals(Integer.valueOf(50000), output.getSalary().getMin());
        assertEquals(Arrays.asList("111", "222"), output.getPhones());
        assertEquals("7", output.getId());

        // Passes only if the pool hands back the idle client returned above. The second request
        // shows its connection still works after the first.
        Client again = vacancyMagic.getClient();
        try {
            assertSame(client, again);
            assertEquals("Beta", again.process("company: Beta").getCompany());
        } finally {
            vacancyMagic.returnClient(again);
        }
    }

    @Test
    public void emptyVacancyFailsToParse() throws Exception {
        Client client = vacancyMagic.getClient();
        try {
            // For empty input the server sends no XML, only the finish marker. The handler then
            // has nothing to parse, and its FATAL entry shows in the message.
            client.process("");
            fail("an empty reply was parsed");
        } catch (ClientException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("Failed to parse VacancyMagic XML: [FATAL: "));
        } finally {
            vacancyMagic.returnClient(client);
        }
    }

    @Test
    public void noClientWithoutServer() throws Exception {
        // Takes and returns a client while the server is up, so the pool holds one made before the
        // stop. Once the stop happens, the pool must still refuse to give a client.
        vacancyMagic.returnClient(vacancyMagic.getClient());
        stopStandIn();
        try {
            vacancyMagic.getClient();
            fail("got a client with the server stopped");
        } catch (ClientException e) {
            assertEquals("Can't get client from the pool", e.getMessage());
        } finally {
            // Restarts the server, which reassigns the shared process field, so later tests and
            // stopStandIn have a running server.
            startStandIn();
        }
    }

    @Test
    public void standaloneRunIsNotSupported() {
        PrintStream saved = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Output is restored in the finally block so a failure inside main cannot leave System.out
        // redirected. trim drops the println line ending.
        System.setOut(new PrintStream(printed));
        try {
            VacancyMagic.main(new String[0]);
        } finally {
            System.setOut(saved);
        }
        assertEquals("Standalone run is not supported", printed.toString().trim());
    }
}
