package datacontractserialization;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;

/**
 * Gson helpers for classes whose JSON fields are marked with {@link DataMember}, and for enums
 * that travel as their numeric id.
 */
public class DataContractSerialization {

    /** Fills the target's @DataMember fields from the JSON object members of the same names. */
    public static void deserialize(Object target, JsonElement json, JsonDeserializationContext context) {
        if (json == null || !json.isJsonObject())
            return;
        JsonObject object = json.getAsJsonObject();
        for (Class<?> c = target.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (!field.isAnnotationPresent(DataMember.class) || !object.has(field.getName()))
                    continue;
                JsonElement value = object.get(field.getName());
                if (value.isJsonNull())
                    continue;
                try {
                    field.setAccessible(true);
                    field.set(target, context.deserialize(value, field.getGenericType()));
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    /** An enum with an id is written as its number; any other object as the object of its @DataMember fields. */
    public static JsonElement serialize(Object src, Type typeOfSrc, JsonSerializationContext context) {
        if (src instanceof EnumWithIdUtils.EnumWithId)
            return new JsonPrimitive(((EnumWithIdUtils.EnumWithId) src).getNumber());
        JsonObject object = new JsonObject();
        for (Class<?> c = src.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (!field.isAnnotationPresent(DataMember.class) || Modifier.isStatic(field.getModifiers()))
                    continue;
                try {
                    field.setAccessible(true);
                    Object value = field.get(src);
                    if (value != null)
                        object.add(field.getName(), context.serialize(value, field.getGenericType()));
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return object;
    }

    /**
     * Parses the JSON into the class, through the class's own deserializer when it is one.
     * Gives null when the text is not such JSON.
     */
    public static <T> T fromJSON(Class<T> clazz, String json) {
        try {
            GsonBuilder builder = new GsonBuilder();
            if (JsonDeserializer.class.isAssignableFrom(clazz))
                builder.registerTypeAdapter(clazz, clazz.getDeclaredConstructor().newInstance());
            Gson gson = builder.create();
            return gson.fromJson(json, clazz);
        } catch (Exception e) {
            return null;
        }
    }

    public static class EnumWithIdUtils {

        public interface EnumWithId {
            int getNumber();

            EnumWithId defaultValue();
        }

        /** The constant whose number is id, or the enum's default value when none has it. */
        public static EnumWithId fromId(Class<? extends EnumWithId> enumClass, int id) {
            EnumWithId[] values = enumClass.getEnumConstants();
            for (EnumWithId value : values)
                if (value.getNumber() == id)
                    return value;
            return values.length > 0 ? values[0].defaultValue() : null;
        }
    }
}
