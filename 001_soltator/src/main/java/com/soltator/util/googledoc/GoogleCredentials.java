/*
 * Holds a username and password that GoogleSpreadsheetUtils.newService reads directly to log in.
 */
package com.soltator.util.googledoc;

public class GoogleCredentials {
    final String username;
    final String password;
    
    public GoogleCredentials(String username, String password) {
        this.username = username;
        this.password = password;
    }
}
