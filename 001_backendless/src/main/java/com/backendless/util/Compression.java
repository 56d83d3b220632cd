/*
 * Static helpers turn a byte array into a GZIP byte array and back again, entirely in memory.
 */
package com.backendless.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * GZIP of the messages between the server and the code runner.
 */
public final class Compression
{
  private Compression()
  {
  }

  public static byte[] compress( byte[] data ) throws IOException
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try( GZIPOutputStream gzip = new GZIPOutputStream( out ) )
    {
      gzip.write( data );
    }
    // The buffer is read only after try-with-resources has closed the GZIP stream, which writes
    // the trailer; reading it inside the block would give truncated output.
    return out.toByteArray();
  }

  public static byte[] decompress( byte[] data ) throws IOException
  {
    try( GZIPInputStream gzip = new GZIPInputStream( new ByteArrayInputStream( data ) ) )
    {
      // Reads the whole stream at once; input that is not GZIP data fails with an IOException.
      return gzip.readAllBytes();
    }
  }
}
