/*
 * Writes a value with the adapter for its runtime class when that class is more specific than the
 * declared type, and reads with the declared adapter unchanged. i wraps each field's adapter in
 * this class, so a field declared as a supertype is written by the adapter for the value's actual
 * class.
 */
package com.google.gson.internal.bind;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;

final class m<T> extends TypeAdapter<T> {

	private final Gson context;

	private final TypeAdapter<T> delegate;

	private final Type type;

	m(Gson gson, TypeAdapter<T> delegate, Type declaredType) {
		this.context = gson;
		this.delegate = delegate;
		this.type = declaredType;
	}

	@Override
	public T read(JsonReader in) throws IOException {
		return this.delegate.read(in);
	}

	@Override
	public void write(JsonWriter out, T value) throws IOException {
		TypeAdapter chosen = this.delegate;
		// Example: a field declared Number that holds an Integer gives Integer.class, which
		// differs, so Gson's adapter for Integer is fetched; the same field holding null keeps
		// Number and the delegate.
		Type runtimeType = this.getRuntimeTypeIfMoreSpecific(this.type, value);
		if (runtimeType != this.type) {
			chosen = this.context.getAdapter(TypeToken.get(runtimeType));
			// a reflective adapter for the runtime type loses to a non-reflective declared one
			if (chosen instanceof i.Adapter && !(this.delegate instanceof i.Adapter)) {
				chosen = this.delegate;
			}
		}
		chosen.write(out, value);
	}

	private Type getRuntimeTypeIfMoreSpecific(Type type, Object value) {
		// Any Class counts, not only Object. For a value of exactly the declared class, getClass
		// returns the same Class object and write keeps the delegate; parameterized types such as
		// List<String> are kept as declared.
		if (value != null && (type == Object.class || type instanceof TypeVariable || type instanceof Class)) {
			return value.getClass();
		}
		return type;
	}
}
