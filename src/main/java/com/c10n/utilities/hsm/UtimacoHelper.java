package com.c10n.utilities.hsm;

import java.security.Key;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.PublicKey;
import java.security.spec.DSAPrivateKeySpec;
import java.security.spec.DSAPublicKeySpec;
import java.security.spec.ECPrivateKeySpec;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;

public class UtimacoHelper
{
  /**
   * Returns a KeyFactory for the algorithm from the default or the given
   * provider.
   * @param algorithm
   * @param providerOrString A Provider object, a provider name, or null.
   * @return
   * @throws java.security.NoSuchAlgorithmException
   * @throws java.security.NoSuchProviderException
   */

  public static KeyFactory getKeyFactory(
    String algorithm,
    Object providerOrString) throws
    NoSuchAlgorithmException,
    NoSuchProviderException
  {
    if (providerOrString == null)
    {
      return KeyFactory.getInstance(algorithm);
    }
    if (providerOrString instanceof Provider)
    {
      return KeyFactory.getInstance(algorithm, (Provider)providerOrString);
    }
    if (providerOrString instanceof String)
    {
      return KeyFactory.getInstance(algorithm, (String)providerOrString);
    }
    throw new IllegalArgumentException();
  }

  /**
   * Re-creates an RSA, EC or DSA key in another provider via its key spec.
   * @param key
   * @param fromProviderOrString A Provider object or a String.
   * @param toProviderOrString A Provider object or a String.
   * @return The key from the 'to' provider.
   * @throws java.security.NoSuchAlgorithmException
   * @throws java.security.NoSuchProviderException
   * @throws java.security.spec.InvalidKeySpecException
   */

  public static Key moveKeyToProvider(
    Key key,
    Object fromProviderOrString,
    Object toProviderOrString) throws
    NoSuchAlgorithmException,
    NoSuchProviderException,
    InvalidKeySpecException
  {
    String algorithm = key.getAlgorithm();
    Class<? extends KeySpec> keySpecClass;
    if ("RSA".equalsIgnoreCase(algorithm))
    {
      if (key instanceof PublicKey)
      {
        keySpecClass = RSAPublicKeySpec.class;
      }
      else
      {
        keySpecClass = RSAPrivateKeySpec.class;
      }
    }
    else if ("EC".equalsIgnoreCase(algorithm))
    {
      if (key instanceof PublicKey)
      {
        keySpecClass = ECPublicKeySpec.class;
      }
      else
      {
        keySpecClass = ECPrivateKeySpec.class;
      }
    }
    else if ("DSA".equalsIgnoreCase(algorithm))
    {
      if (key instanceof PublicKey)
      {
        keySpecClass = DSAPublicKeySpec.class;
      }
      else
      {
        keySpecClass = DSAPrivateKeySpec.class;
      }
    }
    else
    {
      // unsupported algorithm
      throw new NoSuchAlgorithmException();
    }
    KeySpec keySpec =
      getKeyFactory(algorithm, fromProviderOrString).
      getKeySpec(key, keySpecClass);
    KeyFactory kf = getKeyFactory(algorithm, toProviderOrString);
    return (key instanceof PublicKey) ?
      kf.generatePublic(keySpec) : kf.generatePrivate(keySpec);
  }
}
