/*
 * Indexes each constant of eight definition enums twice, by numeric id and by a provider-qualified
 * name, so callers can resolve an event definition either way. The shared singleton starts with
 * empty maps, so load must run before any lookup or every getter finds nothing. Calling load again
 * puts the same entries back and leaves both maps as they were.
 */
package com.backendless.coderunner.commons.holder;

import com.backendless.coderunner.commons.definition.Custom;
import com.backendless.coderunner.commons.definition.Data;
import com.backendless.coderunner.commons.definition.File;
import com.backendless.coderunner.commons.definition.Geo;
import com.backendless.coderunner.commons.definition.IDefinition;
import com.backendless.coderunner.commons.definition.Media;
import com.backendless.coderunner.commons.definition.Messaging;
import com.backendless.coderunner.commons.definition.Provider;
import com.backendless.coderunner.commons.definition.Timer;
import com.backendless.coderunner.commons.definition.User;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class EventDefinitionHolder {

  private final static Logger log = LoggerFactory.getLogger(EventDefinitionHolder.class);

  private static EventDefinitionHolder ourInstance = new EventDefinitionHolder();

  public static EventDefinitionHolder getInstance() {
    return ourInstance;
  }

  /**
   * Keyed by getId; a constant whose id repeats one from an earlier loop replaces it, so the
   * logged size counts distinct ids, not constants.
   */
  private Map<Integer, IDefinition> holder = new HashMap<>();
  /**
   * The key is the provider's string form, an underscore and the constant name: a Data constant
   * named X is stored under Provider.DATA + "_X".
   */
  private Map<String, IDefinition> nameHolder = new HashMap<>();

  private EventDefinitionHolder() {

  }

  public void load() {
    for (Data data : Data.values()) {
      holder.put(data.getId(), data);
      nameHolder.put(Provider.DATA + "_" + data.name(), data);
    }

    for (File data : File.values()) {
      holder.put(data.getId(), data);
      nameHolder.put(Provider.FILES + "_" + data.name(), data);
    }

    for (Geo data : Geo.values()) {
      holder.put(data.getId(), data);
      nameHolder.put(Provider.GEO + "_" + data.name(), data);
    }

    for (Media data : Media.values()) {
      holder.put(data.getId(), data);
      nameHolder.put(Provider.MEDIA + "_" + data.name(), data);
    }

    for (Messaging data : Messaging.values()) {
      holder.put(data.getId(), data);
      nameHolder.put(Provider.MESSAGING + "_" + data.name(), data);
    }

    for (Timer data : Timer.values()) {
      holder.put(data.getId(), data);
      nameHolder.put(Provider.TIMER + "_" + data.name(), data);
    }

    for (User data : User.values()) {
      holder.put(data.getId(), data);
      nameHolder.put(Provider.USER + "_" + data.name(), data);
    }

    for (Custom data : Custom.values()) {
      holder.put(data.getId(), data);
      nameHolder.put(Provider.CUSTOM + "_" + data.name(), data);
    }

    log.debug("Loaded {} event handler definitions", holder.size());
  }

  public IDefinition getDefinitionById(int id) {
    return holder.get(id);
  }

  /**
   * An id absent from the map makes get return null, so the chained call throws
   * NullPointerException instead of returning null.
   */
  public String getDefinitionProviderById(int id) {
    return holder.get(id).getProvider().getPath();
  }

  /**
   * Builds the key exactly as load does, so name must be the constant's exact name and provider
   * must match its enum's provider.
   */
  public IDefinition getDefinitionByName(Provider provider, String name) {
    return nameHolder.get(provider + "_" + name);
  }

}
