/*
 * Mutable JSON model of a hosted service whose setters return this, so calls can be chained.
 * Unknown JSON fields are ignored when reading.
 */
package com.backendless.coderunner.commons.model;

import com.backendless.marketplace.model.BlConfigurationItemDescription;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

import weborb.management.servicebrowser.Service;

/**
 * A hosted service as the server keeps it: name, description, configuration items and the XML
 * description of its methods. The scanned service stays here only to make that XML.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ServiceModel {
  /**
   * It is both transient and JsonIgnore, so Java serialization and Jackson both drop it, and it is
   * null after either kind of deserialization.
   */
  @JsonIgnore
  public transient Service service;

  private String name;
  private String description;
  /**
   * Starts as an empty list rather than null; setConfig stores the given list reference itself.
   */
  private List<BlConfigurationItemDescription> config = new ArrayList<>();
  private String xml;

  public ServiceModel() {
  }

  /**
   * Only the service is set here; name, description and xml stay null until their setters run.
   */
  public ServiceModel(Service service) {
    this.service = service;
  }

  public String getName() {
    return name;
  }

  public ServiceModel setName(String name) {
    this.name = name;
    return this;
  }

  public String getDescription() {
    return description;
  }

  public ServiceModel setDescription(String description) {
    this.description = description;
    return this;
  }

  public List<BlConfigurationItemDescription> getConfig() {
    return config;
  }

  public ServiceModel setConfig(List<BlConfigurationItemDescription> config) {
    this.config = config;
    return this;
  }

  public String getXml() {
    return xml;
  }

  public ServiceModel setXml(String xml) {
    this.xml = xml;
    return this;
  }

  @Override
  public String toString() {
    // Shows only the number of config items and leaves out the xml.
    return "ServiceModel{" + "name='" + name + '\'' + ", description='" + description + '\'' + ", config=" + config.size() + " items}";
  }
}
