/*
 * Reads files and streams into byte arrays, and builds objects of a caller-supplied class from
 * that content by reflection, through a public constructor taking either a byte[] or an
 * InputStream. The path-name overloads wrap the name in a File, and the File overloads size or
 * open the file, so each family funnels into one worker method. Reflection failures, including an
 * exception thrown inside the target constructor, come back as IllegalArgumentException, while I/O
 * failures stay IOException. It also derives the directory above the classpath root a class was
 * loaded from, whether that root is a classes directory or a jar.
 */
package com.c10n.utilities.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

public class FileHelper
{
  public static byte[] readAll(String pathName) throws IOException
  {
    return readAll(new File(pathName));
  }

  public static byte[] readAll(File file) throws IOException
  {
    // The whole file must fit in one Java array, whose length is an int.
    if (file.length() > Integer.MAX_VALUE)
    {
      throw new IOException("file is too large");
    }
    // An empty file gives a zero-length array; reading into it returns 0, which matches, so an
    // empty array comes back.
    byte b[] = new byte[(int)file.length()];
    FileInputStream f = new FileInputStream(file);
    try
    {
      // Only one read call is made, so the whole file must arrive in it; a short read, such as
      // from a file that shrank after length() was taken, ends in IOException.
      if (f.read(b) != b.length)
      {
        throw new IOException("unable to read length() bytes from file");
      }
    }
    finally
    {
      // Runs on both the success and the error path.
      f.close();
    }
    return b;
  }

  public static byte[] readAll(InputStream in) throws IOException
  {
    // available() may count less than the whole content, so the stream is read to its end
    return in.readAllBytes();
  }

  public static <EncodedObject> EncodedObject readEncoded(
    String pathName,
    Class<EncodedObject> objectClass) throws IOException
  {
    return readEncoded(new File(pathName), objectClass);
  }

  /**
   * Builds the object through its public constructor taking a byte[]
   * holding the whole file content.
   */

  public static <EncodedObject> EncodedObject readEncoded(
    File file,
    Class<EncodedObject> objectClass) throws IOException
  {
    try
    {
      // The constructor is looked up before any bytes are read, so a class without a public byte[]
      // constructor fails without opening the file.
      Constructor<EncodedObject> constructor =
        objectClass.getConstructor(byte[].class);
      byte b[] = readAll(file);
      return constructor.newInstance(b);
    }
    catch (NoSuchMethodException ex)
    {
      throw new IllegalArgumentException(ex);
    }
    catch (InstantiationException ex)
    {
      throw new IllegalArgumentException(ex);
    }
    catch (InvocationTargetException ex)
    {
      // Carries any exception thrown by the constructor body itself.
      throw new IllegalArgumentException(ex);
    }
    catch (IllegalAccessException ex)
    {
      throw new IllegalArgumentException(ex);
    }
  }

  public static <EncodedObject> EncodedObject readEncoded(
    InputStream in,
    Class<EncodedObject> objectClass) throws IOException
  {
    try
    {
      // Same lookup-before-read order as the File overload; this method does not close the stream,
      // so the caller keeps ownership of it.
      Constructor<EncodedObject> constructor =
        objectClass.getConstructor(byte[].class);
      byte b[] = readAll(in);
      return constructor.newInstance(b);
    }
    catch (NoSuchMethodException ex)
    {
      throw new IllegalArgumentException(ex);
    }
    catch (InstantiationException ex)
    {
      throw new IllegalArgumentException(ex);
    }
    catch (InvocationTargetException ex)
    {
      throw new IllegalArgumentException(ex);
    }
    catch (IllegalAccessException ex)
    {
      throw new IllegalArgumentException(ex);
    }
  }

  public static <EncodedObject> EncodedObject readEncodedStream(
    String pathName,
    Class<EncodedObject> objectClass) throws IOException
  {
    return readEncodedStream(new File(pathName), objectClass);
  }

  public static <EncodedObject> EncodedObject readEncodedStream(
    File file,
    Class<EncodedObject> objectClass) throws IOException
  {
    // closed here too, should the class lack the constructor
    try (InputStream in = new FileInputStream(file))
    {
      return readEncodedStream(in, objectClass);
    }
  }

  /**
   * Builds the object through its public constructor taking an InputStream;
   * the stream is closed afterwards.
   */

  public static <EncodedObject> EncodedObject readEncodedStream(
    InputStream in,
    Class<EncodedObject> objectClass) throws IOException
  {
    try
    {
      // A NoSuchMethodException here skips the finally below and leaves the stream open for the
      // caller.
      Constructor<EncodedObject> constructor =
        objectClass.getConstructor(InputStream.class);
      try
      {
        // The constructor must take all it needs from the stream before returning, since the
        // stream is closed right after, whether it returns or throws.
        return constructor.newInstance(in);
      }
      finally
      {
        in.close();
      }
    }
    catch (NoSuchMethodException ex)
    {
      throw new IllegalArgumentException(ex);
    }
    catch (InstantiationException ex)
    {
      throw new IllegalArgumentException(ex);
    }
    catch (InvocationTargetException ex)
    {
      throw new IllegalArgumentException(ex);
    }
    catch (IllegalAccessException ex)
    {
      throw new IllegalArgumentException(ex);
    }
  }

  /**
   * Returns the parent of the classpath root (directory or jar) the class
   * was loaded from, or null if it cannot be determined.
   */

  public static File getBaseDir(Class<?> c)
  {
    return getBaseDir(
      // the class file is named after the binary name, Outer$Inner for a nested class
      c.getResource(c.getName().substring(c.getName().lastIndexOf('.') + 1) + ".class"),
      c.getName());
  }

  static File getBaseDir(URL resource, String className)
  {
    // Example: for class com.a.B loaded from /opt/app/classes/com/a/B.class, resourceName is
    // com/a/B.class, basePath is /opt/app/classes/, and the directory returned is /opt/app.
    String resourceName = className.replace(".", "/") + ".class";
    switch (resource.getProtocol())
    {
      case "file":
        try
        {
          // toURI().getPath() decodes escapes such as %20, so the suffix test compares plain
          // characters; the four-argument URI constructor below quotes them again.
          String uriPath = resource.toURI().getPath();
          // A location that does not end in the package path cannot have its root cut off, so it
          // gives null.
          if (!uriPath.endsWith(resourceName))
          {
            return null;
          }
          String basePath = uriPath.substring(
            0,
            uriPath.length() - resourceName.length());
          URI baseURI = new URI("file", null, basePath, null);
          // File drops the trailing slash of basePath, so getParentFile steps above the classes
          // directory itself.
          return new File(baseURI).getParentFile();
        }
        catch (URISyntaxException ex)
        {
          return null;
        }
      case "jar":
        try
        {
          // Example: jar:file:/opt/app/lib/x.jar!/com/a/B.class has the path
          // file:/opt/app/lib/x.jar!/com/a/B.class; after decoding, cutting this suffix leaves
          // /opt/app/lib/x.jar, and the directory returned is /opt/app/lib.
          String suffix = "!/" + resourceName;
          // Reverses the ad-hoc encoding used by jar: protocol.
          // Hard-coded assumption is that the jar: URL is an
          //   ad-hoc encoded file: URL.
          String uriPath = new URL(resource.getPath()).toURI().getPath();
          if (!uriPath.endsWith(suffix))
          {
            return null;
          }
          String basePath = uriPath.substring(
            0,
            uriPath.length() - suffix.length());
          URI baseURI = new URI("file", null, basePath, null);
          return new File(baseURI).getParentFile();
        }
        catch (URISyntaxException ex)
        {
          return null;
        }
        catch (MalformedURLException ex)
        {
          return null;
        }
      // Any other protocol gives null.
      default:
        return null;
    }
  }
}
