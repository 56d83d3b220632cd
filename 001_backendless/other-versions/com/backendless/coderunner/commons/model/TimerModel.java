/*
 * Describes one timer to deploy: its name, the name of the class that provides it, and the raw
 * timer description text. The parser fills all three from the class's timer annotation. It then
 * checks the text before adding the timer to a BLModel.
 */
package com.backendless.coderunner.commons.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class TimerModel {

    private String name;
    private String provider;
    /**
     * Kept exactly as written in the annotation. That text uses single quotes, which validateTimer
     * swaps for double quotes before reading it as JSON.
     */
    private String timerJson;

    public String getName() {
        return name;
    }

    public TimerModel setName(String name) {
        this.name = name;
        return this;
    }

    public String getProvider() {
        return provider;
    }

    public TimerModel setProvider(String provider) {
        this.provider = provider;
        return this;
    }

    public String getTimerJson() {
        return timerJson;
    }

    public TimerModel setTimerJson(String timerJson) {
        this.timerJson = timerJson;
        return this;
    }

    @Override
    public String toString() {
        return "TimerModel{" +
                "name='" + name + '\'' +
                ", provider='" + provider + '\'' +
                ", timerJson='" + timerJson + '\'' +
                '}';
    }
}
