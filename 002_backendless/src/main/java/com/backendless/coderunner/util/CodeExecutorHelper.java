/*
 * Finds in a BLModel either the event handler with a given event id and target or the timer whose
 * name equals the target, and returns an empty Optional when nothing matches.
 */
package com.backendless.coderunner.util;

import com.backendless.coderunner.commons.model.BLModel;
import com.backendless.coderunner.commons.model.EventHandlerModel;
import com.backendless.coderunner.commons.model.TimerModel;

import java.util.Optional;

public class CodeExecutorHelper {

    public static Optional<EventHandlerModel> getHandler(int eventId, String target, BLModel model){
        // If several entries match, findAny may return any of them.
        return model.getHandlers().stream().filter(event -> event.getEventId() == eventId && event.getTarget().equals(target)).findAny();
    }

    public static Optional<TimerModel> getTimer(String target, BLModel model){
        return model.getTimers().stream().filter(timer -> timer.getName().equals(target)).findAny();
    }

}
