// Stand-in for the repackaged okhttp helper library's body deserializer interface.
package com.okhttp.callbacks;

import java.lang.reflect.Type;

public interface IGenericsSerializator {

    /** Returns the body as an object of the given type; throws if it does not parse. */
    <T> T transform(String response, Type type);
}
