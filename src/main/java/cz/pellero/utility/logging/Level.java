package cz.pellero.utility.logging;

/**
 * Logging levels of the application: the levels of java.util.logging and DEBUG.
 */
public class Level extends java.util.logging.Level {

    public static final Level DEBUG = new Level("DEBUG", java.util.logging.Level.FINE.intValue());

    protected Level(String name, int value) {

        super(name, value);
    }

    /**
     * Gets the level of the given name, as written in the configuration.
     *
     * @param name level name (DEBUG, SEVERE, WARNING, INFO, CONFIG, ...)
     * @return the level
     */
    public static Level parseString(String name) {

        java.util.logging.Level level = java.util.logging.Level.parse(name.trim());

        return level instanceof Level ? (Level) level : new Level(level.getName(), level.intValue());
    }

}
