// Stand-in of Bukkit's InvalidConfigurationException: YAML text that is not a configuration.
package org.bukkit.configuration;

public class InvalidConfigurationException extends Exception {

    public InvalidConfigurationException(String message) {
        super(message);
    }
}
