/*
 * Gson adapter that turns a date string such as "/Date(1500000000000+0100)/" into a java.util.Date
 * from its millisecond count.
 */
package com.solvilin.shamrock.service;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DateDeserializer implements JsonDeserializer<Date> {

	@Override
	public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
		
		// Extracts the milliseconds from a "/Date(millis+offset)/" string
		Pattern p = Pattern.compile("\\/(Date\\((.*?)(\\+.*)?\\))\\/");
		Matcher m = p.matcher(json.getAsJsonPrimitive().getAsString());
		// Group 2 is the lazy millisecond part before an optional "+offset", so the example yields
		// "1500000000000" and the offset is dropped.
		String milliseconds = m.replaceAll("$2");
		
		// Text that does not match is left unchanged, so Long.valueOf throws NumberFormatException
		// on it.
		return new Date(Long.valueOf(milliseconds));
	}

}
