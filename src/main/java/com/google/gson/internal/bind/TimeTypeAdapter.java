/*
 * Built the same way as the java.sql.Date adapter: java.sql.Time goes to and from a JSON string
 * through one SimpleDateFormat guarded by the instance lock. FACTORY creates an adapter only for
 * exactly Time.class.
 */
package com.google.gson.internal.bind;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.sql.Time;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;

/**
 * Converts java.sql.Time using "hh:mm:ss a", a 12-hour clock with an AM/PM marker in the default
 * locale.
 */
public final class TimeTypeAdapter extends TypeAdapter<Time> {

	public static final TypeAdapterFactory FACTORY = new TypeAdapterFactory() {

		@Override
		public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
			return type.getRawType() == Time.class ? (TypeAdapter<T>) new TimeTypeAdapter() : null;
		}
	};

	/**
	 * hh runs from 01 to 12, so 13:45:30 is written as 01:45:30 followed by the afternoon marker.
	 * That marker is what lets parse restore hour 13.
	 */
	private final DateFormat format = new SimpleDateFormat("hh:mm:ss a");

	/**
	 * Synchronized because the shared SimpleDateFormat keeps parse state and is not thread-safe.
	 */
	@Override
	public synchronized Time read(JsonReader in) throws IOException {
		// The null token is consumed and read as a null Time.
		if (in.peek() == JsonToken.NULL) {
			in.nextNull();
			return (null);
		}
		try {
			// parse throws ParseException when the start of the string does not fit the pattern.
			java.util.Date date = this.format.parse(in.nextString());
			// The pattern has no date fields, so the parsed value falls on the epoch day.
			return (new Time(date.getTime()));
		} catch (ParseException e) {
			// Unparseable text, for example "no time", becomes a JsonSyntaxException wrapping the
			// ParseException.
			throw new JsonSyntaxException(e);
		}
	}

	@Override
	public synchronized void write(JsonWriter out, Time time) throws IOException {
		// A null time is written as JSON null.
		String timeFormatAsString = time == null ? null : this.format.format(time);
		out.value(timeFormatAsString);
	}
}
