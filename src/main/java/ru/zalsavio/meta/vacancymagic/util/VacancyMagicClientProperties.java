/*
 * Loads the client's connection settings from a properties file on the classpath once, converts
 * each one to its getter's return type, and serves them from a static map. load() reads the file
 * through ResourceLoader, then walks this class's public methods. Each method carrying @Property
 * names a key, and its return type picks the conversion. loaded is set last, so the getters work
 * only after a load() that finished.
 */
package ru.zalsavio.meta.vacancymagic.util;

import java.io.IOException;
import java.io.InputStream;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class VacancyMagicClientProperties
{
    private static final String KEY_PORT = "vacancymagic.port";

    private static final String KEY_HOST = "vacancymagic.host";

    private static final String KEY_SOCKET_TIMEOUT = "vacancymagic.socket_timeout";

    /**
     * Raw text read from the file; it is only input to the conversion loop and is dropped after a
     * successful load.
     */
    private static Properties properties = new Properties();

    private static final String PROPERTIES_FILE = "META-INF/vacancymagic-client.properties";

    private static final Log LOG = LogFactory.getLog(VacancyMagicClientProperties.class);

    @SuppressWarnings({ "StaticVariableMayNotBeInitialized" })
    private static AtomicBoolean loaded = new AtomicBoolean(false);

    private static final Map<String, Object> values = new HashMap<String, Object>();

    public static synchronized void load() throws MissingPropertyException, BadFormatException, LoadingException, UnknownFormatException
    {
        // Calls run one at a time. Once one has loaded every key, later calls return at once; a
        // call after a failed one loads again.
        if (loaded.get())
        {
            return;
        }

        // With no leading slash the name suits the context class loader; the class-relative
        // fallback would look under ResourceLoader's package instead.
        InputStream propertiesStream = ResourceLoader.getResourceAsInputStream(PROPERTIES_FILE);
        if (propertiesStream == null)
        {
            throw new LoadingException(String.format("Error finding %s", PROPERTIES_FILE));
        }
        try
        {
            properties.load(propertiesStream);

            LOG.debug(String.format("%s pre-loaded OK. %d properties.", PROPERTIES_FILE, properties.keySet().size()));

            propertiesStream.close();
        }
        catch (IOException e)
        {
            throw new LoadingException(String.format("Error loading properties from %s", PROPERTIES_FILE), e);
        }
        // getMethods returns only public methods, including inherited ones, in no fixed order, so
        // when several keys are missing which one is reported can vary.
        for (Method method : VacancyMagicClientProperties.class.getMethods())
        {
            // Found here only because Property has runtime retention.
            Property prop = method.getAnnotation(Property.class);
            if (prop != null)
            {
                String key = prop.key();
                String value = properties.getProperty(key);
                // All three getters keep required at its default of true, so any absent key stops
                // the load with MissingPropertyException.
                if (value == null && prop.required())
                {
                    throw new MissingPropertyException(String.format("Missing property \"%s\".", key));
                }

                // The getter's declared return type decides the conversion; a primitive such as
                // int does not equal Integer.class and ends in UnknownFormatException.
                Class targetClass = method.getReturnType();
                Object convertedValue = null;
                if (targetClass.equals(String.class))
                {
                    convertedValue = value;
                }
                else if (targetClass.equals(Boolean.class))
                {
                    // Boolean.valueOf gives true only for "true" in any case; "yes", "1" or a null
                    // value all give false, never an error.
                    convertedValue = Boolean.valueOf(value);
                }
                else
                {
                    try
                    {
                        if (targetClass.equals(Integer.class))
                        {
                            // For example "8080" becomes Integer 8080, while "80a" or
                            // "99999999999" (past Integer's range) throws NumberFormatException,
                            // reported as BadFormatException.
                            convertedValue = new Integer(value);
                        }
                        else if (targetClass.equals(Long.class))
                        {
                            convertedValue = new Long(value);
                        }
                        else if (targetClass.equals(Double.class))
                        {
                            convertedValue = new Double(value);
                        }
                        else if (targetClass.equals(Float.class))
                        {
                            convertedValue = new Float(value);
                        }
                        else if (targetClass.equals(Byte.class))
                        {
                            convertedValue = new Byte(value);
                        }
                        else
                        {
                            // This is not a NumberFormatException, so it passes the catch below
                            // and leaves load() as UnknownFormatException.
                            throw new UnknownFormatException(String.format("Don't know how to convert \"%s\" into %s (%s).", value, targetClass.getName(), key));
                        }
                    }
                    catch (NumberFormatException e)
                    {
                        // The message quotes the raw value, target type and key, e.g. "80a" into
                        // java.lang.Integer (vacancymagic.port).
                        throw new BadFormatException(String.format("Failed to convert \"%s\" into %s (%s).", value, targetClass.getName(), key));
                    }
                }

                // Stored already converted; a non-required String key absent from the file would
                // store null here.
                values.put(key, convertedValue);
            }
        }

        // After this the values map is the only source; load() does not run this body again,
        // because loaded is set below.
        properties = null;

        LOG.info(String.format("%s loaded OK. %d properties.", PROPERTIES_FILE, values.keySet().size()));

        loaded.set(true);
    }

    private static Object loadedValue(String key)
    {
        // Getters called before load(), or after a load() that threw, fail here instead of
        // returning null.
        if (!loaded.get())
        {
            throw new IllegalStateException("MetaProperties did not start correctly -- values is null.");
        }

        Object value = values.get(key);

        LOG.debug(String.format("Returning %s = %s.", key, value));

        return value;
    }

    @Property(key = KEY_PORT)
    public static Integer getPort()
    {
        return (Integer) loadedValue(KEY_PORT);
    }

    @Property(key = KEY_HOST)
    public static String getHost()
    {
        return (String) loadedValue(KEY_HOST);
    }

    @Property(key = KEY_SOCKET_TIMEOUT)
    public static Integer getSocketTimeout()
    {
        return (Integer) loadedValue(KEY_SOCKET_TIMEOUT);
    }

    /**
     * The base of all VacancyMagicClientProperties-thrown exceptions.
     */
    public abstract static class PropertyException extends Exception
    {
        
        /**
         * All constructors are protected, so only the subclasses below are thrown.
         */
        protected PropertyException(String message, Throwable cause)
        {
            super(message, cause);
        }

        protected PropertyException(String message)
        {
            super(message);
        }

        protected PropertyException(Throwable cause)
        {
            super(cause);
        }

        protected PropertyException()
        {
        }
    }

    /**
     * Thrown when a required property is missing.
     */
    public static class MissingPropertyException extends PropertyException
    {
        
        public MissingPropertyException(String message, Throwable cause)
        {
            super(message, cause);
        }

        public MissingPropertyException(String message)
        {
            super(message);
        }

        public MissingPropertyException(Throwable cause)
        {
            super(cause);
        }

        public MissingPropertyException()
        {
        }
    }

    /**
     * Thrown when there is no known conversion for a property's target type.
     */
    public static class UnknownFormatException extends PropertyException
    {
        public UnknownFormatException(String message, Throwable cause)
        {
            super(message, cause);
        }

        public UnknownFormatException(String message)
        {
            super(message);
        }

        public UnknownFormatException(Throwable cause)
        {
            super(cause);
        }

        public UnknownFormatException()
        {
        }
    }

    /**
     * Thrown when an property could not be interpreted as a number.
     */
    public static class BadFormatException extends PropertyException
    {

        public BadFormatException(String message, Throwable cause)
        {
            super(message, cause);
        }

        /**
         * load() uses this message-only form when a number fails to parse.
         */
        public BadFormatException(String message)
        {
            super(message);
        }

        public BadFormatException(Throwable cause)
        {
            super(cause);
        }

        public BadFormatException()
        {
        }
    }

    /**
     * Thrown when there is a problem loading the property file into memory.
     */
    public static class LoadingException extends PropertyException
    {
        public LoadingException(String message, Throwable cause)
        {
            // load() wraps the IOException from Properties.load here as its cause.
            super(message, cause);
        }

        public LoadingException(String message)
        {
            super(message);
        }

        public LoadingException(Throwable cause)
        {
            super(cause);
        }

        public LoadingException()
        {
        }
    }

    /**
     * RUNTIME retention lets load() read the annotation through reflection; the METHOD target
     * limits it to the getters.
     */
    @Retention(value = RetentionPolicy.RUNTIME)
    @Target(value = ElementType.METHOD)
    private static @interface Property
    {
        String key();

        /**
         * When false, an absent key no longer throws MissingPropertyException: a String getter
         * gets null and a Boolean false, while an Integer or Long getter still fails with
         * BadFormatException because the number constructors reject null.
         */
        boolean required() default true;
    }
}
