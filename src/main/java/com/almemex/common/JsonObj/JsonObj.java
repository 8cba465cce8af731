/*
 * Deprecated abstract base for objects that serialize to and from JSON strings.
 */
package com.almemex.common.JsonObj;

@Deprecated
abstract public class JsonObj {
	abstract public String toJson();
	abstract public void fromJson(String json);
}
