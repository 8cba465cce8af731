/*
 * Contract for types that can express themselves as an org.json JSONObject.
 */
package com.almemex.model;

import org.json.JSONObject;

public interface JsonInterface {
	abstract public JSONObject toJSONObject();
}
