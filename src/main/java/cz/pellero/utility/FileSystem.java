package cz.pellero.utility;

import java.util.HashSet;
import java.util.Set;

public class FileSystem {

    /**
     * No path separators are allowed, and the result is at most 512 characters.
     */
    public static String toSafeName(String path) {

        return toSafeName(path, false, 512);
    }

    /**
     * Returns sanitized path, so that it can be used as file or directory name
     * safely.
     *
     * @param path path to be sanitized
     * @param allowFullPath allows "/" and "\" characters in path
     * @param maxPath maximum length of the fixed path (crops the fixed one if
     * too long)
     * @return sanitized path
     */
    public static String toSafeName(String path, boolean allowFullPath, int maxPath) {

        final Set<Character> whitelisted = new HashSet<Character>() {
            {
                add(' ');
                add('_');
                add('-');
                add('.');
                add(',');
                add('#');
                add('(');
                add(')');
            }
        };

        // Escapes lengthen the output, so the buffer starts at twice the input length.
        StringBuilder generatedPath = new StringBuilder(path.length() * 2);
        for (int i = 0; i < path.length(); i++) {

            char c = path.charAt(i);

            // is it a basic english lowercase character?
            boolean validChar = (c >= 'a' && c <= 'z');

            // is it an english uppercase character?
            validChar = (validChar || (c >= 'A' && c <= 'Z'));

            // is it a number?
            validChar = (validChar || (c >= '0' && c <= '9'));

            // if system path
            if (allowFullPath && (c == '/' || c == '\\')) {
                validChar = true;
            }

            // Any character that is not an ASCII letter, digit, whitelisted sign or allowed
            // separator is written as '#' followed by its code in hex, so non-ASCII letters are
            // escaped too.
            if (!validChar && !whitelisted.contains(c)) {
                generatedPath.append('#');
                generatedPath.append(HexFormatter.toHexFromInt(c, true));

            } else {// add to-be-added character
                generatedPath.append(c);
            }
        }

        path = generatedPath.toString();

        // The limit applies after escaping; e.g. maxPath 5 turns "abcdefg" into "cdefg".
        if (path.length() > maxPath) {
            // keep the end of the path
            path = path.substring(path.length() - maxPath, path.length());
        }

        return path;
    }

}
