/*
 * Tests the java.sql.Date and Time adapters and the classes i, l and m of this package, each
 * through a real Gson instance. The helpers reflective and tree build Gson objects whose extra
 * factory answers only for this test's nested types, or only for Box, and leaves every other type
 * to Gson's own adapters. The nested classes supply plain fields, inheritance, renamed fields and
 * runtime subtypes for the tests to read and write.
 */
package com.google.gson.internal.bind;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializer;
import com.google.gson.JsonSyntaxException;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.annotations.SerializedName;
import com.google.gson.internal.ConstructorConstructor;
import com.google.gson.internal.Excluder;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import java.sql.Time;
import java.text.SimpleDateFormat;
import java.util.Collections;
import org.junit.Test;

public class GsonAdaptersTest {

    /**
     * Has a no-argument constructor as well as Box(int), so it can be created with or without a
     * value.
     */
    static class Box {
        int v;
        Box() {
        }
        Box(int v) {
            this.v = v;
        }
    }

    /**
     * id answers to id, ID or _id in JSON and is written as id. The type of item comes from the
     * subclass's type argument.
     */
    static class Base<T> {
        T item;
        @SerializedName(value = "id", alternate = {"ID", "_id"})
        int id;
    }

    static class Sub extends Base<String> {
        String name;
    }

    /**
     * other also claims the name id and clashes with the inherited field, which the reflective
     * test expects to be refused.
     */
    static class Dup extends Base<String> {
        @SerializedName("id")
        int other;
    }

    static class Pet {
        String name;
    }

    static class Dog extends Pet {
        int barks;
    }

    /**
     * pet is declared as Pet but may hold a Dog, and any is declared as Object, so how they are
     * written depends on the runtime type.
     */
    static class Owner {
        Pet pet;
        Object any;
    }

    /** Adds i as a factory that binds only this test's own classes. */
    private static Gson reflective(GsonBuilder builder) {
        // An empty map of instance creators, so no type has a custom creator.
        ConstructorConstructor cc = new ConstructorConstructor(Collections.emptyMap());
        final i factory = new i(cc, FieldNamingPolicy.IDENTITY, Excluder.DEFAULT,
                new JsonAdapterAnnotationTypeAdapterFactory(cc));
        return builder.registerTypeAdapterFactory(new TypeAdapterFactory() {
            @Override
            public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
                // Only classes nested in this test pass this check. String, Integer and other
                // library types get null here and fall through to Gson's built-in adapters.
                boolean own = type.getRawType().getEnclosingClass() == GsonAdaptersTest.class;
                return own ? factory.create(gson, type) : null;
            }
        }).create();
    }

    private static Gson tree(final JsonSerializer<Box> ser, final JsonDeserializer<Box> de) {
        return new GsonBuilder().registerTypeAdapterFactory(new TypeAdapterFactory() {
            @Override
            @SuppressWarnings("unchecked")
            public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
                // Only Box gets the object under test, and this factory passes itself as the last
                // argument.
                return type.getRawType() == Box.class
                        ? (TypeAdapter<T>) new l<>(ser, de, gson, (TypeToken<Box>) type, this) : null;
            }
        }).create();
    }

    @Test
    public void sqlDateAndTimeUsePatternTextAndRoundTrip() {
        Gson gson = new GsonBuilder().registerTypeAdapterFactory(SqlDateTypeAdapter.FACTORY)
                .registerTypeAdapterFactory(TimeTypeAdapter.FACTORY).create();
        assertTrue(gson.getAdapter(java.sql.Date.class) instanceof SqlDateTypeAdapter);
        assertTrue(gson.getAdapter(Time.class) instanceof TimeTypeAdapter);

        java.sql.Date date = java.sql.Date.valueOf("2021-03-04");
        String dateJson = gson.toJson(date);
        // The expected string is formatted with the same pattern and the default locale, so the
        // assertion holds whatever locale the test runs in.
        assertEquals(gson.toJson(new SimpleDateFormat("MMM d, yyyy").format(date)), dateJson);
        // The round trip compares equal because valueOf and parse both give local midnight of the
        // same day.
        assertEquals(date, gson.fromJson(dateJson, java.sql.Date.class));

        Time time = Time.valueOf("13:45:30");
        String timeJson = gson.toJson(time);
        // valueOf places the time on the epoch day, and parsing a pattern with no date fields does
        // the same, so the Time read back equals the original. Hour 13 goes out as 01 with the
        // afternoon marker.
        assertEquals(gson.toJson(new SimpleDateFormat("hh:mm:ss a").format(time)), timeJson);
        assertEquals(time, gson.fromJson(timeJson, Time.class));

        // A null value goes through write as JSON null, and the text null reads back as a null
        // value.
        assertEquals("null", gson.toJson(null, java.sql.Date.class));
        assertEquals("null", gson.toJson(null, Time.class));
        assertNull(gson.fromJson("null", java.sql.Date.class));
        assertNull(gson.fromJson("null", Time.class));
        // Strings that do not fit the patterns must fail as JsonSyntaxException rather than as
        // ParseException.
        assertThrows(JsonSyntaxException.class, () -> gson.fromJson("\"no date\"", java.sql.Date.class));
        assertThrows(JsonSyntaxException.class, () -> gson.fromJson("\"no time\"", Time.class));
    }

    @Test
    public void treeAdapterUsesSerializerDeserializerOrDelegate() {
        // ser writes key n rather than v, so output containing n shows that the serializer was
        // used.
        JsonSerializer<Box> ser = (src, type, ctx) -> {
            JsonObject o = new JsonObject();
            o.add("n", ctx.serialize(src.v));
            return o;
        };
        JsonDeserializer<Box> de = (json, type, ctx) ->
                new Box(ctx.<Integer>deserialize(json.getAsJsonObject().get("n"), Integer.class));

        Gson both = tree(ser, de);
        assertEquals("{\"n\":5}", both.toJson(new Box(5)));
        // de reads the value from n, so 7 arriving in v shows that the deserializer ran.
        assertEquals(7, both.fromJson("{\"n\":7}", Box.class).v);
        assertEquals("null", both.toJson(null, Box.class));
        assertNull(both.fromJson("null", Box.class));

        // With no deserializer the text is still read by field name, so v becomes 8.
        assertEquals(8, tree(ser, null).fromJson("{\"v\":8}", Box.class).v);
        // With no serializer the output uses the field name v rather than n.
        assertEquals("{\"v\":9}", tree(null, de).toJson(new Box(9)));
    }

    @Test
    public void reflectiveFactoryBindsFieldsOfClassAndSuperclasses() {
        Gson gson = reflective(new GsonBuilder());
        assertTrue(gson.getAdapter(Sub.class) instanceof i.Adapter);

        Sub sub = new Sub();
        sub.item = "x";
        sub.id = 3;
        sub.name = "n";
        // The expected order puts Sub's own field before the inherited item and id, and id is
        // written under its primary name.
        assertEquals("{\"name\":\"n\",\"item\":\"x\",\"id\":3}", gson.toJson(sub));

        // T is bound as String, so a JSON number is read as text
        Sub read = gson.fromJson("{\"item\":7,\"_id\":4,\"zz\":{\"a\":[1]},\"name\":\"m\"}", Sub.class);
        // The key _id is matched through Base's alternate names, and the unknown key zz is skipped
        // together with its nested object and array.
        assertEquals("7", read.item);
        assertEquals(4, read.id);
        assertEquals("m", read.name);
        // The other alternate name, ID, is matched the same way.
        assertEquals(5, gson.fromJson("{\"ID\":5}", Sub.class).id);

        // Both of Dup's fields map to id, and getAdapter is expected to throw rather than pick one
        // of them.
        assertThrows(IllegalArgumentException.class, () -> gson.getAdapter(Dup.class));

        // a field holding its own object is not written
        Owner self = new Owner();
        // pet stays null as well, so the expected output is an empty object.
        self.any = self;
        assertEquals("{}", gson.toJson(self));
    }

    @Test
    public void runtimeTypeWrapperWritesWithRuntimeTypeAdapter() {
        Gson gson = reflective(new GsonBuilder());
        Dog dog = new Dog();
        dog.name = "rex";
        dog.barks = 2;
        Owner owner = new Owner();
        owner.pet = dog;
        owner.any = 42;
        // pet is declared as Pet but holds a Dog, and the expected output includes barks, so the
        // Dog's fields are written with its own field before the inherited name. any holds an
        // Integer and is written as 42.
        assertEquals("{\"pet\":{\"barks\":2,\"name\":\"rex\"},\"any\":42}", gson.toJson(owner));

        // a non-reflective declared adapter beats the reflective runtime one; null keeps it too
        TypeAdapter<Pet> custom = new TypeAdapter<Pet>() {
            @Override
            public void write(JsonWriter out, Pet value) throws java.io.IOException {
                out.value("pet");
            }

            @Override
            public Pet read(JsonReader in) {
                return null;
            }
        };
        // custom writes the string pet for every value, so both the Dog and null produce that
        // string.
        assertEquals("\"pet\"", new m<>(gson, custom, Pet.class).toJson(dog));
        assertEquals("\"pet\"", new m<>(gson, custom, Pet.class).toJson(null));
    }
}
