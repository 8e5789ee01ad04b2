package common.config.tools.config;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Stand-in for the maker's common.config.tools.config.ConfigTools3: reads a setting from the Java system properties,
 * then from a config.properties on the classpath.
 */
public class ConfigTools3 {
    private static final Properties FILE = new Properties();

    static {
        try (InputStream in = ConfigTools3.class.getResourceAsStream("/config.properties")) {
            if (in != null) {
                FILE.load(in);
            }
        } catch (IOException e) {
            throw new IllegalStateException("config.properties can't be read", e);
        }
    }

    public static String getString(String key) {
        String value = System.getProperty(key);
        return value != null ? value : FILE.getProperty(key);
    }

    public static String getConfigAsString(String key, String defaultValue) {
        String value = getString(key);
        return value == null || value.isEmpty() ? defaultValue : value;
    }

    public static Integer getInt(String key) {
        String value = getString(key);
        return value == null || value.trim().isEmpty() ? null : Integer.valueOf(value.trim());
    }

    public static Boolean getBoolean(String key) {
        String value = getString(key);
        return value == null || value.trim().isEmpty() ? null : Boolean.valueOf(value.trim());
    }
}
