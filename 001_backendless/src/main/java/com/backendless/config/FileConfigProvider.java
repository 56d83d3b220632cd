/*
 * Parses a backendless.config XML file and answers XPath queries against its root element. The
 * constructor locates the file through ConfigHelper, parses it with external entities, entity
 * expansion and XInclude turned off, and stores the root element and an XPath object in static
 * fields. Because those fields are static, all instances share whichever document was parsed last.
 * getConfigValue returns the string value of an expression, while getConfigValues returns the text
 * of each element child of the first matching node. A successful construction must come first, or
 * xpath is still null.
 */
package com.backendless.config;

import com.backendless.exceptions.config.InitializationConfigException;
import com.backendless.util.logger.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import static com.backendless.exceptions.config.InitializationConfigException.Messages.COULD_NOT_GET_CONFIG_VALUE;
import static com.backendless.exceptions.config.InitializationConfigException.Messages.COULD_NOT_LOAD_CONFIG_FILE;

public class FileConfigProvider implements IConfigProvider {

  private final static String CONFIG_FILE = "backendless.config";
  /**
   * Volatile, so a root replaced by a newer provider's constructor becomes visible to other
   * threads.
   */
  private static volatile Element root;
  private static volatile XPath xpath;
  private static String configFilePath;

  public FileConfigProvider() {
    try {
      File settingFile = ConfigHelper.getConfigFile(CONFIG_FILE);
      // This is set before parsing, so it holds the path even if parsing then fails; it is null
      // before any construction.
      configFilePath = settingFile.getPath();
      DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
      // external entities are not resolved while parsing the config
      builderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      builderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      builderFactory.setXIncludeAware(false);
      builderFactory.setExpandEntityReferences(false);
      DocumentBuilder builder = builderFactory.newDocumentBuilder();
      Document configDoc = builder.parse(settingFile);
      root = configDoc.getDocumentElement();
      XPathFactory xPathfactory = XPathFactory.newInstance();
      xpath = xPathfactory.newXPath();
    } catch (Throwable t) {
      Logger.error(COULD_NOT_LOAD_CONFIG_FILE.getMessage(), t);
      throw new RuntimeException(t);
    }
  }

  @Override
  public String getConfigValue(String path) {
    try {
      XPathExpression xPathExpression = xpath.compile(path);
      // The string form of evaluate returns an empty string, not null, when the expression matches
      // nothing.
      return xPathExpression.evaluate(root);
    } catch (XPathExpressionException e) {
      Logger.error("Can not get config value for xpath " + path, e);
      throw new InitializationConfigException(COULD_NOT_GET_CONFIG_VALUE(path));
    }
  }

  @Override
  public List<String> getConfigValues(String path) {
    List<String> nodeList = new ArrayList<>();
    try {
      XPathExpression xPathExpression = xpath.compile(path);
      // When several nodes match, only the first in document order is used.
      Node node = (Node) xPathExpression.evaluate(root, XPathConstants.NODE);
      if (node == null) //no node matches the path
      {
        return nodeList;
      }
      NodeList childNodes = node.getChildNodes();
      for (int i = 0; i < childNodes.getLength(); i++) {
        //Node.getChildNodes returns TEXT_NODE elements also that should be
        //filtered because of the wrong result which will be returned
        if (childNodes.item(i) instanceof Element) {
          nodeList.add(childNodes.item(i).getTextContent());
        }
      }
      return nodeList;
    } catch (XPathExpressionException e) {
      Logger.error("Can not get config value for xpath " + path, e);
      throw new InitializationConfigException(COULD_NOT_GET_CONFIG_VALUE(path));
    }
  }

  public static String getConfigFilePath() {
    return configFilePath;
  }
}
