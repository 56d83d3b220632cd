/*
 * Adapts the arguments of data-table events between the form received in the request and the form
 * handed to user handlers. Before execution it unwraps a user object into its property map,
 * normalizes empty array arguments, and adapts the event's generic argument. For the all-tables
 * target, user-typed values are rebuilt as maps from the request JSON; for a single typed object,
 * the JSON properties it lacks are kept in the runner context at position 0. After execution,
 * typed values become property maps again and the kept properties are merged back, so both calls
 * must receive the same runner context.
 */
package com.backendless.coderunner.runtime.adapter;

import com.backendless.BackendlessUser;
import com.backendless.coderunner.commons.definition.Data;
import com.backendless.coderunner.commons.definition.IDefinition;
import com.backendless.coderunner.commons.protocol.RequestMethodInvocation;
import com.backendless.coderunner.runtime.task.EventInvocationTask;
import com.backendless.coderunner.util.CodeRunnerUtil;
import com.backendless.servercode.RunnerContext;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import weborb.exceptions.AdaptingException;
import weborb.reader.CacheableAdaptingTypeWrapper;
import weborb.util.ObjectInspector;
import weborb.util.io.Serializer;

public class PersistenceAdapter implements IArgumentAdapter {

  /**
   * This target value makes user-typed arguments become maps before execution and turns off all
   * adaptation after execution.
   */
  private static final String ALL_CONTEXT = "*";

  @Override
  // call for all methods before executing
  public Object[] adaptBeforeExecuting(IDefinition definition, EventInvocationTask invocationTask, Object[] arguments) throws Exception {
    RequestMethodInvocation rmi = invocationTask.getRmi();
    Data def = (Data) definition;

    if (arguments.length > 1) {
      // The check compares class names, so a BackendlessUser defined by any class loader matches.
      // It is replaced by whatever its getProperties method returns.
      if (arguments[1].getClass().getName().equals(BackendlessUser.class.getName())) {
        arguments[1] = arguments[1].getClass().getMethod("getProperties").invoke(arguments[1]);
      }
    }

    switch (def) {
      case beforeFindById:
      case afterFindById:
        // An empty array at position 2 becomes an empty String[]; null is left as it is.
        Object[] objects = (Object[]) arguments[2];
        if (objects != null && objects.length == 0) {
          arguments[2] = new String[0];
        }
        break;
      case afterFind:
        DefaultAdapter.convertExecutionResultFromArrayToList(arguments);
        break;
      case beforeFirst:
      case afterFirst:
      case beforeLast:
      case afterLast:
        // Positions 1 and 3 are expected to be arrays here. Each one that is empty becomes an
        // empty String[].
        if (((Object[]) arguments[1]).length == 0) {
          arguments[1] = new String[0];
        }
        if (((Object[]) arguments[3]).length == 0) {
          arguments[3] = new String[0];
        }
        break;
    }

    int genericArgIndex = def.getGenericArgIndex();
    // A value of -1 means the event has no generic argument to adapt.
    if (genericArgIndex == -1) {
      return arguments;
    }

    // A single user-typed argument outside the all-tables target keeps the request properties that
    // its object lacks. For example, JSON {name, age, note} bound to a class with only name and
    // age saves {note} for adaptAfterExecuting to put back.
    if (requiresStoringMissingProperties(arguments[genericArgIndex], rmi)) {
      JsonNode genericArgJson = getGenericArgJson(rmi, genericArgIndex);
      storeMissingPropertiesInRunnerContext(arguments[genericArgIndex], genericArgJson, arguments[0]);
    }

    // Arrays and lists always come out as a new List. Element i is adapted together with element i
    // of the request JSON array, which is parsed once for the whole collection.
    if (arguments[genericArgIndex].getClass().isArray()) {
      Object[] args = (Object[]) arguments[genericArgIndex];
      List<Object> adaptedArgs = new ArrayList<>();
      JsonNode genericArgJson = getGenericArgJson(rmi, genericArgIndex);
      for (int i = 0; i < args.length; i++) {
        adaptedArgs.add(adaptGenericArgBeforeExecuting(args[i], rmi, genericArgJson.get(i)));
      }
      arguments[genericArgIndex] = adaptedArgs;
    } else if (arguments[genericArgIndex] instanceof List) {
      List<Object> args = (List<Object>) arguments[genericArgIndex];
      List<Object> adaptedArgs = new ArrayList<>();
      JsonNode genericArgJson = getGenericArgJson(rmi, genericArgIndex);
      for (int i = 0; i < args.size(); i++) {
        adaptedArgs.add(adaptGenericArgBeforeExecuting(args.get(i), rmi, genericArgJson.get(i)));
      }
      arguments[genericArgIndex] = adaptedArgs;
    } else {
      arguments[genericArgIndex] = adaptGenericArgBeforeExecuting(arguments[genericArgIndex], rmi, getGenericArgJson(rmi, genericArgIndex));
    }
    return arguments;
  }

  @Override
  // call for all methods after executing
  public Object[] adaptAfterExecuting(IDefinition definition, EventInvocationTask invocationTask, Object[] arguments, Object result) throws NoSuchMethodException, InvocationTargetException, IllegalAccessException {
    // Only Data events are adapted, and a request for the all-tables target is returned untouched.
    if (!(definition instanceof Data)) return arguments;

    RequestMethodInvocation rmi = invocationTask.getRmi();

    if (rmi.getTarget().equals(ALL_CONTEXT)) {
      return arguments;
    }

    Data def = (Data) definition;
    int genericArgIndex = def.getGenericArgIndex();
    if (genericArgIndex == -1) {
      return arguments;
    }

    // Decided before the typed object is turned into a map, which would no longer count as a user type.
    boolean restoreMissingProperties = requiresStoringMissingProperties(arguments[genericArgIndex], rmi);

    // User-typed elements become property maps and maps pass through. Arrays end up as a List,
    // like lists do.
    if (arguments[genericArgIndex].getClass().isArray()) {
      arguments[genericArgIndex] = Arrays.stream((Object[]) arguments[genericArgIndex])
              .map(this::adaptGenericArgAfterExecuting).collect(Collectors.toList());
    } else if (arguments[genericArgIndex] instanceof List) {
      arguments[genericArgIndex] = ((List<Object>) arguments[genericArgIndex]).stream()
              .map(this::adaptGenericArgAfterExecuting).collect(Collectors.toList());
    } else {
      arguments[genericArgIndex] = adaptGenericArgAfterExecuting(arguments[genericArgIndex]);
    }

    // The kept properties are merged back only when the adapted argument is a single map;
    // collections are not touched.
    if (restoreMissingProperties
            && arguments[genericArgIndex] instanceof Map) {
      ((Map) arguments[genericArgIndex]).putAll(restoreMissingPropertiesFromRunnerContext(arguments[0]));
    }

    return arguments;
  }

  private Object adaptGenericArgBeforeExecuting(Object genericArg, RequestMethodInvocation rmi, JsonNode genericArgJson) throws IOException, AdaptingException {
    Object adaptedGenericArg = genericArg;
    // The value is replaced only for the all-tables target. The typed object is discarded and a
    // HashMap is rebuilt from the argument's request JSON.
    if (requiresConvertingToMap(genericArg, rmi)) {
      adaptedGenericArg = getOriginalProperties(genericArgJson);
    }
    return adaptedGenericArg;
  }

  private Object adaptGenericArgAfterExecuting(Object genericArg) {
    Object adaptedGenericArg = genericArg;
    if (isUsersType(genericArg)) {
      adaptedGenericArg = getObjectProperties(genericArg);
    }
    return adaptedGenericArg;
  }

  /**
   * Parses the whole request argument JSON on every call and returns the element at
   * genericArgIndex. Jackson returns null when that index does not exist.
   */
  private JsonNode getGenericArgJson(RequestMethodInvocation rmi, int genericArgIndex) throws IOException {
    JsonNode argumentsJsonArray = CodeRunnerUtil.jsonMapper.readTree(rmi.getArguments());
    JsonNode genericArgJson = argumentsJsonArray.get(genericArgIndex);
    return genericArgJson;
  }

  private boolean requiresConvertingToMap(Object genericArg, RequestMethodInvocation rmi) {
    return isUsersType(genericArg) && rmi.getTarget().equals(ALL_CONTEXT);
  }

  private boolean requiresStoringMissingProperties(Object genericArg, RequestMethodInvocation rmi) {
    return !genericArg.getClass().isArray()
            && isUsersType(genericArg)
            && !requiresConvertingToMap(genericArg, rmi);
  }

  /**
   * Anything that is not a Map counts as a user type, including lists and plain values.
   */
  private boolean isUsersType(Object genericArg) {
    return !(genericArg instanceof Map);
  }

  // returns properties and their values of the object
  private HashMap getObjectProperties(Object object) {
    HashMap argObjectProperties = new HashMap();
    // WebORB's inspector collects the properties into the map. The keys are then aligned with the
    // declared field names.
    ObjectInspector.getObjectProperties(object.getClass(), object, argObjectProperties, new ArrayList<>(), true, true);
    fixCapitalizedFields(object, argObjectProperties);
    return argObjectProperties;
  }

  // returns properties of the original arg which are not present in the adapted arg
  private HashMap getMissingProperties(Object presentPropertiesObject, HashMap originalProperties) {
    HashMap argObjectProperties = getObjectProperties(presentPropertiesObject);
    // Copies the original map and removes every key the object exposes, so only the properties the
    // typed object lacks remain.
    HashMap missingProperties = new HashMap(originalProperties);
    for (Object p : argObjectProperties.keySet()) {
      missingProperties.remove(p);
    }
    return missingProperties;
  }

  // deserializes the original arg from json
  private HashMap getOriginalProperties(JsonNode genericArgJson) throws IOException, AdaptingException {
    // The JSON text goes through WebORB's deserializer, and the wrapper it returns is adapted to a
    // HashMap.
    final CacheableAdaptingTypeWrapper genericArgWeborbWrapper = (CacheableAdaptingTypeWrapper) Serializer.fromBytes(genericArgJson.toString().getBytes(), 3, true);
    return (HashMap) genericArgWeborbWrapper.adapt(HashMap.class);
  }

  // keeps the capitalized key when the object declares a field with the capitalized name only
  private void fixCapitalizedFields(Object o, Map props) {
    HashMap properProps = new HashMap();
    Set<Map.Entry> entries = props.entrySet();

    for (Map.Entry entry : entries) {
      final String strKey = (String) entry.getKey();
      // For example, a key name whose class declares a field Name but no field name is stored as
      // Name. If neither field is declared, the key stays name. Only fields declared on the
      // object's own class are checked.
      String capitalizedKey = strKey.substring(0, 1).toUpperCase().concat(strKey.substring(1));

      try {
        o.getClass().getDeclaredField(strKey);
        properProps.put(strKey, entry.getValue());
      } catch (NoSuchFieldException nfe) {

        try {
          o.getClass().getDeclaredField(capitalizedKey);
          properProps.put(capitalizedKey, entry.getValue());
        } catch (NoSuchFieldException nfe2) {
          properProps.put(strKey, entry.getValue());
        }

      }

    }

    // The map is rewritten in place, so the caller's reference sees the corrected keys.
    props.clear();
    props.putAll(properProps);
  }

  // stores the properties missing from the adapted arg in the runner context
  private void storeMissingPropertiesInRunnerContext(Object genericArg, JsonNode genericArgJson, Object runnerContext) throws IOException, AdaptingException, NoSuchMethodException, InvocationTargetException, IllegalAccessException {
    HashMap missingProperties = getMissingProperties(genericArg, getOriginalProperties(genericArgJson));
    Class<RunnerContext> runnerContextClass = (Class<RunnerContext>) runnerContext.getClass();
    // setMissingProperties is looked up on the context's runtime class and invoked reflectively.
    runnerContextClass.getMethod("setMissingProperties", Map.class).invoke(runnerContext, missingProperties);
  }

  // reads the stored missing properties back from the runner context
  private Map<String, Object> restoreMissingPropertiesFromRunnerContext(Object runnerContext) throws NoSuchMethodException, InvocationTargetException, IllegalAccessException {
    Class<RunnerContext> runnerContextClass = (Class<RunnerContext>) runnerContext.getClass();
    return (Map<String, Object>) runnerContextClass.getMethod("getMissingProperties").invoke(runnerContext);
  }
}
