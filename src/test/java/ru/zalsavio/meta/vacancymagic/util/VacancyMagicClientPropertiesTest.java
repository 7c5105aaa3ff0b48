/*
 * Tests the static settings loader and ResourceLoader. The shipped
 * META-INF/vacancymagic-client.properties must give the expected host, port and timeout. A missing
 * file, a missing key or a non-numeric port must each make load() throw its own exception type.
 * After such a failure, a getter must throw IllegalStateException. ResourceLoader must return a
 * stream for a class-path resource and null for an absent one. Because a successful load() sticks,
 * each failing case runs in a freshly loaded copy of the class.
 */
package ru.zalsavio.meta.vacancymagic.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.commons.logging.LogFactory;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class VacancyMagicClientPropertiesTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void loadsShippedSettings() throws Exception {
        // The values come from the settings file on the test class path.
        VacancyMagicClientProperties.load();
        assertEquals("localhost", VacancyMagicClientProperties.getHost());
        assertEquals(Integer.valueOf(17171), VacancyMagicClientProperties.getPort());
        assertEquals(Integer.valueOf(5000), VacancyMagicClientProperties.getSocketTimeout());
    }

    @Test
    public void badSettingsFailLoadAndLeaveGettersUnusable() throws Exception {
        // With no file the result is LoadingException. Without socket_timeout it is
        // MissingPropertyException. With port "80x" it is BadFormatException. The names are
        // compared as strings because those exception classes come from another class loader.
        assertEquals("LoadingException", failureOfLoad(null));
        assertEquals("MissingPropertyException", failureOfLoad("vacancymagic.host=localhost\nvacancymagic.port=80\n"));
        assertEquals("BadFormatException",
                failureOfLoad("vacancymagic.host=localhost\nvacancymagic.port=80x\nvacancymagic.socket_timeout=5\n"));
    }

    @Test
    public void findsClassPathResources() throws Exception {
        // A missing resource gives null, not an exception.
        assertNotNull(ResourceLoader.getResourceAsInputStream("META-INF/vacancymagic-client.properties"));
        assertNull(ResourceLoader.getResourceAsInputStream("META-INF/no-such-file"));
        // A name the context class loader lacks is resolved against the instance's package.
        assertNotNull(ResourceLoader.getResourceAsInputStream(new ResourceLoader(), "ResourceLoader.class"));
    }

    /**
     * Once load() has succeeded it loads no more, so each case loads the class afresh, with the
     * given settings file (none if null) as the only one the context class loader sees.
     */
    private String failureOfLoad(String settings) throws Exception {
        // Each call gets a new directory, which the TemporaryFolder rule deletes after the test.
        File dir = folder.newFolder();
        if (settings != null) {
            File file = new File(dir, "META-INF/vacancymagic-client.properties");
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), settings.getBytes(StandardCharsets.ISO_8859_1));
        }
        // The class path holds only the jars or folders containing the settings class and
        // commons-logging. The null parent means the copy gets new static state and cannot see the
        // test class path.
        URL[] classPath = { codeOf(VacancyMagicClientProperties.class), codeOf(LogFactory.class) };
        Class<?> properties = new URLClassLoader(classPath, null).loadClass(VacancyMagicClientProperties.class.getName());
        Thread thread = Thread.currentThread();
        ClassLoader saved = thread.getContextClassLoader();
        // The context class loader sees only the temporary folder, so the written file is the only
        // settings file load() can find.
        thread.setContextClassLoader(new URLClassLoader(new URL[] { dir.toURI().toURL() }, null));
        try {
            String failure = null;
            try {
                // Reflection wraps what load() throws in InvocationTargetException, so the cause
                // is the real exception. An AssertionError from fail is not caught here and fails
                // the test.
                properties.getMethod("load").invoke(null);
                fail("load() accepted " + settings);
            } catch (InvocationTargetException e) {
                failure = e.getCause().getClass().getSimpleName();
            }
            try {
                properties.getMethod("getPort").invoke(null);
                fail("getPort() answered after a failed load()");
            } catch (InvocationTargetException e) {
                assertTrue(e.getCause() instanceof IllegalStateException);
            }
            return failure;
        } finally {
            // The saved context class loader is restored so later tests resolve resources from the
            // normal class path.
            thread.setContextClassLoader(saved);
        }
    }

    private static URL codeOf(Class<?> type) {
        return type.getProtectionDomain().getCodeSource().getLocation();
    }
}
