/*
 * Singleton client for the server's servercode and services REST endpoints, built on one shared
 * JAX-RS client with multipart support. Register, unregister, deploy-model and publish build their
 * path from the debug config's application id and API key. The two download methods take the id
 * and key as arguments instead. All paths are resolved against the configured server URL. A
 * non-200 status from the four management calls goes to `handleFault`, which always throws
 * `CodeRunnerException`. The downloads throw their own exception naming the URL. A shared Jackson
 * `ObjectMapper` backs two static JSON helpers.
 */
package com.backendless.coderunner.util;

import com.backendless.coderunner.commons.Lang;
import com.backendless.coderunner.commons.exception.CodeRunnerException;
import com.backendless.coderunner.commons.model.BLModel;
import com.backendless.coderunner.commons.model.RegistrationResponse;
import com.backendless.coderunner.config.ConfigFactory;
import com.fasterxml.jackson.databind.ObjectMapper;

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
     * The placeholders are application id, then API key. For example, id `A` and key `K` give
     * `/A/K/servercode/registerRunner/JAVA`.
     */
    final private static String SERVERCODE_REGISTER_RUNNER = "/%s/%s/servercode/registerRunner/" + Lang.JAVA.name();
    final private static String SERVERCODE_UNREGISTER_RUNNER = "/%s/%s/servercode/unregisterRunner";
    final private static String SERVERCODE_DEPLOY_MODEL = "/%s/%s/servercode/registermodel";
    final private static String SERVERCODE_PUBLISH_CODE = "/%s/%s/servercode/publishcode/" + Lang.JAVA.name();
    /**
     * The third placeholder is the `type` argument of `downloadServerCodeFile`.
     */
    final private static String HANDLER_FILES_DOWNLOAD = "/%s/%s/servercode/%s/" + Lang.JAVA.name();
    final private static String CUSTOM_SERVICE_DOWNLOAD = "/%s/%s/services/download/%s";

    public static final ObjectMapper jsonMapper = new ObjectMapper();
    private static CodeRunnerUtil instance = new CodeRunnerUtil();
    /**
     * A single client serves every request, and `MultiPartFeature` must be registered for
     * `publish` to send `FormDataMultiPart` bodies.
     */
    public static Client restClient = ClientBuilder.newBuilder().register(MultiPartFeature.class).build();

    public static CodeRunnerUtil getInstance() {
        return instance;
    }

    public RegistrationResponse registerCodeRunner() throws CodeRunnerException {
        String path = String.format(SERVERCODE_REGISTER_RUNNER,
                ConfigFactory.getDebugConfig().getApplicationId(),
                ConfigFactory.getDebugConfig().getApiKey());
        WebTarget target = restClient.target(ConfigFactory.getConfig().getServerUrl()).path(path);
        // This is a POST with no entity, so the request body is empty.
        Response response = target.request(MediaType.APPLICATION_JSON_TYPE).post(null);
        if (response.getStatus() != 200) {
            handleFault(response);
        }

        // This is only reached on status 200, because `handleFault` always throws.
        return response.readEntity(RegistrationResponse.class);
    }

    public void unRegisterCodeRunner() throws CodeRunnerException {
        String path = String.format(SERVERCODE_UNREGISTER_RUNNER,
                ConfigFactory.getDebugConfig().getApplicationId(),
                ConfigFactory.getDebugConfig().getApiKey());
        WebTarget target = restClient.target(ConfigFactory.getConfig().getServerUrl()).path(path);
        // Unregistering uses a GET, unlike the other management calls.
        Response response = target.request(MediaType.APPLICATION_JSON_TYPE).get();
        if (response.getStatus() != 200) {
            handleFault(response);
        }
        // No entity is read, so the response is closed explicitly to release the connection.
        response.close();

    }

    public void deployModel(BLModel model) throws CodeRunnerException {
        String path = String.format(SERVERCODE_DEPLOY_MODEL,
                ConfigFactory.getDebugConfig().getApplicationId(),
                ConfigFactory.getDebugConfig().getApiKey());
        WebTarget target = restClient.target(ConfigFactory.getConfig().getServerUrl()).path(path);
        Response response = target.request(MediaType.APPLICATION_JSON_TYPE)
                .post(Entity.entity(model, MediaType.APPLICATION_JSON_TYPE));
        if (response.getStatus() != 200) {
            handleFault(response);
        }
        response.close();
    }

    public void publish(File jars, File classes, String deploymentModelName) throws CodeRunnerException {
        FormDataMultiPart multiPart = new FormDataMultiPart();
        // The server receives three form fields: the model name as text, then the jar file and the
        // class file.
        FormDataBodyPart modelsPart = new FormDataBodyPart("model", deploymentModelName);
        FileDataBodyPart jarPart = new FileDataBodyPart("jar-file", jars);
        FileDataBodyPart classPart = new FileDataBodyPart("class-file", classes);
        multiPart.bodyPart(modelsPart);
        multiPart.bodyPart(jarPart);
        multiPart.bodyPart(classPart);

        String path = String.format(SERVERCODE_PUBLISH_CODE,
                ConfigFactory.getDebugConfig().getApplicationId(),
                ConfigFactory.getDebugConfig().getApiKey());
        WebTarget target = restClient.target(ConfigFactory.getConfig().getServerUrl()).path(path);
        Response response = target.request(MediaType.MULTIPART_FORM_DATA_TYPE)
                .post(Entity.entity(multiPart, MediaType.MULTIPART_FORM_DATA_TYPE));
        if (response.getStatus() != 200) {
            handleFault(response);
        }
        response.close();
    }

    public File downloadServerCodeFile(String appId, String apiKey, String type) throws CodeRunnerException {
        String path = String.format(HANDLER_FILES_DOWNLOAD, appId, apiKey, type);
        WebTarget target = restClient.target(ConfigFactory.getConfig().getServerUrl()).path(path);
        Response response = target.request().get();

        // Unlike `handleFault`, this discards the server's error body and reports only the URI.
        if (response.getStatus() != 200) {
            response.close();
            throw new CodeRunnerException("Can not download file from url: " + target.getUri().toString());
        }

        // Jersey's `File` reader copies the body into a temporary file and returns that file.
        return response.readEntity(File.class);
    }

    public File downloadHostedService(String appId, String apiKey, String fileName) throws CodeRunnerException {
        String path = String.format(CUSTOM_SERVICE_DOWNLOAD, appId, apiKey, fileName);
        WebTarget target = restClient.target(ConfigFactory.getConfig().getServerUrl()).path(path);
        // JSON is requested in the Accept header, yet the body is still read as a file.
        Response response = target.request(MediaType.APPLICATION_JSON_TYPE).get();

        if (response.getStatus() != 200) {
            response.close();
            throw new CodeRunnerException("Can not download file from url: " + target.getUri().toString());
        }

        return response.readEntity(File.class);
    }

    public static String jsonToString(Object o) {
        // The value is converted to a tree and printed, which gives compact JSON text.
        return jsonMapper.valueToTree(o).toString();
    }

    public static <T> T jsonToObject(File f, Class<T> clazz) throws IOException {
        // The file is parsed into a tree first, then bound to `clazz`. Parse errors surface as
        // `IOException`.
        return jsonMapper.treeToValue(jsonMapper.readTree(f), clazz);
    }

    private void handleFault(Response response) throws CodeRunnerException {
        // Buffering lets the body be read twice, which the 400 fallback needs after a failed typed
        // read. It returns false when there is no entity at all.
        boolean bufferSuccess = response.bufferEntity();
        if (!bufferSuccess) {
            throw new CodeRunnerException("Response from server is empty");
        }
        // For 400, the body is thrown as a deserialized `CodeRunnerException` when a reader exists
        // for its media type. Otherwise its text becomes the message, as it does for every other
        // status.
        if (response.getStatus() == 400) {
            try {
                throw response.readEntity(CodeRunnerException.class);
            } catch (MessageBodyProviderNotFoundException e) {
                throw new CodeRunnerException(response.readEntity(String.class));
            }
        }

        throw new CodeRunnerException(response.readEntity(String.class));
    }
}
