/*
 * Maps numeric ids 0 to 2 to runner model types, with lookup by id and a capitalised display name.
 */
package com.backendless.datamodel.enums;

public enum RunnerModelType {

  DRAFT(0),
  DEBUG(1),
  PRODUCTION(2);

    private int id;

    RunnerModelType(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public static RunnerModelType getById(int id) {
        for (RunnerModelType type: values()) {
            if (type.getId() == id) {
                return type;
            }
        }
        // An unknown id such as 5 fails here instead of returning null.
        throw new IllegalArgumentException("No enum constant \"" + RunnerModelType.class.getName() + "\" for id \"" + id + "\"");
    }

    @Override
    public String toString() {
        // Capitalises only the first letter, so DEBUG prints as "Debug".
        return name().substring(0, 1).concat(name().substring(1).toLowerCase());
    }
}
