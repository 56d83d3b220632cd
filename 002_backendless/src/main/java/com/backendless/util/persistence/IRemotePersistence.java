package com.backendless.util.persistence;

/**
 * Persistence of one type of object through another instance, made by an IRemotePersistenceFactory.
 */
public interface IRemotePersistence {
}
