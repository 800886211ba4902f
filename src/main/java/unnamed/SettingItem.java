/*
 * Holds a settings row's name, an enabled flag that can change after construction, and a
 * description set through its setter.
 */
package unnamed;

public class SettingItem {

    private String name;

    private boolean enabled;

    private String description;

    public SettingItem(String name, boolean enabled) {
        this.name = name;
        this.enabled = enabled;
    }

    public String getName() {
        return name;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
