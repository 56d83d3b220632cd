/*
 * Reads license details either locally, from the claims of a JWT, or remotely, by posting the
 * token as JSON to a license server and mapping the reply. getFromCloud and updateToken both go
 * through sendPost, which returns an empty Optional on any request-building, network or HTTP
 * error, so those failures never reach the caller as exceptions. A reply that arrives but cannot
 * be parsed does throw, as UncheckedIOException. One static ObjectMapper is shared for writing
 * request bodies and reading replies.
 */
package com.backendless.licensing;

import com.auth0.jwt.JWT;
import com.auth0.jwt.exceptions.JWTDecodeException;
import com.auth0.jwt.interfaces.DecodedJWT;
import com.backendless.config.HashesConfig;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.Optional;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class HttpLicenseHelper implements LicenseHelper
{
  private static final ObjectMapper objectMapper = new ObjectMapper();
  private static final Logger logger = LoggerFactory.getLogger(HttpLicenseHelper.class);

  @Override
  public LicenseInfo getFromToken(String token) {
    DecodedJWT jwt = decodeJWT(token);
    LicenseInfo info = new LicenseInfo();
    info.setCompanyName(jwt.getClaim("companyName").asString());
    info.setExpiration(new Date(jwt.getClaim("expiration").asLong()));
    info.setInstances(jwt.getClaim("instances").asInt());
    logger.debug("LicenseInfo retrieved {}", info);
    return info;
  }


  @Override
  public DecodedJWT decodeJWT(String token)
  {
    DecodedJWT jwt;
    try {
      jwt = JWT.decode(token);
    } catch (JWTDecodeException e) {
      logger.error("invalid license token", e);
      throw new InvalidLicenseException();
    }
    return jwt;
  }

  @Override
  public Optional<LicenseInfo> getFromCloud(String token) {
    if ( token == null || token.isEmpty() ) {
      throw new IllegalArgumentException("token should be not null");
    }
    Optional<byte[]> optionalBytes = sendPost(token, "validation");
    return optionalBytes.map( (bytes) -> {
      try {
        return objectMapper.readValue(bytes, LicenseInfo.class);
      } catch (IOException e) {
        logger.error(e.getMessage(), e);
        throw new UncheckedIOException(e);
      }
    });
  }

  @Override
  public Optional<String> updateToken(String token) {
    if ( token == null || token.isEmpty() ) {
      throw new IllegalArgumentException("token should be not null");
    }
    Optional<byte[]> optionalBytes = sendPost(token, "updateToken");
    return optionalBytes.map( (bytes) -> {
      try {
        return (String) objectMapper.readValue(bytes, Map.class).get("token");
      } catch (IOException e) {
        logger.error(e.getMessage(), e);
        throw new UncheckedIOException(e);
      }
    });
  }

  /**
   * The body is a one-entry JSON object {"token": <token>}. The URL is three configured values,
   * each Base64-decoded with the platform default charset, joined by "/" and followed by
   * "/services/Keys/" plus the method name, e.g. ".../services/Keys/validation".
   */
  private static Optional<byte[]> sendPost(String token, String methodName) {
    byte[] postData;
    try {
      postData = objectMapper.writeValueAsBytes(Collections.singletonMap("token", token));
    } catch (IOException e) {
      logger.error("Could not build the license server request. ", e);
      return Optional.empty();
    }
    int postDataLength = postData.length;
    String request = new String(Base64.getDecoder().decode(HashesConfig.getInstance().getHash1().getBytes()))
        + "/"
        + new String(Base64.getDecoder().decode(HashesConfig.getInstance().getHash2().getBytes()))
        + "/"
        + new String(Base64.getDecoder().decode(HashesConfig.getInstance().getHash3().getBytes()))
        + "/services/Keys/"
        + methodName;
    try {
      URL url = new URL(request);
      HttpURLConnection conn = (HttpURLConnection) url.openConnection();
      conn.setDoOutput(true);
      // Redirects are not followed, so every code up to 399, 3xx included, reaches the success
      // branch below.
      conn.setInstanceFollowRedirects(false);
      conn.setRequestMethod("POST");
      conn.setRequestProperty("Content-Type", "application/json");
      conn.setRequestProperty("charset", "utf-8");
      // The length is the byte count of postData, which is exactly what is written below.
      conn.setRequestProperty("Content-Length", Integer.toString(postDataLength ));
      conn.setUseCaches(false);

      // The try-with-resources closes the output stream so the request body is complete before
      // getResponseCode reads the reply.
      try(DataOutputStream wr = new DataOutputStream(conn.getOutputStream())) {
        wr.write(postData);
      }
      // Codes 400 and above log the error-stream body decoded as UTF-8 and yield an empty result
      // instead of an exception.
      if ( conn.getResponseCode() > 399 ) {
        logger.error("Error from license server with code {} and body: {}", conn.getResponseCode(), new String(readResponse(conn.getErrorStream()), StandardCharsets.UTF_8));
        return Optional.empty();
      }
      InputStream inputStream = conn.getInputStream();
      byte[] bytes = readResponse(inputStream);

      return Optional.of(bytes);
    } catch( Exception e ) {
      logger.error("Could not make request to the license server. ", e);
      return Optional.empty();
    }


  }

  @NotNull
  private static byte[] readResponse(InputStream inputStream) throws IOException {
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    byte[] data = new byte[1000];
    int nRead;
    while ((nRead = inputStream.read(data, 0, data.length)) != -1) {
      buffer.write(data, 0, nRead);
    }

    buffer.flush();
    byte[] bytes = buffer.toByteArray();
    return bytes;
  }

}
