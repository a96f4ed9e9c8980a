// Stand-in for the platform class kd.bos.entity.BasedataEntityType, written from this project's calls.
package kd.bos.entity;

/** The type of a base data entity, naming its number and name properties. */
public class BasedataEntityType extends MainEntityType {

    private String nameProperty;
    private String numberProperty;

    public BasedataEntityType() {
    }

    public BasedataEntityType(String name) {
        super(name);
    }

    public String getNameProperty() {
        return nameProperty;
    }

    public void setNameProperty(String nameProperty) {
        this.nameProperty = nameProperty;
    }

    public String getNumberProperty() {
        return numberProperty;
    }

    public void setNumberProperty(String numberProperty) {
        this.numberProperty = numberProperty;
    }
}
