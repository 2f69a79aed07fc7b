/*
 * Hands out one of six color slots per (id, service) key and returns the slot's entry in colors
 * when presence is known, or its entry in the parallel mixedColors array otherwise. The slot table
 * and the last index are static and shared by every instance, while each instance keeps its own
 * list of ServiceKey entries. getColor creates that list on first use, reuses a key's slot when
 * the key is already listed, and otherwise takes the next free slot in round-robin order. release
 * drops the keys for one id, moves higher ids down and rebuilds the slot table from the keys that
 * remain.
 */
package unnamed;

import java.util.Vector;

/**
 * Assigns colors from a fixed pool of six slots.
 */
class ColorPool
{
    /**
     * The slot handed out last; -1 means none yet, so the first search starts at slot 0.
     */
    private static int lastIndex = -1;
    public static boolean[] slotFree;
    
    public static final int[] colors = new int[]
                            {0x336699, 0x669900, 0x999999, 0x66FF, 
                             0x993399, 0x66CC00};
    public static final int[] mixedColors = new int[]
                            {0x3366, 0x336600, 0x333333, 0x33CC, 
                             0x663366, 0x339900};
    
    private Vector entries;
    
    
    private int allocate(int id_, String service_)
    {        
        // The slot is chosen before the key is checked. A key already in the list returns -1 and
        // marks no slot. When all six slots are taken, the slot after the last one is handed out
        // again, so keys then share colors.
        int index = nextFreeSlot();
        ServiceKey key = new ServiceKey(this, id_, service_);
        if (entries == null || entries.contains(key)) return -1;
        key.index = index;
        entries.addElement(key);
        lastIndex = index;
        slotFree[index] = false;
        return lastIndex;
    }
    
    public int getColor(int id_, String service_, boolean havePresence_)
    {
        if (entries == null)
        {
            entries = new Vector();
            // On the first call the list is created and all six slots are marked free before the
            // first allocation.
            resetSlots();
            int index = allocate(id_, service_);
            return 
                   (havePresence_ ? colors[index] :
                       mixedColors[index]);
        }
        else
        {
            int index;
            ServiceKey key = new ServiceKey(this, id_, service_);            
            if (entries.contains(key))
            {
                int i = entries.indexOf(key);
                ServiceKey entry = (ServiceKey) entries.elementAt(i);
                index = entry.index;
                return 
                       (havePresence_ ? colors[index] :
                           mixedColors[index]);
            }
            else
            {
                int i = allocate(id_, service_);
                return 
                       (havePresence_ ? colors[i] : 
                           mixedColors[i]);
            }
        }
    }
    
    private void resetSlots()
    {
        if (slotFree == null)      
            slotFree = new boolean[6];
        for (int i = 0; i < slotFree.length; i++)
            slotFree[i] = true; 
    }
    
    private int nextFreeSlot()
    {
        // Starts at the slot after the last one used.
        int index = (lastIndex < 5 ? lastIndex + 1 : 0);
        // For example lastIndex 5 wraps to 0; if slot 0 is taken, the loop tries 1, 2 and so on
        // and stops at the first free slot, or comes back to 0 having found none and returns it.
        if (slotFree[index]) return index;
        boolean done = false;
        int start = index;
        index = (++index > 5 ? 0 : index);
        while (!done && index != start)
        {
            if (slotFree[index])
            {
                done = true;
                start = index;
            }
            else 
                index = (++index > 5 ? 0 : index);
        }
        return start;
    }

    /** When a contact is removed and must release its color. **/
    public void release(int id_)
    {        
        if (entries != null)
        {
            /* #1 Remove entry. */
            ServiceKey key = null;
            for (int i = 0; i < entries.size(); i++)
            {
                key = (ServiceKey) entries.elementAt(i);
                if (key.type == id_) entries.removeElementAt(i);
                key = null;
            }
            
            /* #2 Re-update indexes and translate corresponding type. */
            resetSlots();
            // After removal the slot table is rebuilt from the remaining entries, and ids above
            // the removed one move down by one; for example releasing id 2 turns ids 3 and 4 into
            // 2 and 3. lastIndex is left as it was.
            for (int i = 0; i < entries.size(); i++)
            {
                key = (ServiceKey) entries.elementAt(i);
                if (key.type > id_) {
                    key.type--; 
                    entries.setElementAt(key, i);
                }                
                if (slotFree[key.index]) 
                    slotFree[key.index] = false;
                key = null;
            }
        }
    }
    
    public void clear()
    {
        // slotFree is static, so this resets the shared slot state for every instance; with
        // lastIndex at -1 the next allocation starts again at slot 0.
        slotFree  = null;
        lastIndex = -1;
        if (entries != null) {
            entries.removeAllElements();
            entries = null;
        }
    }
    
}
