/*
 * Keeps an XML config file's Redis master and slave host and port in a DOM that is loaded once at
 * construction, rewrites the matching nodes on request and writes the whole document back to disk.
 * Each change finds its two nodes by XPath under a root path, sets their text, then saves. The
 * save runs through the injected manager and holds a Redis SETNX lock keyed by the manager's
 * prefix, so processes sharing that prefix write the file one at a time. setJedisManager must be
 * called before any change, because save dereferences the manager.
 */
package com.backendless.redis.config;

import com.backendless.redis.IJedisManager;
import com.backendless.redis.JedisManager;
import com.backendless.redis.Operation;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

import redis.clients.jedis.Jedis;

public class XmlChangeConfigHandler implements IChangeConfig {

   private final String filePath;
   private final String redisRootPath;
   /**
    * Parsed once in the constructor and edited in place; nothing here reloads the file from disk.
    */
   private Document doc;
   private XPath xpath;
   private Element root;
   private IJedisManager jedisManager;
   /**
    * Logs under the JedisManager category rather than under this class's own name.
    */
   private static final Logger logger = LoggerFactory.getLogger(JedisManager.class);

   /**
    * Parses the file immediately, so a missing or malformed file fails construction with a
    * RuntimeException wrapping the parser error.
    */
   public XmlChangeConfigHandler(String filePath, String redisRootPath) {
      this.filePath = filePath;
      this.redisRootPath = redisRootPath;
      DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
      DocumentBuilder docBuilder = null;
      try {
         // do not resolve external entities while reading the config file
         docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
         docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
         docFactory.setExpandEntityReferences(false);
         docBuilder = docFactory.newDocumentBuilder();
         doc = docBuilder.parse(filePath);
         XPathFactory xPathfactory = XPathFactory.newInstance();
         xpath = xPathfactory.newXPath();
         root = doc.getDocumentElement();
      } catch (ParserConfigurationException | SAXException | IOException e) {
         throw new RuntimeException(e);
      }
   }

   @Override
   public void changeMaster(String host, int port) {
      logger.debug("Start change config master");
      try {
         Node hostNode = (Node)
               xpath.compile(getMasterHostPath()).evaluate(root, XPathConstants.NODE);
         hostNode.setTextContent(host);
         Node portNode = (Node)
               xpath.compile(getMasterPortPath()).evaluate(root, XPathConstants.NODE);
         portNode.setTextContent(String.valueOf(port));
         save();
      } catch (XPathExpressionException e) {
         throw new RuntimeException(e);
      }
   }

   @Override
   public void changeSlave(String host, int port) {
      logger.debug("Start change config slave");
      try {
         Node hostNode = (Node)
               xpath.compile(getSlaveHostPath()).evaluate(root, XPathConstants.NODE);
         hostNode.setTextContent(host);
         Node portNode = (Node)
               xpath.compile(getSlavePortPath()).evaluate(root, XPathConstants.NODE);
         portNode.setTextContent(String.valueOf(port));
         save();
      } catch (XPathExpressionException e) {
         throw new RuntimeException(e);
      }
   }

   /**
    * The lock is taken inside the operation passed to the manager, and unlock sits in finally, so
    * the key is deleted even when the transformation fails.
    */
   private void save() {
      logger.debug("Start save config");
      // Example: prefix "app1:" gives the key "save_xml_file_lock_group_app1:", which every
      // handler whose manager has that prefix shares.
      final String lockKey = "save_xml_file_lock_group_" + jedisManager.getKeyPrefix();

      jedisManager.execute(new Operation<Object>() {
         @Override
         public Object execute(Jedis jedis) {
            TransformerFactory transformerFactory = TransformerFactory.newInstance();
            Transformer transformer = null;
            try {
               lock(lockKey);
               transformer = transformerFactory.newTransformer();
               DOMSource source = new DOMSource(doc);
               // Serializes the full DOM and overwrites the file at filePath.
               StreamResult result = new StreamResult(new File(filePath));
               transformer.transform(source, result);
            } catch (TransformerException e) {
               throw new RuntimeException(e);
            } finally {
               unlock(lockKey);
            }
            return null;
         }
      });
      logger.debug("Config saved");
   }

   /**
    * Plain concatenation, so redisRootPath has to carry its own trailing separator:
    * "/config/redis/" yields "/config/redis/master/host".
    */
   private String getMasterHostPath() {
      return redisRootPath + "master/host";
   }

   private String getMasterPortPath() {
      return redisRootPath + "master/port";
   }

   private String getSlaveHostPath() {
      return redisRootPath + "slave/host";
   }

   private String getSlavePortPath() {
      return redisRootPath + "slave/port";
   }

   @Override
   public void setJedisManager(IJedisManager jedisManager) {
      this.jedisManager = jedisManager;
   }

   // spins on SETNX until the key is acquired, then gives it a 120 s expiry
   private void lock(final String monitor) {
      Operation<Long> lockOperation = new Operation<Long>() {
         @Override
         public Long execute(Jedis jedis) {
            return jedis.setnx(monitor, "lock");
         }
      };

      // SETNX returns 1 when it created the key and 0 when another holder already has it, so the
      // loop polls every 4 ms until it gets 1. An interrupt during the sleep ends the wait with a
      // RuntimeException.
      while (jedisManager.execute(lockOperation).equals(0L)) {
         try {
            Thread.sleep(4);
         } catch (InterruptedException e) {
            throw new RuntimeException(e);
         }
      }

      Operation timeOutOperation = new Operation() {
         @Override
         public Object execute(Jedis jedis) {
            // The expiry makes the key disappear after 120 s if unlock never runs.
            jedis.expire(monitor, 120);
            return null;
         }
      };
      jedisManager.execute(timeOutOperation);
   }

   /**
    * Releasing deletes the key, which lets the next waiting SETNX in lock succeed.
    */
   private void unlock(final String monitor) {
      Operation delKeyOperation = new Operation() {
         @Override
         public Object execute(Jedis jedis) {
            return jedis.del(monitor);
         }
      };

      jedisManager.execute(delKeyOperation);
   }

}
