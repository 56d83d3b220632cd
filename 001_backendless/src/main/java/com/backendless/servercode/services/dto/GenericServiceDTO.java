/*
 * Holds a fluent, mutable description of a service. Every setter returns this so calls can be
 * chained, and build() ends a chain by casting the same object to the caller's expected subtype.
 * Jackson leaves null fields out when serializing, so unset strings, configuration and mode are
 * omitted. The two primitive booleans are always written, and so is the deployment scope, which
 * starts as LOCAL, unless it is set to null.
 */
package com.backendless.servercode.services.dto;

import com.backendless.marketplace.model.BlConfigurationItemDescription;
import com.backendless.servercode.model.RunnerMode;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.util.Arrays;
import java.util.Collection;
import java.util.TreeSet;

@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class GenericServiceDTO {

    protected String id;
    private String model;
    protected String name;
    protected String lang;
    protected String description;
    protected String updateNotes;
    /**
     * Primitive, so it is false until set and is never dropped by the NON_NULL rule.
     */
    protected boolean isInDebug;
    protected boolean internalOnly;
    /**
     * Starts as LOCAL only. setDeploymentScope replaces the whole array, and getDeploymentScope
     * hands out this same array, so changing an element through either reference changes this
     * object.
     */
    protected DeploymentScope[] deploymentScope = {DeploymentScope.LOCAL};
    protected Collection<BlConfigurationItemDescription> configuration;
    private RunnerMode mode;

    public String getId() {
        return id;
    }

    public GenericServiceDTO setId(String id) {
        this.id = id;
        return this;
    }

    public String getName() {
        return name;
    }

    public GenericServiceDTO setName(String name) {
        this.name = name;
        return this;
    }

    public String getLang() {
        return lang;
    }

    public GenericServiceDTO setLang(String lang) {
        this.lang = lang;
        return this;
    }

    public String getDescription() {
        return description;
    }

    public GenericServiceDTO setDescription(String description) {
        this.description = description;
        return this;
    }

    public String getUpdateNotes() {
        return updateNotes;
    }

    public GenericServiceDTO setUpdateNotes(String updateNotes) {
        this.updateNotes = updateNotes;
        return this;
    }

    public boolean isInDebug() {
        return isInDebug;
    }

    public GenericServiceDTO setInDebug(boolean inDebug) {
        isInDebug = inDebug;
        return this;
    }

    public boolean isInternalOnly() {
        return internalOnly;
    }

    public GenericServiceDTO setInternalOnly(boolean internalOnly) {
        this.internalOnly = internalOnly;
        return this;
    }

    public DeploymentScope[] getDeploymentScope() {
        return deploymentScope;
    }

    public GenericServiceDTO setDeploymentScope(DeploymentScope[] deploymentScope) {
        this.deploymentScope = deploymentScope;
        return this;
    }

    public Collection<BlConfigurationItemDescription> getConfiguration() {
        return configuration;
    }

    public GenericServiceDTO setConfiguration(Collection<BlConfigurationItemDescription> configuration) {
        this.configuration = configuration;
        return this;
    }

    /**
     * Creates a TreeSet on first use, so items must be mutually comparable, and any item that
     * compares equal to one already held is dropped. If setConfiguration supplied a collection
     * earlier, items go into that collection under its own rules for order and duplicates.
     */
    public void addConfiguration(BlConfigurationItemDescription configuration) {
        if (this.configuration == null) {
            this.configuration = new TreeSet<>();
        }
        this.configuration.add(configuration);
    }

    /**
     * Unchecked cast of this object with no conversion, so a mismatch between T and the runtime
     * class only surfaces as a ClassCastException where the result is assigned.
     */
    public <T extends GenericServiceDTO> T build() {
        return (T) this;
    }

    public String getModel() {
        return model;
    }

    public GenericServiceDTO setModel(String model) {
        this.model = model;
        return this;
    }

    public RunnerMode getMode() {
        return mode;
    }

    public GenericServiceDTO setMode(RunnerMode mode) {
        this.mode = mode;
        return this;
    }

    @Override
    public String toString() {
        // Arrays.toString prints the scope values; concatenating the array directly would print
        // only its identity.
        return "GenericServiceDTO{" +
               "id='" + id + '\'' +
               ", model='" + model + '\'' +
               ", name='" + name + '\'' +
               ", lang='" + lang + '\'' +
               ", description='" + description + '\'' +
               ", updateNotes='" + updateNotes + '\'' +
               ", isInDebug=" + isInDebug +
               ", internalOnly=" + internalOnly +
               ", deploymentScope=" + Arrays.toString(deploymentScope) +
               ", configuration=" + configuration +
               ", mode=" + mode +
               '}';
    }
}
