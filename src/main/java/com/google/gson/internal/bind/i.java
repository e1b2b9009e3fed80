/*
 * Builds a reflection-based JSON adapter for any non-primitive class. create walks the class and
 * its superclasses, turns each kept field into a BoundField keyed by its JSON name, and hands that
 * map to Adapter. Adapter.read makes an empty instance through the ObjectConstructor and then sets
 * each named field from the stream, while Adapter.write emits the fields in map order. Field
 * values are written through m, so the value's runtime class can choose the adapter, unless a
 * JsonAdapter annotation on the field supplies one.
 */
package com.google.gson.internal.bind;

import com.google.gson.FieldNamingStrategy;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;
import com.google.gson.internal.$Gson$Types;
import com.google.gson.internal.ConstructorConstructor;
import com.google.gson.internal.Excluder;
import com.google.gson.internal.ObjectConstructor;
import com.google.gson.internal.Primitives;
import com.google.gson.internal.reflect.ReflectionAccessor;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class i implements TypeAdapterFactory {

	private final ConstructorConstructor constructorConstructor;

	private final FieldNamingStrategy fieldNamingPolicy;

	private final JsonAdapterAnnotationTypeAdapterFactory jsonAdapterFactory;

	private final Excluder excluder;

	/**
	 * Obtained once in the constructor; getBoundFields uses it to open every kept field, including
	 * private ones, before field.get and field.set are called on it.
	 */
	private final ReflectionAccessor accessor;

	public i(ConstructorConstructor constructorConstructor, FieldNamingStrategy fieldNamingPolicy, Excluder excluder, JsonAdapterAnnotationTypeAdapterFactory jsonAdapterFactory) {
		this.accessor = ReflectionAccessor.getInstance();
		this.constructorConstructor = constructorConstructor;
		this.fieldNamingPolicy = fieldNamingPolicy;
		this.excluder = excluder;
		this.jsonAdapterFactory = jsonAdapterFactory;
	}

	/**
	 * Returns true when the field is kept, not excluded: both the field's declared type and the
	 * field itself must pass the excluder for the given direction. getBoundFields calls it once
	 * for writing and once for reading, so a field can be kept in one direction only.
	 */
	public boolean excludeField(Field field, boolean serialize) {
		return i.excludeField(field, serialize, this.excluder);
	}

	static boolean excludeField(Field field, boolean serialize, Excluder excluder) {
		return !excluder.excludeClass(field.getType(), serialize) && !excluder.excludeField(field, serialize);
	}

	/**
	 * With no SerializedName the naming strategy gives a single name. With the annotation, value
	 * comes first and the alternates follow in order: value "a" with alternates {"b","c"} gives
	 * [a, b, c]. getBoundFields writes only the first name and accepts all of them when reading.
	 */
	private List<String> getFieldNames(Field field) {
		SerializedName serializedName = field.getAnnotation(SerializedName.class);
		if (serializedName == null) {
			String name = this.fieldNamingPolicy.translateName(field);
			return (Collections.singletonList(name));
		}
		String name = serializedName.value();
		String[] alternate = serializedName.alternate();
		if (alternate.length == 0) {
			return (Collections.singletonList(name));
		}
		List<String> fieldNames = new ArrayList<String>(alternate.length + 1);
		fieldNames.add(name);
		int lengthofAlternate = 0;
		while (lengthofAlternate < alternate.length) {
			fieldNames.add(alternate[lengthofAlternate]);
			++lengthofAlternate;
		}
		return (fieldNames);
	}

	@Override
	public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
		Class<? super T> raw = type.getRawType();

		// Primitive classes such as int.class are not subtypes of Object, so null is returned and
		// Gson tries another factory.
		if (!Object.class.isAssignableFrom(raw)) {
			return (null);
		}

		// The constructor is looked up here so Adapter.read can make an instance before any field
		// value has been read.
		ObjectConstructor<T> constructor = this.constructorConstructor.get(type);
		return new Adapter<T>(constructor, this.getBoundFields(gson, type, raw));
	}

	private i.BoundField createBoundField(final Gson gson, final Field field, final String name, final TypeToken<?> fieldType, boolean serialize, boolean deserialize) {
		// Recorded so read can leave a primitive field at its default when the JSON value is null,
		// because setting null on a primitive field through reflection throws.
		final boolean isPrimitive = Primitives.isPrimitive((Type) fieldType.getRawType());
		JsonAdapter annotation = field.getAnnotation(JsonAdapter.class);
		TypeAdapter<?> customAdapter = null;

		// A JsonAdapter annotation on the field takes precedence over Gson's registered adapter;
		// if the annotation yields null, the registered one is used.
		if (annotation != null) customAdapter = this.jsonAdapterFactory.getTypeAdapter(this.constructorConstructor, gson, fieldType, annotation);
		final boolean hasCustomAdapter = customAdapter != null;

		final TypeAdapter<?> typeAdapter = customAdapter == null ? gson.getAdapter(fieldType) : customAdapter;
		return new BoundField(name, serialize, deserialize) {
			@Override
			void write(JsonWriter out, Object value) throws IOException, IllegalAccessException {
				Object fieldValue = field.get(value);
				// A custom adapter is used as it is; otherwise the value goes through a new m,
				// which may pick the adapter for the value's runtime class.
				TypeAdapter t = hasCustomAdapter ? typeAdapter : new m(gson, typeAdapter, fieldType.getType());
				t.write(out, fieldValue);
			}

			@Override
			void read(JsonReader in, Object target) throws IOException, IllegalAccessException {
				Object fieldValue = typeAdapter.read(in);
				// Non-primitive fields are set even to null; primitive fields keep whatever value
				// the constructor left.
				if (fieldValue != null || !isPrimitive) {
					field.set(target, fieldValue);
				}
			}

			@Override
			public boolean writeField(Object value) throws IllegalAccessException {
				if (!this.serialized) {
					return (false);
				}
				// a field that holds its own object is not written, to avoid recursion
				return field.get(value) != value;
			}
		};
	}

	/**
	 * Keys are JSON names in insertion order: the requested class's own fields first, then each
	 * superclass's in turn, which is also the order Adapter.write uses.
	 */
	private Map<String, i.BoundField> getBoundFields(Gson gson, TypeToken<?> type, Class<?> raw) {
		LinkedHashMap<String, BoundField> result = new LinkedHashMap<String, BoundField>();
		// Interfaces have no instance fields, so the map stays empty: the adapter writes {} and
		// reads without setting anything.
		if (raw.isInterface()) {
			return (result);
		}
		Type declaredType = type.getType();
		// Each pass handles one class and then moves up one level; the loop stops at Object, whose
		// fields are never bound.
		while (raw != Object.class) {
			String name;
			boolean deserialize;
			boolean serialize;
			Field[] fields = raw.getDeclaredFields();
			for (Field field : fields) {
				Type fieldType;
				serialize = this.excludeField(field, true);
				deserialize = this.excludeField(field, false);
				// A field excluded in both directions is skipped entirely and is never made
				// accessible.
				if (!serialize && !deserialize) continue;
				this.accessor.makeAccessible(field);
				// Resolves type variables against the current type, so for Box<String> a field
				// declared as T gets String.
				fieldType = $Gson$Types.resolve(type.getType(), raw, field.getGenericType());
				List<String> fieldNames = this.getFieldNames(field);
				BoundField previous = null;
				int size = fieldNames.size();
				for (int i = 0; i < size; ++i) {
					name = fieldNames.get(i);
					// Alternate names are for reading only; the field is written under its first
					// name alone.
					if (i != 0) {
						serialize = false;
					}
					// put returns the BoundField that already held this name, if any; previous
					// keeps the first such clash seen for this field.
					BoundField boundField2 = result.put(name, this.createBoundField(gson, field, name, TypeToken.get(fieldType), serialize, deserialize));
					if (previous != null) continue;
					previous = boundField2;
				}
				// Any clash is an error, whether it comes from a superclass field with the same
				// JSON name or from a SerializedName name that matches another field's name.
				if (previous == null) continue;
				throw new IllegalArgumentException(declaredType + " declares multiple JSON fields named " + previous.name);
			}
			// The superclass is resolved against the current type so that its type variables get
			// the subclass's arguments, and raw moves up with it.
			type = TypeToken.get($Gson$Types.resolve(type.getType(), raw, raw.getGenericSuperclass()));
			raw = type.getRawType();
		}
		return (result);
	}

	public static final class Adapter<T> extends TypeAdapter<T> {

		private final ObjectConstructor<T> constructor;

		private final Map<String, i.BoundField> boundFields;

		Adapter(ObjectConstructor<T> constructor, Map<String, i.BoundField> boundFields) {
			this.constructor = constructor;
			this.boundFields = boundFields;
		}

		/**
		 * A JSON null gives null without constructing anything. Names with no bound field, or
		 * bound only for writing, are skipped together with their whole value; a repeated name
		 * sets the field again, so the last value wins.
		 */
		@Override
		public T read(JsonReader in) throws IOException {
			if (in.peek() == JsonToken.NULL) {
				in.nextNull();
				return (null);
			}
			T instance = this.constructor.construct();
			try {
				in.beginObject();
				while (in.hasNext()) {
					String name = in.nextName();
					BoundField field = this.boundFields.get(name);
					if (field == null || !field.deserialized) {
						in.skipValue();
						continue;
					}
					field.read(in, instance);
				}
			} catch (IllegalStateException e) {
				throw new JsonSyntaxException(e);
			} catch (IllegalAccessException e) {
				throw new AssertionError(e);
			}
			in.endObject();
			return (instance);
		}

		@Override
		public void write(JsonWriter out, T value) throws IOException {
			if (value == null) {
				out.nullValue();
				return;
			}
			out.beginObject();
			try {
				// Entries with serialized false, or whose value is the object itself, are left
				// out; the name is written first so that the value follows it.
				for (BoundField boundField : this.boundFields.values()) {
					if (!boundField.writeField(value))
						continue;
					out.name(boundField.name);
					boundField.write(out, value);
				}
			} catch (IllegalAccessException e) {
				throw new AssertionError(e);
			}
			out.endObject();
		}
	}

	/**
	 * The two flags come from the excluder for each direction; for alternate names serialized is
	 * always false.
	 */
	abstract static class BoundField {
		final String name;
		final boolean serialized;
		final boolean deserialized;

		protected BoundField(String name, boolean serialized, boolean deserialized) {
			this.name = name;
			this.serialized = serialized;
			this.deserialized = deserialized;
		}

		abstract void write(JsonWriter jsonWriter, Object target) throws IOException, IllegalAccessException;

		abstract void read(JsonReader jsonReader, Object target) throws IOException, IllegalAccessException;

		abstract boolean writeField(Object target) throws IllegalAccessException;
	}

}
