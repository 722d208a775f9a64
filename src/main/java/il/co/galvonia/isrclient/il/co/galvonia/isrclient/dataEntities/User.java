/*
 * Holds a user's profile as Firebase reads and writes it: names, email, region, an activated flag
 * and a map of organizations.
 */
package il.co.galvonia.isrclient.il.co.galvonia.isrclient.dataEntities;

import java.util.Map;

/**
 * The user record kept in Firebase under users/uid. The database writes it through the getters
 * and reads it back into the fields, so the no-argument constructor must stay. Organizations stay
 * null until an administrator gives the user some.
 */
public class User {
    private String firstName;
    private String lastName;
    private boolean activated;
    private String email;
    private String region;
    /**
     * Keyed by the record's child names. The test data uses "org0", "org1" and so on.
     */
    private Map<String, Organization> organizations;

    /**
     * The database creates instances through this constructor and then fills the fields.
     */
    public User() {
    }

    /**
     * Leaves organizations null, so getOrganizations returns null for a user built this way.
     */
    public User(String firstName, String lastName, boolean activated, String email, String region) {
        this.firstName = firstName;
        this.lastName = lastName;
        this.activated = activated;
        this.email = email;
        this.region = region;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public boolean isActivated() {
        return activated;
    }

    public String getEmail() {
        return email;
    }

    public String getRegion() {
        return region;
    }

    public Map<String, Organization> getOrganizations() {
        return organizations;
    }
}
