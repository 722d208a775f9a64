/*
 * Holds an organization's name, which has no setter in this class.
 */
package il.co.galvonia.isrclient.il.co.galvonia.isrclient.dataEntities;

public class Organization {
    private String name;

    public String getName() {
        return name;
    }
}
