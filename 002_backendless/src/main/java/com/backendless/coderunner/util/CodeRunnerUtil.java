/*
 * Calls the server's server-code REST endpoints through one shared JAX-RS client configured for
 * multipart and JSON: registering and unregistering the runner, sending the model, publishing
 * code, and downloading code files and hosted services. The register, unregister, model and
 * publish calls take the application id and API key from the debug config, and every call takes
 * the base URL from the server config. On a non-200 status those calls throw CodeRunnerException
 * through handleFault. The two downloads close the response and throw with the target URL. A
 * shared Jackson mapper also turns objects into JSON text and reads JSON files into objects.
 */
package com.backendless.coderunner.util;

import com.backendless.coderunner.commons.Lang;
import com.backendless.coderunner.commons.exception.CodeRunnerException;
import com.backendless.coderunner.commons.model.BLModel;
import com.backendless.coderunner.commons.model.RegistrationResponse;
import com.backendless.coderunner.config.ConfigFactory;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.jaxrs.json.JacksonJsonProvider;

import java.io.File;
import java.io.IOException;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.glassfish.jersey.media.multipart.FormDataBodyPart;
import org.glassfish.jersey.media.multipart.FormDataMultiPart;
import org.glassfish.jersey.media.multipart.MultiPartFeature;
import org.glassfish.jersey.media.multipart.file.FileDataBodyPart;
import org.glassfish.jersey.message.internal.MessageBodyProviderNotFoundException;

public class CodeRunnerUtil {

    /**
     * Each template takes the application id and then the API key as its first two %s values, e.g.
     * /id/key/servercode/registerRunner/JAVA.
     */
    private static final String SERVERCODE_REGISTER_RUNNER = "/%s/%s/servercode/registerRunner/" + Lang.JAVA.name();
    private static final String SERVERCODE_UNREGISTER_RUNNER = "/%s/%s/servercode/unregisterRunner";

    private static final String SERVERCODE_DEPLOY_MODEL = "/%s/%s/servercode/registermodel";
    private static final String SERVERCODE_PUBLISH_CODE = "/%s/%s/servercode/publishcode/" + Lang.JAVA.name();

    /**
     * The third %s is the type passed to downloadServerCodeFile, or the file name for hosted
     * services.
     */
    private static final String HANDLER_FILES_DOWNLOAD = "/%s/%s/servercode/%s/" + Lang.JAVA.name();
    private static final String CUSTOM_SERVICE_DOWNLOAD = "/%s/%s/services/download/%s";

    public static final ObjectMapper jsonMapper = new ObjectMapper();

    private static CodeRunnerUtil instance = new CodeRunnerUtil();

    /**
     * Built once and shared by every request: MultiPartFeature lets publish send form data, and
     * JacksonJsonProvider maps JSON bodies to and from model classes.
     */
    public static Client restClient = ClientBuilder.newBuilder()
            .register(MultiPartFeature.class)
            .register(JacksonJsonProvider.class)
            .build();

    public static CodeRunnerUtil getInstance(){
        return instance;
    }

    public RegistrationResponse registerCodeRunner() throws CodeRunnerException {
        String path =
                String.format(SERVERCODE_REGISTER_RUNNER, ConfigFactory.getDebugConfig().getApplicationId(), ConfigFactory.getDebugConfig().getApiKey());
        WebTarget target = restClient.target(ConfigFactory.getConfig().getServerUrl()).path(path);
        // Posts with no body; handleFault always throws, so the reply is read as
        // RegistrationResponse only on status 200.
        Response response = target.request(MediaType.APPLICATION_JSON_TYPE).post(null);
        if(response.getStatus() != 200){
            handleFault(response);
        }
        return response.readEntity(RegistrationResponse.class);
    }

    public void unRegisterCodeRunner() throws CodeRunnerException {
        String path =
                String.format(SERVERCODE_UNREGISTER_RUNNER, ConfigFactory.getDebugConfig().getApplicationId(), ConfigFactory.getDebugConfig().getApiKey());
        WebTarget target = restClient.target(ConfigFactory.getConfig().getServerUrl()).path(path);
        // Unregistration is a GET, not a POST.
        Response response = target.request(MediaType.APPLICATION_JSON_TYPE).get();
        if(response.getStatus() != 200){
            handleFault(response);
        }
        // No entity is read here, so closing releases the response explicitly.
        response.close();
    }

    public void deployModel(BLModel model) throws CodeRunnerException {
        String path =
                String.format(SERVERCODE_DEPLOY_MODEL, ConfigFactory.getDebugConfig().getApplicationId(), ConfigFactory.getDebugConfig().getApiKey());
        WebTarget target = restClient.target(ConfigFactory.getConfig().getServerUrl()).path(path);
        Response response =
                target.request(MediaType.APPLICATION_JSON_TYPE).post(Entity.entity(model, MediaType.APPLICATION_JSON_TYPE));
        if(response.getStatus() != 200){
            handleFault(response);
        }
        response.close();
    }

    /**
     * Sends three form parts: the deployment model name as model, the jars file as jar-file and
     * the classes file as class-file.
     */
    public void publish(File jars, File classes, String deploymentModelName) throws CodeRunnerException {
        FormDataMultiPart multiPart = new FormDataMultiPart();
        FormDataBodyPart modelsPart = new FormDataBodyPart("model", deploymentModelName);
        FileDataBodyPart jarPart = new FileDataBodyPart("jar-file", jars);
        FileDataBodyPart classPart = new FileDataBodyPart("class-file", classes);

        multiPart.bodyPart(modelsPart);
        multiPart.bodyPart(jarPart);
        multiPart.bodyPart(classPart);

        String path = String.format(SERVERCODE_PUBLISH_CODE, ConfigFactory.getDebugConfig().getApplicationId(), ConfigFactory.getDebugConfig().getApiKey());
        WebTarget target = restClient.target(ConfigFactory.getConfig().getServerUrl()).path(path);
        Response response = target
                .request(MediaType.MULTIPART_FORM_DATA_TYPE)
                .post(Entity.entity(multiPart, MediaType.MULTIPART_FORM_DATA_TYPE));
        if(response.getStatus() != 200){
            handleFault(response);
        }
        response.close();
    }

    public File downloadServerCodeFile(String appId, String apiKey, String type) throws CodeRunnerException {
        String path = String.format(HANDLER_FILES_DOWNLOAD, appId, apiKey, type);
        WebTarget target = restClient.target(ConfigFactory.getConfig().getServerUrl()).path(path);
        Response response = target.request().get();
        if(response.getStatus() != 200){
            // Closed before throwing, since no entity will be read from a failed download.
            response.close();
            throw new CodeRunnerException("Can not download file from url: " + target.getUri().toString());
        }
        return response.readEntity(File.class);
    }

    public File downloadHostedService(String appId, String apiKey, String fileName) throws CodeRunnerException {
        String path = String.format(CUSTOM_SERVICE_DOWNLOAD, appId, apiKey, fileName);
        WebTarget target = restClient.target(ConfigFactory.getConfig().getServerUrl()).path(path);
        // Unlike downloadServerCodeFile, this request asks for a JSON media type.
        Response response = target.request(MediaType.APPLICATION_JSON_TYPE).get();
        if(response.getStatus() != 200){
            response.close();
            throw new CodeRunnerException("Can not download file from url: " + target.getUri().toString());
        }
        return response.readEntity(File.class);
    }

    public static String jsonToString(Object o){
        // Goes through a JsonNode tree and returns its compact JSON text.
        return jsonMapper.valueToTree(o).toString();
    }

    public static <T> T jsonToObject(File f, Class<T> clazz) throws IOException {
        // Parses the file into a tree and then binds it to clazz; bad JSON or read errors surface
        // as IOException.
        return jsonMapper.treeToValue(jsonMapper.readTree(f), clazz);
    }

    /**
     * Always throws. Buffering lets the body be read a second time, which the 400 branch needs: it
     * first tries to decode the body as a CodeRunnerException and throw it as is, and when no
     * reader fits it falls back to the raw text. Any other status throws with the body text.
     */
    private void handleFault(Response response) throws CodeRunnerException {
        boolean bufferSuccess = response.bufferEntity();
        // A response with no entity cannot be buffered, so it is reported as empty.
        if(!bufferSuccess){
            throw new CodeRunnerException("Response from server is empty");
        }
        if (response.getStatus() == 400) {
            try {
                throw response.readEntity(CodeRunnerException.class);
            } catch(MessageBodyProviderNotFoundException e){
                throw new CodeRunnerException(response.readEntity(String.class));
            }
        } else {
            throw new CodeRunnerException(response.readEntity(String.class));
        }
    }

}
