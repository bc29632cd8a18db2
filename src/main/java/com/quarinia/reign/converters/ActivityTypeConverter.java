/*
 * Gson deserializer that reads a JSON element as an int and maps that number to an ActivityType
 * through ActivityType.getTypeFromValue.
 */
package com.quarinia.reign.converters;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.quarinia.reign.enums.ActivityType;

import java.lang.reflect.Type;

public class ActivityTypeConverter implements JsonDeserializer<ActivityType> {
    @Override
    public ActivityType deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        // getAsInt throws for elements Gson cannot read as an int, so such input fails here before
        // any lookup.
        int activityType = json.getAsInt();

        return ActivityType.getTypeFromValue(activityType);
    }
}
