package com.soltator.util.javalang;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes objects as strings that a {@link ClassLoadingContext} can turn back into objects, and
 * reads them. The forms are:
 * <ul>
 *   <li><code>com.x.Foo</code> (optionally bundle-prefixed, <code>bundle:com.x.Foo</code>): an
 *       instance made with the no-arg constructor;
 *   <li><code>new com.x.Foo("text")</code>: a {@link StringConstructible} made from its
 *       construction string (with the context too, for
 *       {@link StringConstructible.StringConstructibleWithClassLoadingContext});
 *   <li><code>new com.x.Foo[] {elem, ...}</code>: an array whose elements are any of these forms,
 *       or <code>null</code>.
 * </ul>
 * The text inside the quotes is escaped as in Java string literals.
 */
public class JarUrlUtils {

    /**
     * The trailing space separates the keyword from the class name in "new com.x.Foo(...)".
     */
    private static final String NEW = "new ";
    private static final String NULL = "null";

    /**
     * As {@link #toString(ClassLoadingContext, Object)}, with the default context.
     */
    public static String toStringUsingDefaultClassloadingContext(Object obj) {
        return toString(ClassLoadingContext.Defaults.getDefaultClassLoadingContext(), obj);
    }

    /**
     * The string form of a {@link StringConstructible} or an array of them; null gives null.
     */
    static String toString(ClassLoadingContext loader, Object obj) {
        if (obj == null) {
            return null;
        } else if (obj instanceof Object[]) {
            StringBuilder result = new StringBuilder(NEW);
            // Only Object[] arrays come here; primitive arrays fall through to the exception
            // below. The element class is named as the context would load it, e.g. "new
            // b:com.x.Foo[] {".
            result.append(loader.getPrefixedClassnameForLoading(obj.getClass().getComponentType())).append("[] {");
            Object[] elements = (Object[]) obj;
            for (int i = 0; i < elements.length; i++) {
                // Elements are separated by bare commas; splitTopLevel splits on those that are
                // outside quotes and brackets.
                if (i > 0) result.append(",");
                result.append(elements[i] == null ? NULL : toString(loader, elements[i]));
            }
            return result.append("}").toString();
        } else if (obj instanceof StringConstructible) {
            return StringConstructible.CodeGeneration.getConstructorCallUnsafe(loader, obj);
        } else {
            throw new IllegalArgumentException("Cannot write object as a string; not string-constructible: "+obj+" ("+obj.getClass().getName()+")");
        }
    }

    /**
     * Parses one of the forms described above, loading classes through the given context.
     */
    static Object instantiate(ClassLoadingContext loader, String clazzUrl) throws ReflectionUtils.ReflectionNotFoundException {
        // Trimmed so that elements split with surrounding spaces, as in "{a, b}", still parse.
        String s = clazzUrl.trim();
        if (s.equals(NULL)) {
            return null;
        }
        if (!s.startsWith(NEW)) {
            Class<?> clazz = loadClass(loader, s);
            return ReflectionUtils.invokeConstructor(clazz, new Class<?>[0]);
        }

        String rest = s.substring(NEW.length()).trim();
        int paren = rest.indexOf('(');
        int brace = rest.indexOf('{');
        int arrayMark = rest.indexOf("[]");
        // This is the array form only if "[]" precedes the brace and no "(" comes before the
        // brace. In new Foo("[]{") the parenthesis comes first, so that text is parsed as a
        // constructor call.
        if (arrayMark >= 0 && brace > arrayMark && (paren < 0 || paren > brace)) {
            if (!rest.endsWith("}")) throw new ReflectionUtils.ReflectionNotFoundException("Invalid array expression: "+clazzUrl);
            Class<?> componentType = loadClass(loader, rest.substring(0, arrayMark).trim());
            // The element text lies between the first "{" and the final "}". An empty body gives a
            // zero-length array.
            List<String> elements = splitTopLevel(rest.substring(brace+1, rest.length()-1));
            Object result = Array.newInstance(componentType, elements.size());
            for (int i = 0; i < elements.size(); i++) {
                // An element of another type than the component type makes Array.set throw
                // IllegalArgumentException.
                Array.set(result, i, instantiate(loader, elements.get(i)));
            }
            return result;
        }

        if (paren < 0 || !rest.endsWith(")")) throw new ReflectionUtils.ReflectionNotFoundException("Invalid constructor expression: "+clazzUrl);
        Class<?> clazz = loadClass(loader, rest.substring(0, paren).trim());
        // The argument is everything between the first "(" and the final ")". "new Foo()" builds
        // with the no-arg constructor, just like a bare class name.
        String arg = rest.substring(paren+1, rest.length()-1).trim();
        if (arg.length() == 0) {
            return ReflectionUtils.invokeConstructor(clazz, new Class<?>[0]);
        }
        String constructionString = unquote(arg, clazzUrl);
        // The interface the class implements decides the constructor signature, not the
        // constructors it happens to declare.
        if (StringConstructible.StringConstructibleWithClassLoadingContext.class.isAssignableFrom(clazz)) {
            return ReflectionUtils.invokeConstructor(clazz, new Class<?>[] {String.class, ClassLoadingContext.class}, constructionString, loader);
        } else {
            return ReflectionUtils.invokeConstructor(clazz, new Class<?>[] {String.class}, constructionString);
        }
    }

    private static Class<?> loadClass(ClassLoadingContext loader, String className) throws ReflectionUtils.ReflectionNotFoundException {
        try {
            return loader.loadClass(className);
        } catch (ClassNotFoundException e) {
            throw new ReflectionUtils.ReflectionNotFoundException("Class not found: "+className, e);
        }
    }

    /**
     * The text as a Java string literal, in double quotes with backslash escapes.
     */
    static String quote(String text) {
        // Only these five characters are escaped; every other character is copied as it is.
        // unquote reverses this.
        StringBuilder result = new StringBuilder("\"");
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
            case '"': result.append("\\\""); break;
            case '\\': result.append("\\\\"); break;
            case '\n': result.append("\\n"); break;
            case '\r': result.append("\\r"); break;
            case '\t': result.append("\\t"); break;
            default: result.append(c);
            }
        }
        return result.append('"').toString();
    }

    private static String unquote(String literal, String context) throws ReflectionUtils.ReflectionNotFoundException {
        // At least two characters, the first and the last being double quotes; "\"\"" gives the
        // empty string.
        if (literal.length() < 2 || literal.charAt(0) != '"' || literal.charAt(literal.length()-1) != '"') {
            throw new ReflectionUtils.ReflectionNotFoundException("Invalid constructor argument (expected quoted string): "+context);
        }
        StringBuilder result = new StringBuilder();
        for (int i = 1; i < literal.length()-1; i++) {
            char c = literal.charAt(i);
            // A backslash just before the closing quote has nothing left to escape and is kept
            // literally.
            if (c == '\\' && i+1 < literal.length()-1) {
                char next = literal.charAt(++i);
                switch (next) {
                case 'n': result.append('\n'); break;
                case 'r': result.append('\r'); break;
                case 't': result.append('\t'); break;
                // Any other escaped character stands for itself, so \" gives " and \\ gives \.
                default: result.append(next);
                }
            } else {
                result.append(c);
            }
        }
        return result.toString();
    }

    /**
     * Splits on the commas that are outside quotes and outside nested brackets.
     */
    private static List<String> splitTopLevel(String text) {
        List<String> result = new ArrayList<String>();
        if (text.trim().length() == 0) return result;
        int depth = 0;
        boolean inQuotes = false;
        int start = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (inQuotes) {
                // Skips the escaped character so that \" does not end the quoted text.
                if (c == '\\') i++;
                else if (c == '"') inQuotes = false;
            } else if (c == '"') {
                inQuotes = true;
            } else if (c == '(' || c == '{') {
                depth++;
            } else if (c == ')' || c == '}') {
                depth--;
            } else if (c == ',' && depth == 0) {
                result.add(text.substring(start, i));
                start = i+1;
            }
        }
        // The text after the last top-level comma is the final element, so n commas always give
        // n+1 elements.
        result.add(text.substring(start));
        return result;
    }

    /**
     * The bundle symbolic name of a "bundle:name" string, or null if there is no prefix.
     */
    static String getBundlePrefix(String name) {
        // Splits at the first colon: "b:com.x.Foo" gives "b". A name with no colon has no prefix.
        int colon = name.indexOf(':');
        return (colon >= 0) ? name.substring(0, colon) : null;
    }

    /**
     * The name without any "bundle:" prefix.
     */
    static String stripBundlePrefix(String name) {
        int colon = name.indexOf(':');
        return (colon >= 0) ? name.substring(colon+1) : name;
    }

    /**
     * A resource name without the "osgi:" marker that resource paths may start with.
     */
    static String stripOsgiResourceMarker(String name) {
        return name.startsWith("osgi:") ? name.substring("osgi:".length()) : name;
    }
}
