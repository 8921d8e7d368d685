package com.soltator.monterey.studio.clouds.ui.wizards;

/**
 * An editable row of the web users table: the same username, password and role as
 * UserCredentialsConfig, but changeable in place while the wizard page is open.
 */
class UserCredentialsConfigMutable {

    private String username;
    private String password;
    private String role;

    /**
     * Every field has a setter so the table can edit a row in place; nothing here checks for null
     * or empty values.
     */
    public UserCredentialsConfigMutable(String username, String password, String role) {
        this.username = username;
        this.password = password;
        this.role = role;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }
}
