/*
 * Serves configuration values from a Properties object, looking each key up under a fixed prefix
 * and passing any value found through StringUtils.removeSurrounding. Entries whose keys start with
 * the prefix plus "tags." are also gathered into a tag map.
 */
package io.sentry.config;

import io.sentry.util.Objects;
import io.sentry.util.StringUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public final class SimplePropertiesProvider implements PropertiesProvider {
  public final String prefix;
  public final Properties properties;

  public SimplePropertiesProvider(final String prefix, final Properties properties) {
    this.prefix = prefix;
    this.properties = Objects.requireNonNull(properties, "properties are required");
  }

  /**
   * An empty prefix makes lookups use the caller's keys unchanged.
   */
  public SimplePropertiesProvider(final Properties properties) {
    this("", properties);
  }

  /**
   * Entries whose key or value is not a String are skipped. With prefix "sentry.", the key
   * "sentry.tags.env" lands in the map as "env". Stripped keys cannot collide, because the
   * original keys are unique and all share the same cut prefix.
   */
  @Override
  public Map<String, String> getMap() {
    final String tagPrefix = prefix + "tags.";
    final Map<String, String> map = new HashMap<>();
    for (final Map.Entry<Object, Object> objectEntry : properties.entrySet()) {
      if (objectEntry.getKey() instanceof String && objectEntry.getValue() instanceof String) {

        final String keyStr = (String) objectEntry.getKey();
        final String valueStr = (String) objectEntry.getValue();
        if (keyStr.startsWith(tagPrefix)) {
          final String value = StringUtils.removeSurrounding(valueStr);
          map.put(keyStr.substring(tagPrefix.length()), value);
        }
      }
    }
    return map;
  }

  /**
   * A key absent from the properties gives null from getProperty, and that null is what reaches
   * removeSurrounding.
   */
  @Override
  public String getProperty(final String key) {
    final String fullKey = prefix + key;
    return StringUtils.removeSurrounding(properties.getProperty(fullKey));
  }
}
