/*
 * Matches names to index keys: letter keys by case-insensitive substring, "#" by names whose first
 * non-blank character is not a letter.
 */
package com.calvirio.commonlib.util;

/**
 * 字母索引（IndexableListView 的分区）用的匹配
 */
public class StringMatcher {

    /**
     * value 中是否含有 keyword（不区分大小写）；keyword 为 "#" 时匹配不以字母开头的 value
     */
    public static boolean match(String value, String keyword) {
        if (value == null || keyword == null) {
            return false;
        }
        if (keyword.equals("#")) {
            return getFirstLetter(value).equals("#");
        }
        // Both sides are upper-cased, so "Alice" matches "li" because "ALICE" contains "LI".
        return value.toUpperCase().contains(keyword.toUpperCase());
    }

    /**
     * 名称的首字母（大写），首字符不是字母时为 "#"
     */
    public static String getFirstLetter(String name) {
        if (name == null || name.trim().isEmpty()) {
            return "#";
        }
        // Leading blanks are trimmed first: "  bob" gives "B", "3d" gives "#".
        char c = name.trim().charAt(0);
        if (Character.isLetter(c)) {
            return String.valueOf(c).toUpperCase();
        }
        return "#";
    }
}
