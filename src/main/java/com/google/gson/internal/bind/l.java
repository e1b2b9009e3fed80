/*
 * Adapts a JsonSerializer and a JsonDeserializer, either of which may be null, to the streaming
 * TypeAdapter API for one type. Where a direction has a callback, the value goes through a
 * JsonElement tree: read parses the whole value before calling the deserializer, and write
 * serializes to a tree and then streams it. Where a direction has no callback, it falls back to
 * the delegate, the adapter Gson would choose if skipPast were not present.
 */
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

public final class l<T> extends TypeAdapter<T> {

	private final JsonSerializer<T> serializer;

	private final JsonDeserializer<T> deserializer;

	final Gson gson;

	private final TypeToken<T> typeToken;

	/**
	 * Passed to getDelegateAdapter so that the lookup skips this factory and does not hand back
	 * this same adapter.
	 */
	private final TypeAdapterFactory skipPast;

	private final l<T>.GsonContextImpl context = new GsonContextImpl();

	/**
	 * Found on first use and then cached; it stays null when both callbacks are present, because
	 * neither direction then needs it.
	 */
	private TypeAdapter<T> delegate;

	public l(JsonSerializer<T> serializer, JsonDeserializer<T> deserializer, Gson gson, TypeToken<T> typeToken, TypeAdapterFactory skipPast) {
		this.serializer = serializer;
		this.deserializer = deserializer;
		this.gson = gson;
		this.typeToken = typeToken;
		this.skipPast = skipPast;
	}

	private TypeAdapter<T> delegate() {
		TypeAdapter<T> d = this.delegate;
		if (d == null) {
			this.delegate = d = this.gson.getDelegateAdapter(this.skipPast, this.typeToken);
		}
		return (d);
	}

	@Override
	public T read(JsonReader in) throws IOException {
		if (this.deserializer == null) {
			return (this.delegate().read(in));
		}
		JsonElement value = Streams.parse(in);
		// A JSON null returns null without calling the deserializer, so the deserializer never
		// receives a JsonNull.
		if (value.isJsonNull()) {
			return null;
		}
		return this.deserializer.deserialize(value, this.typeToken.getType(), this.context);
	}

	@Override
	public void write(JsonWriter out, T value) throws IOException {
		if (this.serializer == null) {
			this.delegate().write(out, value);
			return;
		}
		// Null is written as null without calling the serializer; when there is no serializer, the
		// delegate already handled null above.
		if (value == null) {
			out.nullValue();
			return;
		}
		JsonElement tree = this.serializer.serialize(value, this.typeToken.getType(), this.context);
		Streams.write(tree, out);
	}

	/**
	 * Hands nested values back to gson, so the callbacks can serialize or deserialize their
	 * members with the same configuration.
	 */
	private final class GsonContextImpl implements JsonSerializationContext, JsonDeserializationContext {

		private GsonContextImpl() {
		}

		@Override
		public JsonElement serialize(Object src) {
			return gson.toJsonTree(src);
		}

		@Override
		public JsonElement serialize(Object src, Type typeOfSrc) {
			return gson.toJsonTree(src, typeOfSrc);
		}

		@Override
		public <R> R deserialize(JsonElement json, Type typeOfT) throws JsonParseException {
			return gson.fromJson(json, typeOfT);
		}
	}

}
