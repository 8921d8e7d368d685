/*
 * Holds an ordered list of string key/value properties together with the class-loading context
 * used to load classes and instantiate objects named by them or read from streams. Constructors
 * that take a loader reject null, and the no-argument form takes the default context.
 * instantiateProperties reads an object from a stream and wraps it in a new context sharing this
 * loader; it accepts either a key/value list or a Map.
 */
package com.soltator.monterey.node.api;

import com.soltator.util.annotation.NonNull;
import com.soltator.util.annotation.Nullable;
import com.soltator.util.collections.KeyValuePair;
import com.soltator.util.collections.KeyValuePairList;
import com.soltator.util.collections.StringKeyValuePair;
import com.soltator.util.collections.StringKeyValuePairArrayList;
import com.soltator.util.collections.StringKeyValuePairList;
import com.soltator.util.io.StreamSource;
import com.soltator.util.javalang.ClassLoadingContext;
import com.soltator.util.javalang.ReflectionUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Map;

public class PropertiesContext implements Iterable<KeyValuePair<String, String>> {
	
	/**
	 * This is a list rather than a map, so a key can appear more than once; getProperty returns
	 * the first value for a key.
	 */
	private final StringKeyValuePairArrayList properties = new StringKeyValuePairArrayList();

	private final ClassLoadingContext loader;

	public PropertiesContext() {
		loader = ClassLoadingContext.Defaults.getDefaultClassLoadingContext();
		assert loader != null;
	}

	public PropertiesContext(ClassLoadingContext context) {
		if (context == null)
			throw new NullPointerException("classLoadingContext must not be null");
		loader = context;
	}

	/**
	 * Takes the default class-loading context, then adds the entries of target.
	 */
	public PropertiesContext(KeyValuePairList<String, String> target) {
		this();
		properties.addAll(target);
	}

	public PropertiesContext(PropertiesContext source) {
		// Copies the source's entries and shares its loader; the check after assignment fails
		// construction if the source has no loader.
		properties.addAll((KeyValuePairList) source.properties);
		loader = source.loader;
		if (loader == null)
			throw new NullPointerException("source.loader must not be null");
	}

	public PropertiesContext(PropertiesContext source, ClassLoadingContext classLoadingContext) {
		if (classLoadingContext == null)
			throw new NullPointerException("classLoadingContext must not be null");

		// Same entries as source, but class names then load through classLoadingContext instead of
		// the source's loader.
		properties.addAll((KeyValuePairList) source.properties);
		loader = classLoadingContext;
	}

	public PropertiesContext(KeyValuePairList<String, String> target, ClassLoadingContext loader) {
		if (loader == null)
			throw new NullPointerException("classLoadingContext must not be null");

		properties.addAll(target);
		this.loader = loader;
	}

	/**
	 * Used by instantiateProperties for a deserialized Map. Each key and value is cast to String,
	 * so a map with a non-string entry throws ClassCastException.
	 */
	private PropertiesContext(Map<?,?> target, ClassLoadingContext loader) {
		if (loader == null)
			throw new NullPointerException("classLoadingContext must not be null");
		for (Map.Entry<?,?> p : target.entrySet()) {
			properties.add((String)p.getKey(), (String)p.getValue());
		}
		this.loader = loader;
	}

	public ClassLoadingContext getClassloadingContext() {
		return loader;
	}

	/**
	 * Returns the field itself, so changes made by the caller alter this context.
	 */
	public StringKeyValuePairList getProperties() {
		return properties;
	}

	public String getProperty(String key) {
		return properties.getFirst(key);
	}

	public boolean hasProperty(String key) {
		return properties.keys().contains(key);
	}

	@SuppressWarnings("unchecked")
	public <T> Class<? extends T> loadClass(String className) throws ClassNotFoundException {
		// Unchecked cast: nothing verifies that the class extends T, so a mismatch only surfaces
		// where the caller uses the result.
		return (Class<? extends T>) loader.loadClass(className);
	}

	@Nullable("if no such key exists")
	public Object instantiateFromKey(String key) throws ReflectionUtils.ReflectionNotFoundException {
		String clazzUrl = getProperty(key);
		// An absent key gives null. Otherwise the value is handed to instantiate as the class
		// reference.
		if (clazzUrl==null) return null;
		return instantiate(clazzUrl);
	}
	
	@NonNull
	@SuppressWarnings("unchecked")
	public <T> T instantiate(@NonNull String clazzUrl) throws ReflectionUtils.ReflectionNotFoundException {
		assert loader != null;
		return (T) loader.instantiate(clazzUrl);
	}

	@NonNull
	@SuppressWarnings("unchecked")
	public <T> T instantiate(@NonNull InputStream in) throws IOException, ClassNotFoundException {
		assert loader != null;
		return (T) loader.instantiate(in);
	}

	@Nullable("iff input is null")
	public <T> T instantiate(@Nullable StreamSource payload) throws IOException, ClassNotFoundException {
		if (payload==null) return null;
		// A fresh stream is obtained from the payload on each call.
		return this.<T>instantiate(payload.getAsNewStream());
	}

	@NonNull
	public PropertiesContext instantiateProperties(@NonNull InputStream in) throws IOException, ClassNotFoundException {
		Object o = this.<Object>instantiate(in);
		// A key/value list is tried first, then a Map. Any other object, even one read
		// successfully, ends in ClassNotFoundException.
		if (o instanceof KeyValuePairList) {
			return new PropertiesContext((KeyValuePairList) o, loader);
		} else if (o instanceof Map) {
			return new PropertiesContext((Map<?,?>) o, loader);
		}

        throw new ClassNotFoundException("The input stream did not contain a recognised properties source.");
	}

	@Nullable("iff input is null")
	public PropertiesContext instantiateProperties(@Nullable StreamSource payload) throws IOException, ClassNotFoundException {
	  // A null payload yields null rather than an exception.
	  if (payload==null) return null;
		return instantiateProperties(payload.getAsNewStream());
	}

	@Override
	public Iterator<KeyValuePair<String, String>> iterator() {
		// Iterates the underlying list, so entries come in list order and repeated keys are
		// included.
		return properties.iterator();
	}
}
