/*
 * Reads and writes java.sql.Date as a JSON string through one SimpleDateFormat, and maps null to
 * JSON null in both directions. Gson reaches it through FACTORY, which builds a new adapter, and
 * so a new formatter, each time create matches java.sql.Date.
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
import java.sql.Date;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;

/**
 * Converts java.sql.Date to and from text using the pattern "MMM d, yyyy": abbreviated month,
 * unpadded day and four-digit year, in the default locale.
 */
public final class SqlDateTypeAdapter extends TypeAdapter<Date> {

	/**
	 * Returning null for every other type lets Gson go on to its other factories.
	 */
	public static final TypeAdapterFactory FACTORY = new TypeAdapterFactory() {

		@Override
		public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
			// Matches the exact class only; subclasses get no adapter from this factory.
			return type.getRawType() == Date.class ? (TypeAdapter<T>) new SqlDateTypeAdapter() : null;
		}
	};

	/**
	 * One formatter per adapter instance. Both read and write use it, and both hold the instance
	 * lock while they do.
	 */
	private final DateFormat format = new SimpleDateFormat("MMM d, yyyy");

	/**
	 * Synchronized because the single SimpleDateFormat instance is shared and SimpleDateFormat is
	 * not thread-safe.
	 */
	@Override
	public synchronized Date read(JsonReader in) throws IOException {
		// The null token is consumed so that the reader moves past it, and it becomes a null Date.
		if (in.peek() == JsonToken.NULL) {
			in.nextNull();
			return (null);
		}
		try {
			// The pattern has no time fields, so the parsed value is at midnight local time.
			long time = this.format.parse(in.nextString()).getTime();
			// The java.util.Date from parse is rewrapped as java.sql.Date with the same
			// millisecond value.
			return (new Date(time));
		} catch (ParseException e) {
			// Text that does not match the pattern, such as "no date", surfaces as
			// JsonSyntaxException with the ParseException as its cause.
			throw new JsonSyntaxException(e);
		}
	}

	@Override
	public synchronized void write(JsonWriter out, Date date) throws IOException {
		// JsonWriter.value(String) writes a null string as JSON null, so no separate null branch
		// is needed.
		String dateFormatAsString = date == null ? null : this.format.format(date);
		out.value(dateFormatAsString);
	}
}
