package com.google.gson.internal.bind;

import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.internal.Streams;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.lang.reflect.Type;

/**
 * Adapts a JsonSerializer and/or JsonDeserializer. Whichever side is null falls back to the next
 * adapter registered for the type.
 */
public final class l<T> extends TypeAdapter<T> {

	private final JsonSerializer<T> a;

	private final JsonDeserializer<T> b;

	final Gson c;

	private final TypeToken<T> d;

	private final TypeAdapterFactory e;

	private final l<T>.b_2 f = new b_2();

	private TypeAdapter<T> g;

	public l(JsonSerializer<T> serializer, JsonDeserializer<T> deserializer, Gson gson, TypeToken<T> typeToken, TypeAdapterFactory skipPast) {
		this.a = serializer;
		this.b = deserializer;
		this.c = gson;
		this.d = typeToken;
		this.e = skipPast;
	}

	/**
	 * The delegate is looked up on first use and then cached. getDelegateAdapter skips factories
	 * up to skipPast, so this adapter is never returned to itself.
	 */
	private TypeAdapter<T> b() {
		TypeAdapter<T> d = this.g;
		if (d == null) {
			this.g = d = this.c.getDelegateAdapter(this.e, this.d);
		}
		return (d);
	}

	@Override
	public T read(JsonReader in) throws IOException {
		if (this.b == null) {
			return (this.b().read(in));
		}
		// The whole value is read into a tree first, because the deserializer works on a
		// JsonElement.
		JsonElement value = Streams.parse(in);
		// JSON null yields null without calling the deserializer.
		if (value.isJsonNull()) {
			return null;
		}
		return this.b.deserialize(value, this.d.getType(), this.f);
	}

	@Override
	public void write(JsonWriter out, T value) throws IOException {
		if (this.a == null) {
			this.b().write(out, value);
			return;
		}
		// Null is written directly, so the serializer never receives it.
		if (value == null) {
			out.nullValue();
			return;
		}
		JsonElement tree = this.a.serialize(value, this.d.getType(), this.f);
		Streams.write(tree, out);
	}

	private final class b_2 implements JsonSerializationContext, JsonDeserializationContext {

		private b_2() {
		}

		@Override
		public JsonElement serialize(Object src) {
			return c.toJsonTree(src);
		}

		@Override
		public JsonElement serialize(Object src, Type typeOfSrc) {
			return c.toJsonTree(src, typeOfSrc);
		}

		@Override
		public <R> R deserialize(JsonElement json, Type typeOfT) throws JsonParseException {
			return c.fromJson(json, typeOfT);
		}
	}

}
