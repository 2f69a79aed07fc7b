/*
 * Names a slot with a weight and a priority; rank is not set by the constructor and starts at 0.
 */
package unnamed;

class ScoredSlot {

    public int id;
    public String name;
    public int weight;
    public int rank;
    public int priority;

    public ScoredSlot(int id, String name, int weight, int priority) {
        this.id = id;
        this.name = name;
        this.weight = weight;
        this.priority = priority;
    }

    /**
     * True when this priority is greater than or equal to the other's, so equal priorities count
     * as at least.
     */
    public boolean isAtLeast(ScoredSlot other) {
        if (other.priority > priority) {
            return false;
        } else {
            return true;
        }
    }

}
