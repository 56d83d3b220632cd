/* Stand-in for weborb, which no package registry serves: only the members the code runner calls. */
package weborb.config;

import java.io.IOException;

import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

/**
 * Where generated code descriptions are written.
 */
public interface IGenerateMode {
  StreamResult generateStreamResult() throws IOException;

  void closeStream() throws IOException;

  StreamSource generateStreamSource() throws IOException;
}
