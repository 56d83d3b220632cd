/*
 * Runs a console debug session for business logic through the states NONE, BUILD, DEPLOY and
 * PUBLISH. build loads the compiled classes and jars through a new class loader, refills the
 * shared BLModel with handlers, timers and services, and registers a debug executor built on that
 * loader. deploy requires BUILD and a non-empty model, then sends the model to the server. publish
 * can override the deployment model name, asks for confirmation, zips the class and jar
 * directories, uploads them to that model, and ends the JVM. The single model instance lasts
 * across calls, so status and later steps see the last build.
 */
package com.backendless.coderunner.debugger;

import com.backendless.coderunner.commons.exception.CodeRunnerException;
import com.backendless.coderunner.commons.model.BLModel;
import com.backendless.coderunner.commons.model.ServiceModel;
import com.backendless.coderunner.config.ConfigFactory;
import com.backendless.coderunner.debugger.model.DebugStatusDTO;
import com.backendless.coderunner.parser.HostedServiceParser;
import com.backendless.coderunner.parser.EventModelParser;
import com.backendless.coderunner.runtime.executor.CodeExecutorHolder;
import com.backendless.coderunner.util.BLModelHelper;
import com.backendless.coderunner.util.CodeRunnerUtil;
import com.backendless.commons.util.ZipUtils;
import com.backendless.util.io.FileUtil;

import java.io.File;
import java.io.IOException;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BusinessLogicDebugger {
    private static final Logger log = LoggerFactory.getLogger(DebuggerConsoleInterface.class);

    /**
     * Only build, deploy and publish change this. deploy requires BUILD, and publish requires
     * DEPLOY unless auto-publish is on.
     */
    private State state = State.NONE;

    private CodeRunnerUtil codeRunnerUtil = CodeRunnerUtil.getInstance();

    private final BLModel model = new BLModel();

    public BusinessLogicDebugger() {
        // The application id comes from the debug config and the model name from the main config;
        // publish -model can replace the name later.
        model.setApplicationId(ConfigFactory.getDebugConfig().getApplicationId());
        model.setDeploymentModelName(ConfigFactory.getConfig().getDeploymentModelName());
    }

    public void build(String argument) {
        // A missing jar location stops the build, but a missing class location only warns, so the
        // build can go on with the jars alone.
        Path jar = Paths.get(ConfigFactory.getConfig().getJarLocation());
        if (!Files.exists(jar)) {
            throw new CodeRunnerException("Seems, that the jar location is wrong. You can set it in \"runner.properties\" config file.");
        }

        Path classes = Paths.get(ConfigFactory.getDebugConfig().getClassLocation());
        if (!Files.exists(classes)) {
            log.warn("Seems, that the class location is wrong. You can set it in \"runner.properties\" config file.");
        }

        // The class directory is listed before the jar location, and the system class loader is
        // the parent.
        URLClassLoader classLoader = new URLClassLoader(FileUtil.toUrlArray(classes, jar), ClassLoader.getSystemClassLoader());

        // A rebuild gives the model of the code as it is now.
        model.getHandlers().clear();
        model.getTimers().clear();
        EventModelParser.parseDebugModel(classLoader, model);

        Set<ServiceModel> serviceModels = HostedServiceParser.parseServiceModel(jar, classes, classLoader);
        // The service set is replaced as a whole, unlike handlers and timers, which are cleared
        // and refilled.
        model.setServices(serviceModels);

        // The executor gets the same class loader, so debug runs use exactly the classes that were
        // just parsed.
        CodeExecutorHolder.getInstance().createDebugExecutor(classLoader, model);

        state = State.BUILD;

        log.info("Build successfully: {}", status());
    }

    public DebugStatusDTO status() {
        return new DebugStatusDTO(model);
    }

    public void deploy(String argument) {
        if (state != State.BUILD) {
            throw new CodeRunnerException("You should build your business logic first!");
        }

        // If the classes were never compiled, all three collections are empty, and the error shows
        // the absolute, normalized class path to help find the cause.
        if (model.getHandlers().size() == 0 && model.getTimers().size() == 0 && model.getServices().size() == 0) {
            Path classesPath = Paths.get(ConfigFactory.getDebugConfig().getClassLocation()).toAbsolutePath().normalize();
            throw new CodeRunnerException("Could not find any code to be deployed to Backendless at " + classesPath + ". Did you compile the project?");
        }

        log.info("Deploying model to server, and starting debug...");

        deployEvents();

        state = State.DEPLOY;
        log.info("Model successfully deployed.");
        log.info("Waiting for events...");
    }

    public void publish(String argument) {
        // The argument is the whole console line, including the word "publish". For "publish
        // -model prod -Q", the tokens are publish, -model, prod and -Q. "-model" is matched in any
        // case, but "-Q" is case-sensitive.
        String[] tokens = argument.split(" ");
        boolean isSilent = false;

        for (int i = 0; i < tokens.length; i++) {
            String token = tokens[i];

            if (token.toLowerCase().equals("-model")) {
                // Rejects "-model" as the last token: for "publish -model", length 2 < i+2 = 3, so
                // nothing is published.
                if (tokens.length < (i + 2)) {
                    log.error("After -model argument should be deployment model name");
                    return;
                }

                String modelName = tokens[i + 1];

                // This changes the shared model, so the new name stays even if the user then
                // answers N.
                this.model.setDeploymentModelName(modelName);
            }

            if (token.equals("-Q")) {
                isSilent = true;
            }
        }

        if (isSilent) {
            log.warn("IMPORTANT! The business logic code will be deployed to model \"" + this.model.getDeploymentModelName() + "\".\n" +
                    "Any business logic which is already deployed on the server in that model\n" +
                    "will be removed and replaced with the code from your current project.");
        } else {
            log.warn("IMPORTANT! The business logic code will be deployed to model \"" + this.model.getDeploymentModelName() + "\".\n" +
                    "Any business logic which is already deployed on the server in that model\n" +
                    "will be removed and replaced with the code from your current project.\n" +
                    "If this is an undesired behavior, stop now and set a different deployment model\n" +
                    "either by using the -model argument or changing the model name in runner.properties.");

            // readAnswer returns only Y or N, so any answer other than N goes on to publish.
            if (readAnswer().equals("N")) {
                log.info("Waiting for commands");
                return;
            }
        }

        // Auto-publish lets publish run straight after build, with no deploy step.
        if (state != State.DEPLOY && !ConfigFactory.getDebugConfig().isAutoPublish()) {
            log.warn("You should deploy your business logic first!");
            return;
        }

        log.info("Publishing "+ BLModelHelper.toString(model) + " to the server… ");

        publishEvents();
        state = State.PUBLISH;

        log.info("If you connected to coderunner for debug - please stop debugging");
        log.info("CodeRunner will shutdown now");

        // The process ends after a successful publish, so the PUBLISH state is never seen by later
        // commands.
        System.exit(0);
    }

    private String readAnswer() {
        String answer;

        do {
            System.out.println("Would you like to continue? (Y/N)");

            // The input is uppercased, so lowercase y and n are also accepted; the loop repeats on
            // anything else.
            answer = DebuggerConsoleInterface.readLine().toUpperCase();
        } while (!answer.equals("Y") && !answer.equals("N"));

        return answer;
    }

    private void deployEvents() throws CodeRunnerException {
        codeRunnerUtil.deployModel(model);
    }

    private void publishEvents() {
        try {
            // The temp files only reserve unique names. They are deleted at once, and deleteOnExit
            // removes whatever the zip step writes there when the JVM stops.
            File classes = File.createTempFile(ConfigFactory.getDebugConfig().getApplicationId(), "classes.zip");
            File jars = File.createTempFile(ConfigFactory.getDebugConfig().getApplicationId(), "jars.zip");

            Files.deleteIfExists(classes.toPath());
            Files.deleteIfExists(jars.toPath());

            classes.deleteOnExit();
            jars.deleteOnExit();

            ZipUtils.zip(new File(ConfigFactory.getDebugConfig().getClassLocation()), classes);
            ZipUtils.zip(new File(ConfigFactory.getConfig().getJarLocation()), jars);

            // The jar archive is passed first and the class archive second.
            codeRunnerUtil.publish(jars, classes, model.getDeploymentModelName());

            log.info("Successfully published all event handlers and timers. ");
        } catch (IOException e) {
            // Any IO failure becomes a CodeRunnerException, and publish then never sets the
            // PUBLISH state or exits.
            throw new CodeRunnerException("Events publish failed", e);
        }
    }

    public State state() {
        return state;
    }

    public enum State {
        NONE,
        BUILD,
        DEPLOY,
        PUBLISH
    }
}
