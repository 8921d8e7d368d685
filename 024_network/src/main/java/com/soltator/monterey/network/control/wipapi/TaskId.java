package com.soltator.monterey.network.control.wipapi;

import com.soltator.util.StringUtils;

import java.io.Serializable;

/**
 * Identifies a task started at the management node, so that its outcome can be looked up later
 * (e.g. by a client polling over the web api).
 */
public interface TaskId extends Serializable {

    public String getId();

    public static class Factory {
        /**
         * Length of each random id made by newId().
         */
        private static final int ID_LENGTH = 12;

        /** a new, random, id */
        public static TaskId newId() {
            return newId(StringUtils.makeRandomId(ID_LENGTH));
        }

        /** the task id with the given id (e.g. as read back from json) */
        public static TaskId newId(String id) {
            return new BasicTaskId(id);
        }
    }

    static class BasicTaskId implements TaskId {
        private static final long serialVersionUID = -3920743620975284114L;

        private final String id;

        BasicTaskId(String id) {
            // Null is rejected here so equals, hashCode and toString never meet a null id.
            if (id == null) throw new NullPointerException("Task id must not be null");
            this.id = id;
        }

        @Override
        public String getId() {
            return id;
        }

        @Override
        public boolean equals(Object o) {
            // Equal to any TaskId with the same id string, whatever its class, so an id read back
            // from json matches the one first handed out.
            return (o instanceof TaskId) && id.equals(((TaskId)o).getId());
        }

        @Override
        public int hashCode() {
            return id.hashCode();
        }

        @Override
        public String toString() {
            return id;
        }
    }
}
