/*
 * Builds a one-line summary of how many event handlers, timers and services a BLModel holds.
 */
package com.backendless.coderunner.util;

import com.backendless.coderunner.commons.model.BLModel;

public class BLModelHelper {

    public static String toString(BLModel blModel) {

        String handlers = blModel.getHandlers().size() == 1 ? "handler" : "handlers";
        String timers = blModel.getTimers().size() == 1 ? "timer" : "timers";
        String services = blModel.getServices().size() == 1 ? "service" : "services";

        // Only a count of exactly one takes the singular noun, so 1, 0 and 3 give "1 event handler
        // and 0 timers and 3 services".
        return String.format("%s event " + handlers + " and %s " + timers + " and %s " + services,
                blModel.getHandlers().size(), blModel.getTimers().size(), blModel.getServices().size());
    }

}
