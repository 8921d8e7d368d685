package com.soltator.util.collections;

import java.io.Serializable;

/**
 * A {@link KeyValuePairList} of strings, e.g. the properties of a node or message; serializable,
 * so it can be sent as a message payload.
 */
public interface StringKeyValuePairList extends KeyValuePairList<String, String>, Serializable {
}
