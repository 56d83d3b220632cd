/* Stand-in for weborb, which no package registry serves: only the members the code runner calls. */
package weborb.management.codegen;

import java.io.IOException;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import weborb.config.IGenerateMode;
import weborb.management.servicebrowser.Service;

/**
 * Writes a service's description as XML, from which clients' code is generated.
 */
public class ServiceSerializer {
  public void serialize(Service service, Object options, IGenerateMode generateMode, String host, int format, EGenerationMode mode)
          throws IOException, ParserConfigurationException, TransformerException {
    Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
    Element root = document.createElement("service");
    root.setAttribute("name", service.Name);
    root.setAttribute("fullname", service.FullName);
    root.setAttribute("url", host);
    root.setAttribute("format", String.valueOf(format));
    document.appendChild(root);
    for (Service.ServiceMethod method : service.Methods) {
      Element methodElement = document.createElement("method");
      methodElement.setAttribute("name", method.Name);
      methodElement.setAttribute("type", method.ReturnType);
      for (String[] argument : method.Arguments) {
        Element argumentElement = document.createElement("arg");
        argumentElement.setAttribute("name", argument[0]);
        argumentElement.setAttribute("type", argument[1]);
        methodElement.appendChild(argumentElement);
      }
      root.appendChild(methodElement);
    }
    TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document), generateMode.generateStreamResult());
    generateMode.closeStream();
  }
}
