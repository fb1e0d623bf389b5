/*
 * Part of the stand-in for the app's backend and the third-party services it calls (for the tests
 * and the launcher): a tiny JSON reader and writer on plain java.util types, so the server needs
 * nothing beyond the JDK. Objects are LinkedHashMaps, arrays ArrayLists, numbers Long or Double.
 */
package stubserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Json {
	private final String mText;
	private int mPos;

	private Json(String text) {
		mText = text;
	}

	/** Parses one JSON value; throws IllegalArgumentException on malformed text. */
	static Object parse(String text) {
		final Json p = new Json(text);
		final Object value = p.value();
		p.skip();
		if (p.mPos != text.length()) throw p.error();
		return value;
	}

	private Object value() {
		skip();
		if (mPos >= mText.length()) throw error();
		final char c = mText.charAt(mPos);
		if (c == '{') {
			final Map<String, Object> map = new LinkedHashMap<String, Object>();
			mPos++;
			skip();
			if (peek('}')) return map;
			do {
				skip();
				final String key = string();
				skip();
				expect(':');
				map.put(key, value());
				skip();
			} while (peek(','));
			expect('}');
			return map;
		}
		if (c == '[') {
			final List<Object> list = new ArrayList<Object>();
			mPos++;
			skip();
			if (peek(']')) return list;
			do {
				list.add(value());
				skip();
			} while (peek(','));
			expect(']');
			return list;
		}
		if (c == '"') return string();
		if (mText.startsWith("true", mPos)) { mPos += 4; return Boolean.TRUE; }
		if (mText.startsWith("false", mPos)) { mPos += 5; return Boolean.FALSE; }
		if (mText.startsWith("null", mPos)) { mPos += 4; return null; }
		final int start = mPos;
		while (mPos < mText.length() && "+-0123456789.eE".indexOf(mText.charAt(mPos)) >= 0) mPos++;
		final String number = mText.substring(start, mPos);
		try {
			if (number.matches("-?\\d+")) return Long.valueOf(number);
			return Double.valueOf(number);
		} catch (NumberFormatException e) {
			throw error();
		}
	}

	private String string() {
		expect('"');
		final StringBuilder sb = new StringBuilder();
		while (true) {
			if (mPos >= mText.length()) throw error();
			char c = mText.charAt(mPos++);
			if (c == '"') return sb.toString();
			if (c == '\\') {
				c = mText.charAt(mPos++);
				switch (c) {
					case 'n': sb.append('\n'); break;
					case 't': sb.append('\t'); break;
					case 'r': sb.append('\r'); break;
					case 'b': sb.append('\b'); break;
					case 'f': sb.append('\f'); break;
					case 'u':
						sb.append((char) Integer.parseInt(mText.substring(mPos, mPos + 4), 16));
						mPos += 4;
						break;
					default: sb.append(c);
				}
			} else {
				sb.append(c);
			}
		}
	}

	private void skip() {
		while (mPos < mText.length() && Character.isWhitespace(mText.charAt(mPos))) mPos++;
	}

	private boolean peek(char c) {
		if (mPos < mText.length() && mText.charAt(mPos) == c) {
			mPos++;
			return true;
		}
		return false;
	}

	private void expect(char c) {
		if (!peek(c)) throw error();
	}

	private IllegalArgumentException error() {
		return new IllegalArgumentException("Bad JSON at " + mPos);
	}

	/** Writes maps, lists, strings, numbers, booleans and null as JSON text. */
	static String write(Object value) {
		final StringBuilder sb = new StringBuilder();
		write(value, sb);
		return sb.toString();
	}

	private static void write(Object value, StringBuilder sb) {
		if (value instanceof Map) {
			sb.append('{');
			boolean first = true;
			for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
				if (!first) sb.append(',');
				first = false;
				write(String.valueOf(e.getKey()), sb);
				sb.append(':');
				write(e.getValue(), sb);
			}
			sb.append('}');
		} else if (value instanceof List) {
			sb.append('[');
			boolean first = true;
			for (Object o : (List<?>) value) {
				if (!first) sb.append(',');
				first = false;
				write(o, sb);
			}
			sb.append(']');
		} else if (value instanceof String) {
			sb.append('"');
			for (char c : ((String) value).toCharArray()) {
				if (c == '"' || c == '\\') sb.append('\\').append(c);
				else if (c == '\n') sb.append("\\n");
				else if (c == '\r') sb.append("\\r");
				else if (c == '\t') sb.append("\\t");
				else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
				else sb.append(c);
			}
			sb.append('"');
		} else {
			sb.append(String.valueOf(value));
		}
	}
}
