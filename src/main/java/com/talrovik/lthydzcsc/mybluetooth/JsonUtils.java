/*
 * Converts between Java objects and JSON by reflection over public fields. toJson walks a value
 * through writeValue. Arrays and collections become JSON arrays, other non-simple objects become
 * JSON objects keyed by public field name, and booleans, numbers and strings go straight to the
 * stringer. fromJson builds an instance with a no-arg constructor and fills each public field
 * through setField, which recurses into fromJson, fromJsonArray or fromJsonCollection by field
 * type. Most errors are printed and swallowed, leaving null results or unset fields.
 */
package com.talrovik.lthydzcsc.mybluetooth;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public class JsonUtils {
	/**
	 * 将指定的java对象转换成json字符串
	 * 
	 * @param obj
	 *            java对象
	 * @return json字符串
	 */
	public static String toJson(Object obj) {
		JSONStringer stringer = new JSONStringer();
		writeValue(stringer, obj);
		return stringer.toString();
	}

	private static void writeValue(JSONStringer stringer, Object value) {
		if (isNull(value)) {
			try {
				stringer.value(null);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return;
		}

		Class<?> type = value.getClass();
		// isObjectType already excludes simple, array and collection types, so any other class, a
		// Map included, is written as an object of its public fields.
		if (isObjectType(type)) {
			writeObject(stringer, value);
		}
		else if (isArrayType(type)) {
			writeArray(stringer, value);
		}
		else if (isCollectionType(type)) {
			writeCollection(stringer, (Collection<?>) value);
		}
		else {
			// Booleans, numbers, strings and characters reach this branch and are written as plain
			// JSON values.
			try {
				stringer.value(value);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	private static void writeArray(JSONStringer stringer, Object array) {
		try {
			stringer.array();
			for (int i = 0; i < Array.getLength(array); i++) {
				writeValue(stringer, Array.get(array, i));
			}
			stringer.endArray();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static void writeCollection(JSONStringer stringer, Collection<?> collection) {
		try {
			stringer.array();
			for (Object value : collection) {
				writeValue(stringer, value);
			}
			stringer.endArray();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static void writeObject(JSONStringer stringer, Object object) {
		try {
			stringer.object();
				// getFields returns only public fields, inherited ones included, so a class with
				// none is written as {}.
				Field[] fields = object.getClass().getFields();
				for (Field field : fields) {
					Object value = field.get(object);
					stringer.key(field.getName());
					writeValue(stringer, value);
				}
			stringer.endObject();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 将json字符串转换成指定类型的Java对象
	 * 
	 * @param jsonObj
	 *            JSONObject对象
	 * @param clazz
	 *            Java对象的类型
	 * @return Java对象
	 */
	public static <T> T fromJson(JSONObject jsonObj, Class<T> clazz) {
		if (clazz == null || isNull(jsonObj)) {
			return null;
		}
		// instantiate needs an accessible no-arg constructor; without one it prints the error and
		// returns null, and so does fromJson.
		T entity = instantiate(clazz);
		if (entity == null) {
			return null;
		}
		Field[] fields = clazz.getFields();
		for (Field field : fields) {
			// Fields absent from the JSON keep the values the constructor gave them, because
			// setField sets nothing when no value is found.
			setField(entity, field, jsonObj);
		}
		return entity;
	}

	/**
	 * 将JSONArray对象转换为Java对象数组
	 * 
	 * @param jsonArray
	 *            JSONArray对象
	 * @param clazz
	 *            Java对象的类型
	 * @return Java对象数组
	 */
	public static <T> T[] fromJsonArray(JSONArray jsonArray, Class<T> clazz) {
		if (clazz == null || isNull(jsonArray)) {
			return null;
		}
		int length = jsonArray.length();
		// clazz must be a reference type, since the new array is cast to Object[]. An element that
		// is not a JSON object is printed and leaves its slot null.
		Object[] array = (Object[]) Array.newInstance(clazz, length);
		for (int i = 0; i < length; i++) {
			try {
				array[i] = fromJson(jsonArray.getJSONObject(i), clazz);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return (T[]) array;
	}

	/**
	 * JSONArray对象转换为指定类型的集合
	 * 
	 * @param jsonArray
	 *            JSONArray对象
	 * @param collectionType
	 *            集合类型
	 * @param valueType
	 *            集合值类型
	 * @return 集合对象
	 */
	public static <T> Collection<T> fromJsonCollection(JSONArray jsonArray, Class<?> collectionType, Class<T> valueType) {
		if (collectionType == null || valueType == null || isNull(jsonArray)) {
			return null;
		}
		// An interface gets an ArrayList, such as for List, or else a LinkedHashSet, such as for
		// Set. Any other collectionType must be a concrete class with a no-arg constructor.
		Collection<T> collection = !collectionType.isInterface() ? (Collection<T>) instantiate(collectionType)
				: collectionType.isAssignableFrom(ArrayList.class) ? new ArrayList<T>() : new LinkedHashSet<T>();
		for (int i = 0; i < jsonArray.length(); i++) {
			try {
				// For String values, getString also coerces numbers and booleans to text. Any
				// other valueType needs each element to be a JSON object; a non-object element is
				// printed and not added.
				if (valueType == String.class) {
					String value = jsonArray.getString(i);
					collection.add((T) value);
				}
				else {
					T item = fromJson(jsonArray.getJSONObject(i), valueType);
					collection.add(item);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return collection;
	}

	/**
	 * 将json字符串转换为指定类型的集合
	 * 
	 * @param json
	 *            json数组字符串
	 * @param collectionType
	 *            集合类型
	 * @param valueType
	 *            集合值类型
	 * @return 集合对象
	 */
	public static <T> Collection<T> fromJsonCollectionString(String json, Class<?> collectionType,
			Class<T> valueType) {
		if (collectionType == null || valueType == null || json == null || json.length() == 0) {
			return null;
		}
		JSONArray jsonArray = null;
		try {
			// Malformed text is printed and leaves jsonArray null, so the method returns null.
			// Null or empty text returns null before any parsing.
			jsonArray = new JSONArray(json);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (isNull(jsonArray)) {
			return null;
		}
		return fromJsonCollection(jsonArray, collectionType, valueType);
	}

	/**
	 * 通过反射实例化指定类型的对象
	 * 
	 * @param clazz
	 *            类型
	 * @return 实例化对象
	 */
	private static <T> T instantiate(Class<T> clazz) {
	        if (clazz == null) {
	            return null;
	        }
	        T result = null;
	        try {
	            result = clazz.newInstance();
	        } catch (Exception e) {
				e.printStackTrace();
			}
	        return result;
	}

	/**
	 * 给对象设置值
	 * 
	 * @param entity
	 *            对象
	 * @param field
	 *            字段
	 * @param jsonObj
	 *            json对象
	 */
	private static void setField(Object entity, Field field, JSONObject jsonObj) {
		String fieldName = field.getName();
		Class<?> fieldType = field.getType();
		try {
			if (isArrayType(fieldType)) {
				Class<?> valueType = fieldType.getComponentType();
				// optJSONArray gives null when the key is missing or not an array, and the field
				// then keeps its value.
				JSONArray jsonArray = jsonObj.optJSONArray(fieldName);
				if (!isNull(jsonArray) && isSimpleType(valueType)) {
					// Simple elements, primitive ones included, are set as parsed, like simple fields.
					Object array = Array.newInstance(valueType, jsonArray.length());
					for (int i = 0; i < jsonArray.length(); i++) {
						Array.set(array, i, jsonArray.get(i));
					}
					field.set(entity, array);
				} else if (!isNull(jsonArray)) {
					// For non-simple components, each element is built as a new object through
					// fromJsonArray.
					Object[] array = fromJsonArray(jsonArray, valueType);
					field.set(entity, array);
				}
			} else if (isCollectionType(fieldType)) {
				Class<?> valueType = null;
				// The element class comes from the field's declared generic type, such as String
				// for List<String>. A raw Collection leaves valueType null, so fromJsonCollection
				// returns null and the field is set to null when the JSON has an array. A wildcard
				// or nested generic argument fails the Class cast, which is printed and leaves the
				// field unchanged.
				Type type = field.getGenericType();
				if (type instanceof ParameterizedType) {
					Type[] types = ((ParameterizedType) type).getActualTypeArguments();
					if (types != null && types.length > 0) {
						valueType = (Class<?>) types[0]; // getActualTypeArguments()方法获取类型中定义的类型变量
					}
				}
				JSONArray jsonArray = jsonObj.optJSONArray(fieldName);
				if (!isNull(jsonArray)) {
					// The field's own type is passed as the collection type, so a List or Set
					// field gets an ArrayList or LinkedHashSet, and a concrete field type is
					// instantiated itself.
					Collection<?> list = fromJsonCollection(jsonArray, fieldType, valueType);
					field.set(entity, list);
				}
			} else if (isSimpleType(fieldType)) {
				// The parsed value is set without conversion. JSON 5 parses to an Integer, so it
				// fits an int, long or double field, but a String field throws
				// IllegalArgumentException, which is printed and leaves the field as it was.
				Object value = jsonObj.opt(fieldName);
				if (value != null) {
					field.set(entity, value);
				}
			} else if (isObjectType(fieldType)) {
				JSONObject fieldObj = jsonObj.optJSONObject(fieldName);
				if (!isNull(fieldObj)) {
					Object fieldEntity = fromJson(fieldObj, fieldType);
					field.set(entity, fieldEntity);
				}
			} else {
				throw new Exception("unknow type!");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 判断值是否为null
	 * 
	 * @param value
	 *            值对象
	 * @return 是否为null
	 */
	private static boolean isNull(Object value) {
		if (value instanceof JSONObject) {
			return JSONObject.NULL.equals(value);
		}
		else {
			return null == value;
		}
	}

	/**
	 * 判断是否为简单类型
	 * 
	 * @param type
	 *            类型
	 * @return 是否为简单类型
	 */
	private static boolean isSimpleType(Class<?> type) {
		return (isBooleanType(type) || isNumberType(type) || isStringType(type));
	}

	/**
	 * 判断是否为boolean类型
	 * 
	 * @param type
	 *            类型
	 * @return 是否为boolean类型
	 */
	public static boolean isBooleanType(Class<?> type) {
		return (type != null && (boolean.class.isAssignableFrom(type) || Boolean.class.isAssignableFrom(type)));
	}

	/**
	 * 判断类型是否为数字类型
	 * 
	 * @param type
	 *            类型
	 * @return 是否为数字类型
	 */
	public static boolean isNumberType(Class<?> type) {
		// Covers the six numeric primitives and every Number subclass, including boxed types and
		// BigDecimal; char is handled by isStringType.
		return (type != null && (byte.class.isAssignableFrom(type) || short.class.isAssignableFrom(type)
				|| int.class.isAssignableFrom(type) || long.class.isAssignableFrom(type)
				|| float.class.isAssignableFrom(type) || double.class.isAssignableFrom(type) || Number.class
					.isAssignableFrom(type)));
	}

	/**
	 * 判断类型是否为字符串类型
	 * 
	 * @param type
	 *            类型
	 * @return 是否为字符串类型
	 */
	public static boolean isStringType(Class<?> type) {
		// char and Character count as strings, so they are written as values and read as simple
		// fields.
		return (type != null && (String.class.isAssignableFrom(type) || char.class.isAssignableFrom(type) || Character.class
				.isAssignableFrom(type)));
	}

	/**
	 * 判断是否为Java对象类型
	 * 
	 * @param type
	 *            类型
	 * @return 是否为Java对象类型
	 */
	private static boolean isObjectType(Class<?> type) {
		// Everything not simple, array or collection, such as enums, Maps and the caller's own
		// classes, takes the object path in both directions.
		return (type != null && !isSimpleType(type) && !isArrayType(type) && !isCollectionType(type));
	}

	/**
	 * 判断是否为数组类型
	 * 
	 * @param type
	 *            类型
	 * @return 是否为数组类型
	 */
	public static boolean isArrayType(Class<?> type) {
		return (type != null && type.isArray());
	}

	/**
	 * 判断是否为集合类型
	 * 
	 * @param type
	 *            类型
	 * @return 是否为集合类型
	 */
	public static boolean isCollectionType(Class<?> type) {
		return (type != null && (Collection.class.isAssignableFrom(type)));
	}

}
