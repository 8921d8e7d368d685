package com.soltator.util.javalang;

/**
 * A class whose instances can be written as a string and built again from it: the class has a
 * public constructor taking that string, and {@link #getConstructionString()} gives the string.
 * {@link JarUrlUtils#toStringUsingDefaultClassloadingContext(Object)} writes such an object as a
 * constructor call that {@link ClassLoadingContext#instantiate(String)} reads back.
 */
public interface StringConstructible {

    /**
     * The string to pass to the class's String constructor to get an equal object.
     */
    public String getConstructionString();

    /**
     * For classes whose string constructor also takes the {@link ClassLoadingContext}, i.e. a
     * public constructor (String, ClassLoadingContext), typically because the string names other
     * objects to instantiate.
     */
    public interface StringConstructibleWithClassLoadingContext extends StringConstructible {
    }

    public static class CodeGeneration {
        /**
         * The constructor call, e.g. <code>new com.x.Foo("abc")</code>, that re-creates the
         * object; the object is cast to {@link StringConstructible} without a check.
         */
        public static String getConstructorCallUnsafe(ClassLoadingContext loader, Object obj) {
            // The cast throws ClassCastException if obj does not implement StringConstructible,
            // since nothing is checked first.
            StringConstructible sc = (StringConstructible) obj;
            // The class name comes from the loader, so instantiate can load it in the same
            // context; the construction string becomes the one argument.
            return "new " + loader.getPrefixedClassnameForLoading(obj.getClass()) + "(" + JarUrlUtils.quote(sc.getConstructionString()) + ")";
        }
    }
}
