/*
 * Builds a TLS socket factory from one keystore file, which serves both as the client's own key
 * material and as the set of trusted certificates. The same password unlocks the store and
 * recovers its private keys, so the two must match.
 */
package com.c10n.utilities.ssl;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

public class SSLHelper
{

  public static SSLSocketFactory getSSLSocketFactory(String pathName, char[] password) throws
    IOException, GeneralSecurityException
  {
    return getSSLSocketFactory(new File(pathName), password);
  }

  public static SSLSocketFactory getSSLSocketFactory(File file, char[] password) throws
    IOException, GeneralSecurityException
  {
    // Only load reads this stream, and the finally closes it whether loading and setup succeed or
    // fail.
    FileInputStream is = new FileInputStream(file);
    try
    {
      KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
      keyStore.load(is, password);
      KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
      kmf.init(keyStore, password);
      TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
      tmf.init(keyStore);
      SSLContext sslContext = SSLContext.getInstance("TLS");
      // A null SecureRandom makes the context use the platform's default source of randomness.
      sslContext.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
      return sslContext.getSocketFactory();
    }
    finally
    {
      is.close();
    }
  }
}
