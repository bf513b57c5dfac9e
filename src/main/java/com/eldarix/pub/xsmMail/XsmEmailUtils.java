/*
 * Null-or-empty checks for strings and lists, plus JSON conversion both ways through one shared
 * Jackson ObjectMapper.
 */
package com.eldarix.pub.xsmMail;

import java.io.IOException;
import java.util.List;

import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * 邮件工具类
 * <p>
 * 用以判断空值及转换json
 * 
 */
public class XsmEmailUtils {
	/**
	 * One static mapper serves all calls; Jackson's ObjectMapper is thread-safe once configured.
	 */
	private static ObjectMapper mapper = new ObjectMapper();

	public static boolean isEmpty(String str) {
		// Only null or length zero counts as empty; a string of spaces does not.
		return str == null || str.length() == 0;
	}

	public static boolean isNotEmpty(String str) {
		return !isEmpty(str);
	}

	public static boolean isNotEmpty(List list) {
		return list != null && !list.isEmpty();
	}

	/**
	 * 对象转换为json字符串
	 */
	public static String convertToString(Object obj) throws IOException {
		return mapper.writeValueAsString(obj);
	}

	/**
	 * json字符串转换为对象
	 */
	public static <T> T readToObject(String json, Class<T> clazz) throws IOException {
		return mapper.readValue(json, clazz);
	}
}
