/*
 * Package-private checked exception that carries only a message string, with no cause stored.
 */
package com.gardeza.iap.iap.utils;

class Base64DecoderException extends Exception
{
  private static final long serialVersionUID = 1L;

  Base64DecoderException(String s)
  {
    super(s);
  }
}
