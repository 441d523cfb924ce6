/*
 * Turns the JSON token a Jackson parser currently sits on into a Boolean. deserialize passes
 * straight to _parseBooleanPrimitive, which maps booleans, null, integers and a small set of
 * strings; _valueClass names the target type in the exceptions raised for anything else.
 */
package com.lorrirex.fmt.deserializer;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;

public class BooleanDeserializer<T> extends JsonDeserializer<Boolean> {

	protected final Class<?> _valueClass;

	public BooleanDeserializer() {
		_valueClass = Boolean.class;
	}

	/*
	 * Public API implementation
	 */

	@Override
	public Boolean deserialize(JsonParser jp, DeserializationContext ctxt)
			throws IOException, JsonProcessingException {
		return _parseBooleanPrimitive(jp, ctxt);
	}

	/**
	 * Never returns null: a JSON null gives false. Integers give false only for 0, so 5 or -1 give
	 * true. Strings are trimmed first, so " true " gives true and a blank string gives false.
	 */
	protected final boolean _parseBooleanPrimitive(JsonParser jp,
			DeserializationContext ctxt) throws IOException,
			JsonProcessingException {
		JsonToken t = jp.getCurrentToken();
		boolean retval = true;
		if (t == JsonToken.VALUE_TRUE) {
			retval = true;
		} else if (t == JsonToken.VALUE_FALSE) {
			retval = false;
		} else if (t == JsonToken.VALUE_NULL) {
			retval = false;
		} else if (t == JsonToken.VALUE_NUMBER_INT) {
			// 0 = false, otherwise true
			retval = (jp.getIntValue() != 0);
		} else if (t == JsonToken.VALUE_STRING) {
			String text = jp.getText().trim();
			if ("true".equals(text)) {
				retval = true;
			} else if ("false".equals(text) || text.length() == 0) {
				retval = false;
			} else if ("0".equals(text) || text.length() == 0) {
				retval = false;
			} else if ("1".equals(text)) {
				retval = true;
			} else {
				// Strings other than the four accepted forms and blank fail here, so "yes" or
				// "2" stop deserialization.
				throw ctxt.weirdStringException(text, _valueClass,
						"only \"true\" or \"false\" recognized");
			}
		} else {
			// Otherwise, no can do:
			throw ctxt.mappingException(_valueClass);
		}
		return retval;
	}
}
