/*
 * Opens a classpath resource as a stream, trying the thread's context class loader before a
 * class-relative lookup, and returns null when neither finds it.
 */
package ru.zalsavio.meta.vacancymagic.util;

import java.io.InputStream;

public class ResourceLoader
{
    public static InputStream getResourceAsInputStream(String resource)
    {
        return getResourceAsInputStream(null, resource);
    }

    public static InputStream getResourceAsInputStream(Object instance, String resource)
    {
        InputStream stream = Thread.currentThread().getContextClassLoader().getResourceAsStream(resource);
        if (stream != null)
        {
            return stream;
        }
        if (instance != null)
        {
            // Class.getResourceAsStream resolves a name without a leading slash against that
            // class's package, not the classpath root.
            stream = instance.getClass().getResourceAsStream(resource);
        }
        else
        {
            stream = ResourceLoader.class.getResourceAsStream(resource);
        }
        if (stream != null)
        {
            return stream;
        }

        return null;
    }
}
