/* Stand-in for weborb, which no package registry serves: only the members the code runner calls. */
package weborb.management.codegen;

import java.io.IOException;
import java.io.Writer;

import weborb.config.IGenerateMode;
import weborb.management.servicebrowser.Service;

/**
 * Writes a service's description as XML, from which clients' code is generated.
 */
public class ServiceSerializer {
  public void serialize(Service service, Object options, IGenerateMode generateMode, String host, int format, EGenerationMode mode) throws IOException {
    StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
    xml.append("<service name=\"").append(escape(service.Name)).append("\" fullname=\"").append(escape(service.FullName))
            .append("\" url=\"").append(escape(host)).append("\" format=\"").append(format).append("\">");
    for (Service.ServiceMethod method : service.Methods) {
      xml.append("<method name=\"").append(escape(method.Name)).append("\" type=\"").append(escape(method.ReturnType)).append("\">");
      for (String[] argument : method.Arguments) {
        xml.append("<arg name=\"").append(escape(argument[0])).append("\" type=\"").append(escape(argument[1])).append("\"/>");
      }
      xml.append("</method>");
    }
    xml.append("</service>");
    Writer writer = generateMode.generateStreamResult().getWriter();
    writer.write(xml.toString());
    generateMode.closeStream();
  }

  private static String escape(String text) {
    return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
  }
}
