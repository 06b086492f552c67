package com.ibm.voice.server.vc.core;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The platform's settings: settings.properties beside this class, where a system property of the
 * same name wins.
 */
final class Settings {

	private static final Properties DEFAULTS = new Properties();

	static {
		try (InputStream is = Settings.class.getResourceAsStream("settings.properties")) {
			DEFAULTS.load(is);
		} catch (IOException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	private Settings() {
	}

	static String get(String name) {
		return System.getProperty(name,DEFAULTS.getProperty(name));
	}

	static int getAsInt(String name) {
		return Integer.parseInt(get(name).trim());
	}

	/// A duration such as 30s, 500ms or plain milliseconds, in milliseconds.
	static long getAsLongDurationValue(String name) {
		String value = get(name).trim();
		if (value.endsWith("ms")) {
			return Long.parseLong(value.substring(0,value.length()-2));
		} else if (value.endsWith("s")) {
			return Long.parseLong(value.substring(0,value.length()-1))*1000L;
		}
		return Long.parseLong(value);
	}
}
