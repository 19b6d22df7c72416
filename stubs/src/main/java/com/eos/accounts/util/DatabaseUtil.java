package com.eos.accounts.util;

/**
 * Stand-in for the maker's database helper. This program opens no database connection, so there
 * is nothing to close.
 */
public class DatabaseUtil {

    public static void closeAllConnections() {
    }
}
