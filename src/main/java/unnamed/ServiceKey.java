/*
 * Keys a named entry of a given type inside a ColorPool; index is carried along but plays no part
 * in equality.
 */
package unnamed;

class ServiceKey {

    public String name;
    public int type;
    public int index;
    private final ColorPool registry;

    public ServiceKey(ColorPool registry, int type, String name) {
        this.registry = registry;
        this.type = type;
        this.name = name;
    }

    /**
     * Only name and type are compared, and this key's name must not be null.
     */
    public boolean equals(Object obj) {
        if (obj instanceof ServiceKey) {
            ServiceKey key = (ServiceKey) obj;
            return key.name.equals(name) && key.type == type;

        } else {
            return false;
        }

    }
}
